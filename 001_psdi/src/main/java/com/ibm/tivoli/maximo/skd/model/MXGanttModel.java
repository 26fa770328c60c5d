package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.model.general.IlvGeneralModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The Gantt model of a scheduler project: activities, resources, constraints and reservations,
 * with the project's calendar.
 */
public class MXGanttModel extends IlvGeneralModel implements IMXGanttModel, IMXGanttCommonConstant {

    private static final long serialVersionUID = 1L;

    private String projectId;
    private ArrayList<Date> mergedWorkPeriods = new ArrayList<Date>();
    private ArrayList<Date> mergedNonWorkPeriod = new ArrayList<Date>();
    private HashMap<String, SKDCalendarInfo> workHourList = new HashMap<String, SKDCalendarInfo>();
    private HashMap<String, SKDCalendarInfo> shiftCalendarInfo = new HashMap<String, SKDCalendarInfo>();

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public ArrayList<Date> getMergedWorkPeriods() {
        return mergedWorkPeriods;
    }

    /**
     * Sets the merged work periods (start, end, ...); the non-work periods become the times
     * between them (each end to the next start).
     */
    public void setMergedWorkPeriods(ArrayList<Date> workPeriods) {
        mergedWorkPeriods = workPeriods;
        mergedNonWorkPeriod = new ArrayList<Date>(workPeriods);
        if (mergedNonWorkPeriod.size() >= 2) {
            mergedNonWorkPeriod.remove(0);
            mergedNonWorkPeriod.remove(mergedNonWorkPeriod.size() - 1);
        }
    }

    public ArrayList<Date> getMergedNonWorkPeriod() {
        return mergedNonWorkPeriod;
    }

    public HashMap<String, SKDCalendarInfo> getWorkHourList() {
        return workHourList;
    }

    public void setWorkHourList(HashMap<String, SKDCalendarInfo> workHourList) {
        this.workHourList = workHourList;
    }

    public HashMap<String, SKDCalendarInfo> getShiftCalendarInfo() {
        return shiftCalendarInfo;
    }

    public void setShiftCalendarInfo(HashMap<String, SKDCalendarInfo> shiftCalendarInfo) {
        this.shiftCalendarInfo = shiftCalendarInfo;
    }
}
