package com.ibm.tivoli.maximo.skd;

import java.rmi.RemoteException;

import psdi.server.MXServer;

/**
 * The scheduler's licences: Scheduler Plus (critical path filters, milestones, the map's schedule
 * features) is enabled only when the database holds its licence key (SCHEDPLUS).
 */
public class SchedulerLicenses {

	private static final SchedulerLicenses INSTANCE = new SchedulerLicenses();

	public static SchedulerLicenses get() {
		return INSTANCE;
	}

	public boolean isSchedulerPlusEnabled() {
		try {
			// A failure to read the keys counts as no licence. Plus features stay off instead of
			// failing the caller.
			return MXServer.getMXServer().getLicenseKeys().contains("SCHEDPLUS");
		} catch (RemoteException e) {
			return false;
		}
	}
}
