package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Leads a user through the workflow of a record: the workflow instance being routed.
 */
public class WorkflowDirector
{
	private MboRemote instance;

	private String processName;

	private MboSetRemote wfSet;

	public WorkflowDirector(MboRemote instance)
	{
		this.instance = instance;
	}

	/**
	 * The workflow instance (WFINSTANCE) the user is routing.
	 */
	public MboRemote getInstance()
	{
		return instance;
	}

	/**
	 * The process the next initiate starts.
	 */
	public void setProcessName(String processName)
	{
		this.processName = processName;
	}

	/**
	 * The workflow instances the director started (null before the first).
	 */
	public MboSetRemote getWfSet()
	{
		return wfSet;
	}

	/**
	 * The user's input in the app: initiate starts the director's process (with none named, the
	 * active process of the record's object) on the record, and the new instance becomes the one
	 * routed.
	 */
	public void startInput(String app, MboRemote mbo, DirectorInput input) throws MXException, RemoteException
	{
		// Every input but initiate leaves the instance and the set as they are.
		if (input == DirectorInput.initiate)
		{
			WorkFlowService wfs = (WorkFlowService) MXServer.getMXServer().lookup("WORKFLOW");
			String name = processName;
			// An empty name counts as none, and the record's object then picks the first of its
			// active, enabled processes.
			if (name == null || name.length() == 0)
			{
				SqlFormat sqf = new SqlFormat(mbo.getUserInfo(), "objectname = :1 and active = :yes and enabled = :yes");
				sqf.setObject(1, "WFPROCESS", "OBJECTNAME", mbo.getName());
				MboRemote process = mbo.getMboSet("$ACTIVEWFPROCESS", "WFPROCESS", sqf.format()).getMbo(0);
				// With no such process the name stays null and is passed on as it is.
				name = process == null ? null : process.getString("processname");
			}
			// The new instance replaces the one routed, and its set becomes the director's set.
			instance = wfs.initiateWorkflow(name, mbo);
			wfSet = instance.getThisMboSet();
		}
	}
}
