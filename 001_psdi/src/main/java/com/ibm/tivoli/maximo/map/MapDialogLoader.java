package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.session.WebClientSession;

/**
 * Opens a dialog of the app from the map, over the record the map names (an object and a where
 * clause on its unique id), when the user may use the dialog in the current app.
 */
public class MapDialogLoader {

	private final WebClientSession session;
	private final PageInstance dialog;
	private final String objectName;
	private final String whereClause;
	private final Map<String, Object> parameters;
	private final ControlInstance mapControl;
	private String dialogSrcName;

	public MapDialogLoader(WebClientSession session, PageInstance dialog, String objectName, String whereClause, ControlInstance mapControl) {
		// Starts with an empty, mutable parameter map.
		this(session, dialog, objectName, whereClause, new HashMap<String, Object>(), mapControl);
	}

	public MapDialogLoader(WebClientSession session, PageInstance dialog, String objectName, String whereClause,
			Map<String, Object> parameters, ControlInstance mapControl) {
		this.session = session;
		this.dialog = dialog;
		this.objectName = objectName;
		this.whereClause = whereClause;
		this.parameters = parameters;
		this.mapControl = mapControl;
	}

	/**
	 * The name the dialog is opened under (the signature option it needs), in place of its id.
	 */
	public void setDialogSrcName(String dialogSrcName) {
		this.dialogSrcName = dialogSrcName;
	}

	private String getSigOption() {
		// Upper-cased to match the stored option name. The dialog id is used when no source name
		// was set.
		return (dialogSrcName != null ? dialogSrcName : dialog.getId()).toUpperCase();
	}

	/**
	 * True when the current app has no signature option of the dialog's name, or the user is
	 * granted it.
	 */
	public boolean hasAuthorizationForSigOptionInCurrentApp() throws MXException, RemoteException {
		String app = session.getCurrentAppId();
		try {
			// The app is upper-cased in the query, so the case of the current app id does not
			// matter.
			if (DBManager.query("select 1 from sigoption where app = upper(?) and optionname = ?", app, getSigOption()).isEmpty()) {
				// No option row for this app means the dialog is not restricted, so everyone may
				// open it.
				return true;
			}
		} catch (java.sql.SQLException e) {
			throw new MXSystemException("system", "sql", e);
		}
		// Checked against the user's insert site.
		return session.getMXSession().getProfile().getAppOptionAuth(app, getSigOption(), session.getUserInfo().getInsertSite());
	}

	/**
	 * Opens the dialog on the record; 1 once it is open.
	 */
	public int showDialog() throws MXException, RemoteException {
		DataBean bean = dialog.getDataBean();
		// Without a bean, object or where clause, the dialog opens with its own query unchanged.
		if (bean != null && objectName != null && whereClause != null) {
			String where = whereClause;
			Object selectWhere = parameters.get("selectValueWhereClause");
			if (selectWhere != null && selectWhere.toString().length() > 0) {
				where = "(" + where + ") and (" + selectWhere + ")";
			}
			bean.setUserWhere(where);
		}
		return session.loadDialog(dialog.getId(), mapControl);
	}
}
