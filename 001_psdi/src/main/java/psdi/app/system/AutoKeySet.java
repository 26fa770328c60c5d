/*
 * Gives an organization its own autokey counters. addOrgAutokeys runs on a set owned by an
 * organization, queries the organization-level autokey names that organization has no site-less
 * row for yet, and adds one counter for each name.
 */
package psdi.app.system;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Autokey counters (AUTOKEY rows).
 */
public class AutoKeySet extends MboSet implements AutoKeySetRemote
{
    public AutoKeySet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Gives the owning organization its own counter of each organization-level autokey (one that
     * other organizations count on their own, or that numbers an attribute of an organization or
     * site object), starting at 1001 with the same prefix.
     */
    public void addOrgAutokeys() throws MXException, RemoteException
    {
        MboRemote org = getOwner();
        // With no owner there is no organization, so nothing is added.
        if (org == null)
            return;
        String orgId = org.getString("orgid");
        try
        {
            // A name counts when some organization already has a row for it, or when it numbers an
            // attribute of an object whose SITEORGTYPE maps to an ORG or SITE value. Only
            // site-less rows are read, and grouping gives one row per name with the greatest
            // prefix.
            for (Object[] r : DBManager.query("select autokeyname, max(prefix) from autokey a where (orgid is not null or autokeyname in"
                + " (select t.autokeyname from maxattribute t, maxobject o where t.objectname = o.objectname and o.siteorgtype in"
                + " (select value from synonymdomain where domainid = ? and (maxvalue like ? or maxvalue like ?))))"
                + " and siteid is null"
                + " and not exists (select 1 from autokey b where b.autokeyname = a.autokeyname and b.orgid = ? and b.siteid is null)"
                + " group by autokeyname", "SITEORGTYPE", "ORG%", "SITE%", orgId))
            {
                // The rows are filled without access checks, validation or actions, so each
                // counter is stored as queried.
                MboRemote key = add(MboConstants.NOACCESSCHECK);
                long quiet = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
                key.setValue("autokeyname", (String) r[0], quiet);
                // A null maximum means no matching row had a prefix, so the new counter leaves it
                // unset.
                if (r[1] != null)
                    key.setValue("prefix", (String) r[1], quiet);
                key.setValue("seed", 1001, quiet);
                key.setValue("orgid", orgId, quiet);
            }
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }
}
