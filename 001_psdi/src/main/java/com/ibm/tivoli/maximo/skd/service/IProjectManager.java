package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Loads a scheduler project (an SKDPROJECT record) into a model for a view.
 */
public interface IProjectManager {

    /**
     * The model of the project with the given id, or null when no such project exists.
     */
    IMXGanttModel loadProject(String projectId, IProjectManagerCallback callback) throws RemoteException, MXException;
}
