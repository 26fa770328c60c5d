/*
 * Holds one user's authorization, loaded once by the constructor with three queries: the user's
 * groups (with their all-sites flag and start applications), the sites and organizations those
 * groups reach, and the upper-cased options each application grants. Later calls read these
 * in-memory sets, except getAppLevel, which queries once per application and caches the result,
 * and getReportLimit, which queries on every call. When any group has all sites, ALL goes into
 * both sites and orgs alongside every real site and organization. The SQL-list methods skip ALL
 * and quote the values for use in an in clause.
 */
package psdi.security;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import psdi.mbo.MboConstants;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A user's profile, read at login from GROUPUSER, MAXGROUP (AUTHALLSITES, STARTAPP), SITEAUTH
 * (the sites and organizations of a group) and APPLICATIONAUTH (the options a group has in an
 * application). "&ALL&" in the sites and organizations means every one.
 */
public class Profile implements ProfileRemote
{
    /**
     * Marker that the constructor adds to sites and orgs for all-sites users; sqlList,
     * getSiteCache and getReadableOrgs drop it, while getSites and getOrgs return it as stored.
     */
    public static final String ALL = "&ALL&";

    private UserInfo userInfo;
    /**
     * A TreeSet, so getGroupsString lists each group once and in sorted order.
     */
    private TreeSet<String> groups = new TreeSet<String>();
    /**
     * Becomes true once any of the user's groups has AUTHALLSITES = 1.
     */
    private boolean allSites = false;
    private TreeSet<String> sites = new TreeSet<String>();
    private TreeSet<String> orgs = new TreeSet<String>();
    /**
     * Keys and values are upper-cased on load, so lookups ignore case; an application is present
     * only when at least one of its options is granted.
     */
    private HashMap<String, HashSet<String>> appOptions = new HashMap<String, HashSet<String>>();
    private HashSet<String> startApps = new HashSet<String>();
    /**
     * Cache for getAppLevel, keyed by the upper-cased application name.
     */
    private HashMap<String, Integer> appLevels = new HashMap<String, Integer>();

    public Profile(UserInfo userInfo) throws MXException
    {
        this.userInfo = userInfo;
        DBManager db = DBManager.server();
        try
        {
            for (Object[] r : db.select("select g.groupname, g.authallsites, g.startapp from groupuser u, maxgroup g"
                + " where u.groupname = g.groupname and u.userid = ?", userInfo.getUserName()))
            {
                groups.add((String) r[0]);
                // The |= makes a single all-sites group enough, and a null flag counts as no; for
                // example, flags null, 0 and 1 over three groups give true.
                allSites |= r[1] != null && ((Number) r[1]).intValue() == 1;
                if (r[2] != null)
                    startApps.add((String) r[2]);
            }
            List<Object[]> rows;
            // For all-sites users, every SITE row is also loaded, so sites and orgs hold ALL plus
            // every real id.
            if (allSites)
            {
                sites.add(ALL);
                orgs.add(ALL);
                rows = db.select("select siteid, orgid from site");
            }
            else
                rows = db.select("select a.siteid, coalesce(a.orgid, s.orgid) from siteauth a left outer join site s"
                    + " on a.siteid = s.siteid, groupuser u where a.groupname = u.groupname and u.userid = ?",
                    userInfo.getUserName());
            // Site and org are checked for null separately, so a SITEAUTH row that names only an
            // organization adds just that organization.
            for (Object[] r : rows)
            {
                if (r[0] != null)
                    sites.add((String) r[0]);
                if (r[1] != null)
                    orgs.add((String) r[1]);
            }
            for (Object[] r : db.select("select a.app, a.optionname from applicationauth a, groupuser u"
                + " where a.groupname = u.groupname and u.userid = ?", userInfo.getUserName()))
            {
                // Both the application and the option are upper-cased here to match the
                // upper-cased lookups in the getters.
                String app = ((String) r[0]).toUpperCase();
                if (!appOptions.containsKey(app))
                    appOptions.put(app, new HashSet<String>());
                appOptions.get(app).add(((String) r[1]).toUpperCase());
            }
        }
        catch (SQLException e)
        {
            // A failed query aborts the construction, so no partly loaded profile is returned.
            throw new MXSystemException("system", "sql", e);
        }
    }

    /**
     * The option must be granted first. A null siteid then means any site, ALL demands all-sites
     * authority, and any other site must be covered by all sites or be listed. For example, READ
     * in an application at site S1 is granted when a group grants READ and the user either has all
     * sites or has S1 in sites.
     */
    public boolean getAppOptionAuth(String app, String optionName, String siteid)
    {
        if (app == null)
            return false;
        HashSet<String> options = appOptions.get(app.toUpperCase());
        if (options == null || !options.contains(optionName.toUpperCase()))
            return false;
        if (siteid == null)
            return true;
        if (siteid.equals(ALL))
            return allSites;
        return allSites || sites.contains(siteid);
    }

    public boolean getAppAuth(String app)
    {
        // True when the user holds any option at all in the application.
        return app != null && appOptions.containsKey(app.toUpperCase());
    }

    public HashSet getApps()
    {
        return new HashSet<String>(appOptions.keySet());
    }

    public HashSet getAppOptions(String app)
    {
        HashSet<String> options = app == null ? null : appOptions.get(app.toUpperCase());
        // Always a fresh copy; an unknown or null application gives an empty set.
        return options == null ? new HashSet<String>() : new HashSet<String>(options);
    }

    public HashSet getGroupStartApps()
    {
        // Returns the field itself, so a caller's changes show up in this profile.
        return startApps;
    }

    /**
     * The user's groups as an SQL list: ('G1','G2').
     */
    public String getGroupsString()
    {
        return sqlList(groups);
    }

    private static String sqlList(TreeSet<String> values)
    {
        StringBuffer b = new StringBuffer("(");
        for (String v : values)
        {
            if (v.equals(ALL))
                continue;
            // The comma is written only after the first value, and single quotes are doubled;
            // groups A and O'B give ('A','O''B').
            b.append(b.length() > 1 ? "," : "").append("'").append(v.replace("'", "''")).append("'");
        }
        // With no values (or only ALL) the result is (''), which keeps an in clause syntactically
        // valid.
        return b.length() == 1 ? "('')" : b.append(")").toString();
    }

    public boolean oneGroupHasAllSites()
    {
        return allSites;
    }

    public TreeSet getSites()
    {
        // The stored set, ALL included for all-sites users.
        return sites;
    }

    public String getSitesString()
    {
        return sqlList(sites);
    }

    public String getDefaultSite()
    {
        return userInfo.getUserLoginDetails().getDefaultSite();
    }

    public TreeSet getOrgs()
    {
        return orgs;
    }

    public String getOrgsString()
    {
        return sqlList(orgs);
    }

    public HashSet<String> getSiteCache(UserInfo userInfo)
    {
        // A copy of the sites with ALL removed.
        HashSet<String> s = new HashSet<String>(sites);
        s.remove(ALL);
        return s;
    }

    /**
     * The site/org type (MboConstants.SYSTEM, SITE, ORG, ...) of the application's main object.
     */
    public int getAppLevel(String app) throws MXException
    {
        if (app == null)
            return 0;
        // A cached level skips the query; a miss stores whatever comes out, including 0.
        Integer level = appLevels.get(app.toUpperCase());
        if (level == null)
        {
            level = 0;
            try
            {
                // Finds the MAXOBJECT row of the application's main table, comparing the
                // application name in upper case.
                List<Object[]> r = DBManager.query("select o.siteorgtype from maxapps a,"
                    + " maxobject o where upper(a.app) = ? and o.objectname = a.maintbname", app.toUpperCase());
                // An unknown application or a null SITEORGTYPE leaves 0.
                if (!r.isEmpty() && r.get(0)[0] != null)
                    level = siteOrgType((String) r.get(0)[0]);
            }
            catch (SQLException e)
            {
                throw new MXSystemException("system", "sql", e);
            }
            appLevels.put(app.toUpperCase(), level);
        }
        return level;
    }

    /**
     * The highest report limit of the name over the user's groups (the MAXGROUP column of that
     * name), or null when no group sets one.
     */
    public Integer getReportLimit(String limitName) throws MXException
    {
        try
        {
            // The name must match a real MAXGROUP column, compared without case, before it is put
            // into the SQL; the column's own spelling c[0] is used there.
            for (Object[] c : DBManager.server().columns("MAXGROUP"))
                if (((String) c[0]).equalsIgnoreCase(limitName))
                {
                    // MAX over the user's groups ignores nulls, so the result is null only when no
                    // group sets the limit.
                    Object v = DBManager.query("select max(g." + c[0] + ") from maxgroup g, groupuser u"
                        + " where u.groupname = g.groupname and u.userid = ?", userInfo.getUserName()).get(0)[0];
                    return v == null ? null : ((Number) v).intValue();
                }
            // A name that matches no MAXGROUP column also gives null.
            return null;
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    /**
     * The number of a MAXOBJECT.SITEORGTYPE name: SYSTEM 0, SITE 1, ORG 2, ITEMSET 3, COMPANYSET 4.
     */
    public static int siteOrgType(String type)
    {
        // The array index is the number, so "org" gives 2; an unknown or null name falls through
        // to 0.
        String[] names = { "SYSTEM", "SITE", "ORG", "ITEMSET", "COMPANYSET" };
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(type))
                return i;
        return 0;
    }

    public boolean siteLevelApp(String app) throws MXException
    {
        // Compares with MboConstants.SITE, so the numbering in siteOrgType has to agree with those
        // constants.
        return getAppLevel(app) == MboConstants.SITE;
    }

    public boolean orgLevelApp(String app) throws MXException
    {
        return getAppLevel(app) == MboConstants.ORG;
    }

    /**
     * The sites whose records the user may read in the application.
     */
    public TreeSet getReadableSites(String app)
    {
        TreeSet<String> s = new TreeSet<String>();
        // READ checked with a null site passes for any site, so this set is empty without READ and
        // otherwise holds all of the user's sites.
        if (getAppOptionAuth(app, "READ", null))
            s.addAll(getSiteCache(userInfo));
        return s;
    }

    public TreeSet getReadableOrgs(String app)
    {
        TreeSet<String> o = new TreeSet<String>();
        if (getAppOptionAuth(app, "READ", null))
        {
            o.addAll(orgs);
            o.remove(ALL);
        }
        return o;
    }

    public HashSet<String> getAppSiteOrgs(String app)
    {
        return new HashSet<String>(getReadableSites(app));
    }

    public HashSet<String> getAppSiteOrgs(String app, int type)
    {
        // Type 2 or 11 gives organization ids and every other type gives site ids, so callers must
        // know which kind they get back.
        return type == 2 || type == 11 ? new HashSet<String>(getReadableOrgs(app)) : getAppSiteOrgs(app);
    }

    public String getInsertSite()
    {
        // The insert site is read from UserInfo itself, while the other defaults come from its
        // login details.
        return userInfo.getInsertSite();
    }

    public String getInsertOrg()
    {
        return userInfo.getUserLoginDetails().getInsertOrg();
    }

    public String getDefaultOrg()
    {
        return userInfo.getUserLoginDetails().getDefaultOrg();
    }

    public String getInsertCompanySet()
    {
        return userInfo.getUserLoginDetails().getInsertCompanySet();
    }

    public String getDefaultStoreroom()
    {
        return userInfo.getUserLoginDetails().getDefaultStoreroom();
    }

    public String getDefaultRepairFacility()
    {
        return userInfo.getUserLoginDetails().getDefaultRepairFacility();
    }

    public String getDefaultRepairFacilitySite()
    {
        return userInfo.getUserLoginDetails().getDefaultRepairFacilitySite();
    }
}
