/*
 * Caches one instance whose static flag is true only when the DBTND row in MAXVARS has characters
 * 1 to 4 parsing to at least 7501. Even then, the flag is cleared when the CREWDURATION variable
 * for the org of the system user's insert site is "SUM". Callers read it through
 * getCheckUtility().getVersion(). refetch() only marks the cache stale, so the reading happens
 * again on the next getCheckUtility call.
 */
package psdi.app.common;

import java.rmi.RemoteException;

import psdi.app.site.SiteServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;

/**
 * Utility to determine version of TND
 */
public class CheckUtility {
	/**
	 * Cached instance, replaced on the first call and on each call made while refetch is set.
	 */
	private static CheckUtility utilVer = null;
	public static boolean refetch = false;
	public static boolean version = false;

	private CheckUtility() {
	}

	/**
	 * Synchronized so concurrent callers share one rebuild. Any exception in the lookup is caught
	 * and ignored, so version keeps whatever value it held at that point, and the new instance is
	 * still returned.
	 */
	public static synchronized CheckUtility getCheckUtility() {
		if (utilVer == null || refetch) {
			utilVer = new CheckUtility();

			try {

				MboSetRemote maxvarset = MXServer.getMXServer().getMboSet(
						"MAXVARS", MXServer.getMXServer().getSystemUserInfo());
				maxvarset.setWhere("varname='DBTND'");
				MboRemote maxvarDBTND = maxvarset.getMbo(0);
				if (maxvarDBTND != null) {
					// Example: a value whose characters 1 to 4 are "7600" gives 7600 and passes,
					// while "7500" fails. A value shorter than five characters throws, and the
					// catch below absorbs it.
					int utilityVersion = Integer.parseInt(maxvarDBTND
							.getString("varvalue").substring(1, 5));
					version = utilityVersion >= 7501;

					if (version) {
						MXServer mxserver = MXServer.getMXServer();
						UserInfo userInfo = mxserver.getSystemUserInfo();
						String siteID = userInfo.getInsertSite();
						SiteServiceRemote siteService = (SiteServiceRemote) mxserver
								.lookup("SITE");
						String orgID = siteService.getOrgForSite(siteID,
								userInfo);
						MboSetRemote maxvarsetCREWDURATION = mxserver.getMboSet("MAXVARS",
								userInfo);
							maxvarsetCREWDURATION.setWhere("varname = 'CREWDURATION' and orgid = '"	+ orgID + "'");
							MboRemote maxvarCREWDURATION = maxvarsetCREWDURATION.getMbo(0);
							if (maxvarCREWDURATION != null && maxvarCREWDURATION.getString("varvalue").equals("SUM"))
								version = false;
					}
				}

			} catch (Exception e) {
			
			}
			// Cleared so later calls reuse the cached instance until refetch() is called again.
			refetch = false;
		}
		return utilVer;
	}

	/**
	 * Only sets the shared static flag and does not re-read anything; the new value appears on the
	 * next getCheckUtility call.
	 */
	public void refetch() throws RemoteException {
		refetch = true;
	}

	public boolean getVersion() throws RemoteException {
		return version;
	}
}
