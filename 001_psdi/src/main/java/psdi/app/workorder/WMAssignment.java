package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Iterator;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.ViewInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
This class is the Manager Assignment mbo; its new rows are saved
to the Assignment table.
@see psdi.mbo.Mbo
*/

public class WMAssignment extends Assignment implements WMAssignmentRemote {

	public WMAssignment(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	public void init() throws MXException
	{
		// Rows that already exist are opened with flag 2 set; only new rows have their fields
		// prepared.
		if (!toBeAdded())
		{
			setFlag(NOUPDATE, true);
		}
		else
		{
			try
			{
				setValueNull("lastfldset",
						NOACCESSCHECK);
				// Scheduledate is flagged with 7 only for rows that are being added.
				setFieldFlag("scheduledate", READONLY, true);
			}
			catch (java.rmi.RemoteException re)
			{
				throw new MXApplicationException("system", "unknownerror");
			}
		}

	}

	// No unique id is generated for this mbo
	public void setUniqueIDValue() throws MXException, RemoteException {
		return;
	}

	// must override since the key for this mbo is not unique
	public void validateKeyUniqueness() throws MXException, RemoteException {
		return;
	}

	// Override save to save to the Assignment table
	public void save() throws MXException, RemoteException {
		WMAssignmentSet wmassignset = (WMAssignmentSet) getThisMboSet();


		if (toBeAdded())  //insert into assignment table
		{
			MboSetRemote assignmentSet = getMboSet("$ASSIGNMENT","ASSIGNMENT");
			// On the first save of a batch, the new rows still to be saved are counted, so the set
			// can tell when the last one is done.
			if (wmassignset.firstTimeThrough) 
				/* Count # of fetched wmassignment mbos to be added to assignment mboset */
			{
				int fetchedWMCount = wmassignset.getSize();
				for (int ii=0; ii < fetchedWMCount; ii++)
					{
						Mbo mbo = (Mbo) wmassignset.getMbo(ii);
						if (mbo.toBeSaved() && mbo.toBeAdded() && !mbo.toBeDeleted()) {
							wmassignset.nnToBeAdded++;
						}
					}
				wmassignset.firstTimeThrough = false;
			}
			// Each new manager row is written as a new Assignment row, copying every view column
			// that maps to the Assignment table.
			MboRemote assignment = assignmentSet.add();
			ViewInfo view = (ViewInfo) getMboSetInfo().getEntity();
			Iterator columns = view.getEntityColumns();

			String viewColumnName = null;

			while (columns.hasNext())
			{
				viewColumnName = (String) columns.next();
				// The key and row stamp columns are left out so the new Assignment row keeps its
				// own values.
				if (view.getTableName(viewColumnName).equalsIgnoreCase(
						"ASSIGNMENT") &&
						!viewColumnName.equalsIgnoreCase("assignmentid") &&
						!viewColumnName.equalsIgnoreCase("rowstamp") &&
						!viewColumnName.equalsIgnoreCase("rowstamp1"))
				{
					String tableColumnName = view
						.getColumnName(viewColumnName);
					assignment.setValue(tableColumnName, getString(viewColumnName),
							3L);
				}

			}

			if (!isNull("wonum")) {
			    assignment.setValue("wonum", getString("wonum"), 3L);
			}

			//get appointment required via the wo
			MboRemote wo = getMboSet("WORKORDER").getMbo(0);
			if (wo != null) {
				assignment.setValue("apptrequired", wo.getBoolean("apptrequired"),NOACCESSCHECK);
			}
		
		
			// Code to clear selections after insertion
			wmassignset.nnProcessedSoFar++;
			// When every counted addition has been saved, the set is flagged, leaves the
			// transaction, and its counters go back to defaults for the next batch.
			if (wmassignset.nnProcessedSoFar == wmassignset.nnToBeAdded)  // all pending additions processed
			{
				wmassignset.setFlag(8L,true);
				wmassignset.clearTransactionReference();
				wmassignset.firstTimeThrough = true;   // reset to defaults
				wmassignset.nnProcessedSoFar = 0;      // reset to defaults
				wmassignset.nnToBeAdded = 0;           // reset to defaults
			}
			
		}
		else if (toBeDeleted()) {
			// A deleted manager row is undeleted before saving, so only the linked Assignment row,
			// deleted in delete(), is removed.
			super.undelete();
			wmassignset.setFlag(8L,true);
			wmassignset.clearTransactionReference();
		}
		
		super.save();

	}

	public void delete(long accessModifier) throws MXException,
	RemoteException {
		super.delete(accessModifier);
		if (!toBeAdded())
		{
			// Deleting an existing row also deletes its linked Assignment row, if there is one.
			MboRemote deleteMbo = getMboSet("ASSIGNMENT").getMbo(0);
			if (deleteMbo != null) {
				deleteMbo.delete(accessModifier);
			}
		}
	}

	public void canDelete() throws MXException, RemoteException {    

		// An existing row with no linked Assignment row cannot be deleted.
		if (!toBeAdded() && getMboSet("ASSIGNMENT").isEmpty())
			throw new MXApplicationException("workman", "CannotDeleteAssignment");
	}
	
	public void appValidate() throws MXException, RemoteException {
		// A new assignment needs at least one of labor, craft, crew or crew type.
		if (toBeAdded() &&	isNull("laborcode") && isNull("craft") && isNull("AMCREW") && isNull("AMCREWTYPE")) 
			throw new MXApplicationException("workman", "AssignmentRequiresCraftOrLaborOrCrew");	
	}

	public void clearClassification() throws RemoteException, MXException
	{
		setValueNull("classstructureid", 18L);
	}

	public void undelete() throws MXException, RemoteException {
		super.undelete();
		if (!toBeAdded())
		{
			// Undoing a delete also restores the linked Assignment row.
			MboRemote undeleteMbo = getMboSet("ASSIGNMENT").getMbo(0);

			if (undeleteMbo != null) {
				undeleteMbo.undelete();
			} 
		}
	}
}
