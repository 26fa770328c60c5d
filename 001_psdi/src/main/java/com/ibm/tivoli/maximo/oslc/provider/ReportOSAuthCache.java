package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.security.ProfileRemote;
import psdi.security.SecurityServiceRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Who may read an object structure used for reporting: a user with the READ option of the
 * structure's authorizing application (its own application when it names none).
 */
public class ReportOSAuthCache
{
	private static final ReportOSAuthCache instance = new ReportOSAuthCache();

	public static ReportOSAuthCache getInstance()
	{
		return instance;
	}

	public boolean hasPermission(String osName, UserInfo userInfo) throws MXException, RemoteException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
		// An unknown structure grants no permission.
		if (mosInfo == null)
			return false;
		String app = mosInfo.getAuthApp() != null ? mosInfo.getAuthApp() : mosInfo.getApp();
		// A structure with neither an authorizing application nor its own application is open to
		// every user.
		if (app == null)
			return true;
		ProfileRemote profile = ((SecurityServiceRemote) MXServer.getMXServer().lookup("SECURITY")).getProfile(userInfo);
		// READ is checked at the user's insert site.
		return profile.getAppOptionAuth(app, "READ", userInfo.getInsertSite());
	}
}
