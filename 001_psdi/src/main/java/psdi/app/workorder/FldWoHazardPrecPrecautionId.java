/*
 * Field domain for the precaution id on a work order hazard/precaution row. It copies precaution
 * details onto the row, taking them from the owning WOPRECAUTION row, a matching WOPRECAUTION
 * record, or the PRECAUTION record itself. It then keeps the top work order's per-precaution
 * counts in step with the change.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * This domain is used to validate precautionid for workorder 
 *
 */

public class FldWoHazardPrecPrecautionId extends MAXTableDomain
{

	/**
	 *   Constructor
	 * @param mbv psdi.mbo.MboValue
	 */
	public FldWoHazardPrecPrecautionId(MboValue mbv) throws MXException
	{
		super(mbv);
		// The lookup is limited to precautions at the row's own site.
		setRelationship("PRECAUTION", "precautionid = :precautionid and siteid=:siteid");
	}

	/**
	 *   No validation is done for this field
	 * @exception MXException
	 */
	public void validate() throws MXException, RemoteException
	{
	}

	/**
	 *   Copies the precaution attributes and updates the work order's precaution counts
	 * @exception MXException
	 */
	public void action() throws MXException, RemoteException
	{
		try {
			// Any failure in the superclass action is swallowed, so the copying and counting below
			// still run.
			super.action();
			}
			catch(Exception ex)
			{}

		MboRemote mbo = getMboValue().getMbo();
		MboRemote owner = mbo.getOwner();
		String prevValue  = getMboValue().getPreviousValue().asString();
		
		// The work order is taken two owner levels up, as the current row of the set that holds
		// the owner's owner.
		WO ownerWO = (WO) owner.getOwner().getThisMboSet().getMbo();
		if (!mbo.isNull("precautionid")) 
		{
			if (owner.getName().equals("WOPRECAUTION"))
				{
					((WoHazardPrecRemote) mbo).copyAttributesFromPrecaution(owner);
				}
			else
			{
				//check if precaution was added from WoPrecaution
				SqlFormat sqf = new SqlFormat(mbo.getUserInfo(), "wonum = :1 and precautionid = :2 and wosafetydatasource = :3 and siteid = :4 ");
				sqf.setObject(1, "WOPRECAUTION", "WONUM", mbo.getString("wonum"));
				sqf.setObject(2, "WOPRECAUTION", "PRECAUTIONID", mbo.getString("precautionid"));
				sqf.setObject(3, "WOPRECAUTION", "WOSAFETYDATASOURCE", mbo.getString("wosafetydatasource"));
				sqf.setObject(4, "WOPRECAUTION", "siteid", mbo.getString("siteid"));
				// The set name includes the precaution id, so each id gets its own named set.
				MboSetRemote precSet = mbo.getMboSet("$checkprec" + mbo.getString("precautionid"), "WOPRECAUTION",
						sqf.format());

				// Falls back to the PRECAUTION master when no matching WOPRECAUTION row exists.
				if (precSet.isEmpty())
				{
					//Otherwise look up the precaution itself
					SqlFormat sqf2 = new SqlFormat(mbo.getUserInfo(), "precautionid = :1 and siteid=:2");
					sqf2.setObject(1, "PRECAUTION", "PRECAUTIONID", mbo.getString("precautionid"));
					sqf2.setObject(2, "PRECAUTION", "siteid", mbo.getString("siteid"));
					precSet = mbo.getMboSet("$checkprec2" + mbo.getString("precautionid"), "PRECAUTION",
							sqf2.format());
				}
				if (!precSet.isEmpty())
				{
					MboRemote prec = precSet.getMbo(0);

					((WoHazardPrecRemote) mbo).copyAttributesFromPrecaution(prec);
				}
			}

			try {
				ownerWO.getWoHazardPrecHashMap();
				ownerWO.incrementWoHazardPrecHashMap(mbo.getString("precautionid"));
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}



		// Changing A to B increments B and decrements A; clearing the field only decrements A.
		if (!prevValue.isEmpty())
		{
			ownerWO.decrementWoHazardPrecHashMap(prevValue);
		}
		
	}
}
