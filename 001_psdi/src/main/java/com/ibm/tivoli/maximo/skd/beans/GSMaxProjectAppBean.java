package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.tivoli.maximo.skd.max.model.MaxActivityModelProcessor;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.rmi.RemoteException;
import java.util.concurrent.ExecutionException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

/**
 * The app bean of a large schedule's project: its action UPDSUMMARY brings the summary activities
 * (work orders with tasks or children) to the earliest start and latest end of their children and
 * saves the activities it moved.
 */
public class GSMaxProjectAppBean extends AppBean {

	public int UPDSUMMARY_LONGOP() throws MXException, RemoteException {
		SKDAppService service = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		try {
			// get() blocks until the scheduler service has the project's model; an interrupted
			// wait or a failed build ends as failedtosaveactivities.
			Schedule schedule = (Schedule) service.getFutureModel(clientSession.getUserInfo(), getMbo().getString("SKDPROJECTID"), null).get();
			new MaxActivityModelProcessor(schedule).updateSummaries();
			// Summaries are moved before the save, so the summary activities they change are among
			// those saved.
			schedule.saveChangedActivities();
		} catch (InterruptedException | ExecutionException e) {
			throw new SchedulerException("failedtosaveactivities", e);
		}
		return EVENT_HANDLED;
	}
}
