/*
 * Remote view of a user's authorization, implemented by Profile: option checks per application and
 * site, the user's groups, sites and organizations as sets or as SQL lists, the site/org level of
 * applications, and the user's defaults for new records.
 */
package psdi.security;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.TreeSet;

import psdi.util.MXException;

/**
 * What a user may do: the user's groups, their sites and organizations and the options they
 * grant in each application.
 */
public interface ProfileRemote
{
    /**
     * A null siteid asks only whether the option is granted at all; ALL asks for all-sites
     * authority.
     */
    public boolean getAppOptionAuth(String app, String optionName, String siteid) throws MXException, RemoteException;

    public Integer getReportLimit(String limitName) throws MXException, RemoteException;

    public boolean getAppAuth(String app) throws MXException, RemoteException;

    public HashSet getApps() throws MXException, RemoteException;

    public HashSet getAppOptions(String app) throws MXException, RemoteException;

    public HashSet getGroupStartApps() throws MXException, RemoteException;

    /**
     * These string forms are parenthesised, quoted lists for an SQL in clause, and ('') when
     * empty.
     */
    public String getGroupsString() throws MXException, RemoteException;

    public boolean oneGroupHasAllSites() throws MXException, RemoteException;

    /**
     * In Profile, getSites and getOrgs return the stored sets, ALL included.
     */
    public TreeSet getSites() throws MXException, RemoteException;

    public TreeSet getOrgs() throws MXException, RemoteException;

    public String getSitesString() throws MXException, RemoteException;

    public String getDefaultSite() throws MXException, RemoteException;

    public String getOrgsString() throws MXException, RemoteException;

    public HashSet<String> getSiteCache(UserInfo userInfo) throws MXException, RemoteException;

    /**
     * Levels follow Profile.siteOrgType, from 0 for system to 4 for company set.
     */
    public int getAppLevel(String app) throws MXException, RemoteException;

    public boolean siteLevelApp(String app) throws MXException, RemoteException;

    public boolean orgLevelApp(String app) throws MXException, RemoteException;

    public TreeSet getReadableSites(String app) throws MXException, RemoteException;

    public TreeSet getReadableOrgs(String app) throws MXException, RemoteException;

    public HashSet<String> getAppSiteOrgs(String app) throws MXException, RemoteException;

    /**
     * Type 2 or 11 gives organizations; any other type gives sites.
     */
    public HashSet<String> getAppSiteOrgs(String app, int type) throws MXException, RemoteException;

    public String getInsertSite() throws MXException, RemoteException;

    public String getInsertOrg() throws MXException, RemoteException;

    public String getDefaultOrg() throws MXException, RemoteException;

    public String getInsertCompanySet() throws MXException, RemoteException;

    public String getDefaultStoreroom() throws MXException, RemoteException;

    public String getDefaultRepairFacility() throws MXException, RemoteException;

    public String getDefaultRepairFacilitySite() throws MXException, RemoteException;
}
