package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import psdi.app.workorder.WOService;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The Create Job Plan dialog of a scheduler project's work order (the event's unique id): OK
 * makes a job plan of the number and description entered (a new number when none is) from the
 * work order's plans, through the work order service.
 */
public class SKDCreateJPBean extends DataBean
{
	private MboRemote workOrder;

	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		// The event's unique id is the work order's; it is read once, when the dialog opens.
		workOrder = getMXSession().getMboSet("WORKORDER").getMboForUniqueId(clientSession.getCurrentEvent().getUniqueId());
	}

	public int execute() throws MXException, RemoteException
	{
		MboRemote input = getMbo(0);
		WOService service = (WOService) MXServer.getMXServer().lookup("WORKORDER");
		// A null number lets the service give the plan a new one.
		String jpnum = input.isNull("jpnum") ? null : input.getString("jpnum");
		MboRemote jobPlan = service.createJPFromWO(workOrder, jpnum, input.getString("description"), null);
		// The new plan's set is saved here, so the plan is stored when OK returns.
		jobPlan.getThisMboSet().save();
		return EVENT_HANDLED;
	}
}
