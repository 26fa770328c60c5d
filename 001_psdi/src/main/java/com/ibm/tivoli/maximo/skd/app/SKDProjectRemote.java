package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Remote interface of the SKDProject MBO.
 * This MBO is the top level MBO that represents all the objects 
 * of a scheduling project.
 */
public interface SKDProjectRemote extends StatefulMboRemote
{
    /**
     * Numeric scenario types; setScenarioType(int) and getScenarioType() use these, and each has a
     * matching string constant below.
     */
    public static final int MANUAL = 1;
    public static final int RESLEVEL = 2;
    public static final int CAPPLAN = 3;
    public static final int LABORMOD = 4;
    public static final int SPATIAL = 5;
    public static final int CPS = 6;
	/**
	 * The manual type is stored as an empty string rather than a name, so a blank scenario type
	 * string reads as manual.
	 */
	public static final String MANUALTYPE = "";
    /**
     * String forms of the scenario types, passed to setScenarioType(String) and createBaseLine's
     * type argument.
     */
    public static final String RESLEVELTYPE = "RESLEVEL";

    public static final String CAPPLANTYPE = "CAPPLAN";
    public static final String LABORMODTYPE = "LABORMOD";
    public static final String SPATIALTYPE = "SPATIAL";
    public static final String CPSTYPE = "CPS";
    
    /**
	 * This will handle the logic of updating the SKDProjectDataTable as necessary
	 * when the workers are added or changed on the Order.  This will make sure
	 * that the OPTCTRIDs are setup correctly.
	 */
	void updateProjectData() throws MXException, RemoteException;
	/**
	 * This returns true if the workforce on the order has changed since the last 
	 * execution of optimize schedule.
	 * 
	 * @return
	 * @throws MXException
	 * @throws RemoteException
	 */
	boolean isProjectDataModified() throws MXException, RemoteException;
	/**
	 * This will set the ACM Start Date of all activities to the immediate preceeding
	 * run of Optimize Schedule.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	void startScheduleCompliance() throws MXException, RemoteException;
    
    /**
     * Helper method to start the Schedule Compliance Report Monitor
     * @param sourceSet
     * @param scenario
     * @param startDate
     * @param endDate
     * @throws MXException
     * @throws RemoteException
     */
    void startScheduleCompliance(MboSetRemote sourceSet, SKDProjectRemote scenario, java.util.Date startDate, java.util.Date endDate)
	throws MXException, RemoteException;
    /**
     * This will set the floating point analystics for the ACM Start Date (used for Gantt Analystics)
     * 
     * 
     * @throws MXException
     * @throws RemoteException
     */
    void endScheduleCompliance( SKDProjectRemote scenario, Date endDate) throws MXException, RemoteException;
	
    /**
     * Publish attributes from scenario to attributes of
     * schedcomments in primary scenario
     * @throws MXException
     * @throws RemoteException
     */
    void publish()  throws MXException, RemoteException;
    
    /**
	 * Create a baseline, a base line has a reference to project , a snapshot,
	 * a reason and description for why this base line was done, and the user
	 * who created it, finally there is a type - manual / reslevel / cap plan
	 * 
	 * @param baseName
	 * @param owner
	 * @param reason
	 * @param description
	 * @param type -
	 *            manual / reslevel / cap plan
	 * @return
	 * @throws MXException
	 * @throws RemoteException
	 */
	MboRemote createBaseLine(String baseName, String owner, String reason,
			String description, String type) throws MXException, RemoteException ;
    /**
	 * Ensures that we can publish from this project.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	void canPublish() throws MXException, RemoteException;
	/**
	 * Ensures that the user can create a scenario from this project.
	 * @throws MXException
	 * @throws RemoteException
	 */
	void canCreateScenario() throws MXException, RemoteException;
	/**
	 * Counterpart of canCreateScenario for the "Create Snapshot" action.
	 */
	void canCreateSnapShot() throws MXException, RemoteException;
    /**
     * Marks this project as a scenario rather than the base project; read back with
     * getScenarioFlag.
     */
    void setScenarioFlag(boolean isScenario) throws MXException,
        RemoteException;
    boolean getScenarioFlag() throws MXException, RemoteException;
    
    /**
     * Records whether this scenario has been published; canCommit checks this flag.
     */
    void setPublishFlag(boolean published) throws MXException,
    RemoteException;
	boolean getPublishFlag() throws MXException, RemoteException;
	
	/**
	 * Sets the default scenario to be copied for the "Create Snapshot" action.
	 * @param defaultscenario
	 * @throws MXException
	 * @throws RemoteException
	 */
	void setDefaultScenario(SKDProjectRemote defaultscenario) throws MXException, RemoteException;
	/**
	 * Unique ids for the baseline and, per contract, the default scenario used when copying.
	 */
	long getBaseLineUniqueId() throws RemoteException, MXException;
	long getDefaultScenarioUniqueId(String contract) throws RemoteException, MXException;
	
    /**
     * Quick query values held per show mode: the map key is the show mode and the table maps field
     * names to their QBE values.
     */
    HashMap<Long,Hashtable<String,String>> getQuickQueryQbe() throws MXException, RemoteException;
    void putQuickQueryQbe( long showmode, Hashtable<String, String> quickQueryfields ) throws MXException, RemoteException;
    /**
     * Same per-show-mode store as the quick query above, kept apart for the EWO view.
     */
    HashMap<Long,Hashtable<String,String>> getEWOQuickQueryQbe() throws MXException, RemoteException;
    void putEWOQuickQueryQbe( long showmode, Hashtable<String, String> quickQueryfields ) throws MXException, RemoteException;    
	/**
	 * The int and String forms set the same scenario type; the values are the constants at the top
	 * of this interface.
	 */
	void setScenarioType(int scenariotype) throws RemoteException, MXException;
	String  getScenarioTypeStr() throws RemoteException, MXException;
	void setScenarioType(String scenariotypeSTR) throws RemoteException, MXException;
	int getScenarioType() throws RemoteException, MXException;
	
	/**
	 * basepk is the unique id of the project the new scenario is based on.
	 */
	void addSKDProjectScenario(String projectid, String description,
			String type, String suffix, long basepk) throws MXException,
			RemoteException;
	
	/**
	 * This deletes the workforce assignments of all ELAPs 
	 * that have not been committed.
	 */
	void deleteUncommitData()  throws MXException, RemoteException;

	/**
	 * This allows Dynamic Scheduling to be executed manually.
	 * 
	 */
	boolean runOptimization(UserInfo userInfo, boolean background) throws MXException, RemoteException;


	/**
	 * This creates a CRON task instance for auto runs of the Project.
	 * 
	 */
	void createCronTaskInstance(boolean refreshCron) throws MXException, RemoteException, ParseException;

	/**
	 * this overload of createCronTaskInstance will allow us to set the schedule, rather than using the one in the object
	 * @param refreshCron
	 * @param schedule
	 * @throws MXException
	 * @throws RemoteException
	 * @throws ParseException
	 */
	void createCronTaskInstance(boolean refreshCron, String schedule) throws MXException, RemoteException, ParseException;
	
	/**
	 * This removes the CRON task instance for a Project.
	 * 
	 */
	void removeCronTaskInstance(boolean refreshCron) throws MXException, RemoteException;
	
	/**
	 * This removes the CRON task instance for a Project.
	 * 
	 */
	void removeCronTaskInstance(boolean refreshCron, String schedule) throws MXException, RemoteException;
	
	/** Runs dynamic scheduling for the project. */
	public int dynamicScheduling() 	throws MXException, RemoteException;
	
    /**
	 * This will take the SKDLABORCREWTEMP list of LABOR records 
	 * and 1) sort them by SKDOrgContainerId, SKDAssignCode
	 * 2) recalculate the GROUPORDER field
	 * 3) create or assign the SKDActCraftRef to the SKDLABORTEMP records
	 * 	where necessary as corresponding to the Dispatchers OptCrew (SKDCrewID)
	 * 
	 * 
	 * @param suggestSet
	 */
	void assignLaborCrewFromSuggestSet(MboSetRemote suggestSet) throws MXException, RemoteException;
	
	/**
	 * Returns the list of projects for the given source set.
	 * 
	 * @param sourceSet
	 * @param hasLD
	 * @throws MXException
	 * @throws RemoteException
	 */
	public MboSetRemote getProjectsList(MboSetRemote sourceSet, String hasLD)  throws MXException, RemoteException;
	/**
	 * This will ensure the given Schedule Scenario is committable
	 * Also verifies whether publish flag is set
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	void canCommit(String action) throws MXException, RemoteException;
    /**
     * Copy the given persons and person groups into the communication person and group sets.
     */
    void copyPersonsToCommPerson(MboSetRemote personSet) throws MXException, RemoteException;
    void copyGroupsToCommGroup(MboSetRemote grpSet) throws MXException, RemoteException;  

	 
	/**
	 * Returns an int result of rolling the project forward.
	 */
	int roll() throws MXException, RemoteException;

	/** this method is used for storing the asset location where clause into memory for quick access. */
	
	void setAssetLocWhere(String type, String where)  throws MXException, RemoteException;
	/**
	 * Returns the where clause cached by setAssetLocWhere for the same type.
	 */
	String getAssetLocWhere(String type) throws MXException, RemoteException;
	/**
	 * Looks up a scenario of this project by its name.
	 */
	SKDProjectScenarioRemote getProjectScenario(String projectScenario) throws MXException, RemoteException;	
	
	 /**
	 * check whether ODME opt is running for the scenario
	 * 
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	boolean isOptimizationInprogress() throws MXException, RemoteException;
	
    /**
     * This method returns the current skd odme run Id associated with this project
     * 
     * @return
     * @throws RemoteException
     */
    long getCurrentSkdODMERunId() throws RemoteException;
    
    /**
     * This sets the current skd odme run Id associated with this project
     * @param skdODMERunId
     * @return
     * @throws RemoteException
     */
    long setCurrentSkdODMERunId(long skdODMERunId) throws RemoteException;
    
    
    /**
     * This method will return the Max Sequence Name 
     * @return
     * @throws RemoteException
     */
    String getMaxSequenceName(String sequenceName) throws RemoteException, MXException;
}
