package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The validation options of a scheduler project in the data manager (SKDDATAVALOPTION): each
 * tab's validation writes what it finds to SKDDATAVALRESULT.
 */
public interface SKDDataValOptionRemote extends MboRemote {

    /**
     * Each validation first drops the project's earlier results for its tab, so a rerun never
     * doubles them.
     */
    void CalendarTabValidate() throws MXException, RemoteException;

    void QueryTabValidate() throws MXException, RemoteException;

    void ResourceTabValidate() throws MXException, RemoteException;

    void WorkTabValidate() throws MXException, RemoteException;

    void ConstraintsTabValidate() throws MXException, RemoteException;

    void AssignTabValidate() throws MXException, RemoteException;
}
