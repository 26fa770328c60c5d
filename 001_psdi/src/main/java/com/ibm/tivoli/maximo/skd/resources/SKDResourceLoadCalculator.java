/*
 * Builds, for each craft the project's schedule holds over its actual dates, that craft's
 * availability and load hours. It reloads the schedule through ProjectManager for the project's
 * user. It gives the schedule a resource manager and a visible range, then asks ResourceData for
 * each craft's available and load data sets. The result is one ListDataSets per craft, in the
 * order the resource manager returns the crafts.
 */
package com.ibm.tivoli.maximo.skd.resources;

import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.AlternateAvailHashMap;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.ResourceData;
import com.ibm.tivoli.maximo.skd.app.SKDProject;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.service.ProjectManager;
import com.ibm.tivoli.maximo.skd.max.service.ResourceMaxManager;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The labor hours of a project's crafts: for each craft the project schedules, its availability
 * and the load its assignments put on it, over the project's dates.
 */
public class SKDResourceLoadCalculator {

    private final SKDProject project;

    public SKDResourceLoadCalculator(SKDProject project) {
        this.project = project;
    }

    public List<ListDataSets> calculateLaborHrs() throws MXException, RemoteException {
        final UserInfo userInfo = project.getUserInfo();
        // The project is loaded afresh by its unique id as text, and the callback hands the loader
        // the project's own user.
        Schedule schedule = new ProjectManager().loadProject(String.valueOf(project.getUniqueIDValue()), new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return userInfo;
            }
        });
        List<ListDataSets> result = new ArrayList<ListDataSets>();
        // With no schedule or no actual start and end, the caller gets an empty list rather than
        // null.
        if (schedule == null || schedule.getActualStartEnd() == null) {
            return result;
        }
        // The resource manager must be set before the loop, which fetches it back through
        // getResources.
        schedule.setResourceManager(new ResourceMaxManager(MXServer.getMXServer()));
        schedule.setCurrentVisibleRange(schedule.getActualStartEnd());
        // One alternate-availability map, keyed by the project name, is shared by every craft's
        // availability calculation.
        AlternateAvailHashMap alternateAvail = new AlternateAvailHashMap(project.getString("name"));
        for (IMXResource craft : schedule.getResourceManager().getResources(schedule, schedule.getActualStartEnd(), Arrays.asList("CRAFT"), true)) {
            // A fresh ResourceData per craft keeps the shiftDatesList read below tied to this
            // craft's two calls.
            ResourceData data = new ResourceData();
            ListAvailDataSets avail = data.getAvailableHoursData(schedule, craft, userInfo, alternateAvail);
            ListLoadDataSets load = data.getLoadHoursData(schedule, craft, userInfo);
            result.add(new ListDataSets(craft.getString("CRAFT"), avail, load, data.shiftDatesList));
        }
        return result;
    }
}
