/*
 * A mutable holder of the five values a DataManagerContext exposes, filled through setters by the
 * service and the project managers. Nothing is checked or defaulted, so each getter returns only
 * what its setter last stored, and null before any set.
 */
package com.ibm.tivoli.maximo.skd.service;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.logging.MXLogger;

/**
 * The context the scheduler service and the project managers fill for a data manager.
 */
public class DefaultDataManagerContext implements DataManagerContext {

    private UserInfo userInfo;
    private MboRemote projectMbo;
    private String objectName;
    private MXLogger logger;
    private MXLogger sqlLogger;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public MboRemote getProjectMbo() {
        return projectMbo;
    }

    public void setProjectMbo(MboRemote projectMbo) {
        this.projectMbo = projectMbo;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public MXLogger getLogger() {
        return logger;
    }

    public void setLogger(MXLogger logger) {
        this.logger = logger;
    }

    public MXLogger getSqlLogger() {
        return sqlLogger;
    }

    public void setSqlLogger(MXLogger sqlLogger) {
        this.sqlLogger = sqlLogger;
    }
}
