package com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign;

import com.ibm.tivoli.maximo.miniapps.scheduler.max.MaxSerializationHelper;

import psdi.webclient.system.beans.DataBean;

/** Writes the values of the work assignment schedule view for the view's user (dates in the user's time zone). */
public class GWASerializationHelper extends MaxSerializationHelper {

	/**
	 * Only the bean is kept; the user and time zone are read from its session each time they are
	 * asked for.
	 */
	public GWASerializationHelper(DataBean bean) {
		super(bean);
	}
}
