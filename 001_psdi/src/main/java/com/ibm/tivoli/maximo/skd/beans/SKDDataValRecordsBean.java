package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * A list of the scheduler data manager (work orders, task relations, project resources,
 * assignments): it can be narrowed to the records the project's validation found in error, of one
 * message (the project's VALMSG) or, with the project's option Errors Only
 * (SKDDATAVALOPTION.SHOWERRORSONLY), of any message.
 */
public class SKDDataValRecordsBean extends DataBean {

	/**
	 * Shows only the records with a validation result (SKDDATAVALRESULT) of the message in the
	 * app's project; with no message, those with any result when Errors Only is set, else all.
	 */
	public void filterByError(String valmsg) throws MXException, RemoteException {
		narrow(valmsg);
		super.refreshTable();
	}

	/** Narrows the list to the message (null: the project's VALMSG) or, with none, to Errors Only. */
	private void narrow(String valmsg) throws MXException, RemoteException {
		MboSetRemote set = getMboSet();
		MboRemote project = app.getAppBean().getMbo();
		// Without a set or a project there is nothing to narrow, and the list keeps its current
		// filter.
		if (set == null || project == null) {
			return;
		}
		if (valmsg == null) {
			valmsg = project.getString("VALMSG");
		}
		MboRemote option = project.getMboSet("SKDDATAVALOPTION").getMbo(0);
		// An empty VALMSG counts as no message.
		boolean oneMessage = valmsg != null && valmsg.length() > 0;
		if (!oneMessage && (option == null || !option.getBoolean("SHOWERRORSONLY"))) {
			// An empty app where drops any earlier narrowing and shows every record.
			set.setAppWhere("");
		} else {
			String uid = set.getMboSetInfo().getUniqueIDName();
			// Records are matched through the set's own unique id column against validation
			// results of this project and this list's object, e.g. WORKORDER rows by their unique
			// id.
			SqlFormat sqf = new SqlFormat(uid + " in (select objectid from skddatavalresult where skdprojectid = :1"
					+ " and objectname = :2" + (oneMessage ? " and valmsg = :3)" : ")"));
			sqf.setLong(1, project.getUniqueIDValue());
			sqf.setObject(2, "SKDDATAVALRESULT", "OBJECTNAME", set.getName());
			if (oneMessage) {
				sqf.setObject(3, "SKDDATAVALRESULT", "VALMSG", valmsg);
			}
			set.setAppWhere(sqf.format());
		}
		// Reset so the list is read again under the new where.
		set.reset();
	}

	/** The list read again (after a validation, or Errors Only changed) keeps to the project's filter. */
	public int reloadTable() throws MXException, RemoteException {
		// The filter is applied after the reload, so the list ends on the project's filter.
		super.reloadTable();
		narrow(null);
		return EVENT_HANDLED;
	}

	public int refreshTable() {
		try {
			narrow(null);
		} catch (MXException | RemoteException e) {
			// refreshTable cannot throw checked exceptions, so failures are wrapped.
			throw new IllegalStateException(e);
		}
		return super.refreshTable();
	}
}
