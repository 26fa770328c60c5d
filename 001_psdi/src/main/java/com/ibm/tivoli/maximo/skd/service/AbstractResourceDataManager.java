/*
 * Holds the DataManagerContext given to setDataManagerContext and forwards the user, project
 * record, object name and SQL logger to it. Those getters therefore need the context to be set
 * first. It also reads the SKDDD dictionary from the maximo cache, fills resources by default, and
 * orders resources for the views.
 */
package com.ibm.tivoli.maximo.skd.service;

import ilog.views.gantt.IlvResource;

import java.util.Comparator;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.logging.MXLogger;

/**
 * The base of the resource data managers: the context they work in.
 */
public abstract class AbstractResourceDataManager implements ResourceDataManager {

    private DataManagerContext context;

    public void setDataManagerContext(DataManagerContext context) {
        this.context = context;
    }

    public DataManagerContext getDataManagerContext() {
        return context;
    }

    public UserInfo getUserInfo() {
        return context.getUserInfo();
    }

    public MboRemote getProjectMbo() {
        return context.getProjectMbo();
    }

    public String getObjectName() {
        return context.getObjectName();
    }

    public MXLogger getSqlLogger() {
        return context.getSqlLogger();
    }

    public SKDDD getSKDDD() {
        return (SKDDD) MXServer.getMXServer().getFromMaximoCache("SKDDD");
    }

    /**
     * Fills resources for every project unless a manager says otherwise.
     */
    public boolean populate() {
        return true;
    }

    /**
     * Orders resources by name, then by id, as the resource views list them.
     */
    protected static class ResourceComparator implements Comparator<IlvResource> {

        private final AbstractResourceDataManager dataManager;

        public ResourceComparator(AbstractResourceDataManager dataManager) {
            this.dataManager = dataManager;
        }

        public int compare(IlvResource r1, IlvResource r2) {
            // A null name counts as the empty string, so unnamed resources sort first instead of
            // failing.
            String n1 = r1.getName() == null ? "" : r1.getName();
            String n2 = r2.getName() == null ? "" : r2.getName();
            int c = n1.compareToIgnoreCase(n2);
            // Equal names fall back to the id compared as text, so id 10 sorts before id 9 because
            // "1" is less than "9".
            return c != 0 ? c : String.valueOf(r1.getID()).compareTo(String.valueOf(r2.getID()));
        }
    }
}
