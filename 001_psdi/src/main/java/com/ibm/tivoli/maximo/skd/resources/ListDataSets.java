package com.ibm.tivoli.maximo.skd.resources;

import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.Shift;

import java.util.Collection;

/**
 * One resource's hours over a project: its availability and its load (by shift period, day, week
 * and month) and the shift periods they were counted in.
 */
public class ListDataSets {
    public String resourceName;
    public ListAvailDataSets listAvailDataSets;
    public ListLoadDataSets listLoadDataSets;
    public Collection<Shift> shiftDatesList;

    /**
     * The references are kept as given, so the collection passed in is shared with the caller.
     */
    public ListDataSets(String resourceName, ListAvailDataSets listAvailDataSets, ListLoadDataSets listLoadDataSets,
            Collection<Shift> shiftDatesList) {
        this.resourceName = resourceName;
        this.listAvailDataSets = listAvailDataSets;
        this.listLoadDataSets = listLoadDataSets;
        this.shiftDatesList = shiftDatesList;
    }
}
