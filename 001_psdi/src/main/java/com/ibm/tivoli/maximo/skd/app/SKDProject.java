package com.ibm.tivoli.maximo.skd.app;

import com.ibm.tivoli.maximo.skd.max.service.IMaxDataManager;
import com.ibm.tivoli.maximo.skd.service.ConstraintDataManager;
import com.ibm.tivoli.maximo.skd.service.ResourceDataManager;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDObjectInfo;
import com.ibm.tivoli.maximo.skd.service.SKDObjectManagerInfo;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A scheduler project (SKDPROJECT): the work its queries select becomes its activities and
 * resources (updateProjectData), which the scheduler's views then plan. A scenario, a snapshot
 * and a baseline of a project are projects too. Optimization needs the optimization engine,
 * which the scheduler does not hold: those requests are refused.
 */
public class SKDProject extends StatefulMbo implements SKDProjectScenarioRemote {

    private boolean scenarioFlag;
    private boolean publishFlag;
    private int scenarioType = MANUAL;
    private long currentSkdODMERunId;
    private String scenarioProjectString;
    private final HashMap<Long, Hashtable<String, String>> quickQueryQbe = new HashMap<Long, Hashtable<String, String>>();
    private final HashMap<Long, Hashtable<String, String>> ewoQuickQueryQbe = new HashMap<Long, Hashtable<String, String>>();
    private final HashMap<String, String> assetLocWhere = new HashMap<String, String>();

    public SKDProject(MboSet ms) {
        super(ms);
    }

    /** A project made in Scheduler Projects (app SKDPROJECT) is one of the scheduler's (USEWITH SCHEDULER). */
    public void add() throws MXException, RemoteException {
        super.add();
        // The application name is compared without regard to case. Projects added in other
        // applications keep their USEWITH value.
        if ("SKDPROJECT".equalsIgnoreCase(getThisMboSet().getApp())) {
            setValue("USEWITH", "SCHEDULER", NOACCESSCHECK);
        }
    }

    protected StatusHandler getStatusHandler() {
        return new StatusHandler(this);
    }

    protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
        return getMboSet("SKDPROJECTSTATUS");
    }

    public String getStatusListName() {
        return "SKDPROJSTATUS";
    }

    private SKDAppService getScheduler() throws MXException, RemoteException {
        return (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
    }

    /**
     * The project's queries of the relationship (SKDACTQUERY, SKDRESQUERY) by object name.
     */
    private Map<String, ArrayList<String>> getQueries(String relationship) throws MXException, RemoteException {
        Map<String, ArrayList<String>> queries = new HashMap<String, ArrayList<String>>();
        MboSetRemote set = getMboSet(relationship);
        for (int i = 0; set.getMbo(i) != null; i++) {
            MboRemote q = set.getMbo(i);
            // Queries are grouped by object name, in the order the relationship returns them.
            ArrayList<String> list = queries.get(q.getString("OBJECTNAME"));
            if (list == null) {
                list = new ArrayList<String>();
                queries.put(q.getString("OBJECTNAME"), list);
            }
            list.add(q.getString("WHERECLAUSE"));
        }
        return queries;
    }

    /**
     * Brings the project's activities and resources up to date with the work its queries select:
     * each data manager registered for SKDACTIVITY fills the activities from its object's records
     * (SKDACTQUERY), each one registered for SKDCONSTRAINT the constraints between them, each one
     * registered for SKDRESOURCE that serves the project fills the resources and their properties
     * (SKDRESQUERY). The model the scheduler service kept for the user's views of the project goes.
     */
    @SuppressWarnings("rawtypes")
    public void updateProjectData() throws MXException, RemoteException {
        SKDAppService scheduler = getScheduler();
        Map<String, ArrayList<String>> activityQueries = getQueries("SKDACTQUERY");
        // Activities are filled first, because the constraints that follow are made between them.
        // Managers of other kinds are skipped.
        for (SKDObjectInfo info : scheduler.getSKDDD().getObjectInfoMapBySKDObjectName("SKDACTIVITY").values()) {
            for (Iterator<SKDObjectManagerInfo> i = info.getObjectManagerInfoIterator(); i.hasNext();) {
                Object dm = scheduler.getDataManagerInstance(i.next());
                if (dm instanceof IMaxDataManager) {
                    ((IMaxDataManager) dm).populateDataObjects(this, activityQueries);
                }
            }
        }
        for (SKDObjectInfo info : scheduler.getSKDDD().getObjectInfoMapBySKDObjectName("SKDCONSTRAINT").values()) {
            for (Iterator<SKDObjectManagerInfo> i = info.getObjectManagerInfoIterator(); i.hasNext();) {
                Object dm = scheduler.getDataManagerInstance(i.next());
                if (dm instanceof ConstraintDataManager) {
                    ((ConstraintDataManager) dm).setDataManagerContext(scheduler.createDataManagerContext(getUserInfo(), this, info.getObjectName()));
                    ((ConstraintDataManager) dm).populateConstraints();
                }
            }
        }
        Map<String, ArrayList<String>> resourceQueries = getQueries("SKDRESQUERY");
        for (SKDObjectInfo info : scheduler.getSKDDD().getObjectInfoMapBySKDObjectName("SKDRESOURCE").values()) {
            for (Iterator<SKDObjectManagerInfo> i = info.getObjectManagerInfoIterator(); i.hasNext();) {
                Object dm = scheduler.getDataManagerInstance(i.next());
                if (dm instanceof ResourceDataManager) {
                    ResourceDataManager rdm = (ResourceDataManager) dm;
                    rdm.setDataManagerContext(scheduler.createDataManagerContext(getUserInfo(), this, info.getObjectName()));
                    // Only a manager whose populate() returns true fills resources. An object with
                    // no resource queries gets an empty list, not null.
                    if (rdm.populate()) {
                        ArrayList<String> queries = resourceQueries.get(info.getObjectName());
                        rdm.populateResources(queries == null ? new ArrayList<String>() : queries);
                        rdm.populateResourcePropertyDetails();
                    }
                }
            }
        }
        // the user's views read the project again, not the model kept from before
        scheduler.removeFutureModel(getUserInfo(), getString("SKDPROJECTID"));
    }

    /**
     * The project's activity queries as one where clause (each in parentheses, joined by or).
     */
    public String getPopulateDataObjectsWhere() throws MXException, RemoteException {
        StringBuilder where = new StringBuilder();
        for (ArrayList<String> queries : getQueries("SKDACTQUERY").values()) {
            for (String q : queries) {
                where.append(where.length() == 0 ? "(" : " or (").append(q).append(')');
            }
        }
        return where.toString();
    }

    /**
     * Whether activities or constraints of the project were changed and not yet committed.
     */
    public boolean isProjectDataModified() throws MXException, RemoteException {
        try {
            // The project id is bound twice, once for each select. Deleted activities do not
            // count; constraints have no such filter.
            return !DBManager.query("select 1 from skdactivity where skdprojectid = ? and modified = 1 and (deleted is null or deleted = 0) "
                    + "union select 1 from skdconstraint where skdprojectid = ? and modified = 1", getUniqueIDValue(), getUniqueIDValue()).isEmpty();
        } catch (SQLException e) {
            throw new SchedulerException("failedtoinitactivity", e);
        }
    }

    /**
     * Deletes what the project's views changed and was not committed: the assignments' reservations,
     * and the activities and constraints, which the update that follows makes again of their work.
     */
    public void deleteUncommitData() throws MXException, RemoteException {
        // Each statement commits on its own, so a failure after the first leaves the earlier
        // deletes in place.
        execute("delete from skdreservation where skdprojectid = ? and modified = 1 and refobjname in ('ASSIGNMENT', 'ASSIGNREPLOC')",
                getUniqueIDValue());
        for (String table : new String[] { "skdactivity", "skdconstraint" }) {
            execute("delete from " + table + " where skdprojectid = ? and modified = 1", getUniqueIDValue());
        }
    }

    /**
     * A snapshot is a picture of a project: it cannot be committed.
     */
    public void canCommit(String action) throws MXException, RemoteException {
        if (getBoolean("SNAPSHOT")) {
            throw new MXApplicationException("scheduler", "snapshotreadonly", new Object[] { getString("NAME") });
        }
    }

    /** Only a saved project that is no snapshot is published. */
    public void canPublish() throws MXException, RemoteException {
        canCommit("PUBLISH");
        // The snapshot check comes before the saved check.
        canCreateScenario();
    }

    /** Scenarios and snapshots are made of saved projects only. */
    public void canCreateScenario() throws MXException, RemoteException {
        if (toBeAdded()) {
            throw new MXApplicationException("scheduler", "projectnotsaved", new Object[] { getString("NAME") });
        }
    }

    public void canCreateSnapShot() throws MXException, RemoteException {
        canCreateScenario();
    }

    public void setScenarioFlag(boolean isScenario) {
        scenarioFlag = isScenario;
    }

    public boolean getScenarioFlag() {
        return scenarioFlag;
    }

    public void setPublishFlag(boolean published) {
        publishFlag = published;
    }

    public boolean getPublishFlag() {
        return publishFlag;
    }

    public void setScenarioType(int scenariotype) {
        scenarioType = scenariotype;
    }

    public int getScenarioType() {
        return scenarioType;
    }

    private static final String[] TYPES = { MANUALTYPE, RESLEVELTYPE, CAPPLANTYPE, LABORMODTYPE, SPATIALTYPE, CPSTYPE };

    /** The type's text (see setScenarioType(String)). */
    public String getScenarioTypeStr() {
        // Type numbers are the 1-based positions in TYPES, as setScenarioType(String) assigns
        // them. A number out of range reads as manual.
        return scenarioType >= MANUAL && scenarioType <= CPS ? TYPES[scenarioType - 1] : MANUALTYPE;
    }

    /** Takes the type of its text (RESLEVEL, CAPPLAN, ...); any other text is a manual one. */
    public void setScenarioType(String scenariotypeSTR) {
        // Null or unknown text stays manual, because equals is never true for it.
        scenarioType = MANUAL;
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(scenariotypeSTR)) {
                scenarioType = i + 1;
            }
        }
    }

    /**
     * A copy of the project (Duplicate Schedule): a scenario of its name, not its default one,
     * that selects its work and resources by the same queries.
     */
    public MboRemote duplicate() throws MXException, RemoteException {
        MboRemote copy = super.duplicate();
        copy.setValue("DFLTSCENARIO", false, NOACCESSCHECK);
        // The queries are copied as well, so the copy selects the same work and resources.
        getMboSet("SKDQUERY").copy(copy.getMboSet("SKDQUERY"));
        return copy;
    }

    /** Makes the given project (a scenario of this one) its default scenario. */
    public void setDefaultScenario(SKDProjectRemote defaultscenario) throws MXException, RemoteException {
        MboSetRemote scenarios = getMboSet("SKDPROJECTSCENARIO");
        for (int i = 0; scenarios.getMbo(i) != null; i++) {
            MboRemote s = scenarios.getMbo(i);
            // Exactly the scenario whose unique id matches is flagged. If none matches, every
            // scenario ends unflagged.
            s.setValue("DFLTSCENARIO", s.getUniqueIDValue() == defaultscenario.getUniqueIDValue(), NOACCESSCHECK);
        }
    }

    /** The unique id of the default scenario of the project named contract, 0 when it has none. */
    public long getDefaultScenarioUniqueId(String contract) throws RemoteException, MXException {
        MboSetRemote set = MXServer.getMXServer().getMboSet("SKDPROJECT", getUserInfo());
        // Exact match keeps a name from matching longer names that contain it. The first default
        // found is taken.
        set.setQbeExactMatch(true);
        set.setQbe("NAME", contract);
        set.setQbe("DFLTSCENARIO", "Y");
        MboRemote s = set.getMbo(0);
        return s == null ? 0 : s.getUniqueIDValue();
    }

    /** The unique id of the project's baseline (its SNAPSHOT scenario), 0 when it has none. */
    public long getBaseLineUniqueId() throws RemoteException, MXException {
        MboSetRemote scenarios = getMboSet("SKDPROJECTSCENARIO");
        for (int i = 0; scenarios.getMbo(i) != null; i++) {
            // The first SNAPSHOT scenario found is returned.
            if (scenarios.getMbo(i).getBoolean("SNAPSHOT")) {
                return scenarios.getMbo(i).getUniqueIDValue();
            }
        }
        return 0;
    }

    /**
     * A new scenario of this project: a copy of its record named after it with the suffix, of
     * the type, based on the project of basepk.
     */
    public void addSKDProjectScenario(String projectid, String description, String type, String suffix, long basepk) throws MXException, RemoteException {
        // The scenario is added to the project's own set and is saved with it.
        MboRemote scenario = copy(getThisMboSet());
        scenario.setValue("SCENARIONAME", getString("NAME") + suffix, NOACCESSCHECK);
        scenario.setValue("DESCRIPTION", description, NOACCESSCHECK);
        scenario.setValue("DFLTSCENARIO", false, NOACCESSCHECK);
        ((SKDProject) scenario).setScenarioType(type);
        ((SKDProject) scenario).setScenarioFlag(true);
    }

    /** The scenario of the project with the scenario name, or null. */
    public SKDProjectScenarioRemote getProjectScenario(String projectScenario) throws MXException, RemoteException {
        MboSetRemote scenarios = getMboSet("SKDPROJECTSCENARIO");
        for (int i = 0; scenarios.getMbo(i) != null; i++) {
            // projectScenario must not be null; the first scenario with that name is returned.
            if (projectScenario.equals(scenarios.getMbo(i).getString("SCENARIONAME"))) {
                return (SKDProjectScenarioRemote) scenarios.getMbo(i);
            }
        }
        return null;
    }

    /**
     * A baseline: a snapshot copy of the project and its activities as they stand, with its owner
     * and reason in its description. It is saved with the project, in a set of its own: the
     * project's set (the app's list) keeps its records and their order.
     */
    public MboRemote createBaseLine(String baseName, String owner, String reason, String description, String type) throws MXException, RemoteException {
        canCreateSnapShot();
        // The where clause "1=0" selects no rows, so the set starts empty and holds only the
        // baseline.
        MboRemote baseline = copy(getMboSet("$SKDSNAPSHOT", "SKDPROJECT", "1=0"));
        baseline.setValue("SCENARIONAME", baseName, NOACCESSCHECK);
        baseline.setValue("DESCRIPTION", description + " (" + owner + ": " + reason + ")", NOACCESSCHECK);
        baseline.setValue("SNAPSHOT", true, NOACCESSCHECK);
        baseline.setValue("DFLTSCENARIO", false, NOACCESSCHECK);
        ((SKDProject) baseline).setScenarioType(type);
        String activities = "skdprojectid = :skdprojectid";
        // The same relationship where is bound to each owner. It reads this project's activities
        // and copies them into the new baseline's set.
        getMboSet("$SKDBASEACTIVITY", "SKDACTIVITY", activities).copy(baseline.getMboSet("$SKDBASEACTIVITY", "SKDACTIVITY", activities));
        return baseline;
    }

    /**
     * Marks the project's activities committed: its published schedule is the one they hold.
     */
    public void publish() throws MXException, RemoteException {
        canPublish();
        setPublishFlag(true);
    }

    /**
     * Starts schedule compliance over the project's compliance period (SKDCOMPSTART to SKDCOMPEND,
     * entered first): the activities' dates are kept as their planned ones (EARLYSTART,
     * EARLYFINISH).
     */
    public void startScheduleCompliance() throws MXException, RemoteException {
        startScheduleCompliance(null, this, getDate("SKDCOMPSTART"), getDate("SKDCOMPEND"));
    }

    public void startScheduleCompliance(MboSetRemote sourceSet, SKDProjectRemote scenario, Date startDate, Date endDate) throws MXException, RemoteException {
        scenario.setValue("SKDCOMPSTART", startDate, NOACCESSCHECK);
        scenario.setValue("SKDCOMPEND", endDate, NOACCESSCHECK);
        // The update commits at once on its own connection. The compliance dates are stored only
        // when the scenario is saved.
        execute("update skdactivity set earlystart = starttime, earlyfinish = endtime where skdprojectid = ?", scenario.getUniqueIDValue());
    }

    /** Ends schedule compliance of the scenario at the date (SKDCOMPEND). */
    public void endScheduleCompliance(SKDProjectRemote scenario, Date endDate) throws MXException, RemoteException {
        scenario.setValue("SKDCOMPEND", endDate, NOACCESSCHECK);
    }

    /** Runs the statement on the scheduler tables for the project and commits it. */
    private void execute(String sql, long projectId) throws MXException, RemoteException {
        DBManager dbManager = MXServer.getMXServer().getDBManager();
        // The statement must have exactly one "?", which is bound to the project id.
        Connection connection = dbManager.getConnection(getUserInfo().getConnectionKey());
        try {
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.setLong(1, projectId);
            stmt.executeUpdate();
            stmt.close();
            // The commit is on the user's connection, separate from the saving of the project's
            // records.
            connection.commit();
        } catch (SQLException e) {
            throw new SchedulerException("failedtosaveactivities", e);
        } finally {
            // The connection is freed whether the statement succeeds or fails.
            dbManager.freeConnection(getUserInfo().getConnectionKey());
        }
    }

    public HashMap<Long, Hashtable<String, String>> getQuickQueryQbe() {
        // The live map is returned, so changes made through it are kept by the project.
        return quickQueryQbe;
    }

    public void putQuickQueryQbe(long showmode, Hashtable<String, String> quickQueryfields) {
        // A later put for the same show mode replaces the earlier fields.
        quickQueryQbe.put(showmode, quickQueryfields);
    }

    public HashMap<Long, Hashtable<String, String>> getEWOQuickQueryQbe() {
        return ewoQuickQueryQbe;
    }

    public void putEWOQuickQueryQbe(long showmode, Hashtable<String, String> quickQueryfields) {
        ewoQuickQueryQbe.put(showmode, quickQueryfields);
    }

    public void setAssetLocWhere(String type, String where) {
        assetLocWhere.put(type, where);
    }

    public String getAssetLocWhere(String type) {
        return assetLocWhere.get(type);
    }

    public boolean isOptimizationInprogress() {
        // Always false, since optimization is refused.
        return false;
    }

    public long getCurrentSkdODMERunId() {
        return currentSkdODMERunId;
    }

    public long setCurrentSkdODMERunId(long skdODMERunId) {
        long previous = currentSkdODMERunId;
        // Returns the id it replaces.
        currentSkdODMERunId = skdODMERunId;
        return previous;
    }

    /** The sequence of the table (MAXSEQUENCE), else the table's own one (TABLESEQ). */
    public String getMaxSequenceName(String sequenceName) throws RemoteException, MXException {
        try {
            java.util.List<Object[]> r = DBManager.query("select sequencename from maxsequence where tbname = ?", sequenceName.toUpperCase());
            // Falls back to the upper-cased table name plus "SEQ". For example, "skdactivity"
            // becomes "SKDACTIVITYSEQ".
            return r.isEmpty() ? sequenceName.toUpperCase() + "SEQ" : (String) r.get(0)[0];
        } catch (SQLException e) {
            throw new SchedulerException("failedtoinitactivity", e);
        }
    }

    /** The projects of the source set, with or without long descriptions (hasLD). */
    public MboSetRemote getProjectsList(MboSetRemote sourceSet, String hasLD) {
        return sourceSet;
    }

    private MXApplicationException noOptimizer() {
        return new MXApplicationException("scheduler", "scheduler_cannotrunoptmz");
    }

    public boolean runOptimization(UserInfo userInfo, boolean background) throws MXException {
        throw noOptimizer();
    }

    public int dynamicScheduling() throws MXException {
        throw noOptimizer();
    }

    public int roll() throws MXException {
        throw noOptimizer();
    }

    public void createCronTaskInstance(boolean refreshCron) throws MXException {
        throw noOptimizer();
    }

    public void createCronTaskInstance(boolean refreshCron, String schedule) throws MXException {
        throw noOptimizer();
    }

    public void removeCronTaskInstance(boolean refreshCron) throws MXException {
        throw noOptimizer();
    }

    public void removeCronTaskInstance(boolean refreshCron, String schedule) throws MXException {
        throw noOptimizer();
    }

    public void assignLaborCrewFromSuggestSet(MboSetRemote suggestSet) throws MXException {
        throw noOptimizer();
    }

    /** Communication of the project's schedule is not kept. */
    public void copyPersonsToCommPerson(MboSetRemote personSet) throws MXException {
        throw new MXApplicationException("scheduler", "notsupported");
    }

    public void copyGroupsToCommGroup(MboSetRemote grpSet) throws MXException {
        throw new MXApplicationException("scheduler", "notsupported");
    }

    /** Remembers the scenario project (its name and scenario) the views show. */
    public void setScenarioProjectString(MboRemote project) throws MXException, RemoteException {
        scenarioProjectString = getScenarioString(project);
    }

    /** The project's id and scenario name joined by "§" (e.g. "12§Plan B"). */
    public String getScenarioString(MboRemote project) throws MXException, RemoteException {
        return project.getString("SKDPROJECTID") + "§" + project.getString("SCENARIONAME");
    }

    public String getScenarioProjectString() {
        return scenarioProjectString;
    }
}
