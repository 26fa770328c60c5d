package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.BaseTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.util.Log;

import java.util.concurrent.Future;

import psdi.webclient.system.session.WebClientSession;

/**
 * The base of the views whose rows are the resources of a project's model (load and availability
 * by resource): their rows are read only, so a change the grid sends is answered as not taken.
 */
public abstract class BaseResourceView extends BaseTreeGridMiniAppBean {

	@Override
	public void processChange(Future<MXGanttModel> modelFuture, JSONObject change, WebClientSession sess, ReplyBuilder reply) throws Exception {
		Log.warn("Resource rows are read only; change not taken: {}", new Object[] { change });
		// Result -1 tells the grid the change failed. The change is only logged and the model
		// future is never read, so the model is left as it was.
		reply.IO().put("Result", Integer.valueOf(-1));
		reply.IO().put("Message", label("resource_rows_readonly", "Resource rows cannot be changed."));
	}
}
