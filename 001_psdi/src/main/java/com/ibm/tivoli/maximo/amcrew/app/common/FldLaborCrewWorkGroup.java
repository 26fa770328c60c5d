/*
 * Extends the crew work group field with a further check. When both a crew type and a work group
 * are set, at least one active crew of that type and work group must exist. It also pushes a
 * changed work group to WPLabor assignments before the parent action runs.
 */
package com.ibm.tivoli.maximo.amcrew.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldLaborCrewWorkGroup extends FldCrewWorkGroup {

	public FldLaborCrewWorkGroup(MboValue mbv) {
		super(mbv);
	}
	public void validate() throws MXException, RemoteException 
	{
		super.validate();
		MboRemote mbo = getMboValue().getMbo();
		// Both crew type and work group must be present; otherwise only the parent checks apply.
		if (!mbo.isNull("AMCREWTYPE") && !getMboValue().getMbo().isNull("CREWWORKGROUP")) {
			// A crew counts as active when its status is any synonym of the CREWSTATUS internal
			// value ACTIVE.
			String WhereClause = "amcrewtype=:amcrewtype and crewworkgroup=:crewworkgroup and status in (select value from synonymdomain where maxvalue='" + "ACTIVE" + "' and domainid='CREWSTATUS')";
			MboSetRemote mboSet = getMboValue().getMbo().getMboSet(
				"$FldLaborCrewWorkGroup_getcrew", "AMCREW", WhereClause);	        
			try {
				// Finding no active crew raises invalidworkgroup with the crew type and the value,
				// bidi-wrapped when bidi is on.
				if (mboSet.getMbo(0) == null) {
					Object params[] = {
						getMboValue().getMbo().getString(
							"AMCREWTYPE"),
							getMboValue().getString()};
					if (psdi.util.BidiUtils.isBidiEnabled()) {
						params[0] = psdi.util.BidiUtils.buildAndPush(getMboValue().getMbo().getName(), "AMCREWTYPE", (String)params[0], getMboValue().getMbo().getUserInfo().getLangCode());
				        params[1] = psdi.util.BidiUtils.buildAndPush("", "", (String)params[1], getMboValue().getMbo().getUserInfo().getLangCode());
					}
					throw new MXApplicationException("amcrew",
						"invalidworkgroup", params);
				}
			}
			finally {
				mboSet.close();
				mboSet.cleanup();
			}
		}
	}
	public void action() throws MXException, RemoteException {
		MboRemote mbo = getMboValue().getMbo();
		// Only WPLabor owners pass the new work group on to their assignments.
		if (mbo instanceof psdi.app.workorder.WPLabor) {
			((psdi.app.workorder.WPLabor) mbo).updateAssignments(
				"crewworkgroup", getMboValue().getString());
		}
		super.action();
	}

}
