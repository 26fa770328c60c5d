package psdi.workflow;

import java.rmi.RemoteException;

import psdi.app.eventresponse.EventResponseServiceRemote;
import psdi.common.action.ActionCustomClass;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 *	Utility action class for use with Workflow.
 *	This action is used when someone want to use Workflow on an Object
 *	that does not maintain a status.
 */
public class WorkflowNoStatus implements ActionCustomClass
{
	/**
	 * Only stateful objects are allowed, because the registration listens for status change
	 * events.
	 */
	@Override
	public void applyCustomAction(MboRemote mbo, Object[] params)
		throws MXException, RemoteException
	{
		// Check to make sure this use of this action is valid.
		if (! (mbo instanceof StatefulMboRemote))
		{
			MXLogger log = ((WorkFlowServiceRemote) MXServer.getMXServer().lookup("WORKFLOW")).getWFLogger();
			if (log.isErrorEnabled())
			{
				log.error("psdi.workflow.WorkflowNoStatus cannot be used with the " + mbo.getName() + " object" +
						  " because " + mbo.getName() + " does not extend psdi.mbo.StatefulMboRemote.");
			}
			Object[] parms = {"psdi.workflow.WorkflowNoStatus", mbo.getName()};
			throw new psdi.util.MXApplicationException("workflow", "notStatefulMbo", parms);
		}
		
		// Parameter 1 is the WFInstance object.
		WFInstance instance = (WFInstance) params[1];
		
		// Calculate core parameters for registering with the Event Response Service.
		String objname = ((Mbo) mbo).getRecordMboName().toLowerCase();
		
		// Register with the Event Response Service for status changes of this object.
		EventResponseServiceRemote ersr = (EventResponseServiceRemote) MXServer.getMXServer().lookup("EVENTRESPONSE");
		// The wildcard pattern covers every status change event for this object type. The name is
		// lower-cased to match the event names.
		ersr.registerResponder(mbo, instance, mbo, "maximo." + objname + ".statuschange.*" , "PVSTATUS", null, null, null);
		
		// Reset the status list that is available via mbo.getList("STATUS").
		mbo.getList("STATUS").reset();
	}
}
