package psdi.mbo;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import psdi.server.DBManager;
import psdi.server.MXServer;

/**
 * A domain (a MAXDOMAIN row): the values an attribute may take. Its rules are given to an
 * attribute's value as the listener getDomainObject makes. Values of the domain's table may
 * belong to a site or an organization; getDetail tells, for a site and organization, at which
 * of them the domain has values.
 */
public abstract class DomainInfo implements Serializable
{
    protected String name;
    /**
     * Null until first asked; reload sets it back to null.
     */
    private Boolean siteOrg = null;
    private HashMap<String, Object> details = new HashMap<String, Object>();

    public DomainInfo(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The rules the attribute's value gets from the domain, or null.
     */
    public abstract MboValueListener getDomainObject(MboValue mbv);

    /**
     * The table of the domain's values (with DOMAINID, SITEID and ORGID), or null.
     */
    protected String getValueTable()
    {
        return null;
    }

    public Detail initDetailObject()
    {
        return new Detail(this);
    }

    /**
     * True when some value of the domain belongs to a site or an organization.
     */
    public boolean needToConsiderSiteOrg()
    {
        if (siteOrg == null)
            siteOrg = getValueTable() != null && !rows("siteid is not null or orgid is not null").isEmpty();
        return siteOrg;
    }

    /**
     * For a {site, organization}: a Detail naming the site when the domain has values of that
     * site, else the organization when it has values of that organization, else null.
     */
    public synchronized Object getDetail(String[] signature)
    {
        if (signature == null || getValueTable() == null)
            return null;
        // {"S1", "O1"} gives "S1/O1"; null parts become "null". A one-element signature is not
        // safe here: index 1 is read unchecked.
        String key = signature[0] + "/" + signature[1];
        if (!details.containsKey(key))
        {
            Detail d = null;
            // Site first: a site with its own values wins over its organization.
            if (signature[0] != null && signature[0].length() > 0 && !rows("siteid = ?", signature[0]).isEmpty())
            {
                d = initDetailObject();
                d.siteId = signature[0];
            }
            else if (signature.length > 1 && signature[1] != null && signature[1].length() > 0
                && !rows("orgid = ? and siteid is null", signature[1]).isEmpty())
            {
                d = initDetailObject();
                d.orgId = signature[1];
            }
            // A null result is cached too, so a site and organization with no values is queried
            // once until reload.
            details.put(key, d);
        }
        return details.get(key);
    }

    private List<Object[]> rows(String where, Object... values)
    {
        Object[] all = new Object[values.length + 1];
        all[0] = getName();
        System.arraycopy(values, 0, all, 1, values.length);
        try
        {
            // The domain id is always the first bound value. The where text and table name are
            // joined into the SQL, not bound.
            return DBManager.query("select 1 from " + getValueTable()
                + " where domainid = ? and (" + where + ")", all);
        }
        catch (SQLException e)
        {
            // SQL failures become unchecked, since callers declare no SQLException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forgets what was read of the domain's values.
     */
    public synchronized void reload()
    {
        siteOrg = null;
        details.clear();
    }
}
