package psdi.workflow;

import java.rmi.RemoteException;

import psdi.server.AppServiceRemote;
import psdi.util.logging.MXLogger;

/**
 * The WORKFLOW service.
 */
public interface WorkFlowServiceRemote extends AppServiceRemote
{
    /**
     * The workflow logger (maximo.workflow).
     */
    public MXLogger getWFLogger() throws RemoteException;
}
