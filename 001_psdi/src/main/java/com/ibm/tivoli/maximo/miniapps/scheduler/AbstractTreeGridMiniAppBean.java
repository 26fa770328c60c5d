package com.ibm.tivoli.maximo.miniapps.scheduler;

import java.util.Date;

import psdi.webclient.system.beans.DataBean;

/**
 * The base of the scheduler's TreeGrid mini-app beans.
 */
public abstract class AbstractTreeGridMiniAppBean extends DataBean {

	/** A shift's working period (or break) on a date. */
	public static class ShiftInfo {
		public Date start;
		public Date end;
	}
}
