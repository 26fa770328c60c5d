package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.GanttConfigChanges;
import com.ibm.tivoli.maximo.skd.model.GanttModelChanges;
import com.ibm.tivoli.maximo.skd.model.UserPropertyChanges;

import java.rmi.Remote;
import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A user's pending changes to a scheduler project: the model changes and Gantt settings the
 * views send, saved to SKDACTIVITY, SKDRESERVATION, SKDCONSTRAINT, SKDGVPREF and SKDUSERPROP.
 */
public interface SKDAppServiceBeanRemote extends Remote {

    void addModelChanges(GanttModelChanges newModelChanges) throws MXException, RemoteException;

    void clearModelChanges() throws MXException, RemoteException;

    boolean hasModelChanges() throws MXException, RemoteException;

    String getCurrentProjectid() throws MXException, RemoteException;

    void saveModelChanges() throws MXException, RemoteException;

    void saveModelChangesFromAction(boolean saveBeforeAction) throws MXException, RemoteException;

    void setConfigChanges(GanttConfigChanges newGanttConfigChanges) throws MXException, RemoteException;

    void clearConfigChanges() throws MXException, RemoteException;

    void saveConfigChanges() throws MXException, RemoteException;

    /**
     * Takes the property changes as an argument and saves them in one call. Model and Gantt
     * changes are instead handed over first and saved by a separate call.
     */
    void saveUserPropertyChanges(UserPropertyChanges propertyChanges) throws MXException, RemoteException;
}
