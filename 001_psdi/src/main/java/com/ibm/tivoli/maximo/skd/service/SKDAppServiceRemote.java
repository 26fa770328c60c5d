package com.ibm.tivoli.maximo.skd.service;

import java.rmi.RemoteException;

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

    com.ibm.tivoli.maximo.skd.model.SKDUIInfo getSKDUIInfo(UserInfo userInfo, String appName) throws MXException, RemoteException;
}
