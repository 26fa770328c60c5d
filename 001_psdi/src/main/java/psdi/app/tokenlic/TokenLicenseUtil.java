package psdi.app.tokenlic;

import com.ibm.rcl.ibmratl.FeatureInfo;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseNotAvailableException;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import psdi.app.report.ReportUtil;
import psdi.iface.mic.IntegrationContext;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Static, process-wide token license bookkeeping: user and session checkouts, per-app addon
 * features, and server-side licenses. Nothing here synchronizes the shared maps except
 * loadAppListForAddon, so callers must not assume that concurrent logins are serialized.
 */
public class TokenLicenseUtil
{

	/**
	 * userid -> time of the first recorded login. An entry is put only when none exists, so later
	 * logins of the same user do not move the 12-hour cleanup clock forward.
	 */
	private static HashMap<String, Long> listOfUsersNeedCleanup;

	/**
	 * userid -> every feature ever checked out for that user through checkInOutLicense. Entries
	 * are only added, never removed on check in, so this set can hold features that are already
	 * checked in again.
	 */
	private static HashMap<String, HashSet<String>> listOfUsersFeaturesNeedCleanup;

	// userid -> (maxsessionid -> set of feature names)
	private static HashMap<String, HashMap<String, HashSet<String>>> usersLogInFeatures = null;

	/**
	 * Set once checkAnywhereVersion has run, even when it failed, so the version is read at most
	 * once per process.
	 */
	private static boolean isAnywhereChecked = false;

	private static boolean isAnyWhere764AndAbove = false;

	// products that come in through REST: product name -> feature name
	private static HashMap<String, String> listOfRestProducts = null;

	private static String defaultLoginFeature = null;

	// userid -> set of addon feature names
	private static HashMap<String, HashSet<String>> usersAddonList = null;

	/**
	 * userid -> http session id -> ui session id -> stack of lower-cased app names. This drives
	 * which addon features a user needs.
	 */
	static HashMap<String, HashMap<String, HashMap<String, Stack<String>>>> listOfAppsForUsers = new HashMap<String, HashMap<String, HashMap<String, Stack<String>>>>();

	/**
	 * userid -> http session id -> last activity, filled by updateTimeStamp.
	 */
	static HashMap<String, HashMap<String, TimeOutInfo>> lastActiveTimeList = new HashMap<String, HashMap<String, TimeOutInfo>>();

	/**
	 * userid -> addon and affected features currently checked out for the user's open apps. This
	 * is the "old" set that addRemoveFeatures diffs against.
	 */
	private static HashMap<String, HashSet<String>> listOfFeaturesForUser = new HashMap<String, HashSet<String>>();

	/**
	 * app name in lower case -> addon features. It is built once by loadAppListForAddon, and null
	 * means not loaded yet. Iteration order of each set decides which feature
	 * findListOfFeaturesForCurrentUser picks.
	 */
	private static HashMap<String, HashSet<String>> listOfAppsAndFeatures = null;

	private static HashSet<String> listOfAffectedFeatures = null;

	private static HashMap<String, HashSet<String>> listOfAffectedAppsAndFeatures = null;

	private static HashMap<String, String> maxProdIdAndConcurrFeature = null;

	private static String expressFeatureName = null;

	private static HashMap<String, String> maxProdIdAndLimitedFeature = null;

	private static HashMap<String, String> maxProdIdAndAddonFeature = null;

	private static String defaultLogInFeatureName = null;

	private static String anyWhereFeatureName = null;

	/**
	 * Not read or written anywhere in this class.
	 */
	private static int tokensNeeded = 0;

	private static MXLogger checkinoutLogger = MXLoggerFactory.getLogger("maximo.tokenlic.checkinout");

	private static MXLogger threadLogger = MXLoggerFactory.getLogger("maximo.tokenlic.cleanupandlist");

	private static LicenseControl licControl = null;

	private static Object lockObj = new Object();

	static TokenLicHeartBeatThread heartBeatThread = null;

	static TokenCleanUpThread tokenCleanUpThread = null;

	/**
	 * Overwritten on every updateTimeStamp call, so it holds the value from the last caller.
	 */
	static long timeOutIntervalInSeconds = 30;

	static boolean is7610styleLoaded = false;

	static boolean is7610style = false;

	/**
	 * Time of the last logged failure to read the 7610 style property. It throttles that log to
	 * once every five minutes.
	 */
	static long is7610styleLastExceptionTime = 0;

	// feature names of the server side licenses

	private static String ERP_ORA_Feature = null;

	private static String ERP_SAP_Feature = null;

	private static String AHI_Feature = null;

	private static String SPAT_INST_Feature = null;

	private static String SCH_OPT_Feature = null;

	/**
	 * Set only after TOKENLICFEATURES is read without an exception, so a failed load is retried on
	 * the next call.
	 */
	private static boolean serverSideFeatureLoaded = false;

	/**
	 * Checks out the login features for one MAXSESSION. Returns 0 on success or when checking is
	 * disabled, 1 when a license is not available, and 2 or 3 on other failures (see
	 * checkInOutLicense). The session's feature set is recorded only on success, so a failed login
	 * leaves no entry for logOutUser to check in.
	 */
	public static int loginUser(String userId, long maxsessionid)
	{
		try
		{
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			// An empty mxe.tokenlic.licensepath switches token licensing off; every public entry
			// point repeats this check.
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			checkinoutLogger.debug("Token License: loginUser called for user " + userId + " MAXSESSIONID=" + maxsessionid);

			if (maxsessionid == 0)
			// a maxsessionid of 0 skips the license check
			{
				return 0;
			}

			// Must run before the anywhere decision below reads isAnyWhere764AndAbove.
			if (!isAnywhereChecked)
			{
				checkAnywhereVersion();
			}

			// load all product license
			populateMaxProdIdAndfeature();

			// needed to populate loginfeature and LoadExtraFeatures
			loadAppListForAddon();

			// populate anywherefeature
			if (anyWhereFeatureName == null)
			{
				anyWhereFeatureName = (String) maxProdIdAndConcurrFeature.get("ANYWHERE");
			}

			// Must come before initializeLicControl, which creates the control only once and
			// starts the heartbeat and cleanup threads on that first creation.
			LicenseControlFactory.ignoreRegistrySettings(true);
			initializeLicControl();

			if (licControl == null)
			{
				return 2;
			}

			// session ids are kept as strings
			String maxSessionIdStr = maxsessionid + "";

			// need to read all the features for this login session
			// this call will also load addon solution list from database to
			// memory
			String restLoginFeature = null;
			// Called even when the request source decides the feature below, because it also fills
			// usersAddonList for this user.
			HashSet<String> currentLoginFearuresTemp = getLoginFeatureAndLoadAddon(userId);
			HashSet<String> currentLoginFearures = null;

			String requestSource = null;
			if (IntegrationContext.getCurrentContext() != null && IntegrationContext.getCurrentContext().isAPICall())
			{
				requestSource = (String) IntegrationContext.getCurrentContext().getProperty("requestsource");
			}
			boolean anywhereUser = isAnywhereUserFromTokenlicusers(userId);
			checkinoutLogger.debug("Token License: loginUser user " + userId + " MAXSESSIONID=" + maxsessionid + " this user can be a anywhere user");
			// A REST request source has priority: "anywhere" for an anywhere user, or a product
			// mapped in TOKENRESTPROD. Any other source falls through to the user's assigned
			// features.
			if (requestSource != null && requestSource.trim().length() > 0)
			{
				checkinoutLogger.debug("Token License: loginUser user " + userId + " MAXSESSIONID=" + maxsessionid + " request source=" + requestSource);
				// request source is set
				// check if user is an anywhere user
				if (anywhereUser && requestSource.equals("anywhere"))
				{
					// this is an anywhere user and request source is also
					// anywhere
					// so use anywhere feature name
					currentLoginFearures = new HashSet<String>();
					currentLoginFearures.add(anyWhereFeatureName);
				}
				else
				{
					// check if request source is mapped to a feature name
					if (listOfRestProducts == null)
					{
						// load the list of REST products from TOKENRESTPROD
						loadListOfRestProducts();
					}
					// listOfRestProducts is built once. If TOKENRESTPROD fails to load, the map
					// stays empty, so no source maps to a feature.
					restLoginFeature = (String) listOfRestProducts.get(requestSource);
					if (restLoginFeature != null)
					{
						currentLoginFearures = new HashSet<String>();
						currentLoginFearures.add(restLoginFeature);
					}
				}

			}

			checkinoutLogger.debug("Token License: loginUser user " + userId + " MAXSESSIONID=" + maxsessionid + " list of features after prcessing request source="
					+ currentLoginFearures);
			if (usersLogInFeatures == null)
			{
				// first user login
				usersLogInFeatures = new HashMap<String, HashMap<String, HashSet<String>>>();
			}

			HashMap<String, HashSet<String>> allLoginFeaturesOfCurrentUser = null;
			// if currentLoginfeatures is null some how, populate it
			// here
			if (currentLoginFearures == null)
			{
				// anywhere users of versions below 7.6.4 use the anywhere
				// feature
				if (anywhereUser && !isAnyWhere764AndAbove)
				{
					if (anyWhereFeatureName == null)
					{
						// there is no anywhere feature found in the
						// system so return with fail message
						checkinoutLogger.error("Token License: Anywhere feature name is null");
						return 2;
					}
					currentLoginFearures = new HashSet<String>();
					currentLoginFearures.add(anyWhereFeatureName);
				}

				else
				// use the features assigned to this user
				{
					currentLoginFearures = currentLoginFearuresTemp;

					if (currentLoginFearures == null || currentLoginFearures.isEmpty())
					{
						checkinoutLogger
								.error("Token License: Failed to find loginfeature name for userId=" + userId + " , getLoginFeatureAndLoadAddon returned null."
										+ " To debug check select * from tokenlicusers where userid='" + userId + "'");
						return 2;
					}

				}
			}
			checkinoutLogger.debug("Token License: loginUser user " + userId + " MAXSESSIONID=" + maxsessionid + " list of features=" + currentLoginFearures);

			// Features are stored per maxsessionid, so one user may have several sessions whose
			// features overlap.
			allLoginFeaturesOfCurrentUser = (HashMap<String, HashSet<String>>) usersLogInFeatures.get(userId);
			if (allLoginFeaturesOfCurrentUser == null)
			{
				allLoginFeaturesOfCurrentUser = new HashMap<String, HashSet<String>>();
			}
			// remember the login time so the cleanup thread can check in
			// licenses of users whose sessions are gone
			if (listOfUsersNeedCleanup == null)
			{
				listOfUsersNeedCleanup = new HashMap<String, Long>();
			}
			if (listOfUsersNeedCleanup.get(userId) == null)
			{
				listOfUsersNeedCleanup.put(userId, System.currentTimeMillis());
			}

			// Only features not already held by another session of this user are checked out, so
			// each feature is held once per user.
			int returnValue = checkOutLicenseForNewFeatures(userId, allLoginFeaturesOfCurrentUser, currentLoginFearures);

			// Only successful sessions are recorded; a failed session is rolled back inside
			// checkOutLicenseForNewFeatures.
			if (returnValue == 0)
			{
				allLoginFeaturesOfCurrentUser.put(maxSessionIdStr, currentLoginFearures);
				usersLogInFeatures.put(userId, allLoginFeaturesOfCurrentUser);
			}

			return returnValue;

		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking-out license for user " + userId, e);
			return 2;
		}
	}

	/**
	 * Checks out, in one step, the features of a new session that no other session of the user
	 * already holds. On the first failure it checks in those checked out so far in this call and
	 * returns that failure code. Example: the other sessions hold {A}, this one needs {A,B}; only
	 * B is checked out. SELF_SERV_LIC sessions consume no license.
	 */
	private static int checkOutLicenseForNewFeatures(String userId, HashMap<String, HashSet<String>> allExistingLoginFeaturesOfCurrentUser,
			HashSet<String> currentLoginFearures)
	{
		if (currentLoginFearures.contains("SELF_SERV_LIC"))
		{
			checkinoutLogger.debug("Token License: user " + userId + " is a SELFSERVICE user.");
			return 0;
		}
		// only check out features not already checked out by other sessions
		// first prepare all existing logged in features in one hashset

		HashSet<String> existingLoginFeaturesInHashSet = new HashSet<String>();

		Set uiSessionIdSet = allExistingLoginFeaturesOfCurrentUser.keySet();
		Iterator uiSessionIdSetItr = uiSessionIdSet.iterator();
		while (uiSessionIdSetItr.hasNext())
		{
			String uiSessionId = (String) uiSessionIdSetItr.next();
			HashSet<String> listOfFeatures = allExistingLoginFeaturesOfCurrentUser.get(uiSessionId);
			Iterator itr1 = listOfFeatures.iterator();
			while (itr1.hasNext())
			{
				String featureName = (String) itr1.next();
				existingLoginFeaturesInHashSet.add(featureName);
			}
		}
		// now prepare the list of only features which are not already
		// checked out

		HashSet<String> newFeatures = new HashSet<String>();

		Iterator itr2 = currentLoginFearures.iterator();

		while (itr2.hasNext())
		{
			String featureName = (String) itr2.next();
			if (!existingLoginFeaturesInHashSet.contains(featureName))
			{
				newFeatures.add(featureName);
			}
		}

		HashSet<String> alreadyCheckedOutFeatures = new HashSet<String>();

		for (String currentFeatureName : newFeatures)
		{
			// checkout all current login features
			int returnCode = checkOutLicense(currentFeatureName, userId);
			if (returnCode != 0)
			{
				// checkout failed, so need to rollback all license which
				// are already checked out
				for (String alreadyCheckOutFeature : alreadyCheckedOutFeatures)
				{
					checkInLicense(alreadyCheckOutFeature, userId);
				}
				return returnCode;
			}
			else
			{
				alreadyCheckedOutFeatures.add(currentFeatureName);
			}
		}
		return 0;
	}

	/**
	 * Forgets one MAXSESSION and checks in the features no other session of the user still uses.
	 * An unknown user or session is logged and ignored.
	 */
	public static void logOutUser(String userId, long maxsessionid)
	{
		try
		{
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return;
			}

			checkinoutLogger.debug("Token License: logOutUser called for user " + userId + " MAXSESSIONID=" + maxsessionid);

			if (maxsessionid == 0)
			// a maxsessionid of 0 skips the check in
			{
				return;
			}

			// session ids are kept as strings
			String maxSessionIdStr = maxsessionid + "";

			HashSet<String> currentFeatures = null;
			if (usersLogInFeatures == null)
			{
				checkinoutLogger.error("Token License: No logged in user while logging out user " + userId + " MAXSESSIONID=" + maxsessionid);
				return;
			}
			HashMap<String, HashSet<String>> allFeaturesOfCurrentUser = (HashMap<String, HashSet<String>>) usersLogInFeatures.get(userId);
			if (allFeaturesOfCurrentUser == null)
			{
				checkinoutLogger.error("Token License: user " + userId + " is not logged-in while logging out" + " MAXSESSIONID=" + maxsessionid);
				return;
			}
			currentFeatures = (HashSet<String>) allFeaturesOfCurrentUser.get(maxSessionIdStr);
			if (currentFeatures == null)
			{
				checkinoutLogger.error("Token License: user " + userId + " is not logged-in while logging out" + " MAXSESSIONID=" + maxsessionid);
				return;
			}

			// The session is removed before the check in, so its own features are not counted as
			// still in use.
			allFeaturesOfCurrentUser.remove(maxSessionIdStr);

			// only check in features that are not used by other sessions of
			// the same user

			checkInLicenseForlogOutSession(userId, allFeaturesOfCurrentUser, currentFeatures);
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking-in license for user " + userId, e);
		}
	}

	/**
	 * Mirror of checkOutLicenseForNewFeatures for logout. It checks in the features of the ended
	 * session that are absent from the remaining sessions, keeps going after failures, and returns
	 * the last failure code or 0.
	 */
	private static int checkInLicenseForlogOutSession(String userId, HashMap<String, HashSet<String>> allRemainingLoginFeaturesOfCurrentUser,
			HashSet<String> currentLoginFearures)
	{
		if (currentLoginFearures.contains("SELF_SERV_LIC"))
		{
			checkinoutLogger.debug("Token License: logout, user " + userId + " is a SELFSERVICE user.");
			return 0;
		}
		// only check in features not used by the remaining sessions
		// first prepare all remaining logged in features in one hashset

		HashSet<String> existingLoginFeaturesInHashSet = new HashSet<String>();

		Set uiSessionIdSet = allRemainingLoginFeaturesOfCurrentUser.keySet();
		Iterator uiSessionIdSetItr = uiSessionIdSet.iterator();
		while (uiSessionIdSetItr.hasNext())
		{
			String uiSessionId = (String) uiSessionIdSetItr.next();
			HashSet<String> listOfFeatures = allRemainingLoginFeaturesOfCurrentUser.get(uiSessionId);
			Iterator itr1 = listOfFeatures.iterator();
			while (itr1.hasNext())
			{
				String featureName = (String) itr1.next();
				existingLoginFeaturesInHashSet.add(featureName);
			}
		}
		// now prepare the list of only features which are not used by the
		// remaining sessions

		HashSet<String> newFeatures = new HashSet<String>();

		Iterator itr2 = currentLoginFearures.iterator();

		while (itr2.hasNext())
		{
			String featureName = (String) itr2.next();
			if (!existingLoginFeaturesInHashSet.contains(featureName))
			{
				newFeatures.add(featureName);
			}
		}

		int finalReturnCode = 0;
		for (String currentFeatureName : newFeatures)
		{
			// check in all features of this session
			int returnCode = checkInLicense(currentFeatureName, userId);
			if (returnCode != 0)
			{
				// check in failed, remember the error and continue
				checkinoutLogger.debug("Token License: logout, check in of user " + userId + " and feature " + currentFeatureName + " failed.");
				finalReturnCode = returnCode;
			}
		}
		return finalReturnCode;
	}

	public static int checkOutLicense(String featureName, String userName)
	{
		return checkInOutLicense(featureName, userName, true);
	}

	public static int checkInLicense(String featureName, String userName)
	{
		return checkInOutLicense(featureName, userName, false);
	}

	/**
	 * Checks one feature out (addLicense true) or in for a user name. Returns 0 on success or when
	 * licensing is disabled, 1 when the license is not available, 2 for other errors while the
	 * heartbeat has not failed, and 3 for other errors after heartbeat failures.
	 */
	public static int checkInOutLicense(String featureName, String userName, boolean addLicense)
	{
		try
		{
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			LicenseControlFactory.ignoreRegistrySettings(true);
			initializeLicControl();
			if (licControl == null)
			{
				return 2;
			}

			// queuing is not used, the server name only fills the queue
			// argument

			String servername = MXServer.getMXServer().getName();

			int[] expiryDays = new int[1];
			// The "#@%$@#" prefix and the numeric arguments are passed as they stand; the server
			// name only fills the queue argument, since queuing is not used.
			License lic = LicenseControlFactory.newLicense(featureName, userName, "#@%$@#" + servername, 5, 1, 0, expiryDays);

			if (addLicense)
			{
				lic.Out_Name();
				checkinoutLogger.debug("Token License: Checked-out license:" + featureName + " for user:" + userName);

				// check id this user and feature name is in map or not
				if (listOfUsersFeaturesNeedCleanup == null)
				{
					listOfUsersFeaturesNeedCleanup = new HashMap<String, HashSet<String>>();
				}
				// Successful checkouts are remembered per user so cleanUpLicenses can check them
				// in after a user's sessions are gone.
				HashSet<String> listOfFeaturesTocleanUp = (HashSet<String>) listOfUsersFeaturesNeedCleanup.get(userName);
				if (listOfFeaturesTocleanUp == null)
				{
					// userid is not in map
					// need to add it in map
					listOfFeaturesTocleanUp = new HashSet<String>();
					listOfUsersFeaturesNeedCleanup.put(userName, listOfFeaturesTocleanUp);
				}
				listOfFeaturesTocleanUp.add(featureName);

			}
			else
			{
				lic.In_Name();
				checkinoutLogger.debug("Token License: Checked-in license:" + featureName + " for user:" + userName);
			}
			return 0;
		}
		catch (LicenseNotAvailableException e)
		{
			checkinoutLogger.error("Token License: Failed while checking-in-out license: LicenseNotAvailableException for feature " + featureName, e);
			return 1;
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking-in-out license for feature " + featureName, e);
			// heartBeatThread is only created together with licControl, which the null check above
			// guarantees here.
			if (heartBeatThread.numberOfFailures == 0)
			{
				// the heartbeat has not failed yet
				return 2;
			}
			return 3;
		}
	}

	/**
	 * Returns the feature of an installed base or industry product that costs the most tokens, or
	 * null on error or when none costs more than 0. On equal counts the earlier row by
	 * maxlicprdkeylistid wins, because the comparison is strict.
	 */
	private static String findFeatureWithMaxToken()
	{
		String featureWithHighToken = null;
		int highToken = 0;

		try
		{

			MboSetRemote maxLicPrdKeyListSet = (MboSetRemote) MXServer.getMXServer().getMboSet("MAXLICPRDKEYLIST", MXServer.getMXServer().getSystemUserInfo());

			maxLicPrdKeyListSet.setWhere("isinstalled=1 and (isbasemaximo=1 or isindustrysolution=1)");
			maxLicPrdKeyListSet.setOrderBy("maxlicprdkeylistid");
			maxLicPrdKeyListSet.reset();

			int i = 0;
			MboRemote maxLicPrdKeyListMbo = maxLicPrdKeyListSet.getMbo(i);
			while (maxLicPrdKeyListMbo != null)
			{
				String currFeatureName = maxLicPrdKeyListMbo.getString("FEATURENAME");
				// checking number of token consumed by every feature
				// saving the feature which consumes max tokens
				int tokensOfCurrFeature = numberOfTokenConsumedByThisFeature(currFeatureName);
				if (tokensOfCurrFeature > highToken)
				{
					highToken = tokensOfCurrFeature;
					featureWithHighToken = currFeatureName;
				}
				i++;
				maxLicPrdKeyListMbo = maxLicPrdKeyListSet.getMbo(i);
			}
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Find feature with Maxtoken failed", e);
			return null;
		}

		return featureWithHighToken;

	}

	/**
	 * Token count of a feature taken from the entry whose license file equals
	 * mxe.tokenlic.licensepath exactly. Returns -1 when the control is missing, no entry matches,
	 * or any error occurs.
	 */
	public static int numberOfTokenConsumedByThisFeature(String featureName)
	{
		try
		{
			initializeLicControl();
			if (licControl == null)
			{
				return -1;
			}

			FeatureInfo[] featureInfoArray = licControl.getFeatureUserInfo(featureName);

			for (int i = 0; i < featureInfoArray.length; i++)
			{
				String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
				String licPath = featureInfoArray[i].getLicenseFile();
				if (licPath.equals(licensepath))
				{
					return featureInfoArray[i].getTokenCount();
				}
			}

			return -1;
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Finding number of token consumed " + featureName + " failed", e);
			return -1;

		}
	}

	// called when an application is opened; replaces the app stack of the
	// ui session and checks out or in the addon features as needed
	public static int loadApp(String appName, String userid, String httpSessionid, String uiSessionId)
	{
		checkinoutLogger.debug("Token License: loadApp called appName=" + appName + " userid=" + userid);
		// always make it to lower case
		appName = appName.toLowerCase();
		try
		{
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			// listOfAffectedAppsAndFeatures is built in the same call, so the debug line below can
			// read it.
			loadAppListForAddon();
			HashSet<String> listOffeatures = (HashSet<String>) listOfAppsAndFeatures.get(appName);
			checkinoutLogger.debug("Token License: appName=" + appName + " belongs to Addon Features=" + listOffeatures);

			checkinoutLogger.debug("Token License: appName=" + appName + " belongs to Affected Features="
					+ ((HashSet<String>) listOfAffectedAppsAndFeatures.get(appName)));

			HashMap<String, HashMap<String, Stack<String>>> listOfAppsForCurrUser = (HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userid);
			if (listOfAppsForCurrUser == null)
			{
				listOfAppsForCurrUser = new HashMap<String, HashMap<String, Stack<String>>>();
				listOfAppsForUsers.put(userid, listOfAppsForCurrUser);
			}

			HashMap<String, Stack<String>> listOfAppsForHttpSessionId = (HashMap<String, Stack<String>>) listOfAppsForCurrUser.get(httpSessionid);
			if (listOfAppsForHttpSessionId == null)
			{
				listOfAppsForHttpSessionId = new HashMap<String, Stack<String>>();
				listOfAppsForCurrUser.put(httpSessionid, listOfAppsForHttpSessionId);
			}

			Stack<String> listOfExistingApps = (Stack<String>) listOfAppsForHttpSessionId.get(uiSessionId);
			Stack<String> listOfNewApps = new Stack<String>();
			listOfNewApps.push(appName);
			listOfAppsForHttpSessionId.put(uiSessionId, listOfNewApps);

			// get all list of features from application from
			// listOfFeaturesForUser hash map

			HashSet<String> oldListOfFeatures = listOfFeaturesForUser.get(userid);
			if (oldListOfFeatures == null)
			{
				// first time for this user no features exists
				oldListOfFeatures = new HashSet<String>();
			}

			HashSet<String> currListOffeatures = findListOfFeaturesForCurrentUser((HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userid), userid);

			// now add and Remove features as needed
			int returnCode = addRemoveFeatures(oldListOfFeatures, currListOffeatures, userid);
			// Only checkout failures return a positive code; check ins done before the failure are
			// not redone by the rollback call below.
			if (returnCode > 0)
			{
				// checkout failed, so need to rollback current app
				// addition
				if (listOfExistingApps == null)
				{
					listOfAppsForHttpSessionId.remove(uiSessionId);
				}
				else
				{
					listOfAppsForHttpSessionId.put(uiSessionId, listOfExistingApps);
				}

				// remove features which are not needed
				addRemoveFeatures(currListOffeatures, oldListOfFeatures, userid);

				return returnCode;
			}
			else
			{
				listOfFeaturesForUser.put(userid, currListOffeatures);
			}
			return 0;
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while loading application " + appName + " for USERID" + userid, e);
			return 2;
		}

	}

	/**
	 * Loads, once, the addon features of each application and the features of
	 * the applications affected by licensed signature options.
	 */
	private static synchronized void loadAppListForAddon() throws MXException, RemoteException
	{
		// Built once per process; a later change to installed products needs a restart to be seen.
		if (listOfAppsAndFeatures != null)
		{
			// found in cache
			// return...
			return;
		}

		// load style
		setIs7610style();

		boolean schedulerPlusPresent = false;
		MboSetRemote maxLicPrdKeyListSet = (MboSetRemote) MXServer.getMXServer().getMboSet("maxlicprdkeylist", MXServer.getMXServer().getSystemUserInfo());
		maxLicPrdKeyListSet
				.setWhere("maxprodid='SCHEDPLUS' and isinstalled=1 and exists (select 1 from tokenlicense where maxprodid='SCHEDPLUS' and status in (select value from synonymdomain where domainid='TOKENLICSTATUS'and maxvalue='ACTIVE'))");

		maxLicPrdKeyListSet.reset();
		if (maxLicPrdKeyListSet.getMbo(0) != null)
		{
			schedulerPlusPresent = true;
		}

		// find the apps of installed addon solutions that are not part of an
		// installed industry solution

		MboSetRemote maxLicPrdAppsSet = (MboSetRemote) MXServer.getMXServer().getMboSet("maxlicprodapps", MXServer.getMXServer().getSystemUserInfo());

		String whereClause = "";
		// In 7610 style only addon solution apps are listed; otherwise industry solution apps are
		// listed too. Apps that also belong to MAXIMO are always left out.
		if (is7610style)
		{
			whereClause = "((maxprodid in (select maxprodid from maxlicprdkeylist where isinstalled=1 and isaddonsolution=1)  and maxprodid not in (select addonprodid from maxlicincladdon a, maxlicprdkeylist b  where a.maxprodid=b.maxprodid and b.isinstalled=1 and isindustrysolution=1))"
					+ "  and appname not in (select appname from maxlicprodapps where maxprodid='MAXIMO'))";
		}
		else
		{
			whereClause = "((maxprodid in (select maxprodid from maxlicprdkeylist where isinstalled=1 and isaddonsolution=1) and maxprodid not in (select addonprodid from maxlicincladdon a, maxlicprdkeylist b where a.maxprodid=b.maxprodid and b.isinstalled=1 and isindustrysolution=1))  or (maxprodid in (select maxprodid from maxlicprdkeylist where isinstalled=1 and isindustrysolution=1))) and appname not in (select appname from maxlicprodapps where maxprodid='MAXIMO')";
		}
		maxLicPrdAppsSet.setWhere(whereClause);
		// Sorting by appname lets the loop group consecutive rows of the same app into one feature
		// set.
		maxLicPrdAppsSet.setOrderBy("appname");
		maxLicPrdAppsSet.reset();

		int i = 0;

		HashSet<String> setOfFeatures = null;
		String lastAppname = "";
		String currAppname = "";
		listOfAppsAndFeatures = new HashMap<String, HashSet<String>>();
		MboRemote maxLicPrdAppsMbo = maxLicPrdAppsSet.getMbo(i);
		while (maxLicPrdAppsMbo != null)
		{
			currAppname = maxLicPrdAppsMbo.getString("appname").toLowerCase();
			String currMaxProdId = maxLicPrdAppsMbo.getString("maxprodid");
			String featureName = null;
			// An industry solution's addon feature takes priority over its concurrent feature.
			String addOnfeaturename = (String) maxProdIdAndAddonFeature.get(currMaxProdId);
			if (addOnfeaturename == null)
			{
				featureName = (String) maxProdIdAndConcurrFeature.get(currMaxProdId);
			}
			else
			{
				featureName = addOnfeaturename;
			}

			// When SCHEDPLUS is installed with an active token license, SCHED apps use the
			// SCHEDPLUS feature instead.
			if (schedulerPlusPresent && currMaxProdId.equals("SCHED"))
			{
				// scheduler optimization is installed, so use sched plus
				// feature instead
				// of sched featurename
				featureName = (String) maxProdIdAndConcurrFeature.get("SCHEDPLUS");
			}

			if (currAppname.equalsIgnoreCase(lastAppname))
			{
				// add feature to featurelist if it is not present
				if (featureName != null)
				{
					setOfFeatures.add(featureName);
				}
			}
			else
			{
				// new app name
				// first add set to last app name in hash map
				if (!lastAppname.equals(""))
				{
					listOfAppsAndFeatures.put(lastAppname, setOfFeatures);
				}
				// create a new hashset
				setOfFeatures = new HashSet<String>();
				// add current feature
				setOfFeatures.add(featureName);
				// set last appname to current app name
				lastAppname = currAppname;
			}
			i++;
			maxLicPrdAppsMbo = maxLicPrdAppsSet.getMbo(i);
		}
		// add last set to hashset
		listOfAppsAndFeatures.put(lastAppname, setOfFeatures);

		// for every license key find its corresponding maxprodid
		HashMap<String, String> sigFlagLink = new HashMap<String, String>();
		MboSetRemote sigFlagLinkSet = (MboSetRemote) MXServer.getMXServer().getMboSet("maxlicsigflaglink", MXServer.getMXServer().getSystemUserInfo());
		sigFlagLinkSet
				.setWhere(" maxprodid in (select maxprodid from maxlicprdkeylist where isinstalled=1 and isaddonsolution=1) and maxprodid not in (select addonprodid from maxlicincladdon a, maxlicprdkeylist b where a.maxprodid=b.maxprodid and b.isinstalled=1 and isindustrysolution=1) ");
		sigFlagLinkSet.reset();
		int flagInd = 0;
		MboRemote sigFlagLinkMbo = sigFlagLinkSet.getMbo(flagInd);
		while (sigFlagLinkMbo != null)
		{
			String licenseKey = sigFlagLinkMbo.getString("licensekey");
			String maxprodId = sigFlagLinkMbo.getString("maxprodid");
			sigFlagLink.put(licenseKey, maxprodId);
			checkinoutLogger.debug("Token License Affected license: licenseKey:" + licenseKey + " maxprodId:" + maxprodId);

			flagInd++;
			sigFlagLinkMbo = sigFlagLinkSet.getMbo(flagInd);
		}

		// now create the list of apps and features
		listOfAffectedAppsAndFeatures = new HashMap<String, HashSet<String>>();
		listOfAffectedFeatures = new HashSet<String>();

		MboSetRemote sigOptFlagSet = (MboSetRemote) MXServer.getMXServer().getMboSet("sigoptflag", MXServer.getMXServer().getSystemUserInfo());
		// Apps whose signature options depend on a license key; MULTISITE is excluded.
		sigOptFlagSet.setWhere(" flagname='LICENSEKEY' and app <> 'MULTISITE' ");
		sigOptFlagSet.reset();
		int j = 0;
		MboRemote sigOptFlagMbo = sigOptFlagSet.getMbo(j);

		while (sigOptFlagMbo != null)
		{
			currAppname = sigOptFlagMbo.getString("app").toLowerCase();
			String licenseKey = sigOptFlagMbo.getString("value");

			String currMaxProdId = (String) sigFlagLink.get(licenseKey);
			if (currMaxProdId != null)
			{
				String featureName = null;
				if (schedulerPlusPresent && currMaxProdId.equals("SCHED"))
				{
					// scheduler optimization is installed, so use sched plus
					// feature instead
					// of sched featurename
					featureName = (String) maxProdIdAndConcurrFeature.get("SCHEDPLUS");
				}
				else
				{
					featureName = (String) maxProdIdAndConcurrFeature.get(currMaxProdId);
				}

				HashSet currListOfFeatures = (HashSet<String>) listOfAffectedAppsAndFeatures.get(currAppname);
				if (currListOfFeatures == null)
				{
					// no feature for this app yet, create new one
					currListOfFeatures = new HashSet<String>();
				}
				// first add the feature
				currListOfFeatures.add(featureName);
				// then add it back to hash
				listOfAffectedAppsAndFeatures.put(currAppname, currListOfFeatures);

				// the feature is an affected feature if its product has an
				// active token license

				MboSetRemote tokenLicSet = (MboSetRemote) MXServer.getMXServer().getMboSet("TOKENLICENSE", MXServer.getMXServer().getSystemUserInfo());
				tokenLicSet
						.setWhere(" maxprodid='" + currMaxProdId
								+ "' and status in (select value from synonymdomain where domainid='TOKENLICSTATUS' and maxvalue='ACTIVE')");
				MboRemote tokenLicMbo = tokenLicSet.getMbo(0);
				if (tokenLicMbo != null)
				{
					listOfAffectedFeatures.add(featureName);
				}

				tokenLicSet.close();
			}
			j++;
			sigOptFlagMbo = sigOptFlagSet.getMbo(j);
		}

	}

	/**
	 * Union of features needed by all apps the user has open across every http and ui session. For
	 * each app it takes only the first allowed addon feature, in HashSet order, but every allowed
	 * affected feature. A null entry in usersAddonList means every feature is allowed.
	 */
	private static HashSet<String> findListOfFeaturesForCurrentUser(HashMap<String, HashMap<String, Stack<String>>> listOfAppsForAddonForCurrUser,
			String userId)

	{
		HashSet<String> listOfNewfeatures = new HashSet<String>();
		// load possible features for this user
		// if current user's features are not known
		// then can use all features
		HashSet possibleFeatures = (HashSet) usersAddonList.get(userId);

		Set httpSessionSet = listOfAppsForAddonForCurrUser.keySet();
		Iterator httpSessionSetItr = httpSessionSet.iterator();
		while (httpSessionSetItr.hasNext())
		{
			// loop through all httpsession of this user
			// and find features again added to setlistoffeatures
			String httpSessionId = (String) httpSessionSetItr.next();
			HashMap<String, Stack<String>> listOfAppsForUiSessionId = (HashMap<String, Stack<String>>) listOfAppsForAddonForCurrUser.get(httpSessionId);
			Set uiSessionIdSet = listOfAppsForUiSessionId.keySet();
			Iterator uiSessionIdSetItr = uiSessionIdSet.iterator();
			while (uiSessionIdSetItr.hasNext())
			{
				String uiSessionId = (String) uiSessionIdSetItr.next();
				Stack<String> listOfApps = (Stack<String>) listOfAppsForUiSessionId.get(uiSessionId);

				Iterator itr = listOfApps.iterator();
				while (itr.hasNext())
				{
					String appName = (String) itr.next();
					HashSet<String> listOffeatures = (HashSet<String>) listOfAppsAndFeatures.get(appName);
					if (listOffeatures != null && listOffeatures.size() != 0)
					{
						Iterator itr2 = listOffeatures.iterator();
						while (itr2.hasNext())
						{
							// add the first feature of this app that is allowed
							String feature = (String) itr2.next();

							// only add if feature is in possible list
							if (possibleFeatures == null)
							{
								listOfNewfeatures.add(feature);
								break;
							}
							else
							{
								if (possibleFeatures.contains(feature))
								{
									listOfNewfeatures.add(feature);
									break;
								}
							}
						}
					}
					// affected features of this app
					HashSet<String> listOfAffectedfeatures = (HashSet<String>) listOfAffectedAppsAndFeatures.get(appName);
					if (listOfAffectedfeatures != null && listOfAffectedfeatures.size() != 0)
					{
						Iterator itr3 = listOfAffectedfeatures.iterator();
						while (itr3.hasNext())
						{
							// add all allowed affected features of this app
							String feature = (String) itr3.next();

							// only add if feature is in possible list
							if (possibleFeatures == null)
							{
								listOfNewfeatures.add(feature);
							}
							else
							{
								if (possibleFeatures.contains(feature))
								{
									listOfNewfeatures.add(feature);
								}
							}

						}
					}
				}
			}

		}
		return listOfNewfeatures;

	}

	/**
	 * Checks in old features that are no longer needed, then checks out the new ones. It stops at
	 * the first failed checkout and returns its code; features already checked out in this call
	 * stay out. Check in failures are ignored.
	 */
	private static int addRemoveFeatures(HashSet<String> oldListOfFeatures, HashSet<String> newListOfFeatures, String userId)
	{
		checkinoutLogger.debug("Token License: list of features currently used by userId:" + userId + "=" + newListOfFeatures);

		// check in all features which are not needed now
		// by find all features present in old feature but not in new feature
		Iterator itr1 = oldListOfFeatures.iterator();
		while (itr1.hasNext())
		{
			String feature = (String) itr1.next();
			if (!newListOfFeatures.contains(feature))
			{
				checkInLicense(feature, userId);
			}
		}

		Iterator itr2 = newListOfFeatures.iterator();
		while (itr2.hasNext())
		{
			String feature = (String) itr2.next();
			if (!oldListOfFeatures.contains(feature))
			{
				// check out the feature, stop at the first failure
				int returnCode = checkOutLicense(feature, userId);
				if (returnCode > 0)
				{
					return returnCode;
				}
			}
		}

		return 0;

	}

	/**
	 * Drops the apps of an ended http session and checks in features that are no longer needed.
	 */
	public static void cleanUpHttpSession(String httpSessionIdParam, String userIdParam)
	{
		// remove the apps of this http session and
		// find all features for current user based on remaining apps
		// and add/remove features as needed

		try
		{
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return;
			}

			HashMap<String, HashMap<String, Stack<String>>> listOfAppsForCurrUser = (HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userIdParam);
			// Assumes the user already has an entry in listOfAppsForUsers.
			listOfAppsForCurrUser.remove(httpSessionIdParam);

			HashSet<String> oldListOfFeatures = listOfFeaturesForUser.get(userIdParam);
			if (oldListOfFeatures == null)
			{
				// no feature exists for this user
				// in this case do nothing
				return;
			}

			if (oldListOfFeatures == null)
			{
				// first time for this user no features exists
				oldListOfFeatures = new HashSet<String>();
			}

			HashSet<String> currListOffeatures = findListOfFeaturesForCurrentUser((HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userIdParam), userIdParam);
			// now add and Remove features as needed
			addRemoveFeatures(oldListOfFeatures, currListOffeatures, userIdParam);
			listOfFeaturesForUser.put(userIdParam, currListOffeatures);

		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed to cleanUp when HTTP session expired", e);
		}

	}

	/**
	 * Drops the app stack of one ui session after an app load was cancelled, then recomputes the
	 * features.
	 */
	public static void cancelAppRender(String userid, String httpSessionid, String uiSessionId)
	{
		// an app was cancelled while loading, drop the apps of this ui session
		try
		{
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return;
			}

			// app list not loaded yet, nothing to do

			if (listOfAppsAndFeatures == null)
			{
				return;
			}

			HashMap<String, HashMap<String, Stack<String>>> listOfAppsForCurrUser = (HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userid);
			if (listOfAppsForCurrUser == null)
			{
				// no app exists for this user
				// in this case do nothing
				return;
			}
			HashMap<String, Stack<String>> listOfAppsForCurrhttpSessionId = (HashMap<String, Stack<String>>) listOfAppsForCurrUser.get(httpSessionid);
			if (listOfAppsForCurrhttpSessionId == null)
			{
				// no app exists for this http session
				// in this case do nothing
				return;
			}
			listOfAppsForCurrhttpSessionId.remove(uiSessionId);

			HashSet<String> oldListOfFeatures = listOfFeaturesForUser.get(userid);
			if (oldListOfFeatures == null)
			{
				// first time for this user no features exists
				oldListOfFeatures = new HashSet<String>();
			}

			HashSet<String> currListOffeatures = findListOfFeaturesForCurrentUser((HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userid), userid);
			// now add and Remove features as needed
			addRemoveFeatures(oldListOfFeatures, currListOffeatures, userid);
			listOfFeaturesForUser.put(userid, currListOffeatures);

		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking out Addon Feature", e);
		}
	}

	/**
	 * Pushes an app onto the ui session stack, for example when following a link to it. On a
	 * failed checkout the stack from before the push is restored.
	 */
	public static int goToApp(String appName, String userid, String httpSessionid, String uiSessionId)
	{
		checkinoutLogger.debug("Token License goToApp: goToApp called appName=" + appName + " userid=" + userid);
		// always make it to lower case
		appName = appName.toLowerCase();

		// push the app name on top of the app stack of the ui session
		// then grant features if needed
		try
		{
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			if (listOfAppsAndFeatures == null)
			{
				// app list not loaded yet
				loadAppListForAddon();
			}
			HashSet<String> listOffeatures = (HashSet<String>) listOfAppsAndFeatures.get(appName);
			checkinoutLogger.debug("Token License goToApp: appName=" + appName + " belongs to Feature=" + listOffeatures);

			HashMap<String, HashMap<String, Stack<String>>> listOfAppsForCurrUser = (HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userid);
			if (listOfAppsForCurrUser == null)
			{
				listOfAppsForCurrUser = new HashMap<String, HashMap<String, Stack<String>>>();
				listOfAppsForUsers.put(userid, listOfAppsForCurrUser);
			}

			HashMap<String, Stack<String>> listOfAppsForCurrhttpSessionId = (HashMap<String, Stack<String>>) listOfAppsForCurrUser.get(httpSessionid);
			if (listOfAppsForCurrhttpSessionId == null)
			{
				listOfAppsForCurrhttpSessionId = new HashMap<String, Stack<String>>();
				listOfAppsForCurrUser.put(httpSessionid, listOfAppsForCurrhttpSessionId);
			}

			// no app may be loaded yet for this ui session
			Stack<String> listOfApps = (Stack<String>) listOfAppsForCurrhttpSessionId.get(uiSessionId);

			if (listOfApps == null)
			{
				listOfApps = new Stack<String>();
			}

			// The clone is what is restored on failure, because the push below changes the stored
			// stack in place.
			Stack<String> listOfExistingApps = (Stack<String>) listOfApps.clone();
			listOfApps.push(appName);
			listOfAppsForCurrhttpSessionId.put(uiSessionId, listOfApps);

			// get all list of features from application from
			// listOfFeaturesForUser hash map

			HashSet<String> oldListOfFeatures = listOfFeaturesForUser.get(userid);
			if (oldListOfFeatures == null)
			{
				// first time for this user no features exists
				oldListOfFeatures = new HashSet<String>();
			}

			HashSet<String> currListOffeatures = findListOfFeaturesForCurrentUser((HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userid), userid);
			// now add and Remove features as needed
			int retValue = addRemoveFeatures(oldListOfFeatures, currListOffeatures, userid);

			if (retValue > 0)
			{
				// checkout failed, so rollback current app push
				// to stack
				listOfAppsForCurrhttpSessionId.put(uiSessionId, listOfExistingApps);
				return retValue;
			}
			listOfFeaturesForUser.put(userid, currListOffeatures);

		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking out Addon Feature", e);
			return 2;
		}
		return 0;

	}

	/**
	 * Pops the top app of the ui session when returning from a linked app, then recomputes the
	 * features. appName is only logged.
	 */
	public static void AppLinkReturn(String appName, String userid, String httpSessionid, String uiSessionId)
	{
		checkinoutLogger.debug("Token License AppLinkReturn: AppLinkReturn called appName=" + appName + " userid=" + userid);
		try
		{
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return;
			}

			// pop the top app of the ui session and recalculate the features

			if (listOfAppsAndFeatures == null)
			{
				loadAppListForAddon();
			}

			HashMap<String, HashMap<String, Stack<String>>> listOfAppsForCurrUser = (HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userid);
			if (listOfAppsForCurrUser == null)
			{
				// no app exists for this user
				// in this case do nothing
				return;
			}
			HashMap<String, Stack<String>> listOfAppsForCurrhttpSessionId = (HashMap<String, Stack<String>>) listOfAppsForCurrUser.get(httpSessionid);
			if (listOfAppsForCurrhttpSessionId == null)
			{
				// no app exists for this http session
				// in this case do nothing
				return;
			}
			Stack<String> listOfApps = (Stack<String>) listOfAppsForCurrhttpSessionId.get(uiSessionId);
			if (listOfApps == null)
			{
				// no app exists for this ui session
				// in this case do nothing
				return;
			}
			// pop from stack
			listOfApps.pop();
			listOfAppsForCurrhttpSessionId.put(uiSessionId, listOfApps);

			// get all list of features from application from
			// listOfFeaturesForUser hash map

			HashSet<String> oldListOfFeatures = listOfFeaturesForUser.get(userid);
			if (oldListOfFeatures == null)
			{
				// first time for this user no features exists
				oldListOfFeatures = new HashSet<String>();
			}

			HashSet<String> currListOffeatures = findListOfFeaturesForCurrentUser((HashMap<String, HashMap<String, Stack<String>>>) listOfAppsForUsers
					.get(userid), userid);
			// now add and Remove features as needed
			addRemoveFeatures(oldListOfFeatures, currListOffeatures, userid);
			listOfFeaturesForUser.put(userid, currListOffeatures);

		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking out Addon Feature", e);

		}

	}

	private static boolean isAnywhereUser(String userId) throws Exception
	{
		MXServer mxServer = MXServer.getMXServer();
		MboSetRemote groupUserSet = (MboSetRemote) mxServer.getMboSet("GROUPUSER", mxServer.getSystemUserInfo());
		SqlFormat sqf = new SqlFormat(mxServer.getSystemUserInfo(),
				"groupname in ('ANYWHERE_APPROVER','ANYWHERE_ASSET_AUDITOR','ANYWHERE_ASSET_MANAGER','ANYWHERE_INSPECTOR','ANYWHERE_ISSUES_RETURNS','ANYWHERE_PHYSICAL_COUNT','ANYWHERE_SERVICE_REQUEST','ANYWHERE_TECHNICIAN','ANYWHERE_TRANSFERS') and userid=:1");
		sqf.setObject(1, "GROUPUSER", "userid", userId);
		groupUserSet.setWhere(sqf.format());
		groupUserSet.reset();
		MboRemote groupUserMbo = groupUserSet.getMbo(0);
		if (groupUserMbo != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Fills the product-to-feature maps from installed products once. Express is a single name
	 * taken from a base product row, and the last such row read wins. Addon features are taken
	 * only from industry solution rows.
	 */
	private static void populateMaxProdIdAndfeature() throws MXException, RemoteException
	{
		if (maxProdIdAndConcurrFeature == null)
		{
			maxProdIdAndConcurrFeature = new HashMap<String, String>();
			maxProdIdAndLimitedFeature = new HashMap<String, String>();
			maxProdIdAndAddonFeature = new HashMap<String, String>();
			MboSetRemote maxLicPrdKeyListSet = (MboSetRemote) MXServer.getMXServer().getMboSet("MAXLICPRDKEYLIST", MXServer.getMXServer().getSystemUserInfo());
			maxLicPrdKeyListSet.setWhere("isinstalled=1");
			maxLicPrdKeyListSet.reset();
			int i = 0;
			MboRemote maxLicPrdKeyListMbo = maxLicPrdKeyListSet.getMbo(i);
			while (maxLicPrdKeyListMbo != null)
			{
				// fill concur feature

				String featureName = maxLicPrdKeyListMbo.getString("featurename");
				if (featureName != null && !featureName.trim().equals(""))
				{
					maxProdIdAndConcurrFeature.put(maxLicPrdKeyListMbo.getString("maxprodid"), featureName);
					checkinoutLogger.debug("Token License populateMaxProdIdAndfeature: maxprodid:" + maxLicPrdKeyListMbo.getString("maxprodid")
							+ " concurrent featureName:" + featureName);
				}
				// fill express feature name
				String tempFeatureName = maxLicPrdKeyListMbo.getString("expressfeaturename");
				int isBaseMaximo = maxLicPrdKeyListMbo.getInt("isbasemaximo");
				if (isBaseMaximo != 0 && tempFeatureName != null && !tempFeatureName.trim().equals(""))
				{
					expressFeatureName = tempFeatureName;
					checkinoutLogger.debug("Token License populateMaxProdIdAndfeature: maxprodid:" + maxLicPrdKeyListMbo.getString("maxprodid")
							+ " express featureName:" + tempFeatureName);
				}

				// fill limited feature name
				String limitedFeatureName = maxLicPrdKeyListMbo.getString("limitedfeaturename");
				if (limitedFeatureName != null && !limitedFeatureName.trim().equals(""))
				{
					maxProdIdAndLimitedFeature.put(maxLicPrdKeyListMbo.getString("maxprodid"), limitedFeatureName);
					checkinoutLogger.debug("Token License populateMaxProdIdAndfeature: maxprodid:" + maxLicPrdKeyListMbo.getString("maxprodid")
							+ " limited featureName:" + limitedFeatureName);
				}

				String addonfeatureName = maxLicPrdKeyListMbo.getString("addonfeaturename");
				int isIs = maxLicPrdKeyListMbo.getInt("isindustrysolution");
				if (isIs != 0 && addonfeatureName != null && !addonfeatureName.trim().equals(""))
				{
					maxProdIdAndAddonFeature.put(maxLicPrdKeyListMbo.getString("maxprodid"), addonfeatureName);
					checkinoutLogger.debug("Token License populateMaxProdIdAndfeature: maxprodid:" + maxLicPrdKeyListMbo.getString("maxprodid")
							+ " Addon featureName:" + addonfeatureName);
				}

				i++;
				maxLicPrdKeyListMbo = maxLicPrdKeyListSet.getMbo(i);
			}
		}
	}

	/**
	 * Checks out all server-side licenses in order. Each result overwrites the previous one and
	 * none is returned, so this reports only 0, or 2 when an exception escapes.
	 */
	public static int checkOutAllServerLicenses()
	{
		// check out the scheduler optimization, AHI, spatial and adapter
		// licenses
		try
		{
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			loadServerSideFeatures();
			int retvalue = checkSchedulerOptimizationLicense();
			retvalue = checkOutAHILicense();
			retvalue = checkForSpatialInstallLicense();
			retvalue = checkOutAdapterLicenses();
		}

		catch (Exception e)
		{
			checkinoutLogger.error("Token License checkOutAllServerLicenses: Failed checkout Server Licenses", e);
			return 2;
		}
		return 0;
	}

	/**
	 * Checked out under the fixed user name IBM_SCHOPT, and only when both optimization API
	 * properties are set. A missing server id makes this return 0 without checking out.
	 */
	public static int checkSchedulerOptimizationLicense()
	{
		try
		{
			String serverId = getServerId();
			if (serverId == null)
			{
				checkinoutLogger.error("Token License checkForSpatialInstallLicense: Failed to find System userid");
				return 0;
			}

			MXServer mxServer = MXServer.getMXServer();

			String licensepath = mxServer.getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			String schOptApikey = mxServer.getProperty("optimization.mofapi.apikey");
			String schOptBaseurl = mxServer.getProperty("optimization.mofapi.baseurl");
			if (schOptApikey == null || schOptApikey.trim().equals("") || schOptBaseurl == null || schOptBaseurl.trim().equals(""))
			{
				// scheduler optimization is not configured, skip checking license
				return 0;
			}

			int retValue = checkOutLicense(SCH_OPT_Feature, "IBM_SCHOPT");
			if (retValue > 0)
			{
				// checkout failed, so need to return
				return retValue;
			}
		}

		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking for Spatial Install License", e);
			return 2;
		}
		return 0;
	}

	/**
	 * Checks out one AHI license per unit of computed RVU. The resource count comes from the
	 * AHINSIGHT service's getAHIResourceCount when that exists; otherwise it is the number of
	 * assets plus locations with health set.
	 */
	public static int checkOutAHILicense()
	{
		// check out as many AHI licenses as the monitored resources need

		try
		{
			MXServer mxServer = MXServer.getMXServer();

			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			MboSetRemote maxLicProdKeyListSet = (MboSetRemote) mxServer.getMboSet("MAXLICPRDKEYLIST", mxServer.getSystemUserInfo());
			maxLicProdKeyListSet.setWhere("maxprodid='AHI' and isinstalled=1");
			maxLicProdKeyListSet.reset();
			MboRemote maxLicProdKeyListMbo = maxLicProdKeyListSet.getMbo(0);
			// check if AHI prdkey is installed
			if (maxLicProdKeyListMbo != null)
			{
				// find asset + location

				long toTalResources = 0;
				boolean useAHIMethod = true;

				AppServiceRemote ahiService = null;
				try
				{
					ahiService = (AppServiceRemote) MXServer.getMXServer().lookup("AHINSIGHT");
				}
				catch (Exception e)
				{
					checkinoutLogger.warn("UserAnalyzerCronTask: could not find AHINSIGHT service", e);
					ahiService = null;
					useAHIMethod = false;
				}

				if (ahiService != null)
				{
					Method method = null;
					try
					{
						method = ahiService.getClass().getMethod("getAHIResourceCount", (Class[]) null);
					}
					catch (Exception e)
					{
						checkinoutLogger.warn("UserAnalyzerCronTask: calculateAHILicense, getAHIResourceCount method is not present in AHINSIGHT srvice "
								+ "will use old method");
						useAHIMethod = false;
					}

					if (method != null)
					{
						try
						{
							// If this call throws, useAHIMethod stays true, so toTalResources
							// stays 0 and no license is checked out.
							toTalResources = ((Long) method.invoke(ahiService, (Object[]) null)).longValue();
						}
						catch (Exception e)
						{
							checkinoutLogger.error("UserAnalyzerCronTask: calculateAHILicense, getAHIResourceCount method in AHINSIGHT srvice "
									+ " threw exception", e);
						}
					}
				}
				else
				{
					checkinoutLogger.debug("UserAnalyzerCronTask: calculateAHILicense, AHINSIGHT srvice not present will use old method");
					useAHIMethod = false;
				}

				if (!useAHIMethod)
				{
					MboSetRemote assetSet = mxServer.getMboSet("ASSET", mxServer.getSystemUserInfo());
					assetSet.setWhere("assethealth is not null");
					assetSet.reset();
					toTalResources = assetSet.count();
					assetSet.close();
					MboSetRemote locationsSet = mxServer.getMboSet("LOCATIONS", mxServer.getSystemUserInfo());
					locationsSet.setWhere("health is not null");
					locationsSet.reset();
					int locationResoirces = locationsSet.count();
					locationsSet.close();
					toTalResources = toTalResources + locationResoirces;
				}

				if (toTalResources == 0)
				{
					// no resource to be monitored, so no license needed
					return 0;
				}

				// get vue for base maximo preferred value
				MboSetRemote maxLicProdVueSet = (MboSetRemote) mxServer.getMboSet("MAXLICPRODVUE", mxServer.getSystemUserInfo());
				maxLicProdVueSet.setWhere("maxprodid='AHI' and basemaxprodid='MAXIMO'");
				maxLicProdVueSet.reset();
				MboRemote maxLicProdVue = maxLicProdVueSet.getMbo(0);
				if (maxLicProdVue == null)
				{
					checkinoutLogger.error("Token License: Cound not find VUE data, so can not calculate RVU calue");
					return 2;
				}
				String vue = maxLicProdVue.getString("vue");

				// find rvu metric
				MboSetRemote maxLicRvuSet = (MboSetRemote) mxServer.getMboSet("MAXLICRVU", mxServer.getSystemUserInfo());
				// The band row with minqty <= resources <= maxqty gives the factors for the RVU
				// formula below.
				maxLicRvuSet.setWhere("vue='" + vue + "' and minqty <=" + toTalResources + " and maxqty>=" + toTalResources);
				maxLicRvuSet.reset();
				MboRemote maxLicRvu = maxLicRvuSet.getMbo(0);
				if (maxLicRvu == null)
				{
					checkinoutLogger.error("Token License: Cound not find a match in MAXLICRVU table getCompleteWhere=" + maxLicRvuSet.getCompleteWhere());
					checkinoutLogger.error("Token License: RVU license will not be calculated");
					return 2;
				}

				float prevMaxRvu = maxLicRvu.getFloat("prevmaxrvu");
				long minQty = maxLicRvu.getLong("minqty");
				float rvuFactor = maxLicRvu.getFloat("rvufactor");
				// Example: prevmaxrvu 10, minqty 101, rvufactor 0.1 and 150 resources give 10 + 50
				// * 0.1 = 15, so 15 licenses are needed. A fractional result rounds up.
				float totalRvu = prevMaxRvu + (toTalResources - minQty + 1) * rvuFactor;
				long totalLicenseNeeded = (long) Math.ceil(totalRvu);

				String serverId = getServerId();
				if (serverId == null)
				{
					checkinoutLogger.error("Token License: Failed to find AHI userid");
					return 2;
				}

				String username = getServerId() + "_AHI";
				int retValueCheckout = 0;
				// Each license uses its own user name, serverid_AHI1 to serverid_AHIn, so that n
				// separate checkouts are counted.
				for (long count = 1; count <= totalLicenseNeeded; count++)
				{
					retValueCheckout = checkOutLicense(AHI_Feature, username + count);

					if (retValueCheckout > 0)
					// stop at the first failed checkout
					{
						return retValueCheckout;
					}
				}
			}
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed checkout AHI license", e);
			return 2;
		}

		return 0;
	}

	/**
	 * Returns SERVERUSERID from the first TOKENLICUSERNAME row. When it is empty, a random
	 * 10-character id is generated and saved. Returns null when the table has no row, or when both
	 * save attempts fail.
	 */
	private static String getServerId()
	{
		// if found return, else create one
		try
		{
			MXServer mxServer = MXServer.getMXServer();
			// try two times in case saving the generated id fails
			for (int i = 0; i < 2; i++)
			{
				MboSetRemote tokenLicUsernameSet = (MboSetRemote) mxServer.getMboSet("TOKENLICUSERNAME", mxServer.getSystemUserInfo());
				tokenLicUsernameSet.reset();
				MboRemote ahiUsernameMbo = tokenLicUsernameSet.getMbo(0);
				if (ahiUsernameMbo == null)
				{
					// no record found
					return null;
				}

				// found an record
				String serverId = ahiUsernameMbo.getString("SERVERUSERID");
				if ((serverId == null) || (serverId.trim().equals("")))
				{
					// no server id yet, generate one below
				}
				else
				{
					return serverId;
				}

				try
				{
					// not found create an entry and return
					String randomString = ReportUtil.getRandomString(10);
					ahiUsernameMbo.setValue("SERVERUSERID", randomString);
					tokenLicUsernameSet.save();
					tokenLicUsernameSet.close();
					return randomString;
				}
				catch (Exception e)
				{
					checkinoutLogger.error("Token License: Failed while generating and saving AHI userid", e);
					tokenLicUsernameSet.close();
					// the next iteration queries the table again
				}

			}
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while finding Serveruserid", e);
			return null;
		}
		return null;
	}

	public static int checkForSpatialInstallLicense()
	{
		try
		{

			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			MXServer mxServer = MXServer.getMXServer();

			// the spatial install license is needed when spatial is installed
			// and utilities is not
			MboSetRemote maxLicProdKeyListSet = (MboSetRemote) mxServer.getMboSet("MAXLICPRDKEYLIST", mxServer.getSystemUserInfo());
			// A product with no row counts as not installed.
			maxLicProdKeyListSet.setWhere("maxprodid='SPAMGR' or  maxprodid='UTIL'");
			maxLicProdKeyListSet.reset();
			int spatialInstalled = 0;
			int utilInstalled = 0;

			int i = 0;
			MboRemote maxLicProdKeyListMbo = maxLicProdKeyListSet.getMbo(i);
			while (maxLicProdKeyListMbo != null)
			{
				if (maxLicProdKeyListMbo.getString("maxprodid").equals("SPAMGR"))
				{
					spatialInstalled = maxLicProdKeyListMbo.getInt("ISINSTALLED");
				}
				else
				{
					utilInstalled = maxLicProdKeyListMbo.getInt("ISINSTALLED");
				}
				i++;
				maxLicProdKeyListMbo = maxLicProdKeyListSet.getMbo(i);
			}

			// The spatial install license is needed only when SPAMGR is installed and UTIL is not.
			if (spatialInstalled != 1 || utilInstalled != 0)
			{
				return 0;
			}

			int retValue = checkoutSpatialInstallLicense();

			if (retValue > 0)
			{
				// checkout is failed, so need to return
				return retValue;
			}
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking for Spatial Install License", e);
			return 2;
		}
		return 0;
	}

	public static int checkoutSpatialInstallLicense()
	{

		try
		{
			String serverId = getServerId();
			if (serverId == null)
			{
				checkinoutLogger.error("Token License: Failed to find System userid");
				return 0;
			}

			String username = getServerId() + "_SpatialInstal";

			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			int retValue = checkOutLicense(SPAT_INST_Feature, username);
			if (retValue > 0)
			{
				// checkout is failed, so need to return
				return retValue;
			}
		}

		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking out Spatial Install License", e);
			return 2;
		}
		return 0;
	}

	public static int checkOutAdapterLicenses()
	{
		try
		{
			String serverId = getServerId();
			if (serverId == null)
			{
				checkinoutLogger.error("Token License checkForSpatialInstallLicense: Failed to find System userid");
				return 0;
			}
			String licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
			if (licensepath == null || licensepath.trim().equals(""))
			{
				// this if I found a null licensepath, skip checking license
				return 0;
			}

			MXServer mxServer = MXServer.getMXServer();
			MboSetRemote maxvarsSet = (MboSetRemote) mxServer.getMboSet("MAXVARS", mxServer.getSystemUserInfo());
			// One adapter license per row present: DBOA12 checks out the Oracle feature, and any
			// other matched row the SAP feature.
			maxvarsSet.setWhere("varname='DBOA12' or  varname='DBSAP2005'");
			maxvarsSet.reset();

			int i = 0;
			MboRemote maxvarsMbo = maxvarsSet.getMbo(i);
			while (maxvarsMbo != null)
			{

				int retValue = 0;
				if (maxvarsMbo.getString("varname").equals("DBOA12"))
				{
					retValue = checkOutLicense(ERP_ORA_Feature, serverId + "_EAORA");
					if (retValue > 0)
					{
						// checkout failed, so need to return
						maxvarsSet.close();
						return retValue;
					}
				}
				else
				{
					retValue = checkOutLicense(ERP_SAP_Feature, serverId + "_EASAP");
					if (retValue > 0)
					{
						// checkout failed, so need to return
						maxvarsSet.close();
						return retValue;
					}
				}
				i++;
				maxvarsMbo = maxvarsSet.getMbo(i);
			}
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed while checking for Spatial Install License", e);
			return 2;
		}

		return 0;
	}

	static void loadServerSideFeatures()
	{
		if (serverSideFeatureLoaded)
		{
			// alredy loaded do nothing
			return;
		}
		try
		{
			MboSetRemote tokenLicFeaturesSet = (MboSetRemote) MXServer.getMXServer().getMboSet("TOKENLICFEATURES", MXServer.getMXServer().getSystemUserInfo());
			tokenLicFeaturesSet.reset();
			int i = 0;
			MboRemote tokenLicFeature = tokenLicFeaturesSet.getMbo(0);
			while (tokenLicFeature != null)
			{
				String licName = tokenLicFeature.getString("TOKENLICNAME");
				String featurename = tokenLicFeature.getString("FEATURENAME");
				if (licName.equals("ERP_ORA"))
				{
					ERP_ORA_Feature = featurename;
				}
				else if (licName.equals("ERP_SAP"))
				{
					ERP_SAP_Feature = featurename;
				}
				else if (licName.equals("AHI"))
				{
					AHI_Feature = featurename;
				}
				else if (licName.equals("SPAT_INST"))
				{
					SPAT_INST_Feature = featurename;
				}
				else if (licName.equals("SCH_OPT"))
				{
					SCH_OPT_Feature = featurename;
				}

				i++;
				tokenLicFeature = tokenLicFeaturesSet.getMbo(i);
			}

			tokenLicFeaturesSet.close();
			serverSideFeatureLoaded = true;
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Failed in loadServerSideFeatures ", e);
		}

	}

	/**
	 * Records the last activity time and MAXSESSION id of an http session. The interval argument
	 * replaces timeOutIntervalInSeconds for everyone.
	 */
	public static void updateTimeStamp(UserInfo userInfo, String httpSessionid, String uiSessionId, long timeOutIntervalParam)
	{
		timeOutIntervalInSeconds = timeOutIntervalParam;

		String userId = userInfo.getUserName();
		HashMap<String, TimeOutInfo> listForCurrUser = (HashMap<String, TimeOutInfo>) lastActiveTimeList.get(userId);
		if (listForCurrUser == null)
		{
			listForCurrUser = new HashMap<String, TimeOutInfo>();
			lastActiveTimeList.put(userId, listForCurrUser);
		}

		TimeOutInfo timeOutInfo = (TimeOutInfo) listForCurrUser.get(httpSessionid);
		if (timeOutInfo == null)
		{
			timeOutInfo = new TimeOutInfo();
			listForCurrUser.put(httpSessionid, timeOutInfo);
		}

		timeOutInfo.lastactiveTime = System.currentTimeMillis();
		timeOutInfo.maxSessionId = userInfo.getMaxSessionID();
	}

	/**
	 * Checks out everything again after the license server reconnects: addon features first, then
	 * the union of each user's login features without SELF_SERV_LIC. It returns the first failure
	 * code, 0 when at least one checkout succeeded, and 1 when there was nothing to check out.
	 */
	static int checkOutAllLicensesAfterReconnect()
	{
		// check out the addon licenses first, then the login licenses of all
		// sessions of all users
		boolean atleastOneSuccess = false;

		Iterator addonIterator = listOfFeaturesForUser.keySet().iterator();
		while (addonIterator.hasNext())
		{
			String userId = (String) addonIterator.next();
			// this is addon licenses
			HashSet listOfFeatures = (HashSet) listOfFeaturesForUser.get(userId);
			Iterator featureIterator = listOfFeatures.iterator();
			while (featureIterator.hasNext())
			{
				String featurename = (String) featureIterator.next();
				int retValue = checkOutLicense(featurename, userId);
				if (retValue == 0)
				{
					atleastOneSuccess = true;
				}
				else
				{
					return retValue;
				}
			}
		}

		// Throws NullPointerException if no user has logged in since start, because the map is
		// still null.
		Iterator logInIterator = usersLogInFeatures.keySet().iterator();
		while (logInIterator.hasNext())
		{
			String userId = (String) logInIterator.next();
			HashMap<String, HashSet<String>> listOfMaxSessions = usersLogInFeatures.get(userId);
			if (listOfMaxSessions != null && listOfMaxSessions.size() > 0)
			{
				// unique list of features of all sessions of this user,
				// self service sessions excluded

				HashSet<String> listOfAllFeatures = new HashSet<String>();

				Set uiSessionIdSet = listOfMaxSessions.keySet();
				Iterator uiSessionIdSetItr = uiSessionIdSet.iterator();
				while (uiSessionIdSetItr.hasNext())
				{
					String uiSessionId = (String) uiSessionIdSetItr.next();
					HashSet<String> listOfFeatures = listOfMaxSessions.get(uiSessionId);
					Iterator itr1 = listOfFeatures.iterator();
					while (itr1.hasNext())
					{
						String featureName = (String) itr1.next();
						if (!featureName.equals("SELF_SERV_LIC"))
						{
							listOfAllFeatures.add(featureName);
						}
					}
				}

				for (String currentFeatureName : listOfAllFeatures)
				{
					// checkout all current login features
					int returnCode = checkOutLicense(currentFeatureName, userId);
					if (returnCode == 0)
					{
						atleastOneSuccess = true;
					}
					else
					{
						return returnCode;
					}
				}
			}
		}

		if (atleastOneSuccess)
		{
			return 0;
		}
		return 1;

	}

	static void checkInAllAddonLicensesOfThisHttpSessionId(String userId, long maxSessionId, String httpSessionId)
	{
		cleanUpHttpSession(httpSessionId, userId);
	}

	/**
	 * Run by the cleanup thread. First it checks in all licenses of users with no active
	 * MAXSESSION row. Then it checks in everything recorded for users first seen more than 12
	 * hours ago who have no session left. Finally it drops at most one orphaned feature entry.
	 */
	static void cleanUpLicenses()
	{
		boolean loopNextTime = true;

		while (loopNextTime)
		{
			loopNextTime = false;
			Iterator logInIterator = usersLogInFeatures.keySet().iterator();
			while (logInIterator.hasNext())
			{
				String userId = (String) logInIterator.next();
				HashMap<String, HashSet<String>> loginFeaturesOfCurrentUser = usersLogInFeatures.get(userId);
				if (loginFeaturesOfCurrentUser != null && loginFeaturesOfCurrentUser.size() > 0)
				{
					// one user is logged in with one / more session ids
					Iterator sessionIdItr = loginFeaturesOfCurrentUser.keySet().iterator();
					// collect the list of all session ids in commaseperated
					// format
					String allSessionIds = null;

					while (sessionIdItr.hasNext())
					{
						String maxSessionId = (String) sessionIdItr.next();
						if (allSessionIds == null)
						{
							allSessionIds = maxSessionId;
						}
						else
						{
							allSessionIds = allSessionIds + "," + maxSessionId;
						}
					}

					// find all session ids which are active in database
					if (allSessionIds != null)
					{
						try
						{
							MboSetRemote maxSessionSet = (MboSetRemote) MXServer.getMXServer().getMboSet("MAXSESSION",
									MXServer.getMXServer().getSystemUserInfo());

							// The ids are numbers built from long values, so the IN list can be
							// joined directly into the SQL.
							SqlFormat sqf = new SqlFormat(MXServer.getMXServer().getSystemUserInfo(), "maxsessionuid in (" + allSessionIds
									+ ") and userid=:1 and active=1");

							sqf.setObject(1, "MAXSESSION", "USERID", userId);
							maxSessionSet.setWhere(sqf.format());
							maxSessionSet.reset();
							threadLogger.debug("TokenLicenseUtil.cleanUpLicenses check in the base license for user " + userId + " sessions found "
									+ allSessionIds);

							// if no session is active then check in all
							// licenses
							// of this user
							if (maxSessionSet.getMbo(0) == null)
							{
								HashSet<String> thisusersloginFearures = getAllFeaturesOfOneUser(loginFeaturesOfCurrentUser);

								// need to check in all the license
								for (String currentFeatureName : thisusersloginFearures)
								{
									checkInLicense(currentFeatureName, userId);
								}

								usersLogInFeatures.remove(userId);
								// The map changed during iteration, so the scan restarts from a
								// fresh iterator.
								loopNextTime = true;
								break;
							}
						}
						catch (Exception ex)
						{
							threadLogger.error("TokenLicense util.cleanUpLicenses exception happned:", ex);
							// in case of exception log an message and skip
							// checkin
							// processing
						}
					}
				}
			}
		}

		// check in all licenses of users that logged in more than 12 hours
		// ago and have no session left
		loopNextTime = true;
		while (loopNextTime)
		{
			loopNextTime = false;
			Iterator userListIterator = listOfUsersNeedCleanup.keySet().iterator();
			while (userListIterator.hasNext())
			{
				String userId = (String) userListIterator.next();
				long userLoginTime = ((Long) listOfUsersNeedCleanup.get(userId)).longValue();
				// 43200000 ms = 12 hours since the first recorded login.
				if (System.currentTimeMillis() - userLoginTime > 43200000L)
				{
					// if some sessions are still there for this user then
					// do not do anything, but check next time
					HashMap listOfMaxSessions = usersLogInFeatures.get(userId);
					if (listOfMaxSessions == null || listOfMaxSessions.size() == 0)
					{
						threadLogger.debug("TokenLicenseUtil.cleanUpLicenses check in all licenses this user " + userId + " used in last session");

						HashSet<String> listOfFeatures = (HashSet<String>) listOfUsersFeaturesNeedCleanup.get(userId);
						Iterator featureIterator = listOfFeatures.iterator();
						while (featureIterator.hasNext())
						{
							String featureName = (String) featureIterator.next();
							checkInLicense(featureName, userId);
						}
						listOfUsersFeaturesNeedCleanup.remove(userId);
						listOfUsersNeedCleanup.remove(userId);
						loopNextTime = true;
						// The scan restarts because both maps changed during iteration.
						break;
					}
				}
			}

		}

		// clean unused feature list
		Iterator userListIterator = listOfUsersFeaturesNeedCleanup.keySet().iterator();
		while (userListIterator.hasNext())
		{
			String userId = (String) userListIterator.next();
			if (listOfUsersNeedCleanup.get(userId) == null)
			{
				listOfUsersFeaturesNeedCleanup.remove(userId);
				// found unwanted feature list entry remove it and exit
				break;
			}
		}

	}

	/**
	 * Debug dump of every session's login features and of the addon features per user.
	 */
	static void logAllCheckedOutLicenses()
	{

		Iterator logInIterator = usersLogInFeatures.keySet().iterator();
		while (logInIterator.hasNext())
		{
			String userId = (String) logInIterator.next();
			HashMap<String, HashSet<String>> listOfMaxSessions = usersLogInFeatures.get(userId);
			if (listOfMaxSessions != null && listOfMaxSessions.size() > 0)
			{
				Iterator itr = listOfMaxSessions.keySet().iterator();
				while (itr.hasNext())
				{
					String maxSessionId = (String) itr.next();
					HashSet<String> featuresOfOneSession = listOfMaxSessions.get(maxSessionId);
					threadLogger.debug("TokenLicense user:" + userId + " ,Maxsessionid=" + maxSessionId + " ,license:" + featuresOfOneSession);
				}
			}
		}

		Iterator addonIterator = listOfFeaturesForUser.keySet().iterator();
		while (addonIterator.hasNext())
		{
			String userId = (String) addonIterator.next();
			// this is addon licenses
			HashSet listOfFeatures = (HashSet) listOfFeaturesForUser.get(userId);
			Iterator featureIterator = listOfFeatures.iterator();
			while (featureIterator.hasNext())
			{
				String featurename = (String) featureIterator.next();
				threadLogger.debug("TokenLicense user:" + userId + " license:" + featurename);
			}
		}

	}

	/**
	 * Creates the license control once. On success it also starts the heartbeat and cleanup
	 * threads, which is why it must not run again once licControl is set. After a failure
	 * licControl stays null and the next call tries again.
	 */
	private static void initializeLicControl()
	{

		String licensepath = null;
		if (licControl == null)
		{
			try
			{
				LicenseControlFactory.ignoreRegistrySettings(true);
				licensepath = MXServer.getMXServer().getProperty("mxe.tokenlic.licensepath");
				if (licensepath != null && !licensepath.trim().equals(""))
				{
					licControl = LicenseControlFactory.getLicenseControl(licensepath);

					// need to set license path
					licControl.setLicensePath(licensepath);

					// heartbeats are driven by our own thread
					licControl.useManualHeartbeats();
					heartBeatThread = new TokenLicHeartBeatThread(licControl);
					heartBeatThread.start();

					// cleanup thread checks in licenses of ended sessions
					tokenCleanUpThread = new TokenCleanUpThread();
					tokenCleanUpThread.start();
					return;
				}
				// licensepath is not set so maximo is started with tokenlic
				// disabled
				return;
			}
			catch (Exception e)
			{
				licControl = null;
				checkinoutLogger.error("Token License: licControl Could not be created licensePath=" + licensepath, e);
				return;
			}
		}

	}

	/**
	 * Returns the login features of a user from TOKENLICUSERS, and puts non-industry addon
	 * features other than ANYWHERE into usersAddonList. A SELF_SERV_LIC row returns just that
	 * marker at once. When no row is read, including in 7610 style, the max-token feature is used.
	 * Returns null on an exception.
	 */
	private static HashSet<String> getLoginFeatureAndLoadAddon(String userId)
	{
		setIs7610style();
		HashSet<String> loginFeature = new HashSet<String>();

		if (usersAddonList == null)
		{
			usersAddonList = new HashMap<String, HashSet<String>>();
		}

		try
		{
			MXServer mxServer = MXServer.getMXServer();
			// number of TOKENLICUSERS rows read
			int i = 0;
			if (!is7610style)
			// load tokenlicuser list only when not in 7610 style
			{

				MboSetRemote tokenLicUsersSet = (MboSetRemote) mxServer.getMboSet("TOKENLICUSERS", mxServer.getSystemUserInfo());
				SqlFormat sqf = new SqlFormat(mxServer.getSystemUserInfo(), "userid=:1");
				sqf.setObject(1, "TOKENLICUSERS", "userid", userId);
				tokenLicUsersSet.setWhere(sqf.format());
				tokenLicUsersSet.reset();
				MboRemote tokenLicUsersMbo = tokenLicUsersSet.getMbo(i);
				while (tokenLicUsersMbo != null)
				{
					String featureName = null;
					String tokenLicenseNumber = tokenLicUsersMbo.getString("TOKENLICNUM");
					if (tokenLicenseNumber.equals("SELF_SERV_LIC"))
					{
						loginFeature.add("SELF_SERV_LIC");
						// Returning here skips the close of the set and the affected-feature step.
						return loginFeature;
					}

					String maxProdId = tokenLicUsersMbo.getString("MAXPRODID");

					String licMetricType = tokenLicUsersMbo.getString("LICMETRICTYPE");

					featureName = null;

					boolean isAddon = tokenLicUsersMbo.getBoolean("ISADDON");
					boolean isIs = tokenLicUsersMbo.getBoolean("ISIS");

					// addon of an industry solution
					if (isAddon && isIs)
					{
						featureName = (String) maxProdIdAndAddonFeature.get(maxProdId);
					}
					else
					{
						if (licMetricType.equals("EXPCONCURRENT"))
						{
							featureName = expressFeatureName;
						}
						else if (licMetricType.equals("LIMCONCURRENT"))
						{
							featureName = (String) maxProdIdAndLimitedFeature.get(maxProdId);
						}
						else
						{
							// concurrent and premium featurename
							featureName = (String) maxProdIdAndConcurrFeature.get(maxProdId);
						}
					}

					// if feature name is not found the product was removed or
					// the data is wrong, log it and skip
					if (featureName != null && !featureName.trim().equals(""))
					{
						if (isAddon && !isIs)
						// non industry addon goes to the addon list
						{
							if (!maxProdId.equals("ANYWHERE"))
							{
								HashSet thisUserAddonList = (HashSet) usersAddonList.get(userId);
								if (thisUserAddonList == null)
								{
									thisUserAddonList = new HashSet<String>();
									usersAddonList.put(userId, thisUserAddonList);
								}
								thisUserAddonList.add(featureName);
							}

						}
						else
						{
							loginFeature.add(featureName);
						}

					}
					else
					{
						checkinoutLogger.error("Token License: MAXPRODID:" + tokenLicUsersMbo.getString("MAXPRODID") + " which is assigned to user:" + userId
								+ " is not found in " + licMetricType + ". Either a license is deleted or it is a master data error.");
					}

					i++;
					tokenLicUsersMbo = tokenLicUsersSet.getMbo(i);

				}
				tokenLicUsersSet.close();
			}
			// i counts rows read, so 0 means the user has no assignment or 7610 style is on.
			if (i == 0)
			{
				// no rows: use the feature that consumes the most tokens
				if (defaultLoginFeature == null)
				{
					defaultLoginFeature = findFeatureWithMaxToken();
				}
				// May add null if findFeatureWithMaxToken failed; that null is cached and reused
				// for later users.
				loginFeature.add(defaultLoginFeature);
			}
			else
			{
				HashSet thisUserAddonList = (HashSet) usersAddonList.get(userId);
				if (thisUserAddonList == null)
				{
					thisUserAddonList = new HashSet<String>();
					usersAddonList.put(userId, thisUserAddonList);
				}
				// Users with assignments may also use every affected feature that has an active
				// license.
				thisUserAddonList.addAll(listOfAffectedFeatures);
			}
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Exception happened while trying to find login feature for user user:" + userId + " Check the associated exception for details.", e);
			loginFeature = null;
		}
		return loginFeature;

	}

	/**
	 * True when TOKENLICUSERS assigns the ANYWHERE product to the user; false also when the query
	 * fails.
	 */
	private static boolean isAnywhereUserFromTokenlicusers(String userId)
	{
		boolean returnValue = false;
		try
		{
			MXServer mxServer = MXServer.getMXServer();
			MboSetRemote tokenLicUsersSet = (MboSetRemote) mxServer.getMboSet("TOKENLICUSERS", mxServer.getSystemUserInfo());
			SqlFormat sqf = new SqlFormat(mxServer.getSystemUserInfo(), "userid=:1 and maxprodid='ANYWHERE'");
			sqf.setObject(1, "TOKENLICUSERS", "userid", userId);
			tokenLicUsersSet.setWhere(sqf.format());
			tokenLicUsersSet.reset();
			MboRemote tokenLicUsersMbo = tokenLicUsersSet.getMbo(0);
			if (tokenLicUsersMbo != null)
			{
				returnValue = true;
			}

			tokenLicUsersSet.close();

		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: isAnywhereUserFromTokenlicusers, Exception happened while trying to find ANYWHERE  user:" + userId
					+ " Check the associated exception for details.", e);
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Reads the Anywhere version from varvalue characters 1 to 4, compared as text with "7640".
	 * Example: "V7650..." gives "7650", which is 7.6.4 or above. A missing row, or a value of 5
	 * characters or fewer, means below.
	 */
	private static void checkAnywhereVersion()
	{
		isAnyWhere764AndAbove = false;
		try
		{
			MXServer mxServer = MXServer.getMXServer();
			MboSetRemote maxVarsSet = (MboSetRemote) mxServer.getMboSet("MAXVARS", mxServer.getSystemUserInfo());
			maxVarsSet.setWhere("varname='ANYWHEREADMIN_PMP'");
			maxVarsSet.reset();
			MboRemote maxVars = maxVarsSet.getMbo(0);
			if (maxVars != null)
			{
				String varValue = maxVars.getString("varvalue");
				if (varValue != null && varValue.trim().length() > 5)
				{
					// four digit version following the first character
					String version = varValue.substring(1, 5);
					if (version.compareTo("7640") < 0)
					{
						// current version is smaller than 7640
						isAnyWhere764AndAbove = false;
					}
					else
					{
						// current version is 7640 or above
						isAnyWhere764AndAbove = true;
					}
				}
				else
				{
					// varvalue is not good
					isAnyWhere764AndAbove = false;

				}
			}
			// make sure that cleanup is done
			maxVarsSet.close();
			isAnywhereChecked = true;
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Exception happened while trying to find version of ANYWHERE.", e);
			isAnyWhere764AndAbove = false;
			isAnywhereChecked = true;
		}
	}

	/**
	 * Rows with a blank product or feature name are skipped. On an error the map keeps only the
	 * rows read so far, and it is not reloaded.
	 */
	private static void loadListOfRestProducts()
	{
		listOfRestProducts = new HashMap<String, String>();
		try
		{
			MXServer mxServer = MXServer.getMXServer();
			MboSetRemote tokenRestProdSet = (MboSetRemote) mxServer.getMboSet("TOKENRESTPROD", mxServer.getSystemUserInfo());
			tokenRestProdSet.reset();
			int i = 0;
			MboRemote tokenRestProdMbo = tokenRestProdSet.getMbo(i);
			while (tokenRestProdMbo != null)
			{
				String prodName = tokenRestProdMbo.getString("prodname");
				String featureName = tokenRestProdMbo.getString("featurename");
				if (prodName != null && prodName.trim().length() > 0 && featureName != null && featureName.trim().length() > 0)
				{
					listOfRestProducts.put(prodName, featureName);
				}
				i++;
				tokenRestProdMbo = tokenRestProdSet.getMbo(i);
			}
			tokenRestProdSet.close();
		}
		catch (Exception e)
		{
			checkinoutLogger.error("Token License: Exception happened while trying to load data from TOKENRESTPROD", e);
		}
	}

	/**
	 * Union of the features of all sessions of one user.
	 */
	private static HashSet<String> getAllFeaturesOfOneUser(HashMap<String, HashSet<String>> allFeaturesOfOneUser)
	{
		HashSet<String> featuresInHashSet = new HashSet<String>();

		Set uiSessionIdSet = allFeaturesOfOneUser.keySet();
		Iterator uiSessionIdSetItr = uiSessionIdSet.iterator();
		while (uiSessionIdSetItr.hasNext())
		{
			String uiSessionId = (String) uiSessionIdSetItr.next();
			HashSet<String> listOfFeatures = allFeaturesOfOneUser.get(uiSessionId);
			Iterator itr1 = listOfFeatures.iterator();
			while (itr1.hasNext())
			{
				String featureName = (String) itr1.next();
				featuresInHashSet.add(featureName);
			}
		}
		return featuresInHashSet;
	}

	/**
	 * Reads mxe.tokenlic.7610style ("true" in any case, or "1") once. On a read failure it stays
	 * unloaded, so the next call tries again.
	 */
	private static void setIs7610style()
	{
		if (!is7610styleLoaded)
		{
			try
			{
				String propertyValueString = MXServer.getMXServer().getProperty("mxe.tokenlic.7610style");
				if (propertyValueString != null && (propertyValueString.equalsIgnoreCase("true") || propertyValueString.equals("1")))
				{
					is7610style = true;
				}
				else
				{
					// get the value as false
					is7610style = false;
				}
				is7610styleLoaded = true;

			}
			catch (Exception e)
			{
				// treat the style as not 7610 and log at most once every
				// five minutes
				long currTime = System.currentTimeMillis();

				if ((currTime - is7610styleLastExceptionTime) > 300000)
				{
					is7610style = false;
					checkinoutLogger.error("Error while reading", e);
					is7610styleLastExceptionTime = currTime;
				}
			}
		}
	}

}
