package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import ilog.views.gantt.IlvResource;

import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.txn.MXTransaction;

/**
 * A data manager of the resources that come from one object's records (registered in SKDOBJECT
 * for SKDRESOURCE): it fills the project's SKDRESOURCE records from the object's records that
 * the project's queries select, and loads the resources' properties.
 */
public interface ResourceDataManager {

    /**
     * Set before any other call; populate and the fill methods work on the context's project.
     */
    void setDataManagerContext(DataManagerContext context);

    /** Whether this manager fills resources for the context's project at all. */
    boolean populate();

    /** How many records the queries select. */
    int resourceRecordCount(ArrayList<String> queries) throws SchedulerException;

    /** Fills the project's SKDRESOURCE records from the records the queries select. */
    void populateResources(ArrayList<String> queries) throws SchedulerException;

    /** Copies the mapped properties of the object's records into the SKDRESOURCE records. */
    void populateResourcePropertyDetails() throws SchedulerException;

    /**
     * Sets up a new resource from the object's record before its properties are loaded.
     */
    void initializeResource(MXResource resource, String objectName, MboRemote mboObject) throws SchedulerException;

    void loadResource(MXResource resource, String objectName, MboRemote mboObject) throws SchedulerException;

    void loadResource(MXResource resource, String objectName, MXGanttModel model) throws SchedulerException;

    /**
     * Writes a resource record's change within the caller's transaction, which the caller commits.
     */
    void applyResourceChange(MboRemote resourceMboRemote, MXTransaction txn) throws SchedulerException;

    /** The resource's children in the order the views show them. */
    List<IlvResource> sortResourceChildren(IlvResource resource, String objectName, MXGanttModel model) throws SchedulerException;
}
