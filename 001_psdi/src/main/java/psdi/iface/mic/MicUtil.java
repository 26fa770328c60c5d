package psdi.iface.mic;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Helpers of the integration framework: server properties, MAXVARS, domain values, object
 * metadata, conditions and licences.
 */
public class MicUtil {

	public static final MXLogger INTEGRATIONLOGGER = MXLoggerFactory.getLogger("maximo.integration");

	/**
	 * A server property.
	 */
	public static String getProperty(String name) {
		try {
			return MXServer.getMXServer().getProperty(name);
		} catch (RuntimeException e) {
			// Unchecked exceptions are rethrown so that only checked ones are turned into null.
			throw e;
		} catch (Exception e) {
			// the server is in this process: a remote failure cannot happen
			return null;
		}
	}

	/**
	 * A server property read as a flag: "1", "true", "y" or "yes" are true; the default when it is
	 * not set.
	 */
	public static boolean getBooleanProperty(String name, boolean defaultValue) throws MXApplicationException {
		String value = getProperty(name);
		// A blank value counts as unset.
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		value = value.trim().toLowerCase();
		// Case and surrounding spaces are ignored; any other value, such as "no" or "2", is false.
		return value.equals("1") || value.equals("true") || value.equals("y") || value.equals("yes");
	}

	/**
	 * A server property read as a whole number; the default when it is not set.
	 */
	public static int getIntegerProperty(String name, int defaultValue) throws MXApplicationException {
		String value = getProperty(name);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		try {
			// Spaces are trimmed first, so " 30 " reads as 30; "30s" raises invalidproperty with
			// the name and value.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new MXApplicationException("iface", "invalidproperty", new Object[] { name, value });
		}
	}

	/**
	 * A system-level MAXVARS value.
	 */
	public static String getMaxVar(String varName) throws MXException, RemoteException {
		return MXServer.getMXServer().getMaxVar().getString(varName, "");
	}

	/**
	 * A MAXVARS value at the site level when a site is given, else at the organization level.
	 */
	public static String getMaxVar(String varName, String orgid, String siteid) throws MXException, RemoteException {
		// The site wins over the organization: site S1 with org O1 gives S1; an empty site falls
		// back to the org, and with neither the empty string is passed.
		String orgSite = (siteid != null && siteid.length() > 0) ? siteid : (orgid == null ? "" : orgid);
		return MXServer.getMXServer().getMaxVar().getString(varName, orgSite);
	}

	/**
	 * The default external value of a synonym domain's internal value in the site and organization.
	 */
	public static String getExternalValueList(String domainId, String internalValue, String siteid, String orgid) throws MXException, RemoteException {
		return MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue(domainId, internalValue, siteid, orgid);
	}

	/**
	 * The internal value of a synonym domain's external value.
	 */
	public static String getInternalValueList(String domainId, String externalValue) throws MXException, RemoteException {
		return MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString(domainId, externalValue);
	}

	/**
	 * The table (entity) of an object.
	 */
	public static String getEntityName(String objectName) throws MXException {
		MboSetInfo info = MXServer.getMXServer().getMboSetInfo(objectName);
		// An unknown object raises noobject instead of returning null.
		if (info == null) {
			throw new MXApplicationException("system", "noobject", new Object[] { objectName });
		}
		return info.getEntityName();
	}

	/**
	 * The key attributes of an object.
	 */
	public static String[] getKeyArray(String objectName) throws MXException {
		MboSetInfo info = MXServer.getMXServer().getMboSetInfo(objectName);
		// An unknown object raises noobject instead of returning null.
		if (info == null) {
			throw new MXApplicationException("system", "noobject", new Object[] { objectName });
		}
		return info.getKeyAttributes();
	}

	/**
	 * Evaluates a condition, an SQL expression over the Mbo's attributes (":attribute"), for the
	 * Mbo.
	 */
	public static boolean parseCondition(String condition, MboRemote mbo) throws MXException, RemoteException {
		// The Mbo's values replace the :attribute marks; the result is true when the expression
		// holds for the one row of dual, so count(*) is 1.
		String expr = new SqlFormat(mbo, condition).format();
		try {
			List<Object[]> rows = DBManager.query("select count(*) from dual where " + expr);
			return ((Number) rows.get(0)[0]).intValue() > 0;
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		}
	}

	/**
	 * Create and query messages answer with a response.
	 */
	public static boolean isResponseRequired(String messageType) {
		// Case is ignored; every other message type, null included, gets no response.
		return "Create".equalsIgnoreCase(messageType) || "Query".equalsIgnoreCase(messageType);
	}

	/**
	 * True when the database holds every licence key of the set (none needed when it is empty).
	 */
	public static boolean checkLicense(Set<String> licenseKeys) throws RemoteException {
		// A null or empty set needs no licence.
		if (licenseKeys == null || licenseKeys.isEmpty()) {
			return true;
		}
		return MXServer.getMXServer().getLicenseKeys().containsAll(licenseKeys);
	}

	/**
	 * Makes the user's default site (MAXUSER.DEFSITE) the site new records are inserted in.
	 */
	public static void setDefaultSite(UserInfo userInfo) throws MXException, RemoteException {
		try {
			List<Object[]> rows = DBManager.query("select defsite from maxuser where userid = ?", userInfo.getUserName());
			// No user row or no default site leaves the insert site as it was.
			if (!rows.isEmpty() && rows.get(0)[0] != null) {
				userInfo.setInsertSite((String) rows.get(0)[0]);
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		}
	}
	/**
	 * The Y/N value of a flag as the set's user types it in a query: 0 is no, any other value yes.
	 */
	public static String getYORNValue(int value, MboSetRemote mboSet) throws RemoteException {
		// Any non-zero value, such as -1 or 2, gives the locale's yes.
		return MXFormat.booleanToString(value != 0, mboSet.getUserInfo().getLocale());
	}

	/**
	 * Checks the site and organization of the current record against each other: a site that is
	 * not known, or that belongs to another organization than the record names, is refused; a
	 * record that names a site only gets its site's organization. The item and company set columns
	 * are taken by the set from the organization.
	 */
	public static void validateOrgSite(StructureData struc, MboSetRemote mboSet, String orgCol, String siteCol,
			String itemSetCol, String companySetCol) throws MXException, RemoteException {
		// Nothing is checked when the object has no site column or the message gives no site.
		if (mboSet.getMboSetInfo().getMboValueInfo(siteCol) == null || struc.isCurrentDataNull(siteCol)) {
			return;
		}
		String siteId = struc.getCurrentData(siteCol);
		List<Object[]> rows;
		try {
			rows = DBManager.query("select orgid from site where siteid = ?", siteId);
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		}
		// A site missing from the SITE table is refused.
		if (rows.isEmpty()) {
			throw new MXApplicationException("iface", "invalidsite", new String[] { siteId });
		}
		String orgId = (String) rows.get(0)[0];
		// Only an organization the message leaves empty is filled in, and only when the object has
		// that column.
		if (struc.isCurrentDataNull(orgCol)) {
			if (mboSet.getMboSetInfo().getMboValueInfo(orgCol) != null) {
				struc.setCurrentData(orgCol, orgId);
			}
		} else if (!orgId.equals(struc.getCurrentData(orgCol))) {
			// A given organization must equal the site's exactly; a difference in case counts as a
			// mismatch.
			throw new MXApplicationException("iface", "siteorgmismatch", new String[] { siteId, struc.getCurrentData(orgCol) });
		}
	}
}
