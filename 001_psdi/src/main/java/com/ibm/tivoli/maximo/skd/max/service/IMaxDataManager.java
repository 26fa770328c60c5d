package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Reads and writes the items (activities) of a large schedule a page at a time, straight from
 * the scheduler tables.
 */
public interface IMaxDataManager<T> {

    /**
     * Fills the project's scheduler records from the records of each object that its queries
     * (by object name) select.
     */
    void populateDataObjects(MboRemote projectMbo, Map<String, ArrayList<String>> queryMap) throws RemoteException, MXException;

    /**
     * The item of the id, read with the spec's columns; PagingManager caches it only when it is
     * not null.
     */
    T findById(Schedule schedule, String id, DataSpec dataSpec) throws RemoteException, MXException;

    /** The page of items after the offset (only the top level ones when parentOnly). */
    JSONArray loadDataObjects(Schedule schedule, DataSpec dataSpec, Long offsetRecord, boolean parentOnly) throws RemoteException, MXException;

    /** The items of the given ids. */
    JSONArray loadDataObjects(Schedule schedule, DataSpec dataSpec, List<String> ids) throws RemoteException, MXException;

    /** The items of the schedule that the other project does not hold. */
    JSONArray loadMissingDataObjects(Schedule schedule, long otherProjectID, DataSpec dataSpec) throws RemoteException, MXException;

    /** The children of the item with the work order number, below it to the level. */
    JSONArray fetchChildren(Schedule schedule, DataSpec dataSpec, String workOrderNumber, Long offsetRecord, Integer level) throws RemoteException, MXException;

    /**
     * The number of pages at the spec's page size; PagingManager always asks for top level items
     * only and reports -1 on failure.
     */
    int getPageCount(Schedule schedule, DataSpec dataSpec, boolean parentOnly) throws RemoteException, MXException;

    /** The number of items that differ from the other project's. */
    int getCompareRowCount(Schedule schedule, long otherProjectID, DataSpec dataSpec) throws RemoteException, MXException;

    /** Saves the items the user changed. */
    void processChanges(MboRemote projectMbo, List<T> changes) throws RemoteException, MXException;
}
