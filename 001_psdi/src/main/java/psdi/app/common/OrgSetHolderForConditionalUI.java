/*
 * Non-persistent holder that keeps an organization set for conditional UI and settles the repair
 * facility fields when that set is given. If USEASSETDEFREPFAC is off and the set holds exactly
 * one org, blank REPFACSITEID and REPAIRFACILITY are filled from the user's profile defaults, but
 * only when that org has repair facilities enabled and is the profile's default org. Every other
 * case nulls REPAIRFACILITY and makes it read-only.
 */
package psdi.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMbo;
import psdi.security.ProfileRemote;
import psdi.server.MXServer;
import psdi.util.CommonUtil;
import psdi.util.MXException;

@SuppressWarnings("serial")
public class OrgSetHolderForConditionalUI extends NonPersistentMbo implements OrgSetHolderForConditionalUIRemote
{
	private MboSetRemote orgSet;

	public OrgSetHolderForConditionalUI(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public void setOrgSet(MboSetRemote orgSet) throws MXException, RemoteException
	{
		this.orgSet = orgSet;

		boolean useAssetDefaultRepairFacility = getBoolean("USEASSETDEFREPFAC");
		if (useAssetDefaultRepairFacility == false)
		{
			MboRemote orgMbo = orgSet.getMbo(0);
			// A null second record means the set holds exactly one org.
			if ((orgMbo != null) && (orgSet.getMbo(1) == null))
			{
				String onlyOrgID = orgMbo.getString("ORGID");
				boolean repairFacilityEnabled = CommonUtil.isRepairFacilityEnabled(onlyOrgID, MXServer.getMXServer());
				ProfileRemote profile = getProfile();

				if ((repairFacilityEnabled)
						&& (onlyOrgID.equalsIgnoreCase(profile.getDefaultOrg())))
				{
					// Both null and empty count as blank; values that are already set are kept.
					if ((getString("REPFACSITEID") == null) || (getString("REPFACSITEID").equalsIgnoreCase("")))
						setValue("REPFACSITEID", profile.getDefaultRepairFacilitySite(), MboConstants.NOACCESSCHECK);
					if ((getString("REPAIRFACILITY") == null) || (getString("REPAIRFACILITY").equalsIgnoreCase("")))
						setValue("REPAIRFACILITY", profile.getDefaultRepairFacility(), MboConstants.NOACCESSCHECK);

				}

				// Returning here leaves REPAIRFACILITY editable even when the profile conditions
				// fail.
				return;
			}
		}
		
		setValueNull("REPAIRFACILITY", MboConstants.NOACCESSCHECK);
		setFieldFlag("REPAIRFACILITY", MboConstants.READONLY, true);
	}

	public MboSetRemote getOrgSet() throws MXException, RemoteException
	{
		return orgSet;
	}
}
