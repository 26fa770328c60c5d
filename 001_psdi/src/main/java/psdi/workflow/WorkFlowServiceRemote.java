package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;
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

    /**
     * Starts the active revision of the process on the record.
     */
    public MboRemote initiateWorkflow(String processName, MboRemote mbo) throws MXException, RemoteException;
}
