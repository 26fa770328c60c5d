package psdi.server;

import java.rmi.RemoteException;
import java.util.Properties;

/**
 * The life cycle of a service held by the server: configured, initialized, restarted and
 * destroyed by it.
 */
public interface Service
{
    public void configure(Properties configData);

    public void init();

    public void restart() throws RemoteException;

    public void destroy();

    public boolean isAppService();

    public String getURL();

    public void setURL(String url);
}
