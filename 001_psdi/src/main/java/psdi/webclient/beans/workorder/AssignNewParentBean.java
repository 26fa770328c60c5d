package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The dialog asgnewprnt that WOAppBean.ASGNEWPRNT opens once the work orders are of one site: OK
 * makes the work order of the number entered (in that site) the parent of the work order shown,
 * or, on the list, of the selected work orders (all listed when none is selected), and saves them.
 */
public class AssignNewParentBean extends DataBean
{
	public int execute() throws MXException, RemoteException
	{
		boolean onList = app.onListTab();
		DataBean woBean = onList ? app.getResultsBean() : app.getAppBean();
		// On the list, the first selected work order gives the site and the record the parent is
		// searched from. With none selected, the current record does.
		MboRemote wo = onList && !woBean.getMboSet().getSelection().isEmpty()
				? woBean.getMboSet().getSelection().get(0) : woBean.getMbo();
		// The parent must be in the same site as that work order; :siteid is taken from it.
		SqlFormat sqf = new SqlFormat(wo, "wonum = :1 and siteid = :siteid");
		sqf.setObject(1, "WORKORDER", "WONUM", getString("parent"));
		// First record of the $NEWPARENT set of that work order, or null when no work order has
		// the number.
		MboRemote parent = wo.getMboSet("$NEWPARENT", "WORKORDER", sqf.format()).getMbo(0);
		if (parent == null)
			throw new MXApplicationException("workorder", "NoParentWO", new Object[] { getString("parent"), wo.getString("siteid") });
		if (onList)
			((WOSetRemote) woBean.getMboSet()).changeWorkOrderParent(parent);
		else
			((WORemote) wo).changeWorkOrderParent(parent);
		// Saved through the bean, so a bean over its parent's records hands the save to its
		// parent.
		woBean.save();
		return EVENT_HANDLED;
	}
}
