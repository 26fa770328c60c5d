/*
 * Turns rows of a work order and assignment query into scheduling-board Activity objects. For each
 * row, build first works out the start and end times, then copies the row's columns into activity
 * properties. It then calls loadActivity to set the read-only, task, status, priority and app-link
 * flags, and can also fill related-record properties from the matching WMASSIGNMENT record. Shared
 * state lives across build calls: parentActivities lets a child take constraints from a parent
 * built earlier by the same builder, and appDescriptionName caches app descriptions. The schedule
 * also caches app-link maps per work order class, so later activities of the same class reuse the
 * first lookup.
 */
package com.ibm.tivoli.maximo.skd.gworkassign.model;

import com.ibm.tivoli.maximo.skd.max.util.DataManagerUtil;
import com.ibm.tivoli.maximo.skd.service.SKDDD;
import com.ibm.tivoli.maximo.skd.service.SKDObjectInfo;
import com.ibm.tivoli.maximo.skd.service.SKDPropertyInfo;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.app.common.DateUtility;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.RelationInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.ProfileRemote;
import psdi.security.SecurityServiceRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ActivityBuilder
{
	/**
	 * Server handle kept for the data dictionary lookups in build; other methods fetch the server
	 * statically instead.
	 */
	MXServer mxServer;

	private SKDDD skdDD;

	/**
	 * Object metadata for SKDACTIVITY keyed by object name; build reads its WORKORDER entry to get
	 * the data group name, so that entry is expected to exist.
	 */
	private HashMap<String, SKDObjectInfo> objInfoMap;
	/**
	 * Cache from app name to app description, filled by getAppDescForApp; only found apps are
	 * stored, so an unknown app is queried again on every call.
	 */
	private Map<String, String> appDescriptionName = new HashMap<String, String>();
	//KEY = workordernum;
	private Map<String, Activity> parentActivities = new HashMap<String, Activity>();
	/**
	 * constructor.
	 */
	public ActivityBuilder(MXServer mxServer, boolean adjustActivityTimes)
	{
		this.mxServer = mxServer;

		// The SKDDD dictionary is taken from the Maximo cache and used for every property-info
		// lookup in this class.
		skdDD = (SKDDD) mxServer.getFromMaximoCache("SKDDD");

		objInfoMap = skdDD.getObjectInfoMapBySKDObjectName("SKDACTIVITY");
	}

	/**
	 * Builds an activity from the current row of the result set.
	 */
	public Activity build(MboRemote projectMbo, GWASchedule schedule, ResultSet resultSet, Map<String, String> objectColumnsMap, Map<String, SKDPropertyInfo> relPropertyInfoMap,int dbType)
			throws MXException, RemoteException
	{
		// Stays null when the result set is already closed, and the caller receives that null.
		Activity activity = null;

		try
		{
			if (!resultSet.isClosed())
			{
				activity = new Activity();

				boolean markStartTimeModified = false;
				boolean markEndTimeModified = false;


				// Dates are resolved before anything else; the helper already sets start and end
				// on the activity, and they are set again below from the returned pair.
				Date[] startEndDates = populateScheduleStartAndFinish(activity, resultSet, schedule);
				Date startTime = startEndDates[0];
				Date endTime = startEndDates[1];

				String workOrderNumber = resultSet.getString("WONUM");
				String name = resultSet.getString("DESCRIPTION");
				String objectName = "WORKORDER";
				String refObjectName = "WORKORDER";
				Long assignmentId = resultSet.getLong("ASSIGNMENTID");
				Long parentassignId = resultSet.getLong("PARENTASSIGNID");
				// ID joins work order number, site, org and assignment ID, e.g. WO100_S1_O1_0 for
				// a work order row; JDBC getLong gives 0 for SQL NULL, so rows with no assignment
				// end in 0 and fall into the else branch below.
				String id = workOrderNumber + "_" + resultSet.getString("SITEID") + "_" + resultSet.getString("ORGID") + "_" + assignmentId.toString();
				if(assignmentId > 0) {
					refObjectName = "ASSIGNMENT";
					activity.setProperty("ISASSIGNMENT", Boolean.TRUE);
					activity.setProperty("UNPLANNEDWORK", Boolean.FALSE);
				}
				else {
					activity.setProperty("ISASSIGNMENT", Boolean.FALSE);
					activity.setProperty("UNPLANNEDWORK", Boolean.TRUE);
				}
				Long objectId = resultSet.getLong("WORKORDERID");
				Double duration = resultSet.getDouble("ESTDUR");
				Double laborhrs = resultSet.getDouble("LABORHRS");
				Long workOrderId = resultSet.getLong("WORKORDERID");
				String parentWorkOrderNumber = resultSet.getString("PARENT");
				String wogroup = resultSet.getString("WOGROUP");
				Date sneConstraint = resultSet.getTimestamp("SNECONSTRAINT");
				Date fnlConstraint = resultSet.getTimestamp("FNLCONSTRAINT");
				String intShift = resultSet.getString("INTSHIFT");
				String craft = resultSet.getString("CRAFT");
				String laborcode = resultSet.getString("LABORCODE");
				String amcrew = resultSet.getString("AMCREW");
				String amcrewtype = resultSet.getString("AMCREWTYPE");
				String crewWorkGroup = resultSet.getString("CREWWORKGROUP");
				String personGroup = resultSet.getString("PERSONGROUP");
				String skillLevel = resultSet.getString("SKILLLEVEL");


				activity.setName(name);

				activity.setID(id);

				activity.setWorkOrderId(workOrderId);

				activity.setObjectName(objectName);

				activity.setRefObjectName(refObjectName);

				activity.setObjectID(objectId);

				activity.setReadOnly(false);

				activity.setStartTime(startTime);
				activity.setEndTime(endTime);
				activity.setTimeInterval(startTime, endTime);
				// For assignment rows, positive labor hours win over ESTDUR; e.g. LABORHRS 0 and
				// ESTDUR 4 gives a duration of 4, while LABORHRS 2 gives 2.
				if(assignmentId>0)
				{
					if(laborhrs > 0.0)
						activity.setDuration(laborhrs);
					else
						activity.setDuration(duration);
				}
				else
					activity.setDuration(duration);

				activity.setProperty("INTERRUPTIBLE", resultSet.getBoolean("INTERRUPTIBLE"));
				activity.setProperty("WOPRIORITY", resultSet.getInt("WOPRIORITY"));
				Date targetStart = resultSet.getTimestamp("TARGSTARTDATE");
				if (targetStart != null) {
					// Target dates are stored as epoch milliseconds, not Date objects.
					activity.setProperty("TARGSTARTDATE", targetStart.getTime());
				}
				Date targetComp = resultSet.getTimestamp("TARGCOMPDATE");
				if (targetComp != null) {
					activity.setProperty("TARGCOMPDATE", targetComp.getTime());
				}

				activity.put("_DUMMY", Boolean.FALSE);
				activity.put("_WONUM", workOrderNumber);
				activity.put("WOPARENT", parentWorkOrderNumber);
				activity.put("_PARENT_WONUM",wogroup);
				activity.put("_ASSIGNMENTCRAFT",craft);
				activity.put("_ASSIGNMENTLABOR",laborcode);
				activity.put("_ASSIGNMENTCREW",amcrew);
				activity.put("_ASSIGNMENTCREWTYPE",amcrewtype);
				activity.put("_ASSIGNMENTSKILL",skillLevel);
				activity.put("SKILLLEVEL", skillLevel);
				activity.put("CREWWORKGROUP", crewWorkGroup);
				activity.put("PERSONGROUP", personGroup);
				if (sneConstraint != null) {
					activity.setProperty("SNECONSTRAINT", sneConstraint.getTime());
				} 
				if (fnlConstraint != null) {
					activity.setProperty("FNLCONSTRAINT", fnlConstraint.getTime());
				}
				if (intShift != null) {
					activity.setProperty("INTSHIFT", intShift);
				}

				// _Resources is overwritten in this order, so the last non-null value wins: crew,
				// then crew type, then labor code, then craft. For example, craft ELECT with labor
				// L1 leaves L1.
				if (craft != null) {
					activity.setProperty("_Resources", craft);
				}

				if (laborcode != null) {
					activity.setProperty("_Resources", laborcode);
				}

				if (amcrewtype != null) {
					activity.setProperty("_Resources", amcrewtype);
				}

				if (amcrew != null) {
					activity.setProperty("_Resources", amcrew);
				}

				// The activity is indexed by resource in the schedule only when one of the four
				// resource columns is non-null.
				String internalResource = activity.getString("_Resources");
				if (internalResource != null) {
					schedule.addActivityByResource(internalResource, activity); 
				}

				activity.setProperty("ORGID", resultSet.getString("ORGID"));
				activity.setProperty("SITEID", resultSet.getString("SITEID"));

				// Copies the project's PRESERVESTARTDATE flag onto the activity as a Boolean.
				setProjectPropertiesToActivity(activity, projectMbo);
				
				// set data group name
				SKDObjectInfo objectInfo = objInfoMap.get(objectName);
				activity.setDataGroupName(objectInfo.getDataGroupName());

				if (markStartTimeModified)
				{
					activity.markStartTimeModified();
				}

				if (markEndTimeModified)
				{
					activity.markEndTimeModified();
				}

				// Work order property info is combined with WMASSIGNMENT property info, so an
				// assignment entry replaces a work order entry under the same key.
				HashMap<String, SKDPropertyInfo> propertyInfoMap = skdDD.getPropertyInfoMap("SKDACTIVITY", objectName);
				propertyInfoMap.putAll(skdDD.getPropertyInfoMap("SKDACTIVITY", "WMASSIGNMENT"));
				MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(objectName);
			
				int maxType = 0;
				// Only columns whose key has property info are copied; the attribute type comes
				// from the WORKORDER set info, and type 0 is used when that attribute has no value
				// info.
				for (Map.Entry<String, String> columnEntry : objectColumnsMap.entrySet())
				{
				  SKDPropertyInfo propertyInfo = propertyInfoMap.get(columnEntry.getKey());
				  maxType = 0;
					if (propertyInfo != null)
					{
						MboValueInfo mvi = mboSetInfo.getMboValueInfo(propertyInfo.getAttrName());
						if(mvi != null)
							maxType = mvi.getTypeAsInt();
						DataManagerUtil.populatePropertyValue(activity, propertyInfo.getPropertyName(), maxType , resultSet, propertyInfo.getAttrName());
					}
				}
				// Runs after the generic column copy, so the name, status and flag values it
				// writes replace any copied ones with the same key.
				loadActivity(activity, projectMbo, resultSet,schedule,dbType);
				// Original times are captured after all date handling, as epoch milliseconds, so
				// they reflect the derived start and end.
				activity.put("_ORIGINALSTARTTIME", activity.getStartTime().getTime());
				activity.put("_ORIGINALENDTIME", activity.getEndTime().getTime());
				boolean isAssignment = false;
				// The object name switches to ASSIGNMENT only after loadActivity and the data
				// group lookup, so both of those still see WORKORDER.
				if(assignmentId > 0)
				{
					isAssignment = true;
					objectName = "ASSIGNMENT";
					activity.setObjectName(objectName);
					activity.setAssignmentId(assignmentId);
					if(parentassignId > 0)
						activity.setParentAssignmentId(parentassignId);
				}
				// Related-record properties need a WMASSIGNMENT record: by assignment ID for
				// assignment rows, otherwise by work order ID, and only the first match is used.
				if(relPropertyInfoMap != null && relPropertyInfoMap.size() > 0)
				{
					MboSetRemote assignSet = MXServer.getMXServer().getMboSet("WMASSIGNMENT", projectMbo.getUserInfo());
					if(isAssignment)
						assignSet.setWhere("assignmentid = " + assignmentId);
					else
						assignSet.setWhere("workorderid = " + objectId);
					assignSet.reset();
					MboRemote assign = assignSet.getMbo(0);
					if(assign != null)
					{
						mboSetInfo = mxServer.getMaximoDD().getMboSetInfo("WMASSIGNMENT");
						for (Map.Entry<String, SKDPropertyInfo> relEntry : relPropertyInfoMap.entrySet())
						{
							SKDPropertyInfo propertyInfo = relEntry.getValue();
							if(propertyInfo == null) continue;
							// Attribute names have the form RELNAME.ATTRNAME; the relation is
							// resolved on WMASSIGNMENT and the type is taken from the relation's
							// destination object, and entries with an unknown relation or
							// destination are skipped.
							String[] objMetadata = propertyInfo.getAttrName().split("\\.");//Format: RELNAME.ATTRNAME
							if(objMetadata != null && objMetadata.length >= 2){
								RelationInfo relInfo = mboSetInfo.getRelationInfo(objMetadata[0]);
								if(relInfo == null) continue;
								MboSetInfo childInfo = mxServer.getMaximoDD().getMboSetInfo(relInfo.getDest());
								if(childInfo == null) continue;
								maxType = 0;
								if(propertyInfo != null)
								{
									MboValueInfo mvi = childInfo.getMboValueInfo(objMetadata[1]);
									if(mvi != null)
										maxType = mvi.getTypeAsInt();
									// The full dotted path is passed, so the value is read through
									// the relationship from the assignment record.
									populatePropertyValue(activity, propertyInfo.getPropertyName(), maxType, assign, propertyInfo.getAttrName());
								}
							}
						}
					}
					// The set is closed whether or not a record was found.
					assignSet.close();
				}
				// A parent is registered under its work order number; a child finds it only if the
				// parent row was built earlier by this same builder.
				if (activity.getBoolean("_HASCHILDREN")){
					this.parentActivities.put(workOrderNumber,activity);
				}
				else if (parentWorkOrderNumber !=null){
					Activity parentActivity = this.parentActivities.get(parentWorkOrderNumber);
					
					//copy constraints if none on child
					if (activity.getDate("SNECONSTRAINT")==null && activity.getDate("FNLCONSTRAINT")==null && parentActivity!=null){
						activity.setProperty("SNECONSTRAINT", parentActivity.getProperty("SNECONSTRAINT"));
						activity.setProperty("FNLCONSTRAINT", parentActivity.getProperty("FNLCONSTRAINT"));
					}
				}
			}
		}
		catch (SQLException e)
		{
			// Only SQL errors are wrapped here; SchedulerException from the date step and errors
			// from loadActivity propagate as thrown.
			throw new MXApplicationException(
					"scheduler",
					"failedtoinitactivity", e);
		}

		return activity;
	}

	/**
   * Load all columns according to object type
   * @param currentActivity Current activity object on scheduling board (usually, workorder)
   * @param project Project
   * @param resultSet A dataset will be displayed on scheduling board
   * @param schedule 
   * @throws SchedulerException
   * @throws RemoteException
   */
  protected void loadActivity(Activity currentActivity, MboRemote project, ResultSet resultSet, GWASchedule schedule,int dbType) 
                  throws RemoteException, SchedulerException
  {
    // The object name is read from the _OBJECTNAME entry, which decides whether the description is
    // reloaded.
    String objName = (String)currentActivity.get("_OBJECTNAME");
    UserInfo userInfo = project.getUserInfo();
	try
    {
      if("WORKORDER".equalsIgnoreCase(objName))
      {
          String desc = resultSet.getString("DESCRIPTION");
          // An empty or null description is replaced by a single space before any bidi handling.
          if (desc == null || desc.equals(""))
          {
              desc = " ";
          }
          // extend bidi support
          if (BidiUtils.isBidiEnabled())
          {
        	  desc = BidiUtils.applyBidiAttributes("WORKORDER", "DESCRIPTION", desc, userInfo.getLangCode());
          }
          currentActivity.setName(desc);
      }
      
	  setReadOnlyActivity(currentActivity, resultSet);
	  setActivityIsTask(currentActivity, resultSet);
	  setActivityHasChildren(currentActivity, resultSet);
      setActivityInternalStatus(currentActivity, objName, resultSet);
	  setInterruptible(currentActivity, objName, resultSet);
      setPriority(currentActivity, resultSet);
      // _WOCLASS must be stored before setAppLinkForActivity, which reads it to choose the app
      // links.
      currentActivity.put("_WOCLASS", resultSet.getString("WOCLASS"));
	  
      if(currentActivity.showWorklogIcon())
	  {
          currentActivity.addRightIconClass("skd-icon-worklog");
          currentActivity.addRightIconClick("OnAddViewNotesClicked");
      }
      setAppLinkForActivity(currentActivity, objName, schedule, userInfo);
    }
    catch(Exception e)
    {
    	// Any failure while loading is rethrown with the object name as the message parameter,
    	// bidi-wrapped when bidi is enabled and user info is present.
    	Object[] params = new Object[]{objName};
        if (BidiUtils.isBidiEnabled() && userInfo != null)
        {
      	  params[0] = BidiUtils.buildAndPush("", "", (String)params[0],userInfo.getLangCode());
        }
        throw new SchedulerException("failedtoLoadActivity", params, e);
    }
  }
  private void setProjectPropertiesToActivity(Activity activity, MboRemote project)
		throws RemoteException, MXException{
	  boolean preserve = project.getBoolean("PRESERVESTARTDATE");
	  if(preserve){
		  activity.put("_PRESERVESTARTDATE", Boolean.TRUE);
	  }
	  else{
		  activity.put("_PRESERVESTARTDATE", Boolean.FALSE);
	  }
  }
  private void setReadOnlyActivity(Activity activity, ResultSet resultSet) throws Exception {
	// History rows are read-only no matter what their status is.
	boolean isHistory = resultSet.getBoolean("HISTORYFLAG");
	if (isHistory) {
	  activity.put("_READONLY", Boolean.TRUE);
	  return;
	}
    Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
    String currentStatus = resultSet.getString("STATUS");
    // The display status is translated through the WOSTATUS domain; internal CLOSE, CAN and COMP
    // make the activity read-only, and any other value makes it editable.
    String currentInternalStatus = translate.toInternalString("WOSTATUS", currentStatus);
    if(currentInternalStatus.equals("CLOSE") ||
       currentInternalStatus.equals("CAN") ||
            currentInternalStatus.equals("COMP")){
      activity.put("_READONLY", Boolean.TRUE);
    } else{
         activity.put("_READONLY", Boolean.FALSE);
    }
  }
 
  private void setActivityIsTask(Activity activity, ResultSet resultSet) throws Exception {
    boolean isTask = resultSet.getBoolean("ISTASK");
    // Stores the row's ISTASK flag unchanged as _ISTASK.
    activity.put("_ISTASK", isTask);
  }
  private void setActivityHasChildren(Activity activity, ResultSet resultSet) throws Exception {
	    boolean hasChildren = resultSet.getBoolean("HASCHILDREN");
	    // _HASCHILDREN later decides, in build, whether this activity is registered as a parent.
	    activity.put("_HASCHILDREN", hasChildren);
	  }
  private void setActivityInternalStatus(Activity activity, String objectName, ResultSet resultSet) throws Exception {
    //the internal status is lookup from other attribute, it makes sense to set based on the HashMap lookup for attribute value
    String status = resultSet.getString("STATUS");
	// WOSTATUS always keeps the work order status; for assignment rows STATUS and the internal
	// status come from ASSIGNSTATUS and the ASSTAT domain instead of WOSTATUS.
	Long assignmentId = resultSet.getLong("ASSIGNMENTID");
    activity.put("WOSTATUS", status);
	if(assignmentId > 0)
	{
		status = resultSet.getString("ASSIGNSTATUS");
		activity.put("ASSIGNSTATUS", status);
	}
    activity.put("STATUS", status);
    HashMap<String, SKDPropertyInfo> propertyInfoMap = skdDD.getPropertyInfoMap("SKDACTIVITY", objectName);
    if (propertyInfoMap != null)
    {
      //make a safety check for the status -- if the STATUS is a same property with status, then we should replace the status
      SKDPropertyInfo pInfo = propertyInfoMap.get("STATUS");
      if (pInfo != null) {
        if (pInfo.isPersistent() && !pInfo.isInternal())
        {
          status = (String) activity.get("STATUS");
        }
      }
    }
    
  
  // transform the status to internal
  if (status != null)
  {
	  String statusStr;
	  if (assignmentId > 0)
		  statusStr = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("ASSTAT", status);
	  else
		  statusStr = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOSTATUS", status);
      // _INTERNALSTATUS is set only when the chosen status is non-null.
      activity.put("_INTERNALSTATUS", statusStr);
  }
}
  private void setInterruptible(Activity activity, String objectName, ResultSet resultSet) throws Exception {
    // The column value is replaced by the activity's INTERRUPTIBLE value when that property is
    // persistent and not internal; a missing value then counts as false.
    boolean isInterruptible = resultSet.getBoolean("INTERRUPTIBLE");
    HashMap<String, SKDPropertyInfo> propertyInfoMap = skdDD.getPropertyInfoMap("SKDACTIVITY", objectName);
    if (propertyInfoMap != null)
    {
      //make a safety check for the status -- if the interruptible is a same property with interruptible , then we should replace the interruptible
      SKDPropertyInfo pInfo = propertyInfoMap.get("INTERRUPTIBLE");
      if (pInfo != null) {
        if (pInfo.isPersistent()&&!pInfo.isInternal())
        {
          Boolean interruptibleProperty = (Boolean) activity.get("INTERRUPTIBLE");
          isInterruptible = interruptibleProperty!=null ? interruptibleProperty.booleanValue() : false;
        }
      }
    }
    if (isInterruptible)
		activity.put("_INTERRUPTIBLE", Boolean.TRUE);
	else
		activity.put("_INTERRUPTIBLE", Boolean.FALSE);
  }

  private void setPriority(Activity activity, ResultSet resultSet) throws Exception {
    String priority = resultSet.getString("WOPRIORITY");
    // Priority is stored as the column's string form, not the integer stored earlier under
    // WOPRIORITY.
    activity.put("_PRIORITY", priority);
  }

  private void setAppLinkForActivity(Activity activity, String objectName, GWASchedule schedule, UserInfo userInfo) throws Exception
  {
    //added Applink Map in Activity
    HashMap<String, HashMap<String, String>> applinkMap = new HashMap<String, HashMap<String, String>>();
    // Without a work order class no app-link map is set on the activity.
    String woClass = (String) activity.getProperty("_WOCLASS");
    if(woClass != null)
    {
    	String tempClass = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WOCLASS", woClass);
    	// A map cached in the schedule for this internal class is reused, and the rest is skipped.
    	applinkMap = schedule.getActivityApplinkList(tempClass);
        if(applinkMap != null && !applinkMap.isEmpty()){
        	activity.setApplinkMap(applinkMap);
        	return;
        }
	    // The internal class picks the app and object for the WONUM link: RELEASE and CHANGE have
	    // their own, ACTIVITY adds the work order tracking links to its own, and any other class
	    // uses work order tracking.
	    if(tempClass.equals("RELEASE"))
	      applinkMap = getApplinkInfo("RELEASE", "WORELEASE", "WONUM", userInfo);
	  else if(tempClass.equals("CHANGE"))
		  applinkMap = getApplinkInfo("CHANGE", "WOCHANGE", "WONUM", userInfo);
	  else if(tempClass.equals("WORKORDER"))
	  {
		  applinkMap = getApplinkInfo("WOTRACK", "WORKORDER", "WONUM", userInfo); 
	  }
	  else if(tempClass.equals("ACTIVITY"))
	  {
		  applinkMap = getApplinkInfo("ACTIVITY", "WOACTIVITY", "WONUM", userInfo);
		  HashMap<String, HashMap<String, String>> workOrderAppLinks = getApplinkInfo("WOTRACK", "WORKORDER", "WONUM",userInfo);
		  applinkMap.get("WONUM").putAll(workOrderAppLinks.get("WONUM"));
	  }
	  else
		  applinkMap = getApplinkInfo("WOTRACK", "WORKORDER", "WONUM", userInfo); 
      
	  HashMap<String, HashMap<String, String>> assetapplinkMap = new HashMap<String, HashMap<String, String>>();
	  // Asset and location links are added under ASSETNUM and LOCATION only when property info for
	  // those attributes exists on WORKORDER.
	  assetapplinkMap = getApplinkInfo("ASSET", "WORKORDER", "ASSETNUM", userInfo);
	  if(applinkMap != null && assetapplinkMap!=null && assetapplinkMap.get("ASSETNUM")!=null) {
	      applinkMap.put("ASSETNUM",assetapplinkMap.get("ASSETNUM"));
      }
      
      HashMap<String, HashMap<String, String>> locapplinkMap = new HashMap<String, HashMap<String, String>>();
      locapplinkMap = getApplinkInfo("LOCATIONS", "WORKORDER", "LOCATION", userInfo);
	  if(applinkMap != null && locapplinkMap!=null && locapplinkMap.get("LOCATION")!=null) {
	      applinkMap.put("LOCATION",locapplinkMap.get("LOCATION"));
      }
	  
	  // The finished map is cached under the internal class, so the next activity of the same
	  // class takes the early return.
	  schedule.setActivityApplinkList(tempClass, applinkMap);
	  activity.setApplinkMap(applinkMap);
    }
  }
  
  /**
   * Builds a one-entry map keyed by the property name, or returns an empty map when the object has
   * no property info. For example, WONUM with no property info gives WONUM mapped to
   * SKDAPPLINKAPP=WOTRACK and SKDAPPLINKOBJ=WORKORDER.
   */
  private HashMap<String, HashMap<String, String>> getApplinkInfo(String defaultAppName, String objectName, String propertyName, UserInfo userInfo) throws Exception {
	  HashMap<String, String> appAndObjectMap = new HashMap<String, String>();
	  HashMap<String, HashMap<String, String>> applinkMap = new HashMap<String, HashMap<String, String>>();
	  HashMap<String, SKDPropertyInfo> propertyInfoMap = skdDD.getPropertyInfoMap("SKDACTIVITY", objectName);
	  ProfileRemote p = ((SecurityServiceRemote)MXServer.getMXServer().lookup("SECURITY")).getProfile(userInfo);
	  if(propertyInfoMap != null)
	  {
		  SKDPropertyInfo pInfo = propertyInfoMap.get(propertyName);
		  if(pInfo != null)
		  {
			  List<String> apps=pInfo.getApplinkAppList();
			  if(apps != null) {
				  for(int i=0;i<apps.size();i++) {
					  String appDescription = getAppDescForApp(apps.get(i),userInfo);
					  // A configured app is included only if it has a description and the user's
					  // profile grants access to it; otherwise it is left out silently.
					  if(appDescription != null && p.getAppAuth(apps.get(i).toString())){
						  appAndObjectMap.put(apps.get(i),appDescription);
					  }
				  }
			  }	
		  }
		  else
		  {
			  appAndObjectMap.put("SKDAPPLINKAPP", defaultAppName);
			  appAndObjectMap.put("SKDAPPLINKOBJ", objectName);
		  }
		  applinkMap.put(propertyName, appAndObjectMap);
	  }
	  return applinkMap;
  }

  private String getAppDescForApp(String appName, UserInfo userInfo) throws MXException, RemoteException {
	  String desc = null;
	  
	  // Cached names return at once, including ones looked up in earlier build calls.
	  if (this.appDescriptionName.containsKey(appName)) {
		  return this.appDescriptionName.get(appName);
	  }

	  // A blank or null app name returns null without a query.
	  if (appName != null && appName.trim().length() >0) {
		  MboSetRemote appsSet = MXServer.getMXServer().getMboSet("MAXAPPS", userInfo);
		  String where = "app=:1";
		  // The app name is bound as a typed MAXAPPS.APP parameter instead of being joined into
		  // the where clause.
		  SqlFormat sqlFormat =  new SqlFormat(where);
		  sqlFormat.setObject(1,"MAXAPPS","APP",appName);
		  where = sqlFormat.format();
		  appsSet.setWhere(where);
		  appsSet.reset();
		  MboRemote appMbo = appsSet.getMbo(0);
		  if (appMbo != null) {
			  desc = appMbo.getString("description");
			  this.appDescriptionName.put(appName,desc);
		  }
	  }
	  return desc;
  }
  private Date[] populateScheduleStartAndFinish(Activity activity, ResultSet mboObject, GWASchedule schedule) throws SchedulerException
  { 
		try
		{ 
			Date[] startEndDates = new Date[2];

			// Scheduled start and finish are the first choice; the rules below fill in whatever is
			// still missing.
			Date activityStart = mboObject.getTimestamp("SCHEDSTART");
			Date activityEnd = mboObject.getTimestamp("SCHEDFINISH");
			MboRemote skdprojectmbo = schedule.getProjectMbo();
			double duration = 0.00; 
			// For assignments, a non-null schedule date replaces SCHEDSTART, and duration is labor
			// hours, falling back to ESTDUR when they are exactly zero.
			if(mboObject.getLong("ASSIGNMENTID")>0)
			{
				if(mboObject.getTimestamp("scheduledate")!=null)
					activityStart = mboObject.getTimestamp("scheduledate");
				double laborhrs = mboObject.getDouble("laborhrs");
				if(laborhrs==0.00)
					laborhrs=mboObject.getDouble("ESTDUR");
				duration=laborhrs;
			}
			else
				duration=mboObject.getDouble("ESTDUR");
			
			// With no scheduled dates, a positive duration takes only one target date (start if
			// present, else completion) so the other end is derived; a zero duration takes both
			// targets as they are.
			if(activityStart==null&&activityEnd==null)
			{
			    if(duration>0)
    			{
    			    if(mboObject.getDate("targstartdate")!=null)
    			    	activityStart=mboObject.getTimestamp("targstartdate");
    			    else if(mboObject.getDate("targcompdate")!=null)
    			    	activityEnd = mboObject.getTimestamp("targcompdate");
    			}
    			else
			    {
    				activityStart=mboObject.getTimestamp("targstartdate");
    				activityEnd=mboObject.getTimestamp("targcompdate");
			    }
			}

			// Hours become whole seconds by truncation; e.g. 1.5 hours gives 5400 seconds.
			int durationInSecond = (int)(duration * 60 * 60);
			// With no dates at all, the start is the server's current time, or the project's
			// startdateacm when that is later; the end is start plus duration.
			if (activityStart == null && activityEnd == null)
			{
				//neither date is known, so start now (or at the project start) and add the duration
				 activityStart = MXServer.getMXServer().getDate();
				
				if(skdprojectmbo!=null && skdprojectmbo.getDate("startdateacm").after(activityStart))
				{
					activityStart =  skdprojectmbo.getDate("startdateacm");
				}

				Calendar cal = new GregorianCalendar();
				cal.setTime(activityStart);
				cal.add(Calendar.SECOND, durationInSecond);
				activityEnd = cal.getTime();
				// Both values are passed through getDateHourMinute only after the arithmetic, so
				// the end is computed from the start before that step.
				activityStart = DateUtility.getDateHourMinute(activityStart);
				activityEnd = DateUtility.getDateHourMinute(activityEnd);
			}
			else if (activityStart == null && activityEnd != null)
			{
				//start is missing, so we'll subtract the duration from the end
				Calendar cal = new GregorianCalendar();
				cal.setTime(activityEnd);
				// The start is derived backward from the end; e.g. an end of 12:00 with ESTDUR 2
				// gives 10:00.
				cal.add(Calendar.SECOND, -durationInSecond);
				activityStart = cal.getTime();
				activityStart = DateUtility.getDateHourMinute(activityStart);
				activityEnd = DateUtility.getDateHourMinute(activityEnd);
			}
			else if (activityStart != null && activityEnd == null)
			{
				//end is missing, so we'll add the duration to the start
				Calendar cal = new GregorianCalendar();
				cal.setTime(activityStart);
				cal.add(Calendar.SECOND, durationInSecond);
				activityEnd = cal.getTime();
				activityStart = DateUtility.getDateHourMinute(activityStart);
				activityEnd = DateUtility.getDateHourMinute(activityEnd);
			}
			else if (activityStart != null && activityEnd != null)
			{
				activityStart = DateUtility.getDateHourMinute(activityStart);
				activityEnd = DateUtility.getDateHourMinute(activityEnd);

				//if start equals end with a non-zero duration, or for assignments, derive the end from the duration
				if (activityStart.compareTo(activityEnd) == 0 && duration > 0 || mboObject.getLong("ASSIGNMENTID")>0)
				{
					activityEnd = DateUtility.addHours(activityStart, duration);
				}
			}
			activity.setStartTime(activityStart);
			activity.setEndTime(activityEnd);

			startEndDates[0] = activityStart;
			startEndDates[1] = activityEnd;
            
			return startEndDates;
		}
		catch (Exception e)
		{
			// Any error, including a missing column, is wrapped in a single scheduler exception.
			throw new SchedulerException("failtopopulateschedstartend", e);
		}
	}
  /**
   * Reads an attribute from the record with the getter chosen by the type code. Codes 0–2, 13, 14
   * and unknown codes read strings, 3–5 dates, 6–7 longs, 8–11 doubles and 12 booleans.
   */
  public static void populatePropertyValue(Activity activity, String propertyName, int maxtype, MboRemote assign, String attributeName) throws MXException, RemoteException
    {
   	 switch (maxtype)
	   {
		    case 0:
		    case 1:
		    case 2:
		    case 13:
		    case 14:
		    	activity.put(propertyName, assign.getString(attributeName));
				break;
	    	 case 3:
	    	 case 4:
	    	 case 5:
	    		 Date dateval = assign.getDate(attributeName);
	    		 // Null dates and, below, null numbers leave the property unset, while string and
	    		 // boolean reads always put a value.
	    		 if(dateval != null)
	    			 activity.put(propertyName, assign.getDate(attributeName));
	    		 break;
	    	  case 6:
		    	case 7:
		    		if(!assign.isNull(attributeName)) 
		    			activity.put(propertyName, assign.getLong(attributeName));
		    		break;
		    	case 8:
				case 9:
				case 10:
				case 11:
					if(!assign.isNull(attributeName)) 
					   activity.put(propertyName, assign.getDouble(attributeName));
					break;
				case 12:
					activity.put(propertyName, assign.getBoolean(attributeName));
					break;
				default:
					activity.put(propertyName, assign.getString(attributeName));
					break;
	    	}
    }
}
