/*
 * Application service for PM objects; init starts the PM listener once the base service is set up,
 * and destroy stops the listener before the base service is torn down.
 */
package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The PM service: the service of the PM objects, which starts the PM listener (PM ancestors).
 */
public class PMService extends AppService
{
    public PMService() throws RemoteException
    {
        super();
    }

    public PMService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    public void init()
    {
        super.init();
        // Any Throwable, Errors included, is caught and logged as fatal, so a listener failure
        // leaves init returning normally with the service still registered.
        try
        {
            PMListener.init();
        }
        catch (Throwable t)
        {
            MXException mxe = new MXApplicationException("system", "ServiceInitFailed", t);
            getServiceLogger().fatal(mxe);
        }
    }

    public void destroy()
    {
        PMListener.destroy();
        super.destroy();
    }
}
