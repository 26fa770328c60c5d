package com.ibm.tivoli.maximo.skd.service;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.logging.MXLogger;

/**
 * What a data manager works on: the user, the project record, the object it manages and the
 * loggers of the scheduler service.
 */
public interface DataManagerContext {

    UserInfo getUserInfo();

    MboRemote getProjectMbo();

    String getObjectName();

    /**
     * The scheduler service's logger; getSqlLogger is the logger of the SQL it runs.
     */
    MXLogger getLogger();

    MXLogger getSqlLogger();
}
