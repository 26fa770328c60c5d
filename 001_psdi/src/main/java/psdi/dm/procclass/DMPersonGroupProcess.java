/*
 * Adjusts inbound integration processing of person group data before the inherited logic runs.
 * PERSONGROUPTEAM records get a fixed business-rule result. A PERSONGROUP record has GROUPDEFAULT
 * cleared on its primary members, which are then deleted. A team record has its primary-member
 * alternates removed. A team's usefororg skips validation when it is among the newly deployed
 * organizations. Each override acts on the inherited current record, mbo.
 */
package psdi.dm.procclass;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import psdi.dm.util.DMUtil;
import psdi.iface.mic.MicSetIn;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class DMPersonGroupProcess extends MicSetIn 
{
	public DMPersonGroupProcess() throws MXException,RemoteException 
	{
		super();
	}
	 
    
	@Override
	public int checkBusinessRules (MboSetRemote parentSet, String tableThatFailedRule) throws MXException, RemoteException
	{
		// PERSONGROUPTEAM gets the fixed result 5 without consulting the superclass; every other
		// table falls through to the inherited check.
		if(tableThatFailedRule.equals("PERSONGROUPTEAM"))
			return 5;

		return super.checkBusinessRules(parentSet, tableThatFailedRule);
	}
	
	@Override
	public void setAdditionalData(MboSetRemote parentSet, String tableThatNeedsData) throws MXException, RemoteException 
	{
		if (INTEGRATIONLOGGER.isDebugEnabled())
			INTEGRATIONLOGGER.debug("[DMPersonGroupProcess] Entering setAdditionalData  " + tableThatNeedsData );
		if(tableThatNeedsData.equals("PERSONGROUP"))
		{
			MboSetRemote primarySet = mbo.getMboSet("PERSONGROUP_PRIMARYMEMBERS");
			// Every member visited by the moveFirst/moveNext walk has GROUPDEFAULT set false
			// before deleteAll runs on the whole set.
			MboRemote primaryMembers = primarySet.moveFirst();
			while(primaryMembers!=null)
			{
			    primaryMembers.setValue("GROUPDEFAULT", false);
				primaryMembers = primarySet.moveNext();
			}
				
			primarySet.deleteAll();
		}	
				
		if(tableThatNeedsData.equals("PERSONGROUPTEAM"))
		{
			
			String personGroupOld = mbo.getString("RESPPARTYGROUP");
			String personOld = mbo.getString("RESPPARTY");
			
			//if the responsible party differs from the responsible party group, clear the
			//required flag on RESPPARTYGROUPSEQ
			if((personGroupOld != null) && (personOld != null) && (!personGroupOld.equalsIgnoreCase(personOld)))
				mbo.setFieldFlag("RESPPARTYGROUPSEQ", MboConstants.REQUIRED, false);
						
			// The alternates are deleted for every team record, whatever the flag check above
			// decided.
			MboSetRemote primaryAlternatesSet = mbo.getMboSet("PRIMARYMEMBER_ALTERNATES");
			primaryAlternatesSet.deleteAll();				
		}
		
		if (INTEGRATIONLOGGER.isDebugEnabled())
			INTEGRATIONLOGGER.debug("[DMPersonGroupProcess] Leaving setAdditionalData  " + tableThatNeedsData );
	}
	
	@Override
	public void checkValidateErrors() throws MXException, RemoteException 
	{
		
		//Skip validation of usefororg when that organization is among the newly deployed values
		if ( mbo.getName().equals("PERSONGROUPTEAM") && !mbo.isNull("usefororg") )
		{
			// The map's ORGANIZATION entry is cast to a list, and a missing map, key or list
			// leaves validation as it is.
			HashMap hmMBOValue	= DMUtil.getNewDeployValues(); 
			if ( hmMBOValue != null && hmMBOValue.containsKey("ORGANIZATION") )
			{
				ArrayList alOrg	= (ArrayList)hmMBOValue.get("ORGANIZATION"); 
				if ( alOrg != null )
				{
					String locOrg = mbo.getString("usefororg");
					// The list lookup uses equals, so the organization must match exactly, case
					// included.
					if ( alOrg.contains(locOrg) )
					{
						((Mbo)mbo).getMboValue("usefororg").setToBeValidated(false);						
					}
				}
			}
		}
		// Superclass validation always runs, after the usefororg value may have been excluded from
		// it.
		super.checkValidateErrors();
	}
	
}
