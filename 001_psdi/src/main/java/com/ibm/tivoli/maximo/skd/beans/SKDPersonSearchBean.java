package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;
import java.util.ArrayList;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The search part of the owner dialog of a scheduler app: the person group and date to search
 * owners in, and the records (unique ids of the request's selection, "[101,102]") the chosen
 * owner is applied to.
 */
public class SKDPersonSearchBean extends DataBean {

	/**
	 * Empty, never null, when the request has no selection.
	 */
	String[] selectedRecords = new String[0];

	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		String selection = clientSession.getRequestParameter("selection");
		// A length over 2 skips "[]" and anything shorter; "[101,102]" gives "101" and "102", and
		// spaces are kept.
		if (selection != null && selection.length() > 2) {
			selectedRecords = selection.substring(1, selection.length() - 1).split(",");
		}
	}

	/**
	 * A changed person group or date searches again: the owner list below makes its set anew.
	 */
	public int setvalue() throws MXException, RemoteException {
		int ret = super.setvalue();
		// The loop walks a copy, so beans added or removed by a reset do not disturb it.
		for (DataBean bean : new ArrayList<DataBean>(app.getBeans().values())) {
			if (bean.getParent() == this) {
				bean.resetDataBean();
			}
		}
		return ret;
	}
}
