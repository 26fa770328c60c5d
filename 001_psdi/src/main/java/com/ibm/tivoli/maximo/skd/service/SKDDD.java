/*
 * Reads the scheduler dictionary tables with three queries and turns them into lookup maps:
 * objects by scheduler object, then object name; properties by a combined scheduler-object and
 * object key; actions as an ordered list and by id. reload fills new local maps and assigns the
 * fields only after every query has succeeded, so a failed load leaves the previous maps in use.
 * init and reload(key) both run the same full reload. The getters read the fields without locking
 * and build filtered or copied views from them.
 */
package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.mbo.MaximoCache;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The scheduler's data dictionary, kept as the maximo cache SKDDD: the objects whose records
 * become activities, resources and constraints (SKDOBJECT) with their data managers, the
 * properties mapped to each object's attributes (SKDPROPERTY, SKDPROPERTYMAP) and the actions
 * of the views (SKDACTION).
 */
public class SKDDD implements MaximoCache {

    /**
     * Outer key is the scheduler object name, inner key the object name; inner maps keep the
     * query's order.
     */
    private HashMap<String, LinkedHashMap<String, SKDObjectInfo>> objectInfos;
    /**
     * Key is scheduler object name, a slash, then object name; inner maps follow propertyorder.
     */
    private HashMap<String, LinkedHashMap<String, SKDPropertyInfo>> propertyInfos;
    private List<SKDActionInfo> actions;
    /**
     * Keyed by SKDACTIONID; holds the same SKDActionInfo objects as actions.
     */
    private HashMap<Long, SKDActionInfo> uidActions;

    public String getName() {
        return "SKDDD";
    }

    public void init() throws MXException {
        reload();
    }

    /**
     * Synchronized so two reloads cannot interleave their queries and field assignments.
     */
    public synchronized void reload() throws MXException {
        HashMap<String, LinkedHashMap<String, SKDObjectInfo>> objects = new HashMap<String, LinkedHashMap<String, SKDObjectInfo>>();
        HashMap<String, LinkedHashMap<String, SKDPropertyInfo>> properties = new HashMap<String, LinkedHashMap<String, SKDPropertyInfo>>();
        List<SKDActionInfo> actionList = new ArrayList<SKDActionInfo>();
        HashMap<Long, SKDActionInfo> uids = new HashMap<Long, SKDActionInfo>();
        try {
            // Ordering by skdobjectname, objectname, execorder groups all rows of one pair
            // together; the first row sets the data group and same-as object, and each row with a
            // class name adds a manager, so rows with classes A then B give one info with managers
            // A, B.
            for (Object[] r : DBManager.query("select skdobjectname, objectname, datagroupname, sameasobject, classname from skdobject order by skdobjectname, objectname, execorder")) {
                LinkedHashMap<String, SKDObjectInfo> byObject = objects.get(r[0]);
                if (byObject == null) {
                    byObject = new LinkedHashMap<String, SKDObjectInfo>();
                    objects.put((String) r[0], byObject);
                }
                SKDObjectInfo info = byObject.get(r[1]);
                if (info == null) {
                    info = new SKDObjectInfo((String) r[0], (String) r[1]);
                    info.setDataGroupName((String) r[2]);
                    info.setSameAsObject((String) r[3]);
                    byObject.put((String) r[1], info);
                }
                if (r[4] != null) {
                    info.addObjectManagerInfo(new SKDObjectManagerInfo((String) r[1], (String) r[4]));
                }
            }
            // The join drops properties that have no map row; a repeated property name under one
            // key replaces the earlier value but keeps its place in the LinkedHashMap.
            for (Object[] r : DBManager.query("select p.skdobjectname, m.objectname, p.propertyname, m.attributename, m.skdattributename, "
                    + "p.internal, p.persistent, m.applinkapp from skdproperty p, skdpropertymap m "
                    + "where m.propertyname = p.propertyname and m.skdobjectname = p.skdobjectname order by p.propertyorder")) {
                // Built the same way in getPropertyInfoMap, so both must keep this exact form.
                String key = r[0] + "/" + r[1];
                LinkedHashMap<String, SKDPropertyInfo> byName = properties.get(key);
                if (byName == null) {
                    byName = new LinkedHashMap<String, SKDPropertyInfo>();
                    properties.put(key, byName);
                }
                SKDPropertyInfo info = new SKDPropertyInfo((String) r[2]);
                info.setAttrName((String) r[3]);
                info.setSKDAttrName((String) r[4]);
                // Flag columns are numeric: null and zero give false, any other number gives true.
                info.setInternal(isTrue(r[5]));
                info.setPersistent(isTrue(r[6]));
                if (r[7] != null) {
                    // Splits on commas and the spaces around them, so "A , B" gives A and B; the
                    // list has a fixed size.
                    info.setApplinkAppList(Arrays.asList(((String) r[7]).split("\\s*,\\s*")));
                }
                byName.put(info.getPropertyName(), info);
            }
            for (Object[] r : DBManager.query("select actionname, skdobjectname, objectname, usewith, title, dialogname, icon, icontype, iconwidth, "
                    + "iconheight, iconconfig, multirec, license, selectiverefresh, actionorder, skdactionid from skdaction order by actionorder")) {
                SKDActionInfo info = new SKDActionInfo((String) r[0], (String) r[1]);
                info.setObjectName((String) r[2]);
                info.setUseWith((String) r[3]);
                info.setTitle((String) r[4]);
                info.setDialogName((String) r[5]);
                info.setIcon((String) r[6]);
                info.setIconType((String) r[7]);
                // A null width or height becomes 0.
                info.setIconSize(toInt(r[8]), toInt(r[9]));
                info.setIconConfig((String) r[10]);
                info.setMultiRec(isTrue(r[11]));
                info.setLicense((String) r[12]);
                info.setSelectiveRefresh(isTrue(r[13]));
                info.setOrder(toInt(r[14]));
                actionList.add(info);
                // A null SKDACTIONID throws NullPointerException, which the catch below does not
                // handle, so the load stops with the old maps still in place.
                uids.put(((Number) r[15]).longValue(), info);
            }
        } catch (SQLException e) {
            // Any SQL failure surfaces as the scheduler/skdddload message; no field has been
            // assigned yet.
            throw new MXApplicationException("scheduler", "skdddload", e);
        }
        objectInfos = objects;
        propertyInfos = properties;
        actions = actionList;
        uidActions = uids;
    }

    /**
     * The key is ignored; every key reloads the whole dictionary.
     */
    public void reload(String key) throws MXException {
        reload();
    }

    /**
     * Expects a Number; any other non-null type throws ClassCastException.
     */
    private static boolean isTrue(Object o) {
        return o != null && ((Number) o).intValue() != 0;
    }

    private static int toInt(Object o) {
        return o == null ? 0 : ((Number) o).intValue();
    }

    /**
     * The objects registered for a scheduler object (SKDACTIVITY, SKDRESOURCE, SKDCONSTRAINT) by
     * object name; an empty map when none is.
     */
    public HashMap<String, SKDObjectInfo> getObjectInfoMapBySKDObjectName(String skdObjectName) {
        // Returns the stored map itself, so changes a caller makes reach the cache; a fresh empty
        // map is made when the name is absent.
        LinkedHashMap<String, SKDObjectInfo> map = objectInfos.get(skdObjectName);
        return map == null ? new LinkedHashMap<String, SKDObjectInfo>() : map;
    }

    /**
     * The properties of a scheduler object mapped on an object, by property name. The map is
     * the caller's own copy.
     */
    public HashMap<String, SKDPropertyInfo> getPropertyInfoMap(String skdObjectName, String objectName) {
        LinkedHashMap<String, SKDPropertyInfo> map = propertyInfos.get(skdObjectName + "/" + objectName);
        return map == null ? new LinkedHashMap<String, SKDPropertyInfo>() : new LinkedHashMap<String, SKDPropertyInfo>(map);
    }

    /**
     * The object itself and the objects of the scheduler object registered as the same as it.
     */
    public Set<String> getAllSameAsObjectNames(String skdObjectName, String objectName) {
        // The insertion-ordered set puts objectName first and drops repeats. Only direct links
        // count: if B is the same as A and C the same as B, asking for A gives A and B only.
        Set<String> names = new LinkedHashSet<String>();
        names.add(objectName);
        for (SKDObjectInfo info : getObjectInfoMapBySKDObjectName(skdObjectName).values()) {
            if (objectName.equals(info.getSameAsObject())) {
                names.add(info.getObjectName());
            }
        }
        return names;
    }

    /**
     * The actions of projects of the given use (actions with no use apply to all), by the
     * scheduler object they are offered on, then by action name, in their order.
     */
    public HashMap<String, HashMap<String, SKDActionInfo>> getActionInfo(String useWith) {
        HashMap<String, HashMap<String, SKDActionInfo>> result = new HashMap<String, HashMap<String, SKDActionInfo>>();
        for (SKDActionInfo info : actions) {
            // With useWith "X", actions with no use or use "X" pass and one with "Y" is skipped; a
            // null useWith lets only actions with no use through.
            if (info.getUseWith() != null && !info.getUseWith().equals(useWith)) {
                continue;
            }
            HashMap<String, SKDActionInfo> byName = result.get(info.getSKDObjectName());
            if (byName == null) {
                byName = new LinkedHashMap<String, SKDActionInfo>();
                result.put(info.getSKDObjectName(), byName);
            }
            // A later action with the same name under one scheduler object replaces the earlier
            // one in the result.
            byName.put(info.getActionName(), info);
        }
        return result;
    }

    /** Every action by its SKDACTIONID. */
    public HashMap<Long, SKDActionInfo> getUidActionInfo() {
        // Returns the stored map; reload replaces it with a new one, so a reference held by a
        // caller keeps the old actions.
        return uidActions;
    }

    /**
     * The applications whose main object is the given object.
     */
    public List<String> getAppFromMaxApps(String objectName, UserInfo userInfo) throws MXException {
        List<String> apps = new ArrayList<String>();
        try {
            // Binds the object name as a parameter; no matching application gives an empty list.
            for (Object[] r : DBManager.query("select app from maxapps where maintbname = ? order by app", objectName)) {
                apps.add((String) r[0]);
            }
        } catch (SQLException e) {
            // Reports a query failure with the same message as a failed dictionary load.
            throw new MXApplicationException("scheduler", "skdddload", e);
        }
        return apps;
    }
}
