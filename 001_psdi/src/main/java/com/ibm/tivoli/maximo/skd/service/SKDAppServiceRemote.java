/*
 * Declares the calls a session makes on the scheduler service: one hands out a per-user bean for
 * pending changes, one refreshes activities of a Gantt model against a project record, one asks
 * whether a commit must run in the background, and the rest commit a project by user and project
 * id. Each commit name comes in overloads that add an ids string, an object name or a constraints
 * flag.
 */
package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.app.SKDProjectRemote;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboRemote;

import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The scheduler service (SCHEDULER) as a session sees it.
 */
public interface SKDAppServiceRemote extends AppServiceRemote {

    /**
     * A new bean that gathers the user's changes to a project's model and saves them.
     */
    SKDAppServiceBeanRemote getSKDAppServiceBean(UserInfo userInfo) throws MXException, RemoteException;

    /**
     * Receives the model, the user, the project record and a list of activities, and returns a
     * list of activities; selectedOnly narrows which of the activities the call covers.
     */
    List<IMXActivity> refreshSelectedActivities(IMXGanttModel model, UserInfo userInfo, MboRemote project, List<IMXActivity> activities,
            boolean selectedOnly) throws MXException, RemoteException;

    /**
     * Decides from the project object alone, not from a project id as the commit calls take.
     */
    boolean asyncCommitNeeded(SKDProjectRemote project) throws MXException, RemoteException;

    void commitScenario(UserInfo userInfo, String projectId) throws MXException, RemoteException;

    /**
     * Same as the two-argument form plus the ids, passed as one String rather than a list.
     */
    void commitScenario(UserInfo userInfo, String projectId, String ids) throws MXException, RemoteException;

    void commitMaxSchedule(UserInfo userInfo, String projectId, boolean commitConstraints) throws MXException, RemoteException;

    /**
     * The ids narrow the commit as in commitScenario, and commitConstraints says whether
     * constraints are committed too.
     */
    void commitMaxSchedule(UserInfo userInfo, String projectId, String ids, boolean commitConstraints) throws MXException, RemoteException;

    void commitModifiedModelChanges(UserInfo userInfo, String projectId) throws MXException, RemoteException;

    /**
     * Adds the object name that the ids belong to.
     */
    void commitModifiedModelChanges(UserInfo userInfo, String projectId, String ids, String objectName) throws MXException, RemoteException;

    void commitModifiedModelChanges(UserInfo userInfo, String projectId, boolean commitConstraints) throws MXException, RemoteException;

    /**
     * Combines the ids, the object name and the constraints flag of the overloads above.
     */
    void commitModifiedModelChanges(UserInfo userInfo, String projectId, String ids, String objectName, boolean commitConstraints)
            throws MXException, RemoteException;

    /**
     * Looks up UI information for the named application and the given user.
     */
    com.ibm.tivoli.maximo.skd.model.SKDUIInfo getSKDUIInfo(UserInfo userInfo, String appName) throws MXException, RemoteException;
}
