/*
 * Caches resource lists per request key and reservation lists per resource id, the first time each
 * is asked for, and indexes every resource it has returned so getResourceForId can find it without
 * the wrapped manager. The three cached methods are synchronized on this manager, so concurrent
 * misses for the same key read from the wrapped manager only once. The remaining methods pass each
 * call straight through and keep nothing. Cached collections are returned as they were stored, so
 * every caller shares the same instance.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.util.Range;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * A resource manager that keeps what it read: the resources of a range and the reservations of
 * a resource are read once from the manager it wraps, and the resources it returned are found
 * again by id.
 */
public class CachedResourceManager implements IResourceManager {

    private final IResourceManager manager;
    private final Map<String, Collection<IMXResource>> resources = new HashMap<String, Collection<IMXResource>>();
    private final Map<String, Collection<IMXReservation>> reservations = new HashMap<String, Collection<IMXReservation>>();
    private final Map<String, IMXResource> resourcesById = new HashMap<String, IMXResource>();

    public CachedResourceManager(IResourceManager manager) throws RemoteException {
        this.manager = manager;
    }

    public synchronized Collection<IMXResource> getResources(Schedule schedule, Range<Date> range, List<String> objectNames, boolean bucketBased)
            throws RemoteException, MXException {
        // The key joins the string forms of the range, the list and the flag, so list order
        // matters: [CRAFT, TOOLITEM] and [TOOLITEM, CRAFT] make two entries, and so do the same
        // range and names with a different bucketBased.
        String key = range + "/" + objectNames + "/" + bucketBased;
        Collection<IMXResource> found = resources.get(key);
        if (found == null) {
            found = manager.getResources(schedule, range, objectNames, bucketBased);
            resources.put(key, found);
            for (IMXResource r : found) {
                // Filled only on a miss; a resource later read under an id already held replaces
                // the earlier one in this index.
                resourcesById.put(r.getID(), r);
            }
        }
        return found;
    }

    public synchronized Collection<IMXReservation> getReservations(Schedule schedule, IMXResource resource) throws RemoteException, MXException {
        // Keyed by resource id alone, so the same id asked for again gets the first result even if
        // the resource came from another range; a null result is not kept and is read again next
        // time.
        Collection<IMXReservation> found = reservations.get(resource.getID());
        if (found == null) {
            found = manager.getReservations(schedule, resource);
            reservations.put(resource.getID(), found);
        }
        return found;
    }

    public synchronized IMXResource getResourceForId(String id) {
        // A resource this manager never returned is looked up in the wrapped manager on every call
        // and is not added to the index.
        IMXResource r = resourcesById.get(id);
        return r != null ? r : manager.getResourceForId(id);
    }

    public Collection<IMXReservation> getAllReservations(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
        // From here on, each call goes to the wrapped manager every time, and no result is cached.
        return manager.getAllReservations(projectId, userInfo);
    }

    public Collection<IMXResource> getResourcesAvailability(Set<String> resources, UserInfo userInfo, int resourceType, Long projectId)
            throws RemoteException, MXException {
        return manager.getResourcesAvailability(resources, userInfo, resourceType, projectId);
    }

    public Double getTotalWorkHours(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
        return manager.getTotalWorkHours(projectId, userInfo);
    }

    public Map<String, Double> getModifiedAvailabilityHours(Long projectId, String type, UserInfo userInfo) throws RemoteException, MXException {
        return manager.getModifiedAvailabilityHours(projectId, type, userInfo);
    }

    public Collection<IMXResource> getZoneAvailability(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
        return manager.getZoneAvailability(projectId, userInfo);
    }

    public Collection<IMXReservation> getAllZoneReservations(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
        return manager.getAllZoneReservations(projectId, userInfo);
    }
}
