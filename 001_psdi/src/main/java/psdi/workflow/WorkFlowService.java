package psdi.workflow;

import java.rmi.RemoteException;

import psdi.iface.mic.IntegrationContext;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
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

    /**
     * Starts the active revision of the process on the record: a WFINSTANCE of the record, moved from
     * the start node to its first stopping point and saved.
     * The process must be active and of the record's object, and not already running on it.
     * Within an integration call the instance is left on its context ("wfinstance"), so that
     * the REST layer can lead the caller through its interaction and input nodes.
     */
    public MboRemote initiateWorkflow(String processName, MboRemote mbo) throws MXException, RemoteException
    {
        UserInfo ui = mbo.getUserInfo();
        MboSetRemote processes = getMboSet("WFPROCESS", ui);
        // Only an active, enabled revision matches; with one active revision per process, row 0 is
        // that one.
        SqlFormat sqf = new SqlFormat(ui, "processname = :1 and active = :yes and enabled = :yes");
        sqf.setObject(1, "WFPROCESS", "PROCESSNAME", processName);
        processes.setWhere(sqf.format());
        processes.reset();
        MboRemote process = processes.getMbo(0);
        // A record not based on the process's object is refused in the same way as a missing
        // process.
        if (process == null || !mbo.isBasedOn(process.getString("objectname")))
            throw new MXApplicationException("workflow", "noactiveprocess", new Object[] { processName });

        MboSetRemote instances = getMboSet("WFINSTANCE", ui);
        // The same set first proves no running instance exists and then takes the new one.
        sqf = new SqlFormat(ui, "processname = :1 and ownertable = :2 and ownerid = :3 and active = :yes");
        sqf.setObject(1, "WFINSTANCE", "PROCESSNAME", processName);
        sqf.setObject(2, "WFINSTANCE", "OWNERTABLE", mbo.getName());
        sqf.setLong(3, mbo.getUniqueIDValue());
        instances.setWhere(sqf.format());
        instances.reset();
        if (!instances.isEmpty())
            throw new MXApplicationException("workflow", "alreadyactive", new Object[] { processName });

        MboRemote instance = instances.add();
        instance.setValue("processname", processName, MboConstants.NOACCESSCHECK);
        instance.setValue("processrev", process.getInt("processrev"), MboConstants.NOACCESSCHECK);
        instance.setValue("ownertable", mbo.getName(), MboConstants.NOACCESSCHECK);
        instance.setValue("ownerid", mbo.getUniqueIDValue(), MboConstants.NOACCESSCHECK);
        instance.setValue("active", true, MboConstants.NOACCESSCHECK);
        ((WFInstance) instance).setControlledMbo(mbo);
        ((WFInstance) instance).start();
        // start runs before the save, so the instance is stored at its first stopping point, not
        // at the start node.
        instances.save();
        IntegrationContext context = IntegrationContext.getCurrentContext();
        // Outside an integration call there is no context, and nothing is left behind.
        if (context != null)
            context.setProperty("wfinstance", instance);
        getWFLogger().info("Workflow " + processName + " started on " + mbo.getName() + " " + mbo.getUniqueIDValue());
        return instance;
    }

    /**
     * The active workflow instances on the record.
     */
    public WFInstanceSetRemote getActiveInstances(MboRemote mbo) throws MXException, RemoteException
    {
        UserInfo ui = mbo.getUserInfo();
        MboSetRemote instances = getMboSet("WFINSTANCE", ui);
        // Instances of every process count, not only one named process.
        SqlFormat sqf = new SqlFormat(ui, "ownertable = :1 and ownerid = :2 and active = :yes");
        sqf.setObject(1, "WFINSTANCE", "OWNERTABLE", mbo.getName());
        sqf.setLong(2, mbo.getUniqueIDValue());
        instances.setWhere(sqf.format());
        instances.reset();
        return (WFInstanceSetRemote) instances;
    }
}
