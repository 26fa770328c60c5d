/*
 * Splits a scheduled work order or task into two records: it duplicates the record named by the
 * request, links the original to the copy with a finish-to-start scheduler constraint, and moves
 * the constraints that leave the original so they leave the copy instead. getMboSetRemote builds
 * all of this in unsaved sets kept in fields. execute must run after it to save those sets, fill
 * missing schedule dates, replace the WOTASKRELATION rows and refresh the project. The fields
 * constraintKeys, constraintFromToKey and workOrderByID carry the new constraints' activity ids,
 * and the records behind them, from getMboSetRemote to saveWOTaskRelationRecords.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.app.common.DateUtility;
import psdi.app.workorder.virtual.ShowPlanLaborSet;
import psdi.app.workorder.virtual.ShowPlanToolSet;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.util.CommonUtil;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

public class SKDWOTaskSplitBean extends DataBean {

	/**
	 * Stays -1 unless the request carries a uniqueid; -1 makes getMboSetRemote fall back to the
	 * default set.
	 */
	long uniqueId = -1;
	String selection = "";
	String selectedRecords[] = null;
	String skdProjectId = null;
	MboRemote taskMbo = null;
	MboRemote newTaskMbo = null;
	MboSetRemote skdConstraintPrecSet;
	MboSetRemote newSkdConstraintPrecSet;
	MboSetRemote skdConstraintMboSet;
	
	/**
	 * Holds a {fromActivityId, toActivityId} pair for each constraint created here;
	 * saveWOTaskRelationRecords turns these pairs into its query.
	 */
	List<String[]> constraintKeys = new ArrayList<String[]>();
	
	/**
	 * Holds the same pairs joined with "-", for example "A-N", so a constraint between the same
	 * two activities is not created twice.
	 */
	List<String> constraintFromToKey = new ArrayList<String>();
	
	/**
	 * Maps the scheduler activity id at either end of each new constraint to its work order
	 * record, so WONUM, PARENT and TASKID can be read without another query.
	 */
	Map<String, MboRemote> workOrderByID = new HashMap<String, MboRemote>();
	
	/**
	 * Holds the OBJECTID of each moved constraint; execute deletes the WOTASKRELATION rows with
	 * these ids before writing new ones.
	 */
	List<Long> woTaskRelationsToBeRemoved = new ArrayList<Long>();
	

	/**
	 * Does the split only when the request has both a uniqueid and a non-empty selection.
	 * Otherwise it returns the default set. It returns the set that holds the original record.
	 */
	protected MboSetRemote getMboSetRemote() throws MXException,RemoteException 
	{
		boolean istask = true;
		MboRemote parentWO = null;
		if(!WebClientRuntime.isNull(clientSession.getRequestParameter("uniqueid")))
		{
			uniqueId = Long.parseLong(clientSession.getRequestParameter("uniqueid"));
		}
		
		selection = clientSession.getRequestParameter("selection");

		if(selection != null && !selection.equals("") && uniqueId != -1)
		{
			// Drops the first and last characters, so "[a,b]" becomes "a,b". A selection of only
			// one character makes substring throw.
			selection = selection.substring(1, selection.length()-1);
			
			selectedRecords = selection.split(",");
			
			skdProjectId = String.valueOf(app.getAppBean().getMbo().getLong("skdprojectid"));
			  
			MboSetRemote woActivityMboSet = MXServer.getMXServer().getMboSet("WOACTIVITY", clientSession.getUserInfo());
			
			if(woActivityMboSet != null)
				taskMbo = woActivityMboSet.getMboForUniqueId(uniqueId);
			
			// If the id is not a task activity, the record is looked up as a work order instead,
			// and istask=false skips the task id step below.
			if(taskMbo == null || !taskMbo.getBoolean("istask"))
			{
				woActivityMboSet = MXServer.getMXServer().getMboSet("WORKORDER", clientSession.getUserInfo());
				taskMbo = woActivityMboSet.getMboForUniqueId(uniqueId);
				istask = false;
			}
				
			
			newTaskMbo = taskMbo.duplicate();
			
			newTaskMbo.setValue("parent",taskMbo.getString("parent"), 66L );
			
			newTaskMbo.setValue("istask",taskMbo.getString("istask"), 66L );
			
			
			if(istask)
			{
				parentWO = taskMbo.getMboSet("PARENT").getMbo(0);
				
				// The new task id is derived from the highest TASKID among the parent's tasks,
				// using the TASKSEED and TASKINTERVAL settings for the task's org and site.
				int maxTask = (int)parentWO.getMboSet("WO_TASKS").max("TASKID");
				
				int nextTask = CommonUtil.getNextTaskID(maxTask,  "TASKSEED", "TASKINTERVAL",taskMbo.getOrgSiteForMaxvar("TASKSEED"));
				newTaskMbo.setValue("taskid",nextTask, 66L );
			}
				
			
			// The copy starts where the original finishes. Its finish is cleared so execute can
			// compute it from estdur.
			newTaskMbo.setValueNull("schedfinish",66L );
			
			if(!taskMbo.isNull("schedfinish"))
				newTaskMbo.setValue("schedstart",taskMbo.getString("schedfinish"), 66L );
			
			newTaskMbo.setValue("inctasksinsched",true, 66L );
			
			newTaskMbo.setValue("estdur",taskMbo.getString("estdur"), 66L );
			
			
			String relatetypeFS = "END_START";
			MboSetRemote activityMboSet = MXServer.getMXServer().getMboSet("SKDACTIVITY", clientSession.getUserInfo());
			skdConstraintMboSet =  MXServer.getMXServer().getMboSet("SKDCONSTRAINT", clientSession.getUserInfo());
			
			activityMboSet.setQbe("skdprojectid", skdProjectId);
			activityMboSet.setQbe("objectid", "" + taskMbo.getUniqueIDValue());
			activityMboSet.reset();
			
			// The scheduler activity of the original. It must exist, because its id is read below.
			MboRemote fromActivity = activityMboSet.getMbo(0);
			
			String toActivityID = GanttUtil.buildActivityID(newTaskMbo, taskMbo.getName(), "WONUM");
			
			// Finish-to-start link from the original task to the new one
			MboRemote newConstraint = skdConstraintMboSet.add();
			
			newConstraint.setValue("skdprojectid", skdProjectId, 66L );
	        newConstraint.setValue("objectname", "WOTASKRELATION", 66L );
			newConstraint.setValue("refobjname", "WOTASKRELATION", 66L );
			newConstraint.setValue("modified", true, 66L );
			newConstraint.setValue("fromactivityid",fromActivity.getString("id"), 66L );
			newConstraint.setValue("toactivityid",toActivityID, 66L );
			newConstraint.setValue("type",relatetypeFS, 66L );
			newConstraint.setValue("optsplit",true, 66L );
			newConstraint.setValue("initialized",false, 66L );
			
			constraintKeys.add(new String[]{fromActivity.getString("id"),toActivityID});
			constraintFromToKey.add(fromActivity.getString("id")+"-"+toActivityID );
			workOrderByID.put(fromActivity.getString("id"), taskMbo);
			workOrderByID.put(toActivityID, newTaskMbo);

			skdConstraintPrecSet =  MXServer.getMXServer().getMboSet("SKDCONSTRAINT", clientSession.getUserInfo());
			newSkdConstraintPrecSet = MXServer.getMXServer().getMboSet("SKDCONSTRAINT", clientSession.getUserInfo());

			// Move the constraints leaving the original task onto the new task.
			
			skdConstraintPrecSet.setQbe("skdprojectid", skdProjectId);
			skdConstraintPrecSet.setQbe("fromactivityid", fromActivity.getString("id"));
			skdConstraintPrecSet.reset();
			
			MboRemote skdConstraintPrec = null;
			MboRemote newSkdConstraintPrec = null;
			
			woTaskRelationsToBeRemoved = new ArrayList<Long>();
			
			// For each constraint leaving the original, for example A->X and A->Y, a copy N->X and
			// N->Y is added from the new activity N. The original is deleted whether or not a copy
			// is made, so only A->N leaves A afterwards.
			for(int j = 0; j < skdConstraintPrecSet.count(); j++){
				 skdConstraintPrec = skdConstraintPrecSet.getMbo(j);
				 String[] constraintKey = new String[]{toActivityID,skdConstraintPrec.getString("toactivityid")};
				 String compoundKey = toActivityID + "-" + skdConstraintPrec.getString("toactivityid");
					// A pair already registered is skipped. For example, a second A->X row finds
					// "N-X" already present, so it is only deleted.
					if(!constraintFromToKey.contains(compoundKey))
	 					{
		 					newSkdConstraintPrec = newSkdConstraintPrecSet.add();
		 					
		 					newSkdConstraintPrec.setValue("type", skdConstraintPrec.getString("type"), 66L );
		 					newSkdConstraintPrec.setValue("skdprojectid", skdConstraintPrec.getString("skdprojectid"), 66L );
		 					newSkdConstraintPrec.setValue("objectname", skdConstraintPrec.getString("objectname"), 66L );
		 					newSkdConstraintPrec.setValue("refobjname", skdConstraintPrec.getString("refobjname"), 66L );
		 					newSkdConstraintPrec.setValue("modified", true, 66L );
		 					newSkdConstraintPrec.setValue("fromactivityid",toActivityID , 66L );
		 					newSkdConstraintPrec.setValue("toactivityid", skdConstraintPrec.getString("toactivityid"), 66L );
		 					newSkdConstraintPrec.setValue("leadlaghours", skdConstraintPrec.getString("leadlaghours"), 66L );
		 					newSkdConstraintPrec.setValue("optimize", skdConstraintPrec.getString("optimize"), 66L );
		 					newSkdConstraintPrec.setValue("optsplit", skdConstraintPrec.getString("optsplit"), 66L );
		 					newSkdConstraintPrec.setValue("initialized", skdConstraintPrec.getBoolean("initialized"), 66L );
		 					
		 					constraintKeys.add(constraintKey);
		 					constraintFromToKey.add(compoundKey);
		 					
		 					// The activity set is reused. resetQbe clears the earlier objectid
		 					// filter before searching by activity id.
		 					activityMboSet.resetQbe();
		 					
		 					activityMboSet.setQbe("skdprojectid", skdProjectId);
		 					activityMboSet.setQbe("id", skdConstraintPrec.getString("toactivityid"));
		 					activityMboSet.reset();
		 					
		 					MboRemote refSkdActivity = activityMboSet.getMbo(0);
		 					// The target's work order is stored under its activity id so
		 					// saveWOTaskRelationRecords can use it as the successor.
		 					MboRemote refWorkOrder = refSkdActivity.getMboSet("WORKORDER").getMbo(0);

		 					workOrderByID.put(skdConstraintPrec.getString("toactivityid"), refWorkOrder);
		 					// The linked WOTASKRELATION row is removed in execute;
		 					// saveWOTaskRelationRecords writes new rows from the saved
		 					// constraints.
		 					if ( ! skdConstraintPrec.isNull("OBJECTID") ) {
		 						woTaskRelationsToBeRemoved.add(skdConstraintPrec.getLong("OBJECTID"));
		 					}
							
	 					}
	     
				// Only marked for deletion here. It is saved and committed in execute.
				skdConstraintPrec.delete(MboConstants.NOACCESSCHECK);
			}
		
			// The copy keeps no planned materials or services. Fee charges are removed only when
			// the AVIATIONMRO license is present.
			newTaskMbo.getMboSet("SHOWPLANMATERIAL").deleteAll();
			newTaskMbo.getMboSet("SHOWPLANSERVICE").deleteAll();
			if(SKDAppService.isLicensePresent("AVIATIONMRO"))
				newTaskMbo.getMboSet("PLUSPSHOWPLANFEECHARGE").deleteAll();
			
			int row = woActivityMboSet.getCurrentPosition();
			woActivityMboSet.moveTo(row);
			return woActivityMboSet;
		}
		return super.getMboSetRemote();
	}
	
	
	/**
	 * The constraint sets are saved first because saveWOTaskRelationRecords queries the saved
	 * constraints from the database. The WOTASKRELATION rows are then replaced, and the scheduler
	 * refresh runs before the cleanup of duplicate constraints.
	 */
	public int execute() throws MXException, RemoteException
	{		
		skdConstraintMboSet.save();
		skdConstraintMboSet.getMXTransaction().commit();
		
		skdConstraintPrecSet.save();
		skdConstraintPrecSet.getMXTransaction().commit();
		
		newSkdConstraintPrecSet.save();
		newSkdConstraintPrecSet.getMXTransaction().commit();
		
		if(!taskMbo.isNull("schedstart") && taskMbo.isNull("schedfinish")) {
			// estdur is in hours. For example, 1.5 becomes 90 minutes, and the int cast drops
			// fractions, so 0.01 hours becomes 0 minutes.
			int estdueminutes = (int)(taskMbo.getDouble("estdur") * 60);			
			taskMbo.setValue("schedfinish", DateUtility.addMinutes(taskMbo.getDate("schedstart"), estdueminutes), 66L);
		}
		
		// When the original had no finish at split time, the copy's start was left empty. It now
		// uses the finish computed just above.
		if ( newTaskMbo.isNull("schedstart") ) {
			newTaskMbo.setValue("schedstart", taskMbo.getString("schedfinish"), 66L );
		}
		
		if(!newTaskMbo.isNull("schedstart") && newTaskMbo.isNull("schedfinish")) {
			int estdueminutes = (int)(newTaskMbo.getDouble("estdur") * 60);			
			newTaskMbo.setValue("schedfinish", DateUtility.addMinutes(newTaskMbo.getDate("schedstart"), estdueminutes), 66L);
		}
		
		taskMbo.getThisMboSet().save();
		
		// Old relation rows for the moved constraints are removed before the new rows are written,
		// so each link is not stored twice.
		if ( woTaskRelationsToBeRemoved.size() > 0 ) {
			this.deleteWOTaskRelation(woTaskRelationsToBeRemoved);
		}
		
		this.saveWOTaskRelationRecords();
		
		//Refresh the canvas 
		((SKDProjectAppBean)this.app.getAppBean()).REFRESH();
		this.deleteDuplicateRows();
		return EVENT_HANDLED;
	}
	
	
	/**
	 * Deletes the WOTASKRELATION rows whose ids are given, building for example "wotaskrelationid
	 * in (5,9)" from ids 5 and 9.
	 */
	private void deleteWOTaskRelation(final List<Long> objectIDs) throws RemoteException, MXException {

		MboSetRemote woTaskRelationSet = MXServer.getMXServer().getMboSet("WOTASKRELATION", clientSession.getUserInfo());
		
		// Each id is followed by a comma, and the trailing comma is cut afterwards. With an empty
		// list that cut would remove "(", but the size check below then skips the query.
		StringBuilder where = new StringBuilder("wotaskrelationid in (");
		for(Long objectID : objectIDs) {
			where.append(objectID);
			where.append(",");
		}
		where = where.deleteCharAt(where.length()-1);
		where.append(")");
		

		if (objectIDs.size() > 0) {
			woTaskRelationSet.setWhere(where.toString());
			woTaskRelationSet.reset();
			for(int i = 0; i < woTaskRelationSet.count(); i++) {
				MboRemote woTaskRelation = woTaskRelationSet.getMbo(i);
				woTaskRelation.delete(MboConstants.NOACCESSCHECK);
			}
			woTaskRelationSet.save();
		}
		
	}

	/**
	 * Writes one WOTASKRELATION row on the successor work order for each saved constraint whose
	 * from/to pair is in constraintKeys. The query looks like "skdprojectid = 12 and
	 * ((fromactivityid = 'A' and toactivityid = 'N') or (...))", with single quotes doubled.
	 * constraintKeys always holds at least the split link, so the parentheses are never empty.
	 */
	private void saveWOTaskRelationRecords() throws RemoteException, MXException {
		StringBuilder where = new StringBuilder("skdprojectid = ");
		where.append(skdProjectId);
		where.append(" and (");
		
		int index = 0;
		for (String[] key : constraintKeys ) {
			if ( index > 0 ) {
				where.append(" or ");
			}
			where.append("(fromactivityid = '");
			where.append(key[0].replace("'", "''"));
			where.append("' and toactivityid = '");
			where.append(key[1].replace("'", "''"));
			where.append("')");
			
			index++;
		}
		
		where.append(")");
		
		
		MboSetRemote skdConstraintSet = MXServer.getMXServer().getMboSet("SKDCONSTRAINT", clientSession.getUserInfo());
		MboSetRemote woTaskRelationSetRemote = null;
		
		Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
		
		skdConstraintSet.setWhere(where.toString());
		skdConstraintSet.reset();
		
		for(int i = 0; i < skdConstraintSet.count(); i++) {
        	MboRemote skdConstraint = skdConstraintSet.getMbo(i);
        	
        	String type = skdConstraint.getString("TYPE");
			
			/*
			 * RELTYPE domain in pred
			 * <domain internalvalue="FS">Finish to Start</domain>
           <domain internalvalue="FF">Finish to Finish</domain>
           <domain internalvalue="SF">Start to Finish</domain>
           <domain internalvalue="SS">Start to Start</domain>
			 */
			String relType = "FS";
			// Maps the scheduler constraint type to the RELTYPE internal value. Any unmatched type
			// stays "FS".
			if ( type.equals("END_START") ) {
				relType = "FS";
			} else if ( type.equals("END_END") ) {
				relType = "FF";
			} else if ( type.equals("START_END") ) {
				relType = "SF";
			} else if ( type.equals("START_START") ) {
				relType = "SS";
			}
			
			// Both ends of every queried pair were put into workOrderByID by getMboSetRemote, so
			// these lookups find a record.
			MboRemote fromWO = workOrderByID.get(skdConstraint.getString("fromactivityid"));
			MboRemote toWO = workOrderByID.get(skdConstraint.getString("toactivityid"));
			
			String fromWonum = fromWO.getString("WONUM");
			String toWonum = toWO.getString("WONUM");
			
			
			String predRefWonum = fromWonum;
			String predWonum = fromWonum;
			String predTaskId = null;
			boolean isTask = fromWO.getBoolean("ISTASK");
			// A task predecessor is referenced by its parent work order number plus its TASKID. A
			// work order predecessor uses its own number for both fields.
			if ( isTask ) {
				predWonum = fromWO.getString("PARENT");
				predTaskId = fromWO.getString("TASKID");
			}
			
			
			woTaskRelationSetRemote = toWO.getMboSet("WOTASKRELATION");
			MboRemote woTaskRelation = woTaskRelationSetRemote.add(MboConstants.NOACCESSCHECK);
			
			woTaskRelation.setValue("WONUM", toWonum);
			woTaskRelation.setValue("PREDREFWONUM", predRefWonum);
			woTaskRelation.setValue("PREDWONUM", predWonum);
			if ( predTaskId != null ) {
				woTaskRelation.setValue("PREDTASKID", predTaskId);
			}
			woTaskRelation.setValue("ORGID", fromWO.getString("ORGID") );
			woTaskRelation.setValue("SITEID", fromWO.getString("SITEID") ); 
			
			// RELTYPE stores the external value, so the internal code, for example "FF", is
			// translated through the PRECRELTYPE domain.
			String externalConstraintType = translate.toExternalDefaultValue("PRECRELTYPE", relType, woTaskRelation);
			woTaskRelation.setValue("RELTYPE", externalConstraintType);
			double leadLagHours = skdConstraint.getDouble("LEADLAGHOURS");
			// An empty OPTIMIZE or OPTSPLIT is written as false.
			boolean optimize = (skdConstraint.isNull("OPTIMIZE")) ? false : skdConstraint.getBoolean("OPTIMIZE");
			boolean optSplit = (skdConstraint.isNull("OPTSPLIT")) ? false : skdConstraint.getBoolean("OPTSPLIT");
			woTaskRelation.setValue("LEADLAGHOURS", leadLagHours);
			woTaskRelation.setValue("OPTIMIZE", optimize);
			woTaskRelation.setValue("OPTSPLIT", optSplit);
			
			// Each relation is saved through its own transaction, and the set is reset before the
			// next constraint is processed.
			woTaskRelationSetRemote.getMXTransaction().save();
			woTaskRelationSetRemote.reset();
			
		}
	}
	
	/**
	 * Recomputes planned labor and tool hours on both records, then redraws the two tables. It
	 * needs getMboSetRemote to have set taskMbo and newTaskMbo first.
	 */
	public int updateAllHours() throws MXException, RemoteException
	{
		ShowPlanLaborSet planLaborSet = (ShowPlanLaborSet) taskMbo.getMboSet("SHOWPLANLABOR");
		planLaborSet.updateHours();
		ShowPlanToolSet planToolset = (ShowPlanToolSet) taskMbo.getMboSet("SHOWPLANTOOL");
		planToolset.updateHours();
		
		ShowPlanLaborSet newplanLaborSet = (ShowPlanLaborSet) newTaskMbo.getMboSet("SHOWPLANLABOR");
		newplanLaborSet.updateHours();
		ShowPlanToolSet newplanToolset = (ShowPlanToolSet) newTaskMbo.getMboSet("SHOWPLANTOOL");
		newplanToolset.updateHours();
		
		//Refresh the labor and tool tables
		DataBean wplaborDataBean = app.getDataBean("plans_plans_labor_labor_table_res");
		DataBean wpToolDataBean  = app.getDataBean("plans_plans_tools_tool_table_res");
		
		wplaborDataBean.refreshTable();
		wpToolDataBean.refreshTable();
		
		return EVENT_HANDLED;
	}
	
	/**
	 * Reads the project id again from the application's main record and has the SCHEDULER service
	 * remove uncommitted duplicate constraints for that project and user.
	 */
	private void deleteDuplicateRows() throws RemoteException, MXException {
		long skdProjectID = app.getAppBean().getMbo().getLong("skdprojectid");
		
		SKDAppService skdService = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		skdService.deleteUncommitedDuplicateConstraints(skdProjectID, this.clientSession.getUserInfo() );
	}
	
	
}
