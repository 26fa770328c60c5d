/*
 * Validates a crew work group attribute against PERSONGROUP rows flagged as crew work groups,
 * using the attribute's own value as the key. When the owner has an AMCREW, validate first
 * requires that crew to carry this work group. It then runs the domain check and rethrows its
 * amcrew/invalidworkgroup error with the crew type and value as parameters.
 */
package com.ibm.tivoli.maximo.amcrew.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldCrewWorkGroup extends MAXTableDomain
{
    public FldCrewWorkGroup(MboValue mbv)
    {
        super(mbv);
        String thisAttr = getMboValue().getAttributeName();
        // The relationship key is the validated attribute itself, so subclasses on other attribute
        // names reuse the same rule.
        setRelationship("PERSONGROUP",
                "iscrewworkgroup=:yes and persongroup=:" + thisAttr);
        setListCriteria("iscrewworkgroup=:yes");
        try {
			if(mbv.getMbo() != null && !mbv.getMbo().isBasedOn("JOBPLAN"))
			{
				// The custom error applies only to owners not based on JOBPLAN; JOBPLAN owners get
				// the domain's default message.
				setErrorMessage("amcrew", "invalidworkgroup");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    @Override
	public void validate() throws MXException, RemoteException {
		MboRemote mbo = getMboValue().getMbo();

		if (!mbo.isNull("AMCREW")) {
			// Checks that the owner's crew row has the same work group as the owner record.
			MboSetRemote mboSet = mbo.getMboSet("$FLDCREWWORKGROUP_COMMON_CREW", "AMCREW", 
			"amcrew=:amcrew and crewworkgroup=:crewworkgroup");
			try {
			if (mboSet.isEmpty()) {
				Object params[] = {
					getMboValue().getString(),
						mbo.getString("AMCREW")};
				throw new MXApplicationException("amcrew",
					"invalidcrewforworkgroup", params);
				}
			}
			finally {
				// The temporary set is closed in finally, so it is released even when the error is
				// thrown.
				mboSet.close();
				mboSet.cleanup();
			}
		}
		try {
			super.validate();
		}
		catch (MXApplicationException e) {
			// Only the amcrew/invalidworkgroup error is rebuilt with crew type and value
			// parameters, which are bidi-wrapped when bidi is on; any other error is rethrown
			// unchanged.
			if (e.getErrorGroup().equalsIgnoreCase("amcrew") &&
					e.getErrorKey().equalsIgnoreCase("invalidworkgroup")) {
				Object params[] = {
					getMboValue().getMbo().getString(
						"AMCREWTYPE"),
						getMboValue().getString()};
				if (psdi.util.BidiUtils.isBidiEnabled()) {
					params[0] = psdi.util.BidiUtils.buildAndPush("", "", (String)params[0], getMboValue().getMbo().getUserInfo().getLangCode());
                    params[1] = psdi.util.BidiUtils.buildAndPush("", "", (String)params[1], getMboValue().getMbo().getUserInfo().getLangCode());
				}					
				throw new MXApplicationException("amcrew",
					"invalidworkgroup", params);
			}
			throw e;
		}
	}

}
