/*
 * Builds SQL where-clause fragments that limit queries to the sites, organizations, item sets and
 * company sets a user may read. The small helpers bind one value into an equality clause through
 * SqlFormat. The larger builders ask the user's profile whether all sites are readable and, if
 * not, compose subqueries over siteauth and groupuser. getSiteOrgWhere is the central path: it may
 * reuse a clause cached on the MboSet, reads mxe.db.UseSiteListInQuery to choose between a literal
 * id list from getSiteIDs, an uncorrelated in-subquery or a correlated exists, then wraps the
 * pieces by restriction type. The getSiteFilter and getOrgFilter strings carry :1 for the user and
 * :2 for the app, which callers bind before formatting.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import psdi.app.signature.MaxAppsInfo;
import psdi.app.signature.SignatureCache;
import psdi.iface.mos.ObjectStructureCache;
import psdi.security.ProfileRemote;
import psdi.security.SecurityServiceRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This class contains the APIs to set any site or org restrictions
 * for performing an operation against a table.
 */
public class SiteOrgRestriction
{
	/**
	 * Creates the site string.
	 */
	public static String getSiteRestrictionClause(UserInfo u, String siteID) throws MXException, RemoteException
	{
		// A null site id yields an empty clause instead of a comparison against null.
		if (siteID == null)
			return ("");

		SqlFormat sqf = new SqlFormat(u, "siteid = :1");
		// The value is tied to the SITE.SITEID attribute, so format() renders it according to that
		// attribute's type rather than as raw text.
		sqf.setObject(1, "SITE", "SITEID", siteID);
		return (sqf.format());
	}

	/**
	 * Creates the org string.
	 */
	public static String getOrgRestrictionClause(UserInfo u, String orgID) throws MXException, RemoteException
	{
		if (orgID == null)
			return ("");

		SqlFormat sqf = new SqlFormat(u, "orgid = :1");
		sqf.setObject(1, "ORGANIZATION", "ORGID", orgID);
		return (sqf.format());
	}

	/**
	 * Creates the item set string.
	 */
	public static String getItemSetClause(UserInfo u, String itemSGetID) throws MXException, RemoteException
	{
		if (itemSGetID == null)
			return ("");

		SqlFormat sqf = new SqlFormat(u, "itemsetid = :1");
		// Item set ids are typed by SETS.SETID, the same attribute used for company sets.
		sqf.setObject(1, "SETS", "SETID", itemSGetID);
		return (sqf.format());
	}

	/**
	 * Creates the company set string.
	 */
	public static String getCompanySetClause(UserInfo u, String companySetID) throws MXException, RemoteException
	{
		if (companySetID == null)
			return ("");

		SqlFormat sqf = new SqlFormat(u, "companysetid = :1");
		sqf.setObject(1, "SETS", "SETID", companySetID);
		return (sqf.format());
	}

	/**
	 * Creates the set string (3 = item set, 4 = company set).
	 */
	public static String getSetClause(UserInfo u, String itemSetID, String companySetID, int setOwnerType) throws MXException, RemoteException
	{
		// The empty clause is returned only when the id matching the owner type is null; the other
		// id is ignored.
		if ((setOwnerType == MboConstants.ITEMSET) && (itemSetID == null))
			return ("");

		if ((setOwnerType == MboConstants.COMPANYSET) && (companySetID == null))
			return ("");

		// The column is the plain setid, unlike the itemsetid and companysetid columns of the two
		// methods above.
		SqlFormat sqf = new SqlFormat(u, "setid = :1");

		if (setOwnerType == MboConstants.ITEMSET)
			sqf.setObject(1, "SETS", "SETID", itemSetID);
		if (setOwnerType == MboConstants.COMPANYSET)
			sqf.setObject(1, "SETS", "SETID", companySetID);

		return (sqf.format());
	}

	/**
	 * Creates the item set where clause restricted to the user's authorized organizations.
	 */
	public static String getItemSetWhere(ProfileRemote p, boolean lookup, String app, UserInfo ui) throws MXException
    {
		if (p == null)
			return ("");

		String where = "";
		try
		{
			// Starts from whether any of the user's groups grants all sites; a non-empty app
			// replaces that with the app's READ option check on &ALL&.
			boolean allSites = p.oneGroupHasAllSites();
			if (app != null && !app.equals(""))
				allSites = p.getAppOptionAuth(app, "READ", "&ALL&");

			// Lookups ignore the app's readable orgs and only require the set's organization to
			// appear in siteauth for one of the user's groups; :1 is the user name.
			if (lookup)
			{
				if (!allSites)
				{
					String query = " itemsetid in (select setid from sets a , organization b where a.setid = b.itemsetid and b.orgid in (select orgid from siteauth a,groupuser b  where a.groupname=b.groupname and b.userid = :1))";
					SqlFormat sqf = new SqlFormat(query);
					sqf.setObject(1, "GROUPUSER", "USERID", ui.getUserName());
					where = sqf.format();
				}
				return (where);
			}

			// get the orgs which I have rights to for this app
			TreeSet orgs = null;
			// For org-level apps an empty or null readable-org set gives " 1=2 ", which matches no
			// rows; the set itself is only checked, not used in the clause.
			if (p.orgLevelApp(app))
			{
				orgs = p.getReadableOrgs(app.toUpperCase());
				if (orgs == null || orgs.isEmpty())
				{
					where = " 1=2 ";
					return (where);
				}
			}

			if (!allSites)
			{
				// getOrgFilter is correlated to alias o, so a set qualifies when at least one
				// organization using it as item set is authorized for this user and app.
				String query = "itemsetid in (select setid from sets s " + ", organization o where s.setid = o.itemsetid and exists (" + getOrgFilter("o") + "))";

				SqlFormat sqf = new SqlFormat(query);
				sqf.setObject(1, "GROUPUSER", "USERID", ui.getUserName());
				sqf.setObject(2, "applicationauth", "APP", app);

				where = sqf.format();
			}
			return (where);

		}
		catch (Exception e)
		{
			// Any failure, including remote errors, surfaces as the system/siteorgproblem
			// application exception with the cause attached.
			throw new MXApplicationException("system", "siteorgproblem", e);
		}
    }

	/**
	 * Follows the same steps as getItemSetWhere, but against the companysetid column and
	 * organization.companysetid.
	 */
	public static String getCompanySetWhere(ProfileRemote p, boolean lookup, String app, UserInfo ui) throws MXException
    {
		if (p == null)
			return ("");

		String where = "";
		try
		{
			boolean allSites = p.oneGroupHasAllSites();
			if (app != null && !app.equals(""))
				allSites = p.getAppOptionAuth(app, "READ", "&ALL&");

			if (lookup)
			{
				if (!allSites)
				{
					String query = " companysetid in (select setid from sets a , organization b where a.setid = b.companysetid and b.orgid in (select orgid from siteauth a,groupuser b  where a.groupname=b.groupname and b.userid = :1))";
					SqlFormat sqf = new SqlFormat(query);
					sqf.setObject(1, "GROUPUSER", "USERID", ui.getUserName());
					where = sqf.format();
				}
				return (where);
			}

			// get the orgs which I have rights to for this app
			TreeSet orgs = null;
			// Same short circuit as for item sets: an org-level app with no readable orgs gets "
			// 1=2 ".
			if (p.orgLevelApp(app))
			{
				orgs = p.getReadableOrgs(app.toUpperCase());
				if (orgs.isEmpty())
				{
					where = " 1=2 ";
					return (where);
				}
			}

			if (!allSites)
			{
				String query = " companysetid in (select setid from sets s " + ", organization o where s.setid = o.companysetid and exists (" + getOrgFilter("o") + "))";

				SqlFormat sqf = new SqlFormat(query);
				sqf.setObject(1, "GROUPUSER", "USERID", ui.getUserName());
				sqf.setObject(2, "applicationauth", "APP", app);

				where = sqf.format();
			}
			return (where);
		}
		catch (Exception e)
		{
			throw new MXApplicationException("system", "siteorgproblem", e);
		}
    }

    /**
     * Creates the site/org string.
     */
	public static String getSiteOrgWhere(int type, ProfileRemote p, boolean lookup, String app, UserInfo ui, String parentTableAlias) throws MXException
	{
		// With no MboSet there is no cached clause, and isMainObjectForApp returns false unless
		// app is null, so the site-list paths need a null app here.
		return getSiteOrgWhere(null, type, p, lookup, app, ui, parentTableAlias);
    }

    /**
     * Creates the site/org string using the MboSet passed in, if available.
     * Currently, the method first checks the MboSet for a cached qbesiteauthorization.
     * If one if found, it returns it.  Next, it checks and confirms the current App.
     * If the table name and app name map, then it gets a list of site ids that user
     * is authorized for.  Otherwise it gets site authorization in the traditional way
     *
     * @param	mboSet	If a mboSet is passed, it will use for caching
     */
    public static String getSiteOrgWhere(MboSet mboSet, int type, ProfileRemote p, boolean lookup, String app, UserInfo ui, String parentTableAlias) throws MXException
    {
        // Records whether siteWhere is a list or uncorrelated subquery to be wrapped as "siteid in
        // (...)" instead of "exists (...)".
        boolean useInSubselect = false;
        if (p == null)
			return ("");

		String where = "";
		try
		{
            String siteWhere = null;
            String orgWhere = null;

			boolean allSites = p.oneGroupHasAllSites();
			// Type 9 skips the app-level READ check, so only oneGroupHasAllSites decides.
			if (app != null && !app.equals("") && type != 9)
				allSites = p.getAppOptionAuth(app, "READ", "&ALL&");

			if (lookup)
			{
				if (!allSites)
				{
					// select from authsite for sites
					if ((type == 1) || (type == 5) || (type == 9) || (type == 10)) {
                        // A cached "1=2" only marks the set as needing no fetch and building
                        // continues; any other cached value is returned as-is, skipping the type
                        // wrapping below.
                        if (mboSet != null) {
                            String qbeSiteAuthorization = mboSet.getQbeSiteAuthorization();

                            if ((qbeSiteAuthorization != null) && qbeSiteAuthorization.equals("1=2")) {
                                mboSet.setNoNeedtoFetchFromDB(true);
                            } else if (qbeSiteAuthorization != null) {
                                return qbeSiteAuthorization;
                            }
                        }
                        // The property defaults to "0"; only "1" on the app's main object switches
                        // to a literal site id list.
                        String useSiteList = MXServer.getMXServer().getProperty("mxe.db.UseSiteListInQuery","0");
                        if (useSiteList != null && useSiteList.equals("1") && isMainObjectForApp(mboSet,app))
                        {
                        	// Use (siteid in (list)) if mxe.db.UseSiteListInQuery=1
                            useInSubselect = true;
                            siteWhere = getSiteIDs(app,ui,type,parentTableAlias);
                        }
                        else
                        {
    						// Correlated to the parent alias's siteid, so it only works inside the
    						// exists wrapper used below.
    						String query = " select siteid from siteauth a,groupuser b  where a.groupname=b.groupname  and b.userid = :1 and a.siteid = " + parentTableAlias + ".siteid";
    						SqlFormat sqf = new SqlFormat(query);
    						sqf.setObject(1, "GROUPUSER", "USERID", ui.getUserName());
    						siteWhere = sqf.format();
                        }
                    }

					// select from authsite for orgs
					if ((type == 2) || (type == 10) || (type == 9) || (type == 11))
					{
						// Org restriction is needed by types 2, 9, 10 and 11, and is always a
						// correlated subquery.
						String query = " select orgid from siteauth a,groupuser b  where a.groupname=b.groupname  and b.userid = :1 and a.orgid = " + parentTableAlias + ".orgid ";
						SqlFormat sqf = new SqlFormat(query);
						sqf.setObject(1, "GROUPUSER", "USERID", ui.getUserName());
						orgWhere = sqf.format();
					}
				}
			}
			else
			{
				// restrict to the sites/orgs the app may read
				int appType = p.getAppLevel(app);
				// An app level of 0 means no site or org restriction at all.
				if (appType == 0)
					return ("");

				TreeSet sites = new TreeSet();
				TreeSet orgs = null;
				// Site-level apps are checked before org-level ones, so at most one of the two
				// empty checks applies.
				if (p.siteLevelApp(app))
				{
					sites = p.getReadableSites(app.toUpperCase());
					if (sites.isEmpty())
					{
						where = " 1=2 ";
						return (where);
					}
				}
				else if (p.orgLevelApp(app))
				{
					orgs = p.getReadableOrgs(app.toUpperCase());
					if (orgs == null || orgs.isEmpty())
					{
						where = " 1=2 ";
						return (where);
					}
				}

				if (!allSites)
				{
                    if (mboSet != null) {
                        String qbeSiteAuthorization = mboSet.getQbeSiteAuthorization();

                        if ((qbeSiteAuthorization != null) && qbeSiteAuthorization.equals("1=2")) {
                            mboSet.setNoNeedtoFetchFromDB(true);
                        } else if (qbeSiteAuthorization != null) {
                            return qbeSiteAuthorization;
                        }
                    }
                    String useSiteList = MXServer.getMXServer().getProperty("mxe.db.UseSiteListInQuery","0");
                    // Unlike the branch below, this list path is taken for any type; for types 2
                    // and 11 the switch then ignores siteWhere.
                    if (useSiteList != null && useSiteList.equals("1") && isMainObjectForApp(mboSet,app))
                    {
                    	// Use (siteid in (list)) if mxe.db.UseSiteListInQuery=1
                        useInSubselect = true;
                        siteWhere = getSiteIDs(app,ui,type,parentTableAlias);
                    }
                    else if ((type == 1) || (type == 5) || (type == 9) || (type == 10)) {
                    	//If mxe.db.UseSiteListInQuery=2, it means use siteid in (subquery) when appropriate
                    	boolean useSiteIdInSubselect = (useSiteList != null && useSiteList.equals("2") && isMainObjectForApp(mboSet,app));
    					useInSubselect = useSiteIdInSubselect;
                    	String query = getSiteFilter(parentTableAlias,useInSubselect);
						SqlFormat sqf = new SqlFormat(query);
						sqf.setObject(1, "GROUPUSER", "USERID", ui.getUserName());
						sqf.setObject(2, "applicationauth", "APP", app);
						siteWhere = sqf.format();
                    }

					// Both placeholders are bound here, user name to :1 and app to :2, matching
					// getOrgFilter's text.
					if ((type == 2) || (type == 10) || (type == 9) || (type == 11))
					{
						String query = getOrgFilter(parentTableAlias);
						SqlFormat sqf = new SqlFormat(query);
						sqf.setObject(1, "GROUPUSER", "USERID", ui.getUserName());
						sqf.setObject(2, "applicationauth", "APP", app);

						orgWhere = sqf.format();
					}
				}
			}

			// Wraps the pieces by type. For example, type 9 with useInSubselect false gives "
			// (siteid is null or exists (S)) and (orgid is null or exists (O))". Types 5, 9 and 10
			// use unqualified siteid and orgid columns, while type 1 qualifies with the parent
			// alias.
			switch (type)
			{
				case 1:
					if (!allSites)
					{
                        if (useInSubselect) {
                            	// getSiteIDs signals no authorized sites with a string containing
                            	// "1=2"; detecting it here avoids producing "siteid in (1=2 ...)".
                            	if (siteWhere == null || siteWhere.indexOf("1=2") != -1)
                            		where = " 1=2 /* no authorized sites */";
                            	else
                            		where = " " + parentTableAlias + ".siteid in (" + siteWhere + ")";
                        } else {
                            where = " exists (" + siteWhere + ")";
                        }
					}
					break;

				case 2:
					if (!allSites)
						where = " exists (" + orgWhere + ")";
					break;

				case 5:
					if (!allSites)
					{
						StringBuffer strb = new StringBuffer();
						// Type 5 also admits rows that have neither an org nor a site.
						strb.append(" ((orgid is null and siteid is null) or ");
						if (useInSubselect) {
							if (siteWhere == null || siteWhere.indexOf("1=2") != -1)
								strb.append("1=2)");
							else
								strb.append("siteid in (" + siteWhere + "))");
						} else {
							strb.append("exists (" + siteWhere + "))");
						}
						where = strb.toString();
					}
					break;

				case 9:
					if (!allSites)
					{
						StringBuffer strb = new StringBuffer();
						strb.append(" (siteid is null or");
						if (useInSubselect) {
							if (siteWhere == null || siteWhere.indexOf("1=2") != -1)
								strb.append(" 1=2 )");
							else
								strb.append(" siteid in (" + siteWhere + "))");
						} else {
							strb.append(" exists (" + siteWhere + "))");
						}

						// Type 9 admits rows whose site or org is null, each part tested
						// separately.
						strb.append(" and (orgid is null or exists (");
						strb.append(orgWhere);
						strb.append("))");
						where = strb.toString();
					}
					break;

				case 10:
					if (!allSites)
					{
						StringBuffer strb = new StringBuffer();
						strb.append(" (siteid is null or");
						if (useInSubselect) {
							if (siteWhere == null || siteWhere.indexOf("1=2") != -1)
								strb.append(" 1=2 )");
							else
								strb.append(" siteid in (" + siteWhere + "))");
						} else {
							strb.append(" exists (" + siteWhere + "))");
						}
						
						// Type 10 lets the site be null but always requires an authorized org.
						strb.append(" and  exists (");
						strb.append(orgWhere);
						strb.append(")");
						where = strb.toString();
					}
					break;

				case 11:
					if (!allSites)
						where = " (orgid is null or exists (" + orgWhere + "))";
					break;

				// Any other type yields an empty string, meaning no restriction.
				default:
					break;
			}

			return (where);
		}
		catch (Throwable e)
		{
			// Catches Throwable, so even runtime errors become the siteorgproblem exception.
			throw new MXApplicationException("system", "siteorgproblem", e);
		}
	}

    /**
     * Creates the site filter string.
     */
	public static String getSiteFilter(String queryTableName)
	{
		// Two branches joined by union all. A group with independent = 1 counts only if that same
		// group grants the app in applicationauth. A group with independent = 0 counts if any of
		// the user's non-independent groups grants the app. Each branch is correlated to
		// queryTableName.siteid; :1 appears three times and :2 twice.
		String siteStr = ""
			+ "(select siteid from siteauth a1,groupuser b1,maxgroup m1,applicationauth  t1  where  "
			+ "b1.userid = :1   and b1.groupname=a1.groupname  and b1.groupname=m1.groupname and m1.independent = 1  and "
			+ "a1.groupname = t1.groupname and  t1.app = :2 and a1.siteid = " + queryTableName
			+ ".siteid ) "
			+ " union all "
			+ "(select siteid from siteauth a,groupuser b,maxgroup m " + " where  b.userid = :1   and b.groupname=a.groupname "
			+ " and b.groupname=m.groupname and m.independent = 0 " + " and  a.siteid = " + queryTableName
			+ ".siteid and ( exists (select 1 from  maxgroup m2,applicationauth c,groupuser d where "
			+ " d.userid = :1 and d.groupname = m2.groupname and d.groupname = c.groupname and "
			+ " m2.independent = 0 and c.app = :2))) ";

		return siteStr;

    }

    /**
     * Creates the site filter string. Can make this a query for use as:
     * and (site in (select site from siteauth where...
     * instead of
     * and exists (select site from siteauth where site = query.site and..
     */
	public static String getSiteFilter(String queryTableName, boolean new_query)
	{
		// false keeps the correlated form; true returns the uncorrelated list of site ids.
		if (!new_query)
			return getSiteFilter(queryTableName);

		// Same two branches as the correlated form but with no siteid correlation and with an
		// extra outer parenthesis, so callers can write "siteid in (...)".
		String siteStr = ""
			+ "("
			+ "( select a1.siteid from siteauth a1, groupuser b1, maxgroup m1, applicationauth t1 "
			+ "where b1.userid = :1 and b1.groupname = a1.groupname "
			+ "and b1.groupname = m1.groupname and m1.independent = 1  "
			+ "and a1.groupname = t1.groupname and t1.app = :2) "
			+ "union all "
			+ "( select a.siteid from siteauth a, groupuser b, maxgroup m  "
			+ "where b.userid = :1 and b.groupname = a.groupname "
			+ "and b.groupname = m.groupname and m.independent = 0  "
			+ "and ( exists ( "
			+ "select 1 from maxgroup m2, applicationauth c, groupuser d  "
			+ "where d.userid = :1 and d.groupname = m2.groupname "
			+ "and d.groupname = c.groupname and m2.independent = 0 and c.app = :2))))";

		return siteStr;
    }

    /**
     * Creates the quoted list of authorized site ids.
     */
	public static String getSiteIDs(String app, UserInfo ui, int type, String queryTableName) throws MXException, RemoteException
	{
        // The site source depends on app: with none, the profile's site cache; otherwise
        // getAppSiteOrgs. The result is a comma-separated list of quoted ids escaped by
        // SqlFormat.getSQLString, meant to sit inside "siteid in (...)".
        SqlFormat sqf = null;
        if (app == null || app.length() == 0)
        {
    		SecurityServiceRemote ss = (SecurityServiceRemote)MXServer.getMXServer().lookup("SECURITY");
    		ProfileRemote p = ss.getProfile(ui);
    		HashSet<String> sites = p.getSiteCache(ui);
    		// An empty set gives this marker, which getSiteOrgWhere detects by searching for
    		// "1=2".
    		if (sites.isEmpty())
    			return ("1=2 /* no sites authorized */");
            StringBuffer strb = null;
            int i=0;
            for (Iterator it=sites.iterator(); it.hasNext();)
            {
            	i++;
            	if (strb == null)
            		strb = new StringBuffer();
            	else if (i == 900 && isSiteLevel(type)) 
            	{
            		strb.append(") or " + queryTableName + ".siteid in (");
            		i=0;
            	}
            	else
            		strb.append(",");
            	strb.append("'");
            	strb.append(SqlFormat.getSQLString((String)it.next()));
            	strb.append("'");
            }
            return strb.toString();
        }

		SecurityServiceRemote ss = (SecurityServiceRemote)MXServer.getMXServer().lookup("SECURITY");
		ProfileRemote p = ss.getProfile(ui);
        HashSet<String> sites = null;
        // Type 1 uses the single-argument getAppSiteOrgs; other types pass the type on.
        if (type == 1)
        	sites = p.getAppSiteOrgs(app);
        else
        	sites = p.getAppSiteOrgs(app, type);
		if (sites.isEmpty())
			return ("1=2 /* no sites authorized */");
        StringBuffer strb = null;
        int i=0;
        // The ids come from a HashSet, so their order in the list is not fixed between calls.
        for (Iterator it=sites.iterator(); it.hasNext();)
        {
        	if (strb == null)
        		strb = new StringBuffer();
			else if (i == 900 && isSiteLevel(type)) 
        	{
        		strb.append(") or " + queryTableName + ".siteid in (");
        		i=0;
        	}
			else
        		strb.append(",");
    		strb.append("'");
    		strb.append(SqlFormat.getSQLString((String)it.next()));
        	strb.append("'");
        	i++;
        }
        return strb.toString();
    }


    /**
     * Creates the org filter string.
     */
	public static String getOrgFilter(String queryTableName)
	{
		String orgStr;

		// The org counterpart of getSiteFilter, correlated on queryTableName.orgid, with the same
		// independent and non-independent branches and the same :1 and :2 placeholders.
		orgStr = ""
			+ "(select orgid from siteauth a1,groupuser b1,maxgroup m1,applicationauth  t1  where  "
			+ "b1.userid = :1   and b1.groupname=a1.groupname  and b1.groupname=m1.groupname and m1.independent = 1  and "
			+ "a1.groupname = t1.groupname and  t1.app = :2 and a1.orgid = " + queryTableName + ".orgid ) "
			+ " union all "
			+ "(select orgid from siteauth a,groupuser b,maxgroup m " + " where  b.userid = :1   and b.groupname=a.groupname  "
			+ "and b.groupname=m.groupname and m.independent = 0 " + " and a.orgid = " + queryTableName + ".orgid   "
			+ "and ( exists (select 1 from  maxgroup m2,applicationauth c," + "groupuser d where "
			+ " d.userid = :1 and d.groupname = m2.groupname and d.groupname = " + "c.groupname and "
			+ " m2.independent = 0 and c.app = :2))) ";

		return (orgStr);
	}

	public static String getSiteLookupFilter(MboRemote objectmbo) throws MXException, RemoteException
    {
    	// A null domain means no synonymdomain correlation is added.
    	return getSiteLookupFilter(objectmbo, null);
	}

	public static String getSiteLookupFilter(MboRemote objectmbo, ALNDomain domain) throws MXException, RemoteException
    {
		// Profile and parent app both come from the mbo's own set; a non-empty parent app replaces
		// the all-sites answer with its READ &ALL& option.
		boolean allSites = objectmbo.getThisMboSet().getProfile().oneGroupHasAllSites();
		String app = objectmbo.getThisMboSet().getParentApp();
		if (app != null && !app.equals(""))
			allSites = objectmbo.getThisMboSet().getProfile().getAppOptionAuth(app, "READ", "&ALL&");
		// "(1=1)" is returned when all sites are readable, so the result can always be joined with
		// "and".
		String siteStr = "(1=1)";
		if (!allSites)
		{
			String query = " select siteid from siteauth a,groupuser b  " + "where a.groupname=b.groupname and b.userid = :1 ";
			// For a SynonymDomain the subquery is also correlated to synonymdomain.siteid, so the
			// enclosing query must have synonymdomain in scope.
			if ((domain != null) && ((Object) domain instanceof SynonymDomain))
			{
				query = query + " and synonymdomain.siteid = a.siteid ";
			}
			SqlFormat sqf = new SqlFormat(query);
			sqf.setObject(1, "GROUPUSER", "USERID", objectmbo.getUserInfo().getUserName());

			// The siteid column is left unqualified, so it binds to whatever table the caller's
			// query uses.
			siteStr = " siteid in (" + sqf.format() + ")";

		}
		return (siteStr);
	}

	public static String getOrgLookupFilter(MboRemote objectmbo) throws MXException, RemoteException
    {
    	return getOrgLookupFilter(objectmbo, null);
	}

	public static String getOrgLookupFilter(MboRemote objectmbo, ALNDomain domain) throws MXException, RemoteException
    {
		// Same all-sites decision as getSiteLookupFilter, producing an orgid restriction instead.
		boolean allSites = objectmbo.getThisMboSet().getProfile().oneGroupHasAllSites();
		String app = objectmbo.getThisMboSet().getParentApp();
		if (app != null && !app.equals(""))
			allSites = objectmbo.getThisMboSet().getProfile().getAppOptionAuth(app, "READ", "&ALL&");
		String orgStr = "(1=1)";
		if (!allSites)
		{
			String query = " select orgid from siteauth a,groupuser b  " + "where a.groupname=b.groupname and b.userid = :1 ";
			if ((domain != null) && ((Object) domain instanceof SynonymDomain))
			{
				// As for sites, a SynonymDomain ties the subquery to synonymdomain.orgid.
				query = query + " and synonymdomain.orgid = a.orgid ";
			}
			SqlFormat sqf = new SqlFormat(query);
			sqf.setObject(1, "GROUPUSER", "USERID", objectmbo.getUserInfo().getUserName());

			orgStr = " orgid in (" + sqf.format() + ")";

		}
		return (orgStr);
	}

    /**
     * Returns whether the set is the main object of the given app.
     */
    private static boolean isMainObjectForApp(MboSetRemote mboSet,String app) throws MXException, RemoteException
    {
    	// No app given: treat it as the main object
    	if (app == null)
    		return true;
    	
    	// A null set with a non-null app is not treated as the main object, which rules out the
    	// site-list paths in getSiteOrgWhere.
    	if (mboSet == null)
    		return false;
    	
    	// Owned (child) sets are never the main object
    	if (mboSet.getOwner() != null)
    		return false;
    	
    	// The app type from the signature cache picks the test: "OS" compares the set name with
    	// the object structure's primary object, "WC" and "APP" answer false, and any other type
    	// queries maxapps.
    	SignatureCache signatureCache = (SignatureCache) MXServer.getMXServer().getFromMaximoCache("SIGNATURE");
        MaxAppsInfo mai = signatureCache.getMaxAppsCache(app.toUpperCase());
        
        String type = mai.getAppType();
        if (type.equals("OS"))
        {
        	String primaryTable = ObjectStructureCache.getInstance().getMosInfo(app).getPrimaryMosDetailInfo().getObjectName();
        	return mboSet.getName().equals(primaryTable);
        }
        else if (type.equals("WC") || type.equals("APP"))
        {
        	return false;
        }
        else
        {            	
        	// Main object if the app's main table is this object's table
        	MXServer mxServer = MXServer.getMXServer();
        	MboSetRemote maxApps = mxServer.getMboSet("maxapps",mboSet.getUserInfo());

        	// Matches when the app's maintbname equals the entity name registered in maxobject for
        	// this set's object name.
        	SqlFormat sqf = new SqlFormat("app=:1 and maintbname in (select entityname from maxobject where objectname=:2)");
        	sqf.setObject(1,"maxapps","app",app);
        	sqf.setObject(2,"maxobject","objectname",mboSet.getName());

        	maxApps.setWhere(sqf.format());
        	// reset runs the new where clause; a non-empty result means the app's main table is
        	// this object's table.
        	maxApps.reset();
        	
        	return !maxApps.isEmpty();
        }
    }
    
	/**
	 * Only types 2 and 11 are org-level; all others, including unknown values, count as
	 * site-level, which getSiteIDs uses to decide whether to split long lists.
	 */
	static boolean isSiteLevel(int type) throws MXException, RemoteException {
		switch (type) {
		case 1:
			return true;
		case 2:
			return false;
		case 5:
			return true;
		case 9:
			return true;
		case 10:
			return true;
		case 11:
			return false;
		default:
			return true;
		}
	}
        
}
