package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.MXSerializationHelper;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.model.general.IlvGeneralReservation;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.session.WebClientSession;

/**
 * After a dialog of a scheduler app changed a record (a work order or an assignment), brings the
 * change into the project's model kept for the user and sends the changed row to the app's Gantt.
 */
public class SKDRefreshModelFromDialogAction {

	private final AppInstance app;
	private final WebClientSession clientSession;
	private final IMXGanttModel model;
	private final IMXActivity selectedActivity;

	/**
	 * The record's activity in the model of the app's project: the work order activity of the
	 * record when isWorkOrder, else its assignment activity.
	 */
	public SKDRefreshModelFromDialogAction(AppInstance app, WebClientSession clientSession, long uniqueId, boolean isWorkOrder)
			throws MXException, RemoteException {
		this.app = app;
		this.clientSession = clientSession;
		String projectId = app.getAppBean().getMbo().getString("SKDPROJECTID");
		SKDAppService service = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		try {
			// Blocks until the user's model of the project is ready; an interrupted wait or a
			// failed build becomes a system error.
			model = service.getFutureModel(clientSession.getUserInfo(), projectId).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new MXSystemException("system", "major", e);
		}
		final String objectName = isWorkOrder ? "WORKORDER" : "ASSIGNMENT";
		// _OBJECTID alone is not enough, because a work order and an assignment may share an id,
		// so _OBJECTNAME must match as well, in any case.
		GanttUtil.FieldPredicate predicate = new GanttUtil.FieldPredicate("_OBJECTID", Long.valueOf(uniqueId)) {
			public boolean matches(IMXActivity activity) {
				return super.matches(activity) && objectName.equalsIgnoreCase(activity.getString("_OBJECTNAME"));
			}
		};
		// Null when there is no model or no activity of the record; refreshModel then does
		// nothing.
		selectedActivity = model == null ? null : GanttUtil.find(predicate, model.getRootNode(), model);
	}

	public IMXGanttModel getModel() {
		return model;
	}

	public IMXActivity getSelectedActivity() {
		return selectedActivity;
	}

	/** Sets the properties on the record's activity and sends them to the Gantt. */
	public void refreshModel(Map<String, Object> updatedProperties) throws MXException {
		refreshModel(updatedProperties, selectedActivity);
	}

	/** Sets the properties on the activity and sends them to the Gantt. */
	public void refreshModel(Map<String, Object> updatedProperties, IMXActivity activity) throws MXException {
		// An activity not found in the model is left alone, and nothing is sent to the Gantt.
		if (activity == null) {
			return;
		}
		for (Map.Entry<String, Object> e : updatedProperties.entrySet()) {
			activity.setProperty(e.getKey(), e.getValue());
		}
		ReplyBuilder reply = new ReplyBuilder();
		// Only the changed properties are encoded, so the Gantt row receives just those fields.
		encode(reply, activity, updatedProperties);
		send(reply);
	}

	/**
	 * Adds the new activity beside the record's activity (under the same parent), reserving the
	 * resource for it, and sends it to the Gantt.
	 */
	public void addActivityToModel(Map<String, Object> updatedProperties, MXActivity newActivity, MXResource resource) throws MXException {
		// The model must be an MXGanttModel here.
		MXGanttModel gantt = (MXGanttModel) model;
		// Without a found record activity, the new one goes under the root.
		IlvActivity parent = selectedActivity == null ? gantt.getRootActivity() : gantt.getParentActivity((IlvActivity) selectedActivity);
		gantt.addActivity(newActivity, parent);
		if (resource != null) {
			// The reservation ties the resource to the new activity in the model; with no resource
			// the activity has no reservation.
			gantt.addReservation(new IlvGeneralReservation(resource, newActivity));
		}
		for (Map.Entry<String, Object> e : updatedProperties.entrySet()) {
			newActivity.setProperty(e.getKey(), e.getValue());
		}
		ReplyBuilder reply = new ReplyBuilder();
		JSONObject row = reply.addChange(GanttUtil.getID(newActivity));
		// Added marks the row as new to the Gantt, and Parent places it under its parent's row;
		// with no parent the row has no Parent field.
		row.put("Added", 1);
		if (parent != null) {
			row.put("Parent", GanttUtil.getID(parent.getID()));
		}
		encode(reply, newActivity, updatedProperties);
		send(reply);
	}

	/** The properties of the activity into its row's change of the reply (the model is not read). */
	private void encode(ReplyBuilder reply, IMXActivity activity, Map<String, Object> properties) throws MXException {
		try {
			GanttUtil.encodeFields(activity, properties.keySet().toArray(new String[0]), null, reply,
					new MXSerializationHelper(clientSession.getUserInfo()));
		} catch (IOException e) {
			throw new MXSystemException("system", "ioexception", e);
		}
	}

	private void send(ReplyBuilder reply) throws MXException {
		// Only an SKDProjectAppBean has a Gantt to push to; other apps get the model change alone.
		if (!(app.getAppBean() instanceof SKDProjectAppBean)) {
			return;
		}
		try {
			// The reply goes to the app's Gantt mini app as skd.workview.refreshSelected.
			MiniAppControl.pushClientEvent(clientSession, ((SKDProjectAppBean) app.getAppBean()).getGanttMiniappID(),
					"skd.workview.refreshSelected", reply.serialize());
		} catch (IOException e) {
			throw new MXSystemException("system", "ioexception", e);
		}
	}
}
