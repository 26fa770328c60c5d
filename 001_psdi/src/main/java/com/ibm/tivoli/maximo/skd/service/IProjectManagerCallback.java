package com.ibm.tivoli.maximo.skd.service;

import psdi.security.UserInfo;

/**
 * The caller a project manager loads a schedule for (a view or a dialog): it gives the user.
 */
public interface IProjectManagerCallback {

    /**
     * The user the project is loaded for; the schedule caches are keyed by it.
     */
    UserInfo getUserInfo();
}
