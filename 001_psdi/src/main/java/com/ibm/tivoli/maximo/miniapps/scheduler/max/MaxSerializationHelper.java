package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;

import java.util.TimeZone;

import psdi.security.UserInfo;
import psdi.webclient.system.beans.DataBean;

/**
 * Serialization for the large schedule's view: dates in the time zone of the view's user, every
 * value written, and the view's bean at hand.
 */
public class MaxSerializationHelper implements TreeGridUtil.ITGSerializationHelper {

	private final DataBean bean;

	public MaxSerializationHelper(DataBean bean) {
		this.bean = bean;
	}

	public DataBean getBean() {
		return bean;
	}

	/** The user of the view's session, read when asked, as the view has it only once it runs. */
	public UserInfo getUserInfo() {
		return bean.getMXSession().getUserInfo();
	}

	public TimeZone getUserTimeZone() {
		// The user's zone at the time of asking, so a change in the session shows on the next
		// call.
		return getUserInfo().getTimeZone();
	}

	public boolean isSerializable(String name, Object value) {
		// Every property is written; no name or value is filtered out.
		return true;
	}
}
