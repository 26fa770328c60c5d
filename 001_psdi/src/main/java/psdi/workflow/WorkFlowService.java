package psdi.workflow;

import java.rmi.RemoteException;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The WORKFLOW service: it serves the workflow objects (processes, revisions, instances).
 */
public class WorkFlowService extends AppService implements WorkFlowServiceRemote
{
    public WorkFlowService() throws RemoteException
    {
        super();
    }

    public WorkFlowService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    public MXLogger getWFLogger()
    {
        return MXLoggerFactory.getLogger("maximo.workflow");
    }
}
