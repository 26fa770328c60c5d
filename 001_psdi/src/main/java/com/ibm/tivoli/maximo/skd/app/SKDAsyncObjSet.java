package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDAsyncJobSubmitter;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MaximoThread;
import psdi.util.MXException;

/**
 * A project's background scheduler jobs (SKDASYNCOBJ, owned by the project): execute records the
 * job named and described here (its current row, made when there is none) and runs it apart from
 * the user's request: SKDCOMMITJOB commits the project's changed activities to their records
 * while the project is marked COMMITINPRG; SKDVALIDATIONJOB validates its VALIDATIONTAB tab while
 * it is marked VALIDATIONINPRG. The mark is stored before execute returns, so the request that
 * submitted the job already sees the project held. The job's row keeps how it ended (STATUS DONE
 * or FAILED, MESSAGE).
 */
public class SKDAsyncObjSet extends MboSet implements SKDAsyncJobSubmitter {

    private String description;
    private String jobName;

    public SKDAsyncObjSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new Mbo(ms);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void execute() throws MXException, RemoteException {
        final MboRemote project = getOwner();
        // Reuses the current row when it is added and unsaved, else adds one. Access checks are
        // skipped because the job is recorded on the system's behalf.
        MboRemote job = getMbo() != null && getMbo().toBeAdded() ? getMbo() : add(NOACCESSCHECK);
        job.setValue("skdprojectid", project.getUniqueIDValue(), NOACCESSCHECK);
        job.setValue("jobname", jobName, NOACCESSCHECK);
        job.setValue("description", description, NOACCESSCHECK);
        job.setValue("status", "RUNNING", NOACCESSCHECK);
        // Saved before the thread starts, so the row exists as RUNNING and has a fixed id for the
        // thread to find.
        save();
        final long jobId = job.getUniqueIDValue();
        final long projectId = project.getUniqueIDValue();
        // Read while the request's set is still at hand, since the thread uses sets of its own.
        final String tab = job.getString("validationtab");
        // The thread opens its own sets as this user and never touches the request's sets.
        final UserInfo userInfo = getUserInfo();
        // Any job name other than SKDVALIDATIONJOB runs the commit.
        final String flag = "SKDVALIDATIONJOB".equals(jobName) ? "VALIDATIONINPRG" : "COMMITINPRG";
        // Stored before execute returns, so the submitting request already sees the project held.
        mark(userInfo, projectId, flag, true);
        // Runs after execute has returned. Its failures never reach the caller, only the job's
        // row.
        new MaximoThread(jobName) {
            public void run() {
                String status = "DONE";
                String message = null;
                try {
                    if (flag.equals("COMMITINPRG")) {
                        ((SKDAppService) MXServer.getMXServer().lookup("SCHEDULER")).commitModifiedModelChanges(userInfo, String.valueOf(projectId));
                    } else {
                        validate(userInfo, projectId, tab);
                    }
                } catch (Exception e) {
                    status = "FAILED";
                    // The message may be null for an exception that carries none.
                    message = e.getMessage();
                } finally {
                    try {
                        // The flag is cleared whether the job succeeded or failed. If this throws,
                        // the job's status is not written.
                        mark(userInfo, projectId, flag, false);
                        MboSetRemote jobs = MXServer.getMXServer().getMboSet("SKDASYNCOBJ", userInfo);
                        MboRemote done = jobs.getMboForUniqueId(jobId);
                        done.setValue("status", status, NOACCESSCHECK);
                        done.setValue("message", message, NOACCESSCHECK);
                        jobs.save();
                    } catch (Exception e) {
                        // the job's row keeps RUNNING
                    }
                }
            }
        }.start();
    }

    /** Sets or clears the project's in-progress flag, stored at once. */
    private static void mark(UserInfo userInfo, long projectId, String flag, boolean on) throws MXException, RemoteException {
        // A set of its own, saved at once, so the flag is stored apart from any caller's unsaved
        // changes.
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", userInfo);
        projects.getMboForUniqueId(projectId).setValue(flag, on, NOACCESSCHECK);
        projects.save();
    }

    /** The validation of a data manager tab (CALENDAR, QUERY, RESOURCE, WORK, CONSTRAINT, ASSIGNMENT). */
    private static void validate(UserInfo userInfo, long projectId, String tab) throws MXException, RemoteException {
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", userInfo);
        // The validation runs on the project's first SKDDATAVALOPTION row.
        MboRemote option = projects.getMboForUniqueId(projectId).getMboSet("SKDDATAVALOPTION").getMbo(0);
        SKDDataValOptionRemote validation = (SKDDataValOptionRemote) option;
        if (tab.equals("CALENDAR")) {
            validation.CalendarTabValidate();
        } else if (tab.equals("QUERY")) {
            validation.QueryTabValidate();
        } else if (tab.equals("RESOURCE")) {
            validation.ResourceTabValidate();
        } else if (tab.equals("WORK")) {
            validation.WorkTabValidate();
        } else if (tab.equals("CONSTRAINT")) {
            validation.ConstraintsTabValidate();
        } else {
            validation.AssignTabValidate();
        }
        // Stores what the validation wrote on the option row.
        option.getThisMboSet().save();
    }
}
