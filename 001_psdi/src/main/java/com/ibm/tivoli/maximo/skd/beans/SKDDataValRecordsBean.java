package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * A list of the scheduler data manager (work orders, task relations, project resources,
 * assignments): it can be narrowed to the records the project's validation found in error.
 */
public class SKDDataValRecordsBean extends DataBean {

	/**
	 * Shows only the records with a validation result (SKDDATAVALRESULT) of the message in the
	 * app's project; all records again when the message is empty.
	 */
	public void filterByError(String valmsg) throws MXException, RemoteException {
		MboSetRemote set = getMboSet();
		if (valmsg == null || valmsg.length() == 0) {
			set.setAppWhere("");
		} else {
			String uid = set.getMboSetInfo().getUniqueIDName();
			SqlFormat sqf = new SqlFormat(uid + " in (select objectid from skddatavalresult where skdprojectid = :1"
					+ " and objectname = :2 and valmsg = :3)");
			sqf.setLong(1, app.getAppBean().getMbo().getUniqueIDValue());
			sqf.setObject(2, "SKDDATAVALRESULT", "OBJECTNAME", set.getName());
			sqf.setObject(3, "SKDDATAVALRESULT", "VALMSG", valmsg);
			set.setAppWhere(sqf.format());
		}
		set.reset();
		refreshTable();
	}
}
