package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;

/**
 * Builds the resources of a large schedule's resource views from the rows the resource manager
 * reads (RESOURCEKEY, DESCRIPTION, SETID, OBJECTNAME, OBJECTID).
 */
public class ResourceBuilder {

    private final boolean bucketBased;

    public ResourceBuilder(MXServer mxServer, boolean bucketBased) {
        this.bucketBased = bucketBased;
    }

    /**
     * The resource of the current row; its id is its object name and key joined by "_" (e.g.
     * CRAFT_ELECT). The work order query the resources were read for is kept on it (_WOQUERY).
     */
    public Resource build(MboRemote projectMbo, ResultSet resultSet, String woQuery) throws SchedulerException {
        try {
            Resource resource = new Resource();
            String objectName = resultSet.getString("OBJECTNAME");
            String key = resultSet.getString("RESOURCEKEY");
            resource.put("id", objectName + "_" + key);
            resource.put("name", resultSet.getString("DESCRIPTION") == null ? key : resultSet.getString("DESCRIPTION"));
            resource.put("CRAFT", key);
            resource.put("_OBJECTNAME", objectName);
            resource.put("_OBJECTID", Long.valueOf(resultSet.getLong("OBJECTID")));
            resource.put("TOOLITEM".equals(objectName) || "PLUSAZONE".equals(objectName) ? "ITEMSETID" : "ORGID", resultSet.getString("SETID"));
            resource.put("_BUCKETBASED", Boolean.valueOf(bucketBased));
            resource.put("_WOQUERY", woQuery);
            return resource;
        } catch (SQLException e) {
            throw new SchedulerException("failedtoloadresource", e);
        }
    }
}
