package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.tivoli.maximo.skd.util.Log;

import psdi.server.MXServer;
import psdi.util.CommonUtil;

/** The scheduler's work view, which shows the repair facility columns where the project's organization uses them. */
public class SchedulerWorkViewBean extends WorkViewBean {

    /** Whether repair facilities are on for the project's organization and site (the REPAIRFACILITY setting). */
    public boolean isRepairFacilityEnabled() {
        try {
            return CommonUtil.isRepairFacilityEnabled(getProjectMbo(), MXServer.getMXServer());
        } catch (Exception e) {
            // A failure reading the setting is logged and counts as off, so the view still loads
            // without the columns.
            Log.error("Failed to read the repair facility setting", e);
            return false;
        }
    }
}
