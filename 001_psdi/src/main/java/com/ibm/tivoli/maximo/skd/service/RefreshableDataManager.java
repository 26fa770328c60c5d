package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A data manager that reloads activities of a loaded model from their records after an action
 * changed them.
 */
public interface RefreshableDataManager {

    void refreshDataObjects(MboRemote mbo, List<String> rowstampsWithAction) throws RemoteException, MXException;

    void discardRefreshDataObjects(MboRemote mbo, List<String> rowstampsWithAction) throws RemoteException, MXException;

    /**
     * Reloads the given activities of the schedule from the object's records.
     */
    void reloadDataObjects(IMXGanttModel schedule, MboRemote projectMbo, String objectName, List<IMXActivity> activities) throws RemoteException, MXException;

    /**
     * Reloads the given activities (selectedOnly) or with them their children.
     */
    void reloadDataObjects(IMXGanttModel schedule, MboRemote projectMbo, String objectName, List<IMXActivity> activities, boolean selectedOnly)
            throws RemoteException, MXException;
}
