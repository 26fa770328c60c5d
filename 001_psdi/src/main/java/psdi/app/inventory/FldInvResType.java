/*
 * Limits a reservation type to the RESTYPE synonyms of APHARD, HARD, APSOFT and SOFT. action makes
 * requireddate required only when the type maps to APHARD or APSOFT. validate applies only when
 * NEGATIVEAVAIL is not ALLOW, the reservation has a location and its reserved quantity is above
 * zero. In that case a hard type reserving more than the related inventory's available balance is
 * rejected for interactive users, and for other users the type is set back to its previous value.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SynonymDomain;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

public class FldInvResType extends SynonymDomain
{
	public FldInvResType(MboValue mbo) throws MXException
	{
		super(mbo);
		setListCriteria("domainid='RESTYPE' and maxvalue in ('APHARD','HARD','APSOFT','SOFT')");
	}




	public void action()
		throws MXException,RemoteException
	{
		if (getMboValue() !=null  && getMboValue().getString().length()>0 )
		{
			// Translating to the internal value lets any synonym the user picks be compared
			// against the fixed internal names.
			String sInternal = getTranslator().toInternalString("restype",getMboValue().getString());
			if (sInternal.compareTo("APHARD") !=0 && sInternal.compareTo("APSOFT") !=0 )
			{
				getMboValue().getMbo().setFieldFlag("requireddate",REQUIRED,false);
			}
			else
			{
				getMboValue().getMbo().setFieldFlag("requireddate",REQUIRED,true);
			}
		}
		else
		{
			// An empty type clears the requirement on requireddate.
			getMboValue().getMbo().setFieldFlag("requireddate",REQUIRED,false);
		}
	}


	/**
	 * Runs the field level validation for this object.
	 * The validation is intended to confirm that the value/s in the MboValue/s
	 * are correct without actually making changes. <p>
	 * If the value is not correct, then the validation should throw an
	 * appropriate MXException
	 */
	public void validate()
		throws RemoteException, MXException
	{
		super.validate();
		
		// MXMath.compareTo returns 1 only when reservedqty exceeds 0.0, so zero or negative
		// quantities skip the check.
		if (!getMboValue("location").isNull() && 
			MXMath.compareTo(getMboValue("reservedqty").getDouble(),0.0) == 1) {
		
			Mbo mbo = getMboValue().getMbo();
			// The variable is read at the organization or site level that getOrgSiteForMaxvar
			// picks for this record.
			String negativeAvail = mbo.getMboServer().getMaxVar().getString("NEGATIVEAVAIL", mbo.getOrgSiteForMaxvar("NEGATIVEAVAIL"));
			boolean allowNegativeAvail = negativeAvail.equalsIgnoreCase("ALLOW");
			
			if (!allowNegativeAvail) {
				String restype = mbo.getTranslator().toInternalString("RESTYPE",mbo.getString("restype"));
				// The value before this change is kept, so a rejected hard type can be replaced by
				// the earlier type.
				String oldRestype = getMboValue().getPreviousValue().asString();
				// Soft types are not checked against the available balance.
				if ((restype.equalsIgnoreCase("HARD")) || 
					(restype.equalsIgnoreCase("APHARD"))) {
					MboSetRemote msr = mbo.getMboSet("INVENTORY");
					InventoryRemote inv = (InventoryRemote) msr.getMbo(0);
					// For example, reserving 10 against an available balance of 6 trips the check,
					// while reserving exactly 6 passes; an inventory row with an empty location is
					// never checked.
					if (inv != null && 
						mbo.getDouble("reservedqty") > inv.getDouble("avblbalance") &&
						!inv.getString("location").equals("")) {
						UserInfo userInfo = mbo.getUserInfo();
						if (userInfo.isInteractive()) {
							throw new MXApplicationException("workorder", "WPCauseNegBal");
						}
						else {					
							mbo.setValue("restype", mbo.getTranslator().toExternalDefaultValue("RESTYPE", oldRestype, mbo));
							mbo.getMXTransaction().add(mbo.getMXTransaction());							
						}
					}
				}
			}
		}
	}
}
