/*
 * Holds one user's unsaved Gantt edits and writes them to the scheduler tables. Model changes
 * build up through addModelChanges, and only for one project at a time. saveModelChangesFromAction
 * then writes the activity, assignment reservation and constraint rows into one MXTransaction and
 * hands each activity and constraint to the configured data managers. On success it clears the
 * changes and the service's cached model. View settings (ganttConfigChanges) and per-user property
 * settings are saved separately through their own mbo sets. currentProjectId is shared by both
 * kinds of change and is nulled only when both are gone, so setUserInfo and setSKDAppService must
 * be called before any save or clear.
 */
package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.ActivityChange;
import com.ibm.tivoli.maximo.skd.model.ConstraintChange;
import com.ibm.tivoli.maximo.skd.model.GanttConfigChanges;
import com.ibm.tivoli.maximo.skd.model.GanttModelChanges;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.model.ReservationChange;
import com.ibm.tivoli.maximo.skd.model.UserPropertyChanges;
import com.ibm.tivoli.maximo.skd.util.AppUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import ilog.views.gantt.IlvConstraintType;
import ilog.views.gantt.model.general.IlvGeneralActivity;
import ilog.views.gantt.model.general.IlvGeneralConstraint;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.BidiUtils;
import psdi.util.MXException;

/**
 * Exported for remote calls by the UnicastRemoteObject constructor, so every public method here
 * runs on the server with the state kept in the fields below between calls.
 */
public class SKDAppServiceBean extends UnicastRemoteObject implements  SKDAppServiceBeanRemote {

	/**
	 * Gives the connection key and user name used by every mbo set, DB connection and warning
	 * lookup in this class; it is set only through the package-private setter.
	 */
	private UserInfo userInfo = null;
	/**
	 * The owning service; it supplies DB connections, the logger, the SKD data dictionary and the
	 * data manager instances. removedCachedModel does nothing while this is null.
	 */
	private SKDAppService skdAppService = null;
	/**
	 * Pending activity, reservation and constraint changes for a single project, or null when
	 * nothing is pending; hasModelChanges reports exactly this null test.
	 */
	private GanttModelChanges modelChanges = null;
	/**
	 * Project that the pending changes refer to; addModelChanges, removedCachedModel and
	 * saveConfigChanges set it, and it is reset to null only when both change holders are null.
	 */
	private String currentProjectId = null;
	private GanttConfigChanges ganttConfigChanges = null;
	/**
	 * These four values are refreshed from the SKDPROJECT row on each model save; issnapshot stops
	 * the save and isdefault skips assignment rows.
	 */
	private String projectname = "";
	private String scenarioname = "";
	private boolean issnapshot = false;
	private boolean isdefault = false;

	public SKDAppServiceBean() throws RemoteException {
		// Exports this object on the server's RMI port as it is constructed.
		super(MXServer.RMIPORT);
	}

	public void init() throws MXException, RemoteException {
		// Placeholder to do any initialization work
	}
	void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo() {
		return this.userInfo;
	}

	public SKDAppService getSKDAppService() {
		return skdAppService;
	}

	public void setSKDAppService(SKDAppService skdAppService) {
		this.skdAppService = skdAppService;
	}

	/**
	 * Each call returns a new set bound to this user, so each lookup in the save loop queries the
	 * database on its own.
	 */
	public MboSetRemote getMboSet(String mboObjectName) throws MXException, RemoteException {
		return MXServer.getMXServer().getMboSet(mboObjectName, getUserInfo());
	}

	public MboSetInfo getMboSetInfo(String mboName) throws MXException, RemoteException {
		return MXServer.getMXServer().getMaximoDD().getMboSetInfo(mboName);
	}

	/**
	 * Merges incoming changes into the pending ones. A null argument is ignored. The first call,
	 * or a call for a different project, starts a new holder, so the unsaved changes of the
	 * earlier project are dropped. For example, with changes pending for project 10, a call for
	 * project 11 leaves only project 11's changes.
	 */
	public void addModelChanges(GanttModelChanges newModelChanges) throws MXException, RemoteException {

		if (newModelChanges == null) {
			return;
		}

		if (this.modelChanges == null ) {
			this.modelChanges = new GanttModelChanges();
			this.modelChanges.setProjectId(newModelChanges.getProjectId());
			this.currentProjectId = newModelChanges.getProjectId();
		}

		String curProjectId = this.modelChanges.getProjectId();
		String newProjectId = newModelChanges.getProjectId();
		if (curProjectId.equals(newProjectId) == false) {
			this.modelChanges = new GanttModelChanges();
			this.modelChanges.setProjectId(newModelChanges.getProjectId());
			this.currentProjectId = newModelChanges.getProjectId();
		}

		// Activities carrying a _DUMMY property are dropped here, so they never reach the save
		// path.
		Iterator activityChangeIterator = newModelChanges.getActivitiesChanged();
		while (activityChangeIterator.hasNext() == true) {
			ActivityChange activityChange = (ActivityChange)activityChangeIterator.next();
			IlvGeneralActivity activity = activityChange.getActivity();
			if (activity.getProperty("_DUMMY") != null) {
				continue;
			}
			this.modelChanges.addActivityChange(activityChange);
		}

		// Reservation and constraint changes are copied over without filtering.
		Iterator reservationChangeIterator = newModelChanges.getReservationsChanged();
		while (reservationChangeIterator.hasNext() == true) {
			ReservationChange reservChange = (ReservationChange)reservationChangeIterator.next();
			this.modelChanges.addReservationChange(reservChange);
		}

		Iterator constraintChangeIterator = newModelChanges.getConstraintsChanged();
		while (constraintChangeIterator.hasNext() == true) {
			ConstraintChange constraintChange = (ConstraintChange)constraintChangeIterator.next();
			this.modelChanges.addConstraintChange(constraintChange);
		}

	}

	/**
	 * removedCachedModel runs before modelChanges is nulled because it may read the project id
	 * from modelChanges.
	 */
	public void clearModelChanges() throws MXException, RemoteException {
		// the views' model kept by the service goes with the changes (saved or discarded)
		removedCachedModel();
		this.modelChanges = null;

		// The project id is kept while view settings are still pending, so both kinds of change
		// keep sharing one id until both are cleared.
		if (this.ganttConfigChanges == null) {
			this.currentProjectId = null;
		}
	}

	/**
	 * Works out the project id, falling back to the pending model changes and then to the view
	 * settings when the field is null. It then asks the service to drop the model it keeps for
	 * this user and project.
	 */
	private void removedCachedModel() {
		if (skdAppService != null) {
			if (this.currentProjectId == null) {
				if (this.modelChanges != null) {
					this.currentProjectId = modelChanges.getProjectId();
				}
				else if (this.ganttConfigChanges != null) {
					this.currentProjectId = ganttConfigChanges.getProjectId();
				}
			}
			skdAppService.removeFutureModel(getUserInfo(), this.currentProjectId);
		}
	}

	public boolean hasModelChanges() throws MXException, RemoteException {
		if (this.modelChanges != null) {
			return true;
		}
		return false;
	}

	public String getCurrentProjectid() throws MXException, RemoteException {
		return this.currentProjectId;
	}
	
	/**
	 * Joins the id and the scenario name with a '§' separator; for id "12" and scenario "Base" the
	 * result is "12§Base", and an unknown project gives "12§".
	 */
	public String scenarioProjectidandname() throws MXException, RemoteException {
		return this.currentProjectId+"§"+this.getProjectScenarioName(this.currentProjectId);
	}
	
	/**
	 * Passing false keeps the action-in-progress check active.
	 */
	public void saveModelChanges() throws MXException, RemoteException {
		this.saveModelChangesFromAction(false);
	}

	/**
	 * Writes all pending model changes for currentProjectId. With saveBeforeAction true, the check
	 * for activities with an action in progress is skipped. When there are no pending changes,
	 * nothing is read or written.
	 */
	public void saveModelChangesFromAction(boolean saveBeforeAction) throws MXException, RemoteException {
		if (this.modelChanges == null) {
			return;
		}

        // Cleared here and again in the finally block, so every save starts and ends with this map
        // empty.
        DataManagerThreadLocalMapProvider.clear();
		Connection con = null;
		try {
			// The connection is taken by the user's connection key and is freed in the finally
			// block only if it was obtained.
			con = skdAppService.getDBConnection(getUserInfo().getConnectionKey());
			Iterator activityIterator = this.modelChanges.getActivitiesChanged();
			boolean anyActivityHasActionInPrg = false;
			// If any non-ROOT activity has _ACTIONINPROGRESS set to true, the whole save stops
			// before anything is written and all changes stay pending.
			if (saveBeforeAction == false) {	// Avoid checking saving before action
				while (activityIterator.hasNext() == true) {
					ActivityChange activityChange = (ActivityChange)activityIterator.next();
					IlvGeneralActivity activity = activityChange.getActivity();
					if (activity.getID().equalsIgnoreCase("ROOT")) {
						continue;
					}
					if (activity != null) {
						Boolean actionInProgressBool = (Boolean)activity.getProperty("_ACTIONINPROGRESS");
						if (actionInProgressBool != null && actionInProgressBool.booleanValue() == true) {
							anyActivityHasActionInPrg = true;
							break;
						}
					}
				}
			}
			if (anyActivityHasActionInPrg) {
				throw new SchedulerException("actioninprogress");
			}


			// One transaction gathers every mbo set touched below; each set is moved into it, so
			// the single save and commit at the end write them together.
			MXTransaction txn = MXServer.getMXServer().createMXTransaction();


			boolean projectDeleted = false;
			MboSetRemote mboSetProjectRemote = getMboSet("SKDPROJECT");
			mboSetProjectRemote.setQbe("SKDPROJECTID", this.currentProjectId);
			mboSetProjectRemote.setQbeExactMatch(true);
			// When the project row is missing the method returns without writing, and the pending
			// changes are kept.
			MboRemote mboProjectRemote = mboSetProjectRemote.getMbo(0);
			if (mboProjectRemote == null) {
				return;
			}			
			Iterator activityChangeIterator = this.modelChanges.getActivitiesChanged();
			String useWith = mboProjectRemote.getString("USEWITH");
			scenarioname= mboProjectRemote.getString("SCENARIONAME");
			projectname = mboProjectRemote.getString("NAME");
			issnapshot  = mboProjectRemote.getBoolean("SNAPSHOT");
			isdefault   = mboProjectRemote.getBoolean("DFLTSCENARIO");
			// Snapshot projects are never written to; the method returns with the changes still
			// pending.
			if(issnapshot) return; 
			String skdProjectId = this.currentProjectId;
			HashMap objInfoMap = new HashMap();
			while (activityChangeIterator.hasNext() == true) {
				ActivityChange activityChange = (ActivityChange)activityChangeIterator.next();
				IlvGeneralActivity activity = activityChange.getActivity();
				if (activity.getID().equalsIgnoreCase("ROOT")) {
					continue;
				}

				// These five properties form the key that finds the activity's SKDACTIVITY row;
				// objectId + "" turns the Long into text for the QBE.
				String objectName = (String)activity.getProperty("_OBJECTNAME");
				String refObjectName = (String)activity.getProperty("_REFOBJECTNAME");
				String name = activity.getName();
				Long objectId = (Long)activity.getProperty("_OBJECTID");
				String id = activity.getID();
				MboRemote skdActivity = null;
				MboSetRemote skdActivitySet = getMboSet("SKDACTIVITY");
				skdActivitySet.setQbeExactMatch(true);
				skdActivitySet.setQbe("SKDPROJECTID", skdProjectId);
				skdActivitySet.setQbe("OBJECTNAME", objectName);
				skdActivitySet.setQbe("REFOBJNAME", refObjectName);
				skdActivitySet.setQbe("OBJECTID", objectId + "");
				skdActivitySet.setQbe("ID", id);
				skdActivity = skdActivitySet.getMbo(0);
				// Assignment rows are kept only for projects whose USEWITH is GRPASSIGN, RLASSIGN
				// or RLCAPACITY, and only for ASSIGNMENT or ASSIGNREPLOC activities of a
				// non-default scenario.
				if ((useWith != null) && (useWith.equals("GRPASSIGN") || useWith.equals("RLASSIGN")  || useWith.equals("RLCAPACITY"))
						&&  (objectName.equalsIgnoreCase("ASSIGNMENT") || objectName.equalsIgnoreCase("ASSIGNREPLOC")) ) {
					if (isdefault == false) { // Not save ASSIGNMENT when using Default scenario

						String parentAssignmentId = (String)activity.getProperty("_PARENTASSIGNMENT");
						// Look for operation for SKDACTIVITY records
						String assignmentFlag = (String)activity.getProperty("_ASSIGNMENTFLAG");
						// The flag maps to 1 added, 2 updated, 3 deleted and 4 added-then-deleted;
						// a missing or unknown flag counts as 2.
						int intFlag = 2;		// Default
						if (assignmentFlag != null) {
							if (assignmentFlag.equalsIgnoreCase("_ASSIGNMENTADDED")) {
								intFlag = 1;
							}
							else if (assignmentFlag.equalsIgnoreCase("_ASSIGNMENTUPDATED")){
								intFlag = 2;
							}
							else if (assignmentFlag.equalsIgnoreCase("_ASSIGNMENTDELETED")){
								intFlag = 3;
							}
							else if (assignmentFlag.equalsIgnoreCase("_ASSIGNMENTNEWDELETED")){
								intFlag = 4;
							}

						}

						// When no row matches, a row is inserted with the key fields, the parent
						// ids and INITIALIZED, whatever the flag says.
						if (skdActivity == null ) {
							skdActivity = skdActivitySet.add();
							skdActivity.setValue("SKDPROJECTID", skdProjectId, MboConstants.NOACCESSCHECK);
							skdActivity.setValue("OBJECTNAME", objectName, MboConstants.NOACCESSCHECK);
							skdActivity.setValue("REFOBJNAME", refObjectName, MboConstants.NOACCESSCHECK);
							skdActivity.setValue("OBJECTID", objectId + "", MboConstants.NOACCESSCHECK);
							skdActivity.setValue("ID", id, MboConstants.NOACCESSCHECK);
							skdActivity.setValue("NAME", name, MboConstants.NOACCESSCHECK);
							skdActivity.setValue("PARENTID", (String)activity.getProperty("_PARENTID"), MboConstants.NOACCESSCHECK);
							skdActivity.setValue("PARENTASSIGNID", parentAssignmentId, MboConstants.NOACCESSCHECK);
							skdActivity.setValue("INITIALIZED", true, MboConstants.NOACCESSCHECK);
						}
						else {
							// For an existing row, flag 4 removes the row, flag 3 only marks it
							// DELETED, and flags 1 and 2 leave it to the common field updates
							// below.
							if  (intFlag ==4) {
								skdActivity.delete(MboConstants.NOACCESSCHECK);
							}
							else if  (intFlag ==3) {
								skdActivity.setValue("DELETED", true, MboConstants.NOACCESSCHECK);
							}


						}
						

						// Get the resource id and save as a reservation for this activity
						String resourceid = (String)activity.getProperty("_ASSIGNMENTRESID");
						String activityid = id;
						MboRemote skdReservation = null;
						MboSetRemote skdReservationSet = getMboSet("SKDRESERVATION");
						skdReservationSet.setQbeExactMatch(true);
						skdReservationSet.setQbe("SKDPROJECTID", skdProjectId);
						skdReservationSet.setQbe("OBJECTNAME", objectName);
						skdReservationSet.setQbe("REFOBJNAME", refObjectName);
						skdReservationSet.setQbe("OBJECTID", objectId + "");
						skdReservationSet.setQbe("SKDACTIVITYID", id);
						skdReservation = skdReservationSet.getMbo(0);
						// A reservation row is created only when the activity names a resource;
						// without one, no reservation is stored.
						if (skdReservation == null ) {
							if (resourceid != null ) {
								skdReservation = skdReservationSet.add();
								skdReservation.setValue("SKDPROJECTID", skdProjectId, MboConstants.NOACCESSCHECK);
								skdReservation.setValue("SKDRESOURCEID", resourceid, MboConstants.NOACCESSCHECK);
								skdReservation.setValue("SKDACTIVITYID", activityid, MboConstants.NOACCESSCHECK);
								skdReservation.setValue("OBJECTNAME", objectName, MboConstants.NOACCESSCHECK);
								skdReservation.setValue("REFOBJNAME", objectName, MboConstants.NOACCESSCHECK);
								skdReservation.setValue("OBJECTID", objectId + "", MboConstants.NOACCESSCHECK);
								skdReservation.setValue("INITIALIZED", true, MboConstants.NOACCESSCHECK);
								skdReservation.setValue("MODIFIED", true, MboConstants.NOACCESSCHECK);
							}
						}
						else {
							// For an existing reservation, flag 4 removes it and flag 3 marks it
							// deleted. Otherwise the resource is replaced only when it differs: a
							// previous "R1" and a new "R2" update the row and mark it INITIALIZED
							// and MODIFIED, while a null new id leaves it unchanged.
							if  (intFlag ==4) {
								skdReservation.delete(MboConstants.NOACCESSCHECK);
							}
							else if  (intFlag ==3) {
								skdReservation.setValue("DELETED", true, MboConstants.NOACCESSCHECK);
							}
							else {
								String previousResouceid = skdReservation.getString("SKDRESOURCEID");
								if ((resourceid != null) && (previousResouceid.equals(resourceid) == false )) {
									skdReservation.setValue("SKDRESOURCEID", resourceid, MboConstants.NOACCESSCHECK);
									skdReservation.setValue("INITIALIZED", true, MboConstants.NOACCESSCHECK);
									skdReservation.setValue("MODIFIED", true, MboConstants.NOACCESSCHECK);
								}
							}

						}

						// Moves the reservation set out of its own transaction into txn, so its
						// changes are written by the shared save and commit.
						MXTransaction tempTxn = skdReservationSet.getMXTransaction();
						tempTxn.remove(skdReservationSet);
			            skdReservationSet.setMXTransaction(null);
			            skdReservationSet.setMXTransaction(txn);		
					}
				}

				// Every activity's set joins txn this way, not only the assignment ones.
				MXTransaction tempTxn = skdActivitySet.getMXTransaction();
				tempTxn.remove(skdActivitySet);
	            skdActivitySet.setMXTransaction(null);
	            skdActivitySet.setMXTransaction(txn);		

				
				double durationInDouble = 0.0;
				
				// Each non-ROOT activity is expected to carry MXDURATION as a Double; any failure
				// here aborts the whole save through the catch below.
				durationInDouble = ((Double) activity.getProperty("MXDURATION")).doubleValue();
				

				// For non-assignment activities without a stored row, skdActivity stays null, so
				// only the data managers below see that activity.
				if (skdActivity != null) {

										
					// Unlike the inserts above, these updates go through the normal access checks.
					skdActivity.setValue("STARTTIME", activity.getStartTime());
					skdActivity.setValue("ENDTIME", activity.getEndTime());
					skdActivity.setValue("DURATION",durationInDouble);
					boolean uncommitted = MXPropertyUtil.getBoolean(activity.getProperty("_UNCOMMITTED"));
					skdActivity.setValue("MODIFIED",true);
					Log.debug("Saving % Completes {} ", new Object[] { activity.getID() });					
					// Optional values are written only when present, so a missing property leaves
					// the stored value as it was.
					if (activity.getProperty("PCACTHRS") != null) {
						skdActivity.setValue("PCACTHRS",MXPropertyUtil.getIlvInt(activity, "PCACTHRS"));
					}
					if (activity.getProperty("PCTASKCOMP") != null) {
						skdActivity.setValue("PCTASKCOMP",MXPropertyUtil.getIlvInt(activity,"PCTASKCOMP"));
					}
					if (activity.getProperty("PCPHYS") != null) {
						skdActivity.setValue("PCPHYS",MXPropertyUtil.getIlvInt(activity,"PCPHYS"));
					}
					if (activity.getProperty("ERRVAL") != null) {
						skdActivity.setValue("ERRVAL",MXPropertyUtil.getIlvLong(activity,"ERRVAL"));
					}
					
					
					// CPM values
					Log.debug("Saving CPM info {} ", new Object[] { activity.getID() });				
					if (activity.getProperty("EARLYSTART") != null) {
						skdActivity.setValue("EARLYSTART",MXPropertyUtil.getIlvDate(activity, "EARLYSTART"));
					}
					if (activity.getProperty("EARLYFINISH") != null) {
						skdActivity.setValue("EARLYFINISH",MXPropertyUtil.getIlvDate(activity,"EARLYFINISH"));
					}
					if (activity.getProperty("LATESTART") != null) {
						skdActivity.setValue("LATESTART",MXPropertyUtil.getIlvDate(activity,"LATESTART"));
					}
					if (activity.getProperty("LATEFINISH") != null) {
						skdActivity.setValue("LATEFINISH",MXPropertyUtil.getIlvDate(activity,"LATEFINISH"));
					}
					if (activity.getProperty("FLOATVAL") != null) {
						skdActivity.setValue("FLOATVAL",MXPropertyUtil.getIlvDouble(activity,"FLOATVAL"));
					}
					// CRITICAL is written even when the property is absent, using whatever
					// MXPropertyUtil returns for that case.
					skdActivity.setValue("CRITICAL",MXPropertyUtil.getIlvBoolean(activity,"CRITICAL"));
					if (activity.getProperty("WOPRIORITY") != null) {
						skdActivity.setValue("WOPRIORITY",MXPropertyUtil.getIlvInt(activity,"WOPRIORITY"));
					}
					// INTSHIFT, SNECONSTRAINT, FNLCONSTRAINT, TARGSTARTDATE and TARGCOMPDATE are
					// cleared when absent, so removing one in the chart removes it from the row.
					if (activity.getProperty("INTSHIFT") != null) {
						skdActivity.setValue("INTSHIFT",(String)activity.getProperty("INTSHIFT"));
					}
					else {
						skdActivity.setValueNull("INTSHIFT");
					}
					if (activity.getProperty("INTERRUPTIBLE") != null) {
						skdActivity.setValue("INTERRUPTIBLE",MXPropertyUtil.getIlvBoolean(activity,"INTERRUPTIBLE"));
					}
					if (activity.getProperty("SNECONSTRAINT") != null) {
						skdActivity.setValue("SNECONSTRAINT",MXPropertyUtil.getIlvDate(activity,"SNECONSTRAINT"));
					}		
					else {
						skdActivity.setValueNull("SNECONSTRAINT");
					}
					if (activity.getProperty("FNLCONSTRAINT") != null) {
						skdActivity.setValue("FNLCONSTRAINT",MXPropertyUtil.getIlvDate(activity,"FNLCONSTRAINT"));
					}		
					else {
						skdActivity.setValueNull("FNLCONSTRAINT");
					}
					if (activity.getProperty("TARGSTARTDATE") != null) {
						skdActivity.setValue("TARGSTARTDATE",MXPropertyUtil.getIlvDate(activity,"TARGSTARTDATE"));
					}		
					else {
						skdActivity.setValueNull("TARGSTARTDATE");
					}
					if (activity.getProperty("TARGCOMPDATE") != null) {
						skdActivity.setValue("TARGCOMPDATE",MXPropertyUtil.getIlvDate(activity,"TARGCOMPDATE"));
					}		
					else {
						skdActivity.setValueNull("TARGCOMPDATE");
					}
					if (activity.getName() != null) {
						skdActivity.setValue("NAME",activity.getName());
					}	
					if (activity.getProperty("MILESTONE") != null) {
						skdActivity.setValue("MILESTONE",MXPropertyUtil.getIlvBoolean(activity,"MILESTONE"));
					}	
					if (activity.getProperty("SUPERVISOR") != null) {
						skdActivity.setValue("SUPERVISOR",(String)activity.getProperty("SUPERVISOR"));
					}	
				}
				// After its own row is updated, each activity is also passed to the configured
				// data managers within the same transaction.
				this.saveActivities(userInfo, mboProjectRemote, activity, txn);				
			}


			Log.debug("About to process CONSTRAINTS for {}", new Object[] { useWith });
			// Constraint rows are processed only for the USEWITH values listed; other projects
			// save activities only.
			if (AppUtil.useWith(useWith, new String [] {"SCHEDULER","SCHEDACM","RLASSIGN"})) {
				Iterator constraintChangeIterator = this.modelChanges.getConstraintsChanged();
				while (constraintChangeIterator.hasNext() == true) {
					ConstraintChange constraintChange = (ConstraintChange)constraintChangeIterator.next();
					IlvGeneralConstraint constraint = (IlvGeneralConstraint)constraintChange.getConstraint();
					// The OPERATION property picks insert, remove or change. Any other value
					// writes no SKDCONSTRAINT row, but the constraint is still handed to
					// saveConstraints.
					String operation = (String) constraint.getProperty("OPERATION");
					Log.debug("Process {} CONSTRAINT for {}", new Object[] { operation, constraint });
					// An insert first looks for an identical stored row; when one exists, the
					// constraint is skipped completely, including saveConstraints.
					if (operation.equalsIgnoreCase("CONSTRAINTINSERTED")) {
						MboRemote skdConstraint = null;
						MboSetRemote skdConstraintSet = getMboSet("SKDCONSTRAINT");
						skdConstraintSet.setQbeExactMatch(true);
						skdConstraintSet.setQbe("SKDPROJECTID", this.currentProjectId);
						skdConstraintSet.setQbe("FROMACTIVITYID", constraint.getFromActivity().getID());
						skdConstraintSet.setQbe("TOACTIVITYID", constraint.getToActivity().getID());
						skdConstraintSet.setQbe("OBJECTNAME", (String) constraint.getProperty("_OBJECTNAME"));
						skdConstraintSet.setQbe("REFOBJNAME",(String) constraint.getProperty("_REFOBJECTNAME"));
						skdConstraintSet.setQbe("TYPE",(String) constraint.getProperty("_SAVEDCONSTRAINTTYPE"));
						// OBJECTID narrows the search only when the constraint carries one.
						if (constraint.getProperty("_OBJECTID") != null) {
							skdConstraintSet.setQbe("OBJECTID", constraint.getProperty("_OBJECTID")+"");
						}
						// reset runs the query with the QBE values just set, so getMbo(0) sees the
						// current match.
						skdConstraintSet.reset();						
						skdConstraint = skdConstraintSet.getMbo(0);
						if (skdConstraint != null) {
							Log.debug("Constraint from {} to {} already exists in project {} with OBJECTNAME {} and REF {} and TYPE {}, will not re-add or update", 
									new Object[] { constraint.getFromActivity().getID(), 
									constraint.getToActivity().getID(), 
									this.currentProjectId,
									(String) constraint.getProperty("_OBJECTNAME"),
									(String) constraint.getProperty("_REFOBJECTNAME"),
									(String) constraint.getProperty("_SAVEDCONSTRAINTTYPE")});
							continue;
						}	
						else {
							// New rows always store WOTASKRELATION as object and reference name.
							// Lead/lag defaults to 0, and OPTIMIZE and OPTSPLIT default to false
							// when unset.
							skdConstraint = skdConstraintSet.add();
							IlvConstraintType cType = constraint.getType();
							String type = "";
							// The chart's constraint type maps to its stored name; a type outside
							// these four is stored as an empty string.
							if (cType == IlvConstraintType.END_END) {
								type = "END_END";
							}
							else if (cType == IlvConstraintType.END_START) {
								type = "END_START";
							}
							else if (cType == IlvConstraintType.START_END) {
								type = "START_END";
							}
							else if (cType == IlvConstraintType.START_START) {
								type = "START_START";
							}
							skdConstraint.setValue("TYPE", type, MboConstants.NOACCESSCHECK);
							skdConstraint.setValue("SKDPROJECTID", this.currentProjectId, MboConstants.NOACCESSCHECK);
							skdConstraint.setValue("OBJECTNAME", "WOTASKRELATION", MboConstants.NOACCESSCHECK);
							skdConstraint.setValue("REFOBJNAME", "WOTASKRELATION", MboConstants.NOACCESSCHECK);
							skdConstraint.setValue("FROMACTIVITYID", constraint.getFromActivity().getID(), MboConstants.NOACCESSCHECK);
							skdConstraint.setValue("TOACTIVITYID", constraint.getToActivity().getID(), MboConstants.NOACCESSCHECK);

							Double leadLagHours = (Double)constraint.getProperty("LEADLAGHOURS");
							if (leadLagHours == null)
								skdConstraint.setValue("LEADLAGHOURS", 0, MboConstants.NOACCESSCHECK);
							else							
								skdConstraint.setValue("LEADLAGHOURS", leadLagHours.doubleValue(), MboConstants.NOACCESSCHECK);

							Boolean optimize = (Boolean)constraint.getProperty("OPTIMIZE");
							Boolean optsplit = (Boolean)constraint.getProperty("OPTSPLIT");
							if (optimize == null) {
								skdConstraint.setValue("OPTIMIZE", false , MboConstants.NOACCESSCHECK);
							}
							else{
								skdConstraint.setValue("OPTIMIZE", optimize.booleanValue(), MboConstants.NOACCESSCHECK);
							}
							if (optsplit == null) {
								skdConstraint.setValue("OPTSPLIT", false , MboConstants.NOACCESSCHECK);
							}
							else{
								skdConstraint.setValue("OPTSPLIT", optsplit.booleanValue(), MboConstants.NOACCESSCHECK);
							}
							skdConstraint.setValue("MODIFIED", true, MboConstants.NOACCESSCHECK);
							skdConstraint.setValue("INITIALIZED", true, MboConstants.NOACCESSCHECK);
							MXTransaction tempTxn = skdConstraintSet.getMXTransaction();
							tempTxn.remove(skdConstraintSet);
				            skdConstraintSet.setMXTransaction(null);
				            skdConstraintSet.setMXTransaction(txn);

							Log.debug("Constraint Inserted {}",new Object [] {constraint});
						}
					}
					else if (operation.equalsIgnoreCase("CONSTRAINTREMOVED")) {
						MboRemote skdConstraint = null;
						MboSetRemote skdConstraintSet = getMboSet("SKDCONSTRAINT");
						skdConstraintSet.setQbeExactMatch(true);
						skdConstraintSet.setQbe("SKDPROJECTID", this.currentProjectId);
						skdConstraintSet.setQbe("FROMACTIVITYID", constraint.getFromActivity().getID());
						skdConstraintSet.setQbe("TOACTIVITYID", constraint.getToActivity().getID());
						skdConstraintSet.setQbe("OBJECTNAME", (String) constraint.getProperty("_OBJECTNAME"));
						skdConstraintSet.setQbe("REFOBJNAME", (String) constraint.getProperty("_REFOBJECTNAME"));
						if (constraint.getProperty("_OBJECTID") == null) {
							// The QBE value ~NULL~ matches rows whose OBJECTID is empty.
							skdConstraintSet.setQbe("OBJECTID", "~NULL~");
						}
						else {
							skdConstraintSet.setQbe("OBJECTID", constraint.getProperty("_OBJECTID")+"");
						}
						if (constraint.getProperty("_SAVEDCONSTRAINTTYPE") != null) {
							skdConstraintSet.setQbe("TYPE",(String) constraint.getProperty("_SAVEDCONSTRAINTTYPE"));
						}
						else {
							IlvConstraintType cType = constraint.getType();
							String type = "";
							if (cType == IlvConstraintType.END_END) {
								type = "END_END";
							}
							else if (cType == IlvConstraintType.END_START) {
								type = "END_START";
							}
							else if (cType == IlvConstraintType.START_END) {
								type = "START_END";
							}
							else if (cType == IlvConstraintType.START_START) {
								type = "START_START";
							}
							skdConstraintSet.setQbe("TYPE",type);
						}
						skdConstraintSet.reset();
						skdConstraint = skdConstraintSet.getMbo(0);
						// When no stored row matches, nothing is removed and saveConstraints is
						// skipped for this constraint.
						if (skdConstraint == null) {
							continue;
						}
						else {
							// The row is first flagged MODIFIED and DELETED. Because DELETED is
							// set just before it is read, the row is physically deleted only when
							// its OBJECTID is null. For example, a row with OBJECTID 42 stays in
							// place with its DELETED flag, while a row with no OBJECTID is
							// removed.
							skdConstraint.setValue("MODIFIED", true, MboConstants.NOACCESSCHECK);
							skdConstraint.setValue("DELETED", true, MboConstants.NOACCESSCHECK);
							boolean objectIdIsNull = skdConstraint.isNull("OBJECTID");
							boolean isDeleted = false;
							if (skdConstraint.isNull("DELETED") == false) {
								isDeleted = skdConstraint.getBoolean("DELETED");
							}

							if (objectIdIsNull == true && isDeleted == true) {
								skdConstraint.delete();
							}
				            MXTransaction tempTxn = skdConstraintSet.getMXTransaction();
				            tempTxn.remove(skdConstraintSet);
				            skdConstraintSet.setMXTransaction(null);
				            skdConstraintSet.setMXTransaction(txn);
						}
					}
					else if (operation.equalsIgnoreCase("CONSTRAINTCHANGED")) {
						MboRemote skdConstraint = null;
						MboSetRemote skdConstraintSet = getMboSet("SKDCONSTRAINT");
						skdConstraintSet.setQbeExactMatch(true);
						skdConstraintSet.setQbe("SKDPROJECTID", this.currentProjectId);
						skdConstraintSet.setQbe("FROMACTIVITYID", constraint.getFromActivity().getID());
						skdConstraintSet.setQbe("TOACTIVITYID", constraint.getToActivity().getID());
						skdConstraintSet.setQbe("OBJECTNAME",(String) constraint.getProperty("_OBJECTNAME"));
						skdConstraintSet.setQbe("REFOBJNAME",(String) constraint.getProperty("_REFOBJECTNAME"));
						skdConstraintSet.setQbe("TYPE",(String) constraint.getProperty("_SAVEDCONSTRAINTTYPE"));
						if (constraint.getProperty("_OBJECTID") != null) {
							skdConstraintSet.setQbe("OBJECTID", constraint.getProperty("_OBJECTID")+"");
						}
						skdConstraintSet.reset();			
						skdConstraint = skdConstraintSet.getMbo(0);
						if (skdConstraint == null) {
							continue;
						}
						else {
							IlvConstraintType cType = constraint.getType();
							String type = "";
							if (cType == IlvConstraintType.END_END) {
								type = "END_END";
							}
							else if (cType == IlvConstraintType.END_START) {
								type = "END_START";
							}
							else if (cType == IlvConstraintType.START_END) {
								type = "START_END";
							}
							else if (cType == IlvConstraintType.START_START) {
								type = "START_START";
							}
							skdConstraint.setValue("TYPE", type, MboConstants.NOACCESSCHECK);
							skdConstraint.setValue("FROMACTIVITYID", constraint.getFromActivity().getID(), MboConstants.NOACCESSCHECK);
							skdConstraint.setValue("TOACTIVITYID", constraint.getToActivity().getID(), MboConstants.NOACCESSCHECK);
							Double leadLagHours = (Double)constraint.getProperty("LEADLAGHOURS");
							if (leadLagHours == null) {
								skdConstraint.setValue("LEADLAGHOURS", 0, MboConstants.NOACCESSCHECK);
							}
							else {
								skdConstraint.setValue("LEADLAGHOURS", leadLagHours.doubleValue(), MboConstants.NOACCESSCHECK);
							}
							Boolean optimize = (Boolean)constraint.getProperty("OPTIMIZE");
							Boolean optsplit = (Boolean)constraint.getProperty("OPTSPLIT");
							if (optimize == null) {
								skdConstraint.setValue("OPTIMIZE", false , MboConstants.NOACCESSCHECK);
							}
							else{
								skdConstraint.setValue("OPTIMIZE", optimize.booleanValue(), MboConstants.NOACCESSCHECK);
							}
							if (optsplit == null) {
								skdConstraint.setValue("OPTSPLIT", false , MboConstants.NOACCESSCHECK);
							}
							else{
								skdConstraint.setValue("OPTSPLIT", optsplit.booleanValue(), MboConstants.NOACCESSCHECK);
							}
							skdConstraint.setValue("MODIFIED", true, MboConstants.NOACCESSCHECK);
							MXTransaction tempTxn = skdConstraintSet.getMXTransaction();
							tempTxn.remove(skdConstraintSet);
				            skdConstraintSet.setMXTransaction(null);
				            skdConstraintSet.setMXTransaction(txn);
						}
					}

					// Every constraint that gets this far is also passed to the configured
					// constraint data managers.
					this.saveConstraints(userInfo, mboProjectRemote, constraint);     
				}
			}   

			// Writes and commits every set joined to txn; nothing joined earlier is stored before
			// this point.
			txn.save();
			txn.commit();


			// Runs only after a successful commit. It drops the pending changes and the service's
			// cached model, then removes the WorkListCommit warnings.
			this.clearModelChanges();
			supressSaveWarnings();
		} 
		catch (Exception e) {
			if (skdAppService.getServiceLogger().isErrorEnabled()) {
				skdAppService.getServiceLogger().error(e);
			}
			throw new SchedulerException("saveModifiedModelChanges", e);
		} 
		finally {
			DataManagerThreadLocalMapProvider.clear();
			if (con != null) {
				skdAppService.freeDBConnection(getUserInfo().getConnectionKey());
			}
		}
	}

	/**
	 * Removes the WorkListCommit warnings from the user's list and keeps the others in their
	 * order, by reading the list, clearing it and adding the kept ones back. For example,
	 * [WorkListCommit, X] becomes [X].
	 */
	private void supressSaveWarnings() throws RemoteException{
		ArrayList warnings = MXServer.getMXServer().getWarnings(this.userInfo.getConnectionKey());
		if (warnings != null && warnings.size() > 0) {
			ArrayList<MXException> applicableWarnings = new ArrayList<MXException>();
			for (int i=0; i < warnings.size(); i++) {
				MXException warning = (MXException)warnings.get(i);
				if (warning.getErrorKey().equalsIgnoreCase("WorkListCommit") == false) {
					applicableWarnings.add(warning);
				}
			}
			MXServer.getMXServer().clearWarnings(this.userInfo.getConnectionKey());
			for (MXException warn: applicableWarnings) {
				MXServer.getMXServer().addWarning(warn, this.userInfo.getConnectionKey());
			}
		}

	}
	/**
	 * Replaces any pending view settings rather than merging with them.
	 */
	public void setConfigChanges(GanttConfigChanges newGanttConfigChanges) throws MXException, RemoteException {
		this.ganttConfigChanges = newGanttConfigChanges;
	}

	/**
	 * The project id is kept while model changes are still pending.
	 */
	public void clearConfigChanges() throws MXException, RemoteException {
		this.ganttConfigChanges = null;

		if (this.modelChanges == null) {
			this.currentProjectId = null;
		}
	}

	/**
	 * Upserts the user's view settings into SKDGVPREF, keyed by project name and user id, and
	 * saves that set directly rather than through a shared transaction. It does not clear
	 * ganttConfigChanges afterwards. The project id is taken from the settings themselves.
	 */
	public void saveConfigChanges() throws MXException, RemoteException {
		if (this.ganttConfigChanges == null) {
			return;
		}

		try {
			this.currentProjectId = this.ganttConfigChanges.getProjectId();
			boolean projectDeleted = false;
			MboSetRemote mboSetProjectRemote = getMboSet("SKDPROJECT");
			mboSetProjectRemote.setQbe("SKDPROJECTID", this.currentProjectId);
			mboSetProjectRemote.setQbeExactMatch(true);
			MboRemote mboProjectRemote = mboSetProjectRemote.getMbo(0);
			// A missing project row or a blank name ends the save quietly, and the settings stay
			// pending.
			if (mboProjectRemote == null) {
				projectDeleted = true;
				return;
			}

			String projectName = this.getProjectName(this.currentProjectId);

			if (projectName == null || projectName.trim().length() == 0) {
				return;
			}
			MboSetRemote mboSetRemote = getMboSet("SKDGVPREF");
			SqlFormat sqf = new SqlFormat("projectname=:1 and userid=:2");
			sqf.setObject(1, "SKDGVPREF", "PROJECTNAME", projectName);
			sqf.setObject(2, "SKDGVPREF", "USERID", userInfo.getUserName());
			mboSetRemote.setWhere(sqf.format());
			MboRemote mboRemote = mboSetRemote.getMbo(0);
			if (mboRemote == null) {
				mboRemote = mboSetRemote.add();
			}
			mboRemote.setValue("PROJECTNAME", projectName, MboConstants.NOACCESSCHECK);
			mboRemote.setValue("USERID", userInfo.getUserName(), MboConstants.NOACCESSCHECK);
			mboRemote.setValue("HSPLITDIVLOC", ganttConfigChanges.getHSplitPaneDividerLocation());
			mboRemote.setValue("VSPLITDIVLOC", ganttConfigChanges.getVSplitPaneDividerLocation());
			// The visible start is held as milliseconds and stored as a Date.
			mboRemote.setValue("VISIBLESTART", new Date(ganttConfigChanges.getVisibleStartTime()));
			mboRemote.setValue("VISIBLEINTERVAL", ganttConfigChanges.getVisibleInterval());
			mboRemote.setValue("VSCROLLPOS", ganttConfigChanges.getVerticalScrollPosition());
			HashMap<String, Object> propertyData = ganttConfigChanges.getPropertyData();
			// Property data is stored as Java-serialized bytes of the whole map; a null map stores
			// null.
			if (propertyData == null) {
				mboRemote.setValueNull("PROPERTYDATA");
			}
			else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(propertyData);
				oos.flush();
				bos.flush();

				byte[] propertyDataBytes = bos.toByteArray();
				mboRemote.setValue("PROPERTYDATA", propertyDataBytes);

			}
			mboSetRemote.save();
		} 
		catch (Exception e) {
			if (skdAppService.getServiceLogger().isErrorEnabled()) {
				skdAppService.getServiceLogger().error(e);
			}
			throw new SchedulerException("saveConfigChanges", e);
		}
	}
	/**
	 * Returns an empty string when no project row matches, which lets callers test for blank
	 * instead of null.
	 */
	public String getProjectName(String projectId) throws MXException, RemoteException {
		MboSetRemote mboSetRemote = getMboSet("SKDPROJECT");
		mboSetRemote.setQbe("SKDPROJECTID", projectId);
		mboSetRemote.setQbeExactMatch(true);
		String projectName = "";
		MboRemote mboRemote = mboSetRemote.getMbo(0);
		if (mboRemote != null) {
			projectName = mboRemote.getString("NAME");
		}
		return projectName;
	}

	/**
	 * Returns an empty string when no project row matches.
	 */
	public String getProjectScenarioName(String projectId) throws MXException, RemoteException {
		MboSetRemote mboSetRemote = getMboSet("SKDPROJECT");
		mboSetRemote.setQbe("SKDPROJECTID", projectId);
		mboSetRemote.setQbeExactMatch(true);
		String projectScenarioName = "";
		MboRemote mboRemote = mboSetRemote.getMbo(0);
		if (mboRemote != null) {
			projectScenarioName = mboRemote.getString("SCENARIONAME");
		}
		return projectScenarioName;
	}
	

	/**
	 * Delegates with a null transaction.
	 */
	public void saveActivities(UserInfo userInfo, MboRemote projectMbo, IlvGeneralActivity activity) throws MXException, RemoteException {
		this.saveActivities(userInfo, projectMbo, activity, null);
	}

	/**
	 * Finds the SKDACTIVITY data managers configured for the activity's object and lets each one
	 * save the activity. For assignment activities, the object name comes from the _PARENTID text
	 * before its first underscore; for example, "WORKORDER_1001" gives "WORKORDER".
	 */
	public void saveActivities(UserInfo userInfo, MboRemote projectMbo, IlvGeneralActivity activity, MXTransaction txn) throws MXException, RemoteException {
		SKDDD skdDD = this.skdAppService.getSKDDD();
		HashMap objInfoMap = skdDD.getObjectInfoMapBySKDObjectName("SKDACTIVITY");
		String objectName = (String)activity.getProperty("_REFOBJECTNAME");
		String useWith = projectMbo.getString("USEWITH");
		if (useWith != null && 
				((useWith.equals("GRPASSIGN") || useWith.equals("RLASSIGN")) && objectName != null && objectName.equalsIgnoreCase("ASSIGNMENT")
				|| useWith.equals("RLCAPACITY") && objectName != null && objectName.equalsIgnoreCase("ASSIGNREPLOC") )) {
			String parentId = (String)activity.getProperty("_PARENTID");
			if (parentId != null) {
				int firstIndex = parentId.indexOf("_");
				objectName = parentId.substring(0, firstIndex);
			}
		}
		
		// For CGRPASSIGN projects, crew labor and crew tool activities map to AMCREW, while crew
		// labor position and tool sequence activities take their parent's prefix in the same way
		// as above.
		if (useWith != null && 
				(useWith.equals("CGRPASSIGN") && objectName != null && 
				  (objectName.equalsIgnoreCase("AMCREWLABOR")
				  || objectName.equalsIgnoreCase("AMCREWTOOL")
				  || objectName.equalsIgnoreCase("AMCREWLABPOS")
				  || objectName.equalsIgnoreCase("AMCREWTOOLSQ")) )) {
			String parentId = null;
			if (objectName.equalsIgnoreCase("AMCREWLABPOS") || objectName.equalsIgnoreCase("AMCREWTOOLSQ")) {
				parentId = (String)activity.getProperty("_PARENTID");
				if (parentId != null) {
					int firstIndex = parentId.indexOf("_");
					objectName = parentId.substring(0, firstIndex);
				}
			}
			else {
				objectName = "AMCREW";
			}
		}
		// Objects with no configuration are skipped, so nothing is saved for them.
		SKDObjectInfo skdObjectInfo = (SKDObjectInfo)objInfoMap.get(objectName);
		if (skdObjectInfo == null) {
			return;
		}
		Iterator objMgrInfoIterator = skdObjectInfo.getObjectManagerInfoIterator();
		while (objMgrInfoIterator.hasNext() == true) {
			SKDObjectManagerInfo objectManagerInfo = (SKDObjectManagerInfo)objMgrInfoIterator.next();
			// Managers that cannot be created are skipped. A manager of the wrong type stops the
			// save with invalidclass and its class name, wrapped for bidirectional text when that
			// is enabled.
			Object dmgr = this.getSKDAppService().getDataManagerInstance(objectManagerInfo);
			if (dmgr == null) {
				continue;
			}
			if (dmgr instanceof ActivityDataManager == false) {
				Object[] params = {dmgr.getClass().getName()};
				if (BidiUtils.isBidiEnabled()){
                    String bidiStr = BidiUtils.buildAndPush("", "", (String)params[0], userInfo.getLangCode());
                    params[0] = bidiStr;
				}
				throw new SchedulerException("invalidclass", params);
			}
			ActivityDataManager actDataMgr = (ActivityDataManager)dmgr;
			// A new context is made for each manager and set before its save calls.
			DataManagerContext context = this.getSKDAppService().createDataManagerContext(userInfo, projectMbo, objectName);
			actDataMgr.setDataManagerContext(context);
			// Both overloads are called in this order; what each one writes depends on the
			// manager.
			actDataMgr.saveActivities(activity);
			actDataMgr.saveActivities(activity, txn);
		}
	}

	/**
	 * Works like saveActivities for SKDCONSTRAINT managers, with the object taken from
	 * _REFOBJECTNAME and no name rewriting.
	 */
	public void saveConstraints(UserInfo userInfo, MboRemote projectMbo, IlvGeneralConstraint constraint) throws MXException, RemoteException {
		SKDDD skdDD = this.skdAppService.getSKDDD();
		HashMap objInfoMap = skdDD.getObjectInfoMapBySKDObjectName("SKDCONSTRAINT");
		String objectName = (String)constraint.getProperty("_REFOBJECTNAME");
		SKDObjectInfo skdObjectInfo = (SKDObjectInfo)objInfoMap.get(objectName);
		if (skdObjectInfo == null) {
			return;
		}
		Iterator objMgrInfoIterator = skdObjectInfo.getObjectManagerInfoIterator();
		while (objMgrInfoIterator.hasNext() == true) {
			SKDObjectManagerInfo objectManagerInfo = (SKDObjectManagerInfo)objMgrInfoIterator.next();
			Object dmgr = this.getSKDAppService().getDataManagerInstance(objectManagerInfo);
			if (dmgr == null) {
				continue;
			}
			if (dmgr instanceof ConstraintDataManager == false) {
				Object[] params = {dmgr.getClass().getName()};
				if (BidiUtils.isBidiEnabled()){
                    String bidiStr = BidiUtils.buildAndPush("", "", (String)params[0], userInfo.getLangCode());
                    params[0] = bidiStr;
				}
				throw new SchedulerException("invalidclass", params);
			}
			ConstraintDataManager conDataMgr = (ConstraintDataManager)dmgr;
			DataManagerContext context = this.getSKDAppService().createDataManagerContext(userInfo, projectMbo, objectName);
			conDataMgr.setDataManagerContext(context);
			conDataMgr.saveConstraints(constraint);
		}
	}

	/**
	 * Each entry maps a property (column) name to its changed settings and is saved by the
	 * overload below, one set save per entry.
	 */
	public void saveUserPropertyChanges(UserPropertyChanges propertyChanges) throws MXException,RemoteException {
		for (Map.Entry<String, HashMap<String, Serializable>> me : propertyChanges.getModifiedProperties().entrySet()) {
			this.saveUserPropertyChanges(propertyChanges.getProjectId(), propertyChanges.getObjectName(), me.getKey(), me.getValue());
		}
	}

	/**
	 * Upserts one SKDUSERPROP row keyed by project name, user, object and property. A new row is
	 * first seeded from the SKDPROPERTY defaults, and the supplied values then override them. Only
	 * Integer, Long, Boolean, Float, Double and String values are applied; null values are
	 * skipped, and other types only log a warning.
	 */
	protected void saveUserPropertyChanges(String projectId, String objectName, String columnName, Map<String, Serializable> properties) throws MXException, RemoteException {
		String projectName = this.getProjectName(projectId);
		MboSetRemote mboSetRemote = getMboSet("SKDUSERPROP");
		SqlFormat sqf = new SqlFormat("projectname=:1 and userid=:2 and skdobjectname=:3 and propertyname=:4");
		sqf.setObject(1, "SKDUSERPROP", "PROJECTNAME", projectName);
		sqf.setObject(2, "SKDUSERPROP", "USERID", userInfo.getUserName());
		sqf.setObject(3, "SKDUSERPROP", "skdobjectname", objectName);
		sqf.setObject(4, "SKDUSERPROP", "propertyname", columnName);
		mboSetRemote.setWhere(sqf.format());
		MboRemote mbo = mboSetRemote.getMbo(0);
		if (mbo == null) {
			mbo = mboSetRemote.add();
			mbo.setValue("projectname", projectName, 11L);
			mbo.setValue("userid", userInfo.getUserName(), 11L);
			mbo.setValue("skdobjectname", objectName, 11L);
			mbo.setValue("propertyname", columnName, 11L);
			this.copySKDPropery(mbo, objectName, columnName);
		}
		for (Map.Entry<String, Serializable> me : properties.entrySet()) {
			if (me.getValue() != null) {
				if (me.getValue() instanceof Integer) {
					mbo.setValue(me.getKey(), ((Integer)me.getValue()).intValue());
				}
				else if (me.getValue() instanceof Long) {
					mbo.setValue(me.getKey(), ((Long)me.getValue()).longValue());
				}
				else if (me.getValue() instanceof Boolean) {
					mbo.setValue(me.getKey(), ((Boolean)me.getValue()).booleanValue());
				}
				else if (me.getValue() instanceof Float) {
					mbo.setValue(me.getKey(), ((Float)me.getValue()).floatValue());
				}
				else if (me.getValue() instanceof Double) {
					mbo.setValue(me.getKey(), ((Double)me.getValue()).doubleValue());
				}
				else if (me.getValue() instanceof String) {
					mbo.setValue(me.getKey(), (String)me.getValue());
				}
				else {
					if (this.skdAppService.getServiceLogger().isWarnEnabled()) {
						this.skdAppService.getServiceLogger().warn("Unhandled Serialization Type: " + me.getValue().getClass().getName());
					}
				}
			}
		}
		mboSetRemote.save();
	}

	/**
	 * Copies the display settings of the matching SKDPROPERTY row onto the new user row; when no
	 * such row exists, the destination keeps only the key values set by the caller.
	 */
	private void copySKDPropery(MboRemote dest, String objectName, String colName) throws MXException, RemoteException {
		MboSetRemote mboSetRemote = getMboSet("SKDPROPERTY");
		SqlFormat sqf = new SqlFormat("skdobjectname=:1 and propertyname=:2");
		sqf.setObject(1, "SKDUSERPROP", "skdobjectname", objectName);
		sqf.setObject(2, "SKDUSERPROP", "propertyname", colName);
		mboSetRemote.setWhere(sqf.format());
		MboRemote mbo = mboSetRemote.getMbo(0);
		if (mbo != null) {
			dest.setValue("skdobjectname", mbo.getString("skdobjectname"), 11L);
			dest.setValue("propertyname", mbo.getString("propertyname"), 11L);
			dest.setValue("showtable", mbo.getBoolean("showtable"), 11L);
			dest.setValue("propertyorder", mbo.getString("propertyorder"), 11L);
			dest.setValue("filterable", mbo.getBoolean("filterable"), 11L);
			dest.setValue("canbesorted", mbo.getBoolean("canbesorted"), 11L);
		}
	}
}
