package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.util.Range;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Reads the resources of a large schedule (crafts, crew types, tools, zones) and their load and
 * availability.
 */
public interface IResourceManager {

    /**
     * The resources of the given objects that the activities inside the range use.
     */
    Collection<IMXResource> getResources(Schedule schedule, Range<Date> range, List<String> objectNames, boolean bucketBased) throws RemoteException, MXException;

    /** The reservations of the resource by the schedule's activities. */
    Collection<IMXReservation> getReservations(Schedule schedule, IMXResource resource) throws RemoteException, MXException;

    /**
     * Unlike the other methods it declares no checked exceptions, so callers need no
     * RemoteException handling.
     */
    IMXResource getResourceForId(String id);

    /**
     * All reservations of the project, read as the given user, not only those of one resource.
     */
    Collection<IMXReservation> getAllReservations(Long projectId, UserInfo userInfo) throws RemoteException, MXException;

    /**
     * The availability of the named resources, all of one resource type given as an int code.
     */
    Collection<IMXResource> getResourcesAvailability(Set<String> resources, UserInfo userInfo, int resourceType, Long projectId) throws RemoteException, MXException;

    Double getTotalWorkHours(Long projectId, UserInfo userInfo) throws RemoteException, MXException;

    Map<String, Double> getModifiedAvailabilityHours(Long projectId, String type, UserInfo userInfo) throws RemoteException, MXException;

    Collection<IMXResource> getZoneAvailability(Long projectId, UserInfo userInfo) throws RemoteException, MXException;

    Collection<IMXReservation> getAllZoneReservations(Long projectId, UserInfo userInfo) throws RemoteException, MXException;
}
