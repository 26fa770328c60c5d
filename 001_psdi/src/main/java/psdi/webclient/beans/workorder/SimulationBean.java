/*
 * Work order version of the job plan simulation dialog. initialize copies each multi asset,
 * location and CI row of the main work order into new rows of the simulation's ALLMULTIASSETLOCCI
 * set. It also copies the work order's first linear-related row, if there is one. woMultiAssets
 * records which work order row each copy came from. UPDATEWO walks the simulation rows twice. The
 * first pass writes edits and deletions back to the mapped originals, and the second turns
 * unmapped rows into a new primary target or new multi rows. It then closes the dialog,
 * recalculates the dynamic job plan and refreshes the main record bean.
 */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.app.workorder.WORemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.controller.WebClientEvent;

public class SimulationBean extends psdi.webclient.beans.jobplan.SimulationBean
{
	/**
	 * Keys are the simulation rows made in initialize and values the work order rows they copy.
	 * Rows the user adds later have no entry, which is how UPDATEWO tells new rows from copies.
	 */
	Map<MboRemote, MboRemote> woMultiAssets = new HashMap <MboRemote, MboRemote>();
	
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		MboRemote simulation = getMbo();
		// Requires a MAINRECORD bean in the session whose current record has the MULTIASSETLOCCI
		// and LINEARRELATED relationships.
		MboRemote wo = clientSession.getDataBean("MAINRECORD").getMbo();
		MboSetRemote multi = wo.getMboSet("MULTIASSETLOCCI");
		MboSetRemote multiSimulation = simulation.getMboSet("ALLMULTIASSETLOCCI");
		
		for (MboRemote row = multi.moveFirst(); row != null; row = multi.moveNext()) {
			MboRemote simulRow = multiSimulation.add();
			woMultiAssets.put(simulRow, row);
			if (!row.isNull("ASSETNUM")) {
				// Asset, location and CI are set from the related record, and only when the source
				// column is non-null, so empty columns stay unset on the copy.
				simulRow.setValue("ASSETNUM",row.getMboSet("ASSET").getMbo(0));
			}
			if (!row.isNull("LOCATION")) {
				simulRow.setValue("LOCATION",row.getMboSet("LOCATION").getMbo(0));
			}
			if (!row.isNull("CINUM")) {
				simulRow.setValue("CINUM",row.getMboSet("CI").getMbo(0));
			}
			if (!row.isNull("TOTALWORKUNITS")) {
				// Work units and measures are copied as strings with NOACCESSCHECK, so field
				// access rules don't block the write to the simulation row.
				simulRow.setValue("TOTALWORKUNITS",row.getString("TOTALWORKUNITS"),MboConstants.NOACCESSCHECK);
			}
			if (!row.isNull("STARTMEASURE")) {
				simulRow.setValue("STARTMEASURE",row.getString("STARTMEASURE"),MboConstants.NOACCESSCHECK);
			}
			if (!row.isNull("STARTMEASUREUNITID")) {
				simulRow.setValue("STARTMEASUREUNITID",row.getString("STARTMEASUREUNITID"),MboConstants.NOACCESSCHECK);
			}
			if (!row.isNull("ENDMEASURE")) {
				simulRow.setValue("ENDMEASURE",row.getString("ENDMEASURE"),MboConstants.NOACCESSCHECK);
			}
			if (!row.isNull("ENDMEASUREUNITID")) {
				simulRow.setValue("ENDMEASUREUNITID",row.getString("ENDMEASUREUNITID"),MboConstants.NOACCESSCHECK);
			}
		}
		
		// Only the first linear-related row is copied. It is mapped like the multi rows, so
		// UPDATEWO writes edits back to it the same way.
		if (wo.getMboSet("LINEARRELATED").getMbo(0) != null) {
			MboRemote row = wo.getMboSet("LINEARRELATED").getMbo(0);
			MboRemote simulRow = multiSimulation.add();
			woMultiAssets.put(simulRow, row);
			if (!row.isNull("ASSETNUM")) {
				simulRow.setValue("ASSETNUM",row.getMboSet("ASSET").getMbo(0));
			}
			if (!row.isNull("LOCATION")) {
				simulRow.setValue("LOCATION",row.getMboSet("LOCATION").getMbo(0));
			}
			if (!row.isNull("CINUM")) {
				simulRow.setValue("CINUM",row.getMboSet("CI").getMbo(0));
			}
			if (!row.isNull("TOTALWORKUNITS")) {
				simulRow.setValue("TOTALWORKUNITS",row.getString("TOTALWORKUNITS"),MboConstants.NOACCESSCHECK);
			}
			if (!row.isNull("STARTMEASURE")) {
				simulRow.setValue("STARTMEASURE",row.getString("STARTMEASURE"),MboConstants.NOACCESSCHECK);
			}
			if (!row.isNull("STARTMEASUREUNITID")) {
				simulRow.setValue("STARTMEASUREUNITID",row.getString("STARTMEASUREUNITID"),MboConstants.NOACCESSCHECK);
			}
			if (!row.isNull("ENDMEASURE")) {
				simulRow.setValue("ENDMEASURE",row.getString("ENDMEASURE"),MboConstants.NOACCESSCHECK);
			}
			if (!row.isNull("ENDMEASUREUNITID")) {
				simulRow.setValue("ENDMEASUREUNITID",row.getString("ENDMEASUREUNITID"),MboConstants.NOACCESSCHECK);
			}
		}
	}
	
	public int UPDATEWO() throws MXException, RemoteException {
		MboRemote wo = clientSession.getDataBean("MAINRECORD").getMbo();
		MboSetRemote multiAssets = wo.getMboSet("MULTIASSETLOCCI");
		MboRemote simulation = getMbo();
		MboSetRemote multiSimulation = simulation.getMboSet("ALLMULTIASSETLOCCI");
		boolean primaryDeleted = false;

		// First pass: only rows with a map entry, that is, copies made in initialize, are handled
		// here.
		for (MboRemote multi = multiSimulation.moveFirst(); multi != null; multi = multiSimulation.moveNext()) {
			MboRemote altered = woMultiAssets.get(multi);
			if (altered != null) {
				if (multi.toBeDeleted()) {
					// Deleting the primary row clears the work order's own asset, location and CI.
					// primaryDeleted then lets the second pass promote a replacement.
					if (altered.getBoolean("ISPRIMARY")) {
						primaryDeleted = true;
						wo.setValueNull("ASSETNUM");
						wo.setValueNull("LOCATION");
						wo.setValueNull("CINUM");
					}
					altered.delete();
				} else {
					altered.setValue("ASSETNUM", multi.getString("ASSETNUM"));
					altered.setValue("LOCATION", multi.getString("LOCATION"));
					altered.setValue("CINUM", multi.getString("CINUM"));
					altered.setValue("TOTALWORKUNITS",multi.getDouble("TOTALWORKUNITS"), MboConstants.NOACCESSCHECK);
					// Start and end measures are written only where the original's field is not
					// read-only; otherwise the original keeps its value.
					if (!altered.getMboValueData("STARTMEASURE").isReadOnly()) {
						altered.setValue("STARTMEASURE", multi.getString("STARTMEASURE"));
					}
					if (!altered.getMboValueData("ENDMEASURE").isReadOnly()) {
						altered.setValue("ENDMEASURE", multi.getString("ENDMEASURE"));
					}
					
					// When the edited row is the primary, the work order's own target follows the
					// new values.
					if (altered.getBoolean("ISPRIMARY")) {
						wo.setValue("ASSETNUM", multi.getString("ASSETNUM"));
						wo.setValue("LOCATION", multi.getString("LOCATION"));
						wo.setValue("CINUM", multi.getString("CINUM"));
					}
				}
			}
		}
		// Second pass: rows with no map entry were added in the dialog.
		for (MboRemote multi = multiSimulation.moveFirst(); multi != null; multi = multiSimulation.moveNext()) {
			MboRemote altered = woMultiAssets.get(multi);
			if (altered == null) {
				// With the primary deleted, the first new row with an asset, location or CI becomes
				// the work order's target; later rows are added to the list.
				if (primaryDeleted && !(multi.isNull("assetnum") && multi.isNull("location") && multi.isNull("CINUM"))) {
					primaryDeleted = false;
					wo.setValue("ASSETNUM", multi.getString("ASSETNUM"));
					wo.setValue("LOCATION", multi.getString("LOCATION"));
					wo.setValue("CINUM", multi.getString("CINUM"));
					MboRemote linear = wo.getMboSet("LINEARRELATED").getMbo(0);
					if (linear != null) {
						// The new primary's work units and measures go onto the work order's
						// linear-related record, not into the multi set.
						linear.setValue("TOTALWORKUNITS",multi.getDouble("TOTALWORKUNITS"), MboConstants.NOACCESSCHECK); 
						linear.setValue("STARTMEASURE", multi.getString("STARTMEASURE"));
						linear.setValue("ENDMEASURE", multi.getString("ENDMEASURE"));
					}
				} else {
					// Rows with no asset, location, CI or target description are dropped. For
					// example, with the primary deleted, a new row holding only a target
					// description skips the branch above and is added here, and a later row with a
					// location becomes the primary.
					if (!(multi.isNull("assetnum") & multi.isNull("location") & multi.isNull("CINUM") & multi.isNull("targetdesc"))) {
						MboRemote tmp = multiAssets.add();
						tmp.setValue("ASSETNUM", multi.getString("ASSETNUM"));
						tmp.setValue("LOCATION", multi.getString("LOCATION"));
						tmp.setValue("CINUM", multi.getString("CINUM"));
						tmp.setValue("targetdesc", multi.getString("targetdesc"));
						tmp.setValue("TOTALWORKUNITS",multi.getDouble("TOTALWORKUNITS"), MboConstants.NOACCESSCHECK); 
						tmp.setValue("STARTMEASURE", multi.getString("STARTMEASURE"));
						tmp.setValue("ENDMEASURE", multi.getString("ENDMEASURE"));
					}
				}
			}
		}

		// The dialog close is only queued; the work order updates below still run in this call.
		clientSession.queueEvent(new WebClientEvent("dialogclose", getId(), null, clientSession));		
		// The work order is marked modified even if only its child rows changed, and its dynamic
		// job plan is recalculated before the table is reloaded and listeners are told.
		clientSession.getDataBean("MAINRECORD").getMbo().setModified(true);
		((WORemote)wo).calculateDynamicJobPlan();
		clientSession.getDataBean("MAINRECORD").reloadTable();
		clientSession.getDataBean("MAINRECORD").fireDataChangedEvent();
		return EVENT_HANDLED;
		
	}
}
