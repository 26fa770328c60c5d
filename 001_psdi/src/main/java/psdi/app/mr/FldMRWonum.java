/*
 * Handles the work order number on an MR. The lookup offers same-site work orders that are not
 * history, accept charges and are not in WAPPR, CLOSE or CAN status. On change, the asset,
 * location and financial control ID are copied from the work order, or cleared when the number is
 * emptied. The work order number is then pushed to the lines and the GL account recalculated.
 */
package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldMRWonum extends MAXTableDomain
{
	public FldMRWonum(MboValue mbv) throws MXException
	{
		super(mbv);
		String[] status =
		{ "WAPPR", "CLOSE", "CAN" };
		setRelationship("WORKORDER", "siteid=:siteid and wonum=:wonum");
		setListCriteria("siteid=:siteid and historyflag = :no and woacceptscharges = :yes and status not in (" + this.getTranslator().toExternalList("WOSTATUS", status) + ")");
		setErrorMessage("mr", "mrWonum");
	}

	public void action() throws MXException, RemoteException
	{
		MR mr = (MR) getMboValue().getMbo();
		if (getMboValue().isNull())
		{
			mr.setValueNull("assetnum", 11L);
			mr.setValueNull("location", 11L);
			mr.setValueNull("gldebitacct", 11L);
			mr.setValueNull("fincntrlid", 11L);
			mr.copyToMRLines("wonum", 2L);
			mr.updateGlAccount();
			return;
		}
		mr.setValue("assetnum", getMboSet().getMbo(0).getString("assetnum"), 11L);
		mr.setValue("location", getMboSet().getMbo(0).getString("location"), 11L);
		mr.setValue("fincntrlid", getMboSet().getMbo(0).getString("fincntrlid"), 11L);
		
		mr.copyToMRLines("wonum", 2L);
		mr.updateGlAccount();
		
		
	}

	public MboSetRemote getList() throws MXException, RemoteException
	{
		Mbo mbo = getMboValue().getMbo();
		// A zombie MR gets an unfiltered WORKORDER set instead of the site-restricted list.
		if (mbo.isZombie())
			return mbo.getMboSet("$ZOMBIE_WORKORDER", "WORKORDER");

		return super.getList();
	}
}
