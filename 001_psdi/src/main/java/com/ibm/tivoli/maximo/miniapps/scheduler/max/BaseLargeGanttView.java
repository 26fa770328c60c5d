package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.scheduler.AbstractTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.miniapps.scheduler.MXSerializationHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenu;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.Range;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

/**
 * The base of the large schedule's views: the project of the application's current record loaded
 * as a Schedule (once for the user, by the scheduler service), its options for the page, and the
 * view's options built on first use.
 */
public abstract class BaseLargeGanttView extends AbstractTreeGridMiniAppBean implements IProjectManagerCallback {

	/** The schedule of the current project, loaded for the user by the scheduler service. */
	@SuppressWarnings("unchecked")
	public Future<Schedule> getScheduleFuture() {
		try {
			// The service answers with a Future of some MXGanttModel. The cast is unchecked, so a
			// model that is not a Schedule fails only where the result is used as one.
			Future<? extends MXGanttModel> model = getSKDAppService().getFutureModel(getUserInfo(), getCurrentProjectId(), null);
			return (Future<Schedule>) model;
		} catch (MXException | RemoteException e) {
			// Service failures become unchecked, so callers need not declare them; getSchedule
			// does not catch this one.
			throw new IllegalStateException("The scheduler service is not available", e);
		}
	}

	/** The schedule of the current project; null when it cannot be loaded. */
	public Schedule getSchedule() {
		try {
			// Blocks until the load ends.
			return getScheduleFuture().get();
		} catch (InterruptedException | ExecutionException e) {
			// A failed or interrupted load is logged and answered with null.
			Log.error("Failed to load project: " + getCurrentProjectId(), e);
			return null;
		}
	}

	@Override
	public void onReset() {
		super.onReset();
		// A reset also drops the loaded schedule, so the next request loads it again.
		clearSavedState();
	}

	@Override
	public void initializeProjectData() {
		// Replaces the serialization helper each time the project data is initialized.
		helper = createSerializationHelper(getUserInfo());
	}

	@Override
	protected TreeGridUtil.ITGSerializationHelper createSerializationHelper(UserInfo userInfo) {
		return new MaxSerializationHelper(this);
	}

	/** The description of an application (MAXAPPS), else its name. */
	public String getAppDescForApp(String appName, UserInfo userInfo) throws MXException, RemoteException {
		return getSKDAppService().getAppDesc(userInfo, appName);
	}

	// ---- what a large schedule's view answers by default

	/** The large schedule's views offer no menu of their own unless they build one. */
	@Override
	protected TMenu getContextMenuFor(TMenu menu, UserInfo userInfo, String projectId, String propName, String propValue, String[] ids) throws Exception {
		return menu;
	}

	/** Changes are taken by the views that edit the schedule; others answer that nothing was changed. */
	@Override
	public ReplyBuilder async_upload_changes(WebClientSession sess) {
		return new ReplyBuilder();
	}

	@Override
	public DynamicTooltip getTooltip(WebClientSession sess, String projectid, String col, String id) throws MXException, RemoteException, InterruptedException, ExecutionException {
		// Waits for the schedule if it is still loading; the schedule passed on is null when the
		// load failed.
		return getTooltip(sess, getSchedule(), col, id);
	}

	/** The large schedule's links carry no tooltip of their own. */
	@Override
	public DynamicTooltip getTooltipForCPM(WebClientSession sess, String projectid, String fromId, String toId) throws MXException, RemoteException, InterruptedException, ExecutionException {
		return null;
	}

	@Override
	public DynamicTooltip getTooltipForDate(WebClientSession sess, String projectid, String col, String id, long date) throws MXException, RemoteException, InterruptedException, ExecutionException {
		return getTooltipForDateInSchedule(getSchedule(), getSchedulerProperties(), date);
	}

	@Override
	public DynamicTooltip getTooltipForPoint(String id, int pointIndex) throws MXException, RemoteException, InterruptedException, ExecutionException {
		return null;
	}

	/**
	 * Forgets the schedule loaded for the user, so that the next request loads it again (with the
	 * resources and calendar as they are now); the views' event clear_saved_state, as for the
	 * tree grid views of BaseTreeGridMiniAppBean.
	 */
	@Override
	@MXEvent(value = "clear_saved_state")
	public void clearSavedState() {
		try {
			// Errors are logged rather than thrown, so a reset still completes.
			getSKDAppService().removeFutureModel(getUserInfo(), getCurrentProjectId());
		} catch (MXException | RemoteException e) {
			Log.error("Failed to clear the schedule", e);
		}
	}

	@Override
	public Range<Date> getCalculatedProjectMinMax() {
		// Waits for the schedule if it is still loading.
		return getSchedule().getCalculatedProjectMinMax();
	}

	@Override
	public Range<Date> getActualStartEnd() {
		return getSchedule().getActualStartEnd();
	}
}
