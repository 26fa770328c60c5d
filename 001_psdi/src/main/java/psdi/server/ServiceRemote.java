package psdi.server;

import java.rmi.RemoteException;

/**
 * A service the server looks up by name.
 */
public interface ServiceRemote
{
    /**
     * Declared with RemoteException so implementations can be called over RMI.
     */
    public String getName() throws RemoteException;
}
