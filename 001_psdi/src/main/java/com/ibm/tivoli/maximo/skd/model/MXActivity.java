/*
 * Extends the ILOG Gantt general activity so that changes to its times and properties are tracked.
 * The time setters and setProperty compare old and new values. They record each change in a
 * HashMap kept under the "_MODIFIED" property and set a separate boolean modified flag. The CPM
 * setters write straight into that map and then pass through setProperty. When a segment map has
 * been attached, each tracked property write is also passed to MXSegmentManager.updateMap before
 * it is stored. The typed getters delegate to MXPropertyUtil, and a nested factory builds
 * activities with a fixed placeholder ID and name.
 */
package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvTimeInterval;
import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MXActivity extends IlvGeneralActivity
        implements IMXGanttCommonConstant, Serializable, IMXActivity {

    private static final long serialVersionUID = 1L;
    
    /**
     * Property keys used with getProperty and setProperty; the values below are the exact strings
     * stored in the activity's property bag, so they are case-sensitive.
     */
    public static final String PROPERTY_WONUM                    = "WONUM";
    // =====================================================
    // General parameters and properties
    // =====================================================
    // General:
    public static final String PROPERTY_STARTTIME                = "startTime";
    /**
     * These keys are spelled "startTime" and "endTime", but the time setters below record their
     * changes in _MODIFIED under "STARTTIME" and "ENDTIME". HashMap keys are case-sensitive, so
     * isPropertyModified(PROPERTY_STARTTIME) will not see a change recorded by setStartTime.
     */
    public static final String PROPERTY_ENDTIME                  = "endTime";
    public static final String PROPERTY_PARENTID                 = "_PARENTID";
    public static final String PROPERTY_PARENTOBJID              = "_PARENTOBJID";

    // Original start/end times
    public static final String PROPERTY_ORIGINAL_STARTTIME         = "_ORIGINALSTARTTIME";
    /**
     * Keys for the original start and end times, plus matching keys for the case where the
     * original value was null; this class only declares them and never reads or writes them.
     */
    public static final String PROPERTY_ORIGINAL_ENDTIME           = "_ORIGINALENDTIME";
    public static final String PROPERTY_ORIGINAL_STARTTIMENULL         = "_ORIGINALSTARTTIMENULL";
    public static final String PROPERTY_ORIGINAL_ENDTIMENULL           = "_ORIGINALENDTIMENULL";
    // Read only properties
    public static final String PROPERTY_READONLY                 = "_READONLY";
    public static final String PROPERTY_READONLY_DURATION         = "_READONLY_DURATION";
    public static final String PROPERTY_READONLY_ASSIGNMENT         = "_READONLY_ASSIGNMENT";
    public static final String PROPERTY_READONLY_STARTEND         = "_READONLY_STARTEND";
    public static final String PROPERTY_DUMMY                    = "_DUMMY";
    public static final String PROPERTY_ASSIGNMENT_DUMMY               = "_ASSIGNMENTDUMMY";
    
    public static final String PROPERTY_ASSIGNMENTS_STATE      = "_ASSIGNMENTS_STATE";

    // Work Order fields:
    public static final String PROPERTY_DURATION  = "MXDURATION";
    /**
     * Work-order date keys; like most keys here, they are only declared in this class and not read
     * by any of its methods.
     */
    public static final String PROPERTY_ACTUALSTART                = "_ACTUALSTART";
    public static final String PROPERTY_ACTUALFINISH               = "_ACTUALFINISH";
    public static final String PROPERTY_TARGETSTART                = "_TARGETSTART";
    public static final String PROPERTY_TARGETFINISH               = "_TARGETFINISH";
    public static final String PROPERTY_SCHEDULESTART                = "_SCHEDULESTART";
    public static final String PROPERTY_SCHEDULEFINISH               = "_SCHEDULEFINISH";

    public static final String PROPERTY_PCACTHRS               = "PCACTHRS";
    public static final String PROPERTY_PCTASK               = "PCTASKCOMP";
    public static final String PROPERTY_PCPHYS               = "PCPHYS";
    /**
     * SUPERVISOR_PROPERTY and PROPERTY_SUPERVISOR both hold "SUPERVISOR", so either name reads and
     * writes the same property.
     */
    public static final String SUPERVISOR_PROPERTY                    = "SUPERVISOR";
    public static final String WOPRIORITY_PROPERTY                    = "WOPRIORITY";
    
    public static final String PROPERTY_SNECONSTRAINT   = "SNECONSTRAINT";
    public static final String PROPERTY_FNLCONSTRAINT   = "FNLCONSTRAINT";
    public static final String PROPERTY_SNEFNLCONSTRAINTVIOLATED = "_SNEFLNCONSTRAINTVIOLATED";
    public static final String PROPERTY_REPLOCSTARTCONSTRAINT = "REPLOCSTARTDATE"; 
    public static final String PROPERTY_REPLOCFINISHCONSTRAINT = "REPLOCFINISHDATE";
    public static final String PROPERTY_INTERRUPTIBLE           = "_INTERRUPTIBLE";
    public static final String PROPERTY_INTSHIFT                = "INTSHIFT";
    public static final String PROPERTY_PRESERVESTARTDATE = "_PRESERVESTARTDATE";
    
    // Workorder internal STATUS fields:
    public static final String PROPERTY_INTERNALSTATUS           = "_INTERNALSTATUS";

    public static final String PROPERTY_ACTIVITYINTADJUST     = "_ACTIVITYINTADJUST";
    public static final String PROPERTY_PRIORITY               = "_PRIORITY";

    // Workorder CPM related properties
    public static final String PROPERTY_CPMEARLYSTART          = "EARLYSTART";
    /**
     * CPM keys read by getEarlyStart through isCritical and written by the CPM setters at the end
     * of the class.
     */
    public static final String PROPERTY_CPMEARLYFINISH         = "EARLYFINISH";
    public static final String PROPERTY_CPMLATESTART           = "LATESTART";
    public static final String PROPERTY_CPMLATEFINISH          = "LATEFINISH";
    public static final String PROPERTY_CPMFLOAT               = "FLOATVAL";
    public static final String PROPERTY_CPMCRITICAL            = "CRITICAL";

    
    public static final String PROPERTY_HIGHLIGHTED        = "_HIGHLIGHTED";

    public static final String PROPERTY_WOCLASS          = "_WOCLASS";
    public static final String PROPERTY_ACTIONINPROGRESS          = "_ACTIONINPROGRESS";
    // =======Resource window properties ========
    public static final String PROPERTY_PARENTASSIGNMENT               = "_PARENTASSIGNMENT";
    public static final String PROPERTY_ASSIGNMENTFLAG               = "_ASSIGNMENTFLAG";
    public static final String PROPERTY_ASSIGNMENTADDED               = "_ASSIGNMENTADDED";
    public static final String PROPERTY_ASSIGNMENTUPDATED               = "_ASSIGNMENTUPDATED";
    public static final String PROPERTY_ASSIGNMENTDELETED               = "_ASSIGNMENTDELETED";
    public static final String PROPERTY_ASSIGNMENTNEWDELETED               = "_ASSIGNMENTNEWDELETED";
    public static final String PROPERTY_ASSIGNMENTRESID               = "_ASSIGNMENTRESID";
    public static final String PROPERTY_ASSIGNMENTRESREFOBJ               = "_ASSIGNMENTRESREFOBJ";    
    public static final String PROPERTY_ASSIGNMENTACTIVITYSEQ               = "_ASSIGNMENTACTIVITYSEQ";
    public static final String PROPERTY_NONWORK               = "_NONWORK";
    public static final String PROPERTY_WORK               = "_WORK";
    public static final String PROPERTY_ASSIGNMENTSKILL               = "_ASSIGNMENTSKILL";
    
    public static final String PROPERTY_ASSIGNMENTCRAFT = "_ASSIGNMENTCRAFT";
    public static final String PROPERTY_ASSIGNMENTLABOR = "_ASSIGNMENTLABOR";
    public static final String PROPERTY_REASSIGNMENTCRAFT = "_REASSIGNMENTCRAFT";
    public static final String PROPERTY_REASSIGNMENTLABOR = "_REASSIGNMENTLABOR";
    public static final String PROPERTY_REASSIGNMENTSKILL = "_REASSIGNMENTSKILL";
    
    public static final String PROPERTY_ASSIGNMENTVENDOR = "_ASSIGNMENTVENDOR";
    public static final String PROPERTY_ASSIGNMENTCONTRACTNUM = "_ASSIGNMENTCONTRACTNUM";
    public static final String PROPERTY_REASSIGNMENTVENDOR = "_REASSIGNMENTVENDOR";
    public static final String PROPERTY_REASSIGNMENTCONTRACTNUM = "_REASSIGNMENTCONTRACTNUM";
    public static final String PROPERTY_ASSIGNMENTASSET = "_ASSIGNMENTASSET";
    public static final String PROPERTY_ASSIGNMENTTOOL = "_ASSIGNMENTTOOL";
    public static final String PROPERTY_REASSIGNMENTTOOL = "_REASSIGNMENTTOOL";
    public static final String PROPERTY_REASSIGNMENTASSET= "_REASSIGNMENTASSET";
    
    public static final String PROPERTY_EFFECTIVEDATE = "_EFFECTIVEDATE";
    public static final String PROPERTY_ENDDATE = "_ENDDATE";
    
    public static final String PROPERTY_ASSIGNMENTCREW = "_ASSIGNMENTCREW";
    public static final String PROPERTY_ASSIGNMENTCREWTYPE = "_ASSIGNMENTCREWTYPE";
    public static final String PROPERTY_ASSIGNMENTCREWWORKGROUP = "_ASSIGNMENTCREWWORKGROUP";
    public static final String PROPERTY_REASSIGNMENTCREW = "_REASSIGNMENTCREW";
    public static final String PROPERTY_REASSIGNMENTCREWTYPE = "_REASSIGNMENTCREWTYPE";
    public static final String PROPERTY_REASSIGNMENTCREWWORKGROUP = "_REASSIGNMENTCREWWORKGROUP";
    
    
    
    public static final String PROPERTY_APPOINTMENT = "APPOINTMENT";
    public static final String PROPERTY_APPTREQUIRED = "APPTREQUIRED";
    public static final String PROPERTY_MODAPPOINTMENT = "MODAPPOINTMENT";
    
    public static final String PROPERTY_WORKLOG = "WORKLOG";
    // =================End============================
    
    public static final String PROPERTY_HIDDEN = "_HIDDEN";
    
    public static final String PROPERTY_AMCREW="AMCREW";
    
   
    public static final String PROPERTY_COSTTYPEDATA = "_COSTTYPEDATA";
    public static final String PROPERTY_ESTIMATEDCOST = "_ESTIMATEDCOST";
    
    public static final String PROPERTY_WEATHERALERT = "WTALERT";
    //Flag to identify uncommitted activities
    public static final String PROPERTY_UNCOMMITTED = "_UNCOMMITTED";
    
    /** This variable used to hold the old starttime of an activity */
    public static final String PROPERTY_OLD_STARTTIME = "OLD_STARTTIME";
    
    /** This variable used to hold the old endtime of an activity */
    public static final String PROPERTY_OLD_ENDTIME = "OLD_ENDTIME";
    
    
    public static final String PROPERTY_STATUS               = "STATUS";
    
    public static final String PROPERTY_WOINTERRUPTIBLE      = "INTERRUPTIBLE";
    public static final String PROPERTY_INTPLUSARESERVATION = "_INTPLUSARESERVATION";
    public static final String PROPERTY_INTERNALPLUSTQUALMET = "_INTERNALPLUSTQUALMET";
    
    public static final String PROPERTY_ERRVAL = "ERRVAL";
    public static final String PROPERTY_IDX = "_idx";
    public static final String PROPERTY_EARLYSTARTLAG="_EARLYSTARTLAG";
    public static final String PROPERTY_EARLYFINISHLAG="_EARLYFINISHLAG";
    public static final String PROPERTY_FLOATLAG="_FLOATLAG";
    public static final String PROPERTY_EARLYSTART_BEFORE_PARENT="_EARLYSTART_BEFORE_PARENT";

    public static final String PROPERTY_WARNINGMESSAGE = "_WARNINGMESSAGE";

    public static final String PROPERTY_MILESTONE = "MILESTONE";
    public static final String PROPERTY_RELOADED = "_RELOADED";
    public static final String PROPERTY_SUPERVISOR = "SUPERVISOR";
    public static final String PROPERTY_ISPARENTASSIGNMENT = "_ISPARENTASSIGNMENT";

    /**
     * Each activity built here has the same fixed ID and name strings and the given interval, so
     * two activities from this factory are not told apart by ID.
     */
    public static class Factory implements MXActivityFactory {

        public MXActivity createActivity(IlvTimeInterval t) {
            // Creates an activity with a placeholder ID and name.
            MXActivity act = new MXActivity("New Activity ID",
                                              "New Activity Name",
                                              t);
            return act;
        }
    }

    /**
     * Separate from the _MODIFIED map: this flag is set only through setModified, and clearing it
     * leaves the recorded map entries in place.
     */
    private boolean modified = false;
    
    /**
     * Forecast sequence number to segment activity. It stays null until setSegmentInfoMap is
     * called, and while it is null setProperty skips the segment update.
     */
    private Map<Integer, MXActivity> segmentHash = null;
    /**
     * Starts as a two-element array of nulls; setShiftTime replaces the reference itself rather
     * than filling this array.
     */
    private Date[] actShiftTime = {null, null};

    public MXActivity(String id,
                        String name,
                        Date startDate,
                        Date endDate) {
        super(id, name, startDate, endDate);
    }

    public MXActivity(String id,
                        String name,
                        Date startDate,
                        IlvDuration duration) {
        super(id, name, startDate, duration);
    }

    public MXActivity(String id, String name, IlvTimeInterval interval) {
        super(id, name, interval);
    }

    /**
     * Only delegates to the base class, so this override adds no change tracking of its own.
     */
    public void setDuration(IlvDuration duration) {
        super.setDuration(duration);
    }

    
    protected void logEndTime(Date endtime) {
        if (!"WORKORDER_1002-10_BEDFORD_EAGLENA".equals(getID())) {
            if (getID() != null && getID().trim().length() == 0) {
                // no-op
            }
        }
    }
    
    /**
     * Sets the end time and records it under "ENDTIME" in the _MODIFIED map. If the base call also
     * moves the start, the new start is recorded under "STARTTIME". Returns early without touching
     * the map or the flag when the new end equals the current one.
     */
    public void setEndTime(Date endTime) {
        // getEndTime() is called before the comparison, so the current end must be non-null;
        // passing an equal Date makes the whole method a no-op.
        if (getEndTime().equals(endTime)) {
            return;
        }
        
        // The start is captured before and after the base call, because only a real difference
        // should produce a STARTTIME entry.
        java.util.Date sDate = super.getStartTime();
        super.setEndTime(endTime);
        java.util.Date sDate2 = super.getStartTime();
        
        // Unchecked cast: this assumes _MODIFIED, when present, holds a HashMap<String, Object>;
        // any other type stored there throws ClassCastException here.
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");
        
        if (modifiedProperties == null) {
           modifiedProperties = new HashMap<String, Object>();
           modifiedProperties.put("ENDTIME", endTime);

            if (!sDate2.equals(sDate)){
                modifiedProperties.put("STARTTIME",  super.getStartTime());
            }
            // Uses super.setProperty so that storing the tracking map is not itself seen as a
            // property change or passed to the segment manager.
            super.setProperty("_MODIFIED", modifiedProperties);
            logEndTime(endTime);
            
        } else { 
            modifiedProperties.put("ENDTIME", endTime);
            if (!sDate2.equals(sDate)){
                modifiedProperties.put("STARTTIME",  super.getStartTime());
            }
            logEndTime(endTime);

        }
        // The flag is set even when only ENDTIME was recorded.
        setModified(true);
    }

    // Records the current end time as modified without changing it.
    public void markEndTimeModified() {
        // Unlike setEndTime, there is no equality check, so the current end is recorded and the
        // flag set even when nothing changed.
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");
        
        if (modifiedProperties == null) {
           modifiedProperties = new HashMap<String, Object>();
           modifiedProperties.put("ENDTIME", super.getEndTime());
           super.setProperty("_MODIFIED", modifiedProperties);
           logEndTime(super.getEndTime());
        } else {
            modifiedProperties.put("ENDTIME", super.getEndTime());
            logEndTime(super.getEndTime());
        }
        setModified(true);
    }
    
    /**
     * Mirror of setEndTime. Records "STARTTIME" with the requested value and records "ENDTIME"
     * only when the base call moved the end, then sets the flag. An unchanged start returns before
     * anything is recorded.
     */
    public void setStartTime(Date startTime) {
        
        if (getStartTime().equals(startTime)) {
            return;
        }
        java.util.Date eDate = super.getEndTime();
        super.setStartTime(startTime);
        // Example: the end is 10:00 before the call and still 10:00 after it, so only STARTTIME
        // goes into the map.
        java.util.Date eDate2 = super.getEndTime();
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");

        if (modifiedProperties == null) {
            modifiedProperties = new HashMap<String, Object>();
            modifiedProperties.put("STARTTIME", startTime);
            if (!eDate2.equals(eDate)){
                modifiedProperties.put("ENDTIME",  super.getEndTime());
                logEndTime(super.getEndTime());
            }
            super.setProperty("_MODIFIED", modifiedProperties);
        } else {
            modifiedProperties.put("STARTTIME", startTime);
            if (!eDate2.equals(eDate)){
                modifiedProperties.put("ENDTIME",  super.getEndTime());
                logEndTime(super.getEndTime());
            }
        }
        setModified(true);
    }

    // Records the current start time as modified without changing it.
    public void markStartTimeModified() {
        // Records the current start under STARTTIME and sets the flag without changing any time;
        // there is no equality check, so repeated calls only overwrite the same entry.
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");

        if (modifiedProperties == null) {
            modifiedProperties = new HashMap<String, Object>();
            modifiedProperties.put("STARTTIME",
                                   super.getStartTime());
            super.setProperty("_MODIFIED",
                              modifiedProperties);
        } else {
            modifiedProperties.put("STARTTIME",
                                   super.getStartTime());
        }
        setModified(true);
    }

    /**
     * There is no early return. Each end is checked on its own after the base call, and the value
     * stored is the one the base class kept, not the argument. Example: the interval moves from
     * 08:00-10:00 to 08:00-11:00, so only ENDTIME=11:00 is recorded and the flag is set. An
     * unchanged interval records nothing and leaves the flag as it was.
     */
    public void setTimeInterval(Date startTime, Date endTime) {
        // We need to mark the activty as updated and not loose a pre-existing
        // "modifed" information.
        java.util.Date sDate = super.getStartTime();
        java.util.Date eDate = super.getEndTime();
        // The old bounds must be read before this call, because the comparisons below depend on
        // them.
        super.setTimeInterval(startTime, endTime);
        java.util.Date sDate2 = super.getStartTime();
        java.util.Date eDate2 = super.getEndTime();
        // The two blocks fetch the map again, so a map created in the first block is reused by the
        // second.
        if (!sDate.equals(sDate2)) {
            HashMap<String, Object> modifiedProperties =
                    (HashMap<String, Object>) super.getProperty("_MODIFIED");

            if (modifiedProperties == null) {
                modifiedProperties = new HashMap<String, Object>();
                modifiedProperties.put("STARTTIME",
                                       sDate2);
                super.setProperty("_MODIFIED",
                                  modifiedProperties);
            } else {
                modifiedProperties.put("STARTTIME",
                                       sDate2);
            }
            setModified(true);
        }
        // When both ends change, each block updates the same map entry set and the flag is set
        // twice, which has the same result as setting it once.
        if (!eDate.equals(eDate2)) {
            HashMap<String, Object> modifiedProperties =
                    (HashMap<String, Object>) super.getProperty("_MODIFIED");

            if (modifiedProperties == null) {
                modifiedProperties = new HashMap<String, Object>();
                modifiedProperties.put("ENDTIME", eDate2);
                super.setProperty("_MODIFIED",
                                  modifiedProperties);
                logEndTime(eDate2);
                
            } else {
               modifiedProperties.put("ENDTIME", eDate2);
                logEndTime(eDate2);

            }
            setModified(true);
        }
    }

    /**
     * Same tracking as the Date-pair overload, but the new bounds come from an IlvTimeInterval;
     * STARTTIME and ENDTIME are recorded only for the sides that actually changed.
     */
    public void setTimeInterval(IlvTimeInterval interval) {
        // We need to mark the activty as updated and not loose a pre-existing
        // "modifed" information.
        java.util.Date sDate = super.getStartTime();
        java.util.Date eDate = super.getEndTime();
        super.setTimeInterval(interval);
        java.util.Date sDate2 = super.getStartTime();
        java.util.Date eDate2 = super.getEndTime();
        if (!sDate.equals(sDate2)) {
            HashMap<String, Object> modifiedProperties =
                    (HashMap<String, Object>) super.getProperty("_MODIFIED");

            if (modifiedProperties == null) {
                modifiedProperties = new HashMap<String, Object>();
                modifiedProperties.put("STARTTIME",
                                       sDate2);
                super.setProperty("_MODIFIED",
                                  modifiedProperties);
            } else {
                modifiedProperties.put("STARTTIME",
                                       sDate2);
            }
            setModified(true);
        }
        if (!eDate.equals(eDate2)) {
            HashMap<String, Object> modifiedProperties =
                    (HashMap<String, Object>) super.getProperty("_MODIFIED");

            if (modifiedProperties == null) {
                modifiedProperties = new HashMap<String, Object>();
                modifiedProperties.put("ENDTIME", eDate2);
                super.setProperty("_MODIFIED",
                                  modifiedProperties);
                logEndTime(eDate2);

            } else {
               modifiedProperties.put("ENDTIME", eDate2);
                logEndTime(eDate2);

            }
            setModified(true);
        }
    }

    /**
     * Change tracking applies only when the property already holds a non-null value. Example:
     * setting "STATUS" for the first time records nothing; changing it from "A" to "B" records
     * STATUS=B and sets the flag; setting it to null records STATUS=null and also sets the flag.
     * Re-setting an equal value records nothing.
     */
    public Object setProperty(String property, Object value) {
        // record changes to properties that already had a value
        Object oldObject = super.getProperty(property);
        // A null old value means a first assignment, which is deliberately not treated as a
        // modification here.
        if (oldObject != null) {
            // A null new value counts as a change, so clearing a property is recorded, with null
            // as the stored value.
            if (value == null || !value.equals(oldObject)) {
                HashMap<String, Object> modifiedProperties =
                        (HashMap<String, Object>) super.getProperty("_MODIFIED");

                if (modifiedProperties == null) {
                    modifiedProperties = new HashMap<String, Object>();
                    modifiedProperties.put(property, value);
                    super.setProperty("_MODIFIED",
                                      modifiedProperties);
                    if ("ENDTIME".equalsIgnoreCase(property)) {
                        logEndTime((Date)value);
                    }
                } else {
                    modifiedProperties.put(property, value);
                    if ("ENDTIME".equalsIgnoreCase(property)) {
                        logEndTime((Date)value);
                    }
                }
                setModified(true);
            }
        }
        
        // The segment update runs for every write through this method, including untracked first
        // assignments, and happens before the value is stored in the base class.
        if (segmentHash != null) {
            MXSegmentManager.updateMap(this, property, value);
        }
        
        // Returns whatever the base setProperty returns, after the tracking and segment steps
        // above.
        return super.setProperty(property, value);
    }
    
    /**
     * When ignoreChangeTracking is true, the value goes straight to the base class, which skips
     * both the _MODIFIED recording and the segment map update. Otherwise it behaves exactly like
     * the two-argument setProperty.
     */
    public Object setProperty(String property, Object value, boolean ignoreChangeTracking) {
        if ("ASSETNUM".equals(property)) {
            new Exception().printStackTrace();
        }
        if (ignoreChangeTracking) {
            return super.setProperty(property, value);
        }
            
        return setProperty(property, value);
        
    }

    /**
     * Get all of the properties that have been modified at least once.
     * @return An iterator for the collection
     */
    public Iterator getModifiedProperties() {

            // Returns the keys of the _MODIFIED map, or an empty iterator when no change has been
            // recorded. Keys whose recorded value is null, such as a cleared property, are
            // included.
            HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) getProperty("_MODIFIED");
        if (modifiedProperties == null) {
                return new ArrayList<String>().iterator();
        } else {
                return modifiedProperties.keySet().iterator();
        }
    }

    /**
     * Checks to see if an individual property has been modified. 
     * @param propertyName The Name of the property to look for
     * @return True if the property has, at least once, been modified.
     */
    public boolean isPropertyModified(String propertyName) {
        // Tests the recorded value, not the key. A property whose recorded value is null, for
        // example one set to null through setProperty, returns false here even though
        // getModifiedProperties lists it.
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) getProperty("_MODIFIED");
        if (modifiedProperties == null) {
            return false;
        } else {
            Object obj = modifiedProperties.get(propertyName);
            if (obj == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Reports only the boolean flag; the _MODIFIED map can hold entries while this returns false,
     * for example after setModified(false).
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Does not touch the _MODIFIED map, so clearing the flag keeps the recorded changes.
     */
    public void setModified(boolean value) {
        modified = value;
    }
    
    /**
     * Reads _OBJECTNAME with a cast to String; it returns null when the property is absent.
     */
    public String getObjectName() {
        return (String) getProperty("_OBJECTNAME");
    }
    
    /**
     * The cast unboxes to a primitive long, so _OBJECTID must hold a Long; an absent value throws
     * NullPointerException.
     */
    public long getObjectId() {
        return (Long) getProperty("_OBJECTID");
    }
    
    /**
     * Looks up propertyName in the HashMap stored under _APPLINKOBJ; returns null when that map or
     * that entry is missing.
     */
    public String getApplinkObject(String propertyName) {
        String obj = null;
        
        HashMap<String, String> map = 
            (HashMap<String, String>) getProperty("_APPLINKOBJ");
        
        if (null != map) {
            obj = map.get(propertyName);
        }
        return obj;
    }
    
    /**
     * Returns the inner map for propertyName from the two-level map under _APPLINKAPP, or null
     * when either level is missing. The inner map is returned by reference, not copied.
     */
    public HashMap<String, String> getApplinkAppList(String propertyName) {
        HashMap<String, String> apps = null;
        
        HashMap<String, HashMap<String, String>> map = 
            (HashMap<String, HashMap<String, String>>) getProperty("_APPLINKAPP");
        
        if (null != map) {
            apps = map.get(propertyName);
        }
        return apps;
    }
    
    /**
     * Stores the caller's map by reference; passing null turns off the segment update in
     * setProperty.
     */
    public void setSegmentInfoMap(Map<Integer, MXActivity> segmentInfoMap) {
        segmentHash = segmentInfoMap;
    }
    
    
    /**
     * The result type T is inferred at the call site and the cast is unchecked, so a wrong target
     * type fails with ClassCastException in the caller. Returns null when no map is attached or
     * the number has no entry.
     */
    public <T extends MXSegmentActivity> T getSKDSegmentInfo(int forecastSeqNo) {
        if (segmentHash != null) {
            return (T) segmentHash.get(forecastSeqNo);
        }
        return null;
    }
    
    /**
     * Keeps the caller's array as is, and getShiftTime hands back the same array, so changes made
     * through either reference are shared.
     */
    public void setShiftTime(Date[] shiftTime) {
        actShiftTime = shiftTime;
    }
    
    public Date[] getShiftTime() {
        return actShiftTime;
    }
    
    public Map<Integer, MXActivity> getSegmentInfoMap() {
        return segmentHash;
    }
    
    public IlvGanttModel getGanttModel() {
        return super.getGanttModel();
    }
    
    /**
     * The typed getters all convert through MXPropertyUtil using this activity and the given key,
     * with no logic of their own here.
     */
    public int getInt(String prop) {
        return MXPropertyUtil.getInt(this, prop);
    }
    
    public long getLong(String prop) {
        return MXPropertyUtil.getLong(this, prop);
    }
    
    public float getFloat(String prop) {
        return MXPropertyUtil.getFloat(this, prop);
    }
    
    public double getDouble(String prop) {
        return MXPropertyUtil.getDouble(this, prop);
    }
    
    public boolean getBoolean(String prop) {
        return MXPropertyUtil.getBoolean(this, prop);
    }
    
    public String getString(String prop) {
        return MXPropertyUtil.getString(this, prop);
    }

    public String getString(String prop, String defValue) {
        return MXPropertyUtil.getString(this, prop, defValue);
    }

    public Date getDate(String prop) {
        return MXPropertyUtil.getDate(this, prop);
    }
    
    
    //CPM Fields Related Methods
    public Date getEarlyStart(){
        // The CPM getters read the same keys that the CPM setters below write.
        return MXPropertyUtil.getDate(this, PROPERTY_CPMEARLYSTART);
    }
    
    public Date getEarlyFinish(){
        return MXPropertyUtil.getDate(this, PROPERTY_CPMEARLYFINISH);
    }
    
    public Date getLateStart(){
        return MXPropertyUtil.getDate(this, PROPERTY_CPMLATESTART);
    }
    
    public Date getLateFinish(){
        return MXPropertyUtil.getDate(this, PROPERTY_CPMLATEFINISH);
    }
    
    /**
     * Not the same as getFloat(String): this no-argument overload returns a Double read from the
     * FLOATVAL key through getDouble.
     */
    public Double getFloat(){
        return MXPropertyUtil.getDouble(this, PROPERTY_CPMFLOAT);
    }
    
    public Boolean isCritical(){
        return MXPropertyUtil.getBoolean(this, PROPERTY_CPMCRITICAL);
    }
    
    /**
     * Records EARLYSTART in _MODIFIED unconditionally, even when the value is unchanged or being
     * set for the first time, and then stores it through setProperty. The flag is set only when
     * setProperty sees a change from a non-null value. Example: the first call with no prior
     * EARLYSTART adds the map entry but leaves isModified as it was.
     */
    public void setEarlyStart(Date earlyStart){
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");      
        if (modifiedProperties == null) {
           modifiedProperties = new HashMap<String, Object>();
           modifiedProperties.put(PROPERTY_CPMEARLYSTART, earlyStart);
           super.setProperty("_MODIFIED", modifiedProperties);
        } else { 
            modifiedProperties.put(PROPERTY_CPMEARLYSTART, earlyStart);
        }
        // Goes through the tracked setProperty, so when the old value was non-null and different,
        // the same entry is written again and the segment map is updated.
        this.setProperty(PROPERTY_CPMEARLYSTART, earlyStart);
        
    }
    
    /**
     * Same pattern as setEarlyStart for EARLYFINISH: an unconditional map entry, then a tracked
     * write.
     */
    public void setEarlyFinish(Date earlyFinish){
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");
        if (modifiedProperties == null) {
           modifiedProperties = new HashMap<String, Object>();
           modifiedProperties.put(PROPERTY_CPMEARLYFINISH, earlyFinish);
           super.setProperty("_MODIFIED", modifiedProperties);
        } else { 
            modifiedProperties.put(PROPERTY_CPMEARLYFINISH, earlyFinish);
        }
        this.setProperty(PROPERTY_CPMEARLYFINISH, earlyFinish);
    }
    
    /**
     * Same pattern for LATESTART; the modified flag changes only through the setProperty call.
     */
    public void setLateStart(Date lateStart){
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");
        if (modifiedProperties == null) {
           modifiedProperties = new HashMap<String, Object>();
           modifiedProperties.put(PROPERTY_CPMLATESTART, lateStart);
           super.setProperty("_MODIFIED", modifiedProperties);
        } else { 
            modifiedProperties.put(PROPERTY_CPMLATESTART, lateStart);
        }
        this.setProperty(PROPERTY_CPMLATESTART, lateStart);
    }
    
    /**
     * Same pattern for LATEFINISH; a null argument is recorded in the map and isPropertyModified
     * then reports false for it.
     */
    public void setLateFinish(Date lateFinish){
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");
        if (modifiedProperties == null) {
           modifiedProperties = new HashMap<String, Object>();
           modifiedProperties.put(PROPERTY_CPMLATEFINISH, lateFinish);
           super.setProperty("_MODIFIED", modifiedProperties);
        } else { 
            modifiedProperties.put(PROPERTY_CPMLATEFINISH, lateFinish);
        }
        this.setProperty(PROPERTY_CPMLATEFINISH, lateFinish);
    }
    
    /**
     * Same pattern for FLOATVAL with a Double value, which getFloat() reads back.
     */
    public void setFloat(Double floatValue){
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");      
        if (modifiedProperties == null) {
           modifiedProperties = new HashMap<String, Object>();
           modifiedProperties.put(PROPERTY_CPMFLOAT, floatValue);
           super.setProperty("_MODIFIED", modifiedProperties);
        } else { 
            modifiedProperties.put(PROPERTY_CPMFLOAT, floatValue);
        }
        this.setProperty(PROPERTY_CPMFLOAT, floatValue);
    }
    
    /**
     * Same pattern for CRITICAL, which isCritical reads back.
     */
    public void setCritical(Boolean critical){
        HashMap<String, Object> modifiedProperties =
                (HashMap<String, Object>) super.getProperty("_MODIFIED");      
        if (modifiedProperties == null) {
           modifiedProperties = new HashMap<String, Object>();
           modifiedProperties.put(PROPERTY_CPMCRITICAL, critical);
           super.setProperty("_MODIFIED", modifiedProperties);
        } else { 
            modifiedProperties.put(PROPERTY_CPMCRITICAL, critical);
        }
        this.setProperty(PROPERTY_CPMCRITICAL, critical);
    }
    
}
