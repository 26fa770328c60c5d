/*
 * Every lookup runs one SYNONYMDOMAIN query that matches the domain case-insensitively. It orders
 * rows so the object's site comes first, then its organization, then rows with neither, with the
 * higher DEFAULTS value first within each level. Callers pass either an object, whose site and
 * organization siteOrg reads, or the two ids directly. Internal-to-external lookups fall back to
 * the internal value when nothing matches, while external-to-internal lookups return null.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Translates between the internal values of a synonym domain (SYNONYMDOMAIN.MAXVALUE) and the
 * values users see (VALUE). Where an object is given, the rows of its site, else of its
 * organization, else of neither are used.
 */
public class Translate
{
    /**
     * Returns {value, maxvalue, defaults} rows; column picks which column the value is compared
     * against, and the callers here pass only "value" or "maxvalue". Example: siteid S1 and orgid
     * O1 give the S1 rows, then the O1 rows with no site, then the rows with neither.
     */
    private List<Object[]> rows(String domainId, String column, String value, String siteid, String orgid)
        throws MXException
    {
        try
        {
            return DBManager.query("select value, maxvalue, defaults from synonymdomain"
                + " where upper(domainid) = ? and " + column + " = ? and (siteid = ? or (siteid is null and orgid = ?)"
                + " or (siteid is null and orgid is null))"
                + " order by case when siteid is not null then 0 when orgid is not null then 1 else 2 end,"
                + " defaults desc", domainId.toUpperCase(), value, siteid, orgid);
        }
        catch (SQLException e)
        {
            // Any SQL failure surfaces as an MXSystemException carrying the cause.
            throw new MXSystemException("system", "sql", e);
        }
    }

    /**
     * A null object, or any failure reading its site and organization, gives null ids. With null
     * ids the comparisons are unknown, so only the rows with neither id match.
     */
    private static String[] siteOrg(MboRemote mbo)
    {
        try
        {
            return mbo == null ? new String[] { null, null } : mbo.getSiteOrg();
        }
        catch (Exception e)
        {
            return new String[] { null, null };
        }
    }

    /**
     * The default external value of an internal value (the row marked DEFAULTS first).
     */
    public String toExternalDefaultValue(String domainId, String internalValue, MboRemote mbo)
        throws MXException
    {
        String[] so = siteOrg(mbo);
        List<Object[]> r = rows(domainId, "maxvalue", internalValue, so[0], so[1]);
        // The descending DEFAULTS order puts the marked row of the closest level first.
        return r.isEmpty() ? internalValue : (String) r.get(0)[0];
    }

    public String toExternalDefaultValue(String domainId, String internalValue, String siteid, String orgid)
        throws MXException
    {
        List<Object[]> r = rows(domainId, "maxvalue", internalValue, siteid, orgid);
        return r.isEmpty() ? internalValue : (String) r.get(0)[0];
    }

    /**
     * The internal value of an external value, or null when the domain has no such value.
     */
    public String toInternalString(String domainId, String externalValue) throws MXException, RemoteException
    {
        return toInternalString(domainId, externalValue, (MboRemote) null);
    }

    public String toInternalString(String domainId, String externalValue, MboRemote mbo)
        throws MXException
    {
        String[] so = siteOrg(mbo);
        return toInternalString(domainId, externalValue, so[0], so[1]);
    }

    public String toInternalString(String domainId, String externalValue, String siteid, String orgid)
        throws MXException
    {
        // A null external value returns null without querying.
        if (externalValue == null)
            return null;
        List<Object[]> r = rows(domainId, "value", externalValue, siteid, orgid);
        // Index 1 is maxvalue, taken from the closest level's first row.
        return r.isEmpty() ? null : (String) r.get(0)[1];
    }

    /**
     * All the external values of an internal value.
     */
    public String[] getExternalValues(String domainId, String internalValue) throws MXException
    {
        return getExternalValues(domainId, internalValue, null, null);
    }

    public String[] getExternalValues(String domainId, String internalValue, String siteid, String orgid)
        throws MXException
    {
        ArrayList<String> l = new ArrayList<String>();
        // A value found at several levels is kept once, in query order; an internal value with no
        // rows yields itself as the only entry.
        for (Object[] r : rows(domainId, "maxvalue", internalValue, siteid, orgid))
            if (!l.contains(r[0]))
                l.add((String) r[0]);
        if (l.isEmpty())
            l.add(internalValue);
        return l.toArray(new String[l.size()]);
    }

    /**
     * The external values of the internal values as an SQL list: 'V1','V2'.
     */
    public String toExternalList(String domainId, String internalValue) throws MXException
    {
        return toExternalList(domainId, new String[] { internalValue }, (MboRemote) null);
    }

    public String toExternalList(String domainId, String internalValue, MboRemote mbo) throws MXException
    {
        return toExternalList(domainId, new String[] { internalValue }, mbo);
    }

    public String toExternalList(String domainId, String[] internalValues) throws MXException
    {
        return toExternalList(domainId, internalValues, (MboRemote) null);
    }

    public String toExternalList(String domainId, String[] internalValues, MboRemote mbo)
        throws MXException
    {
        String[] so = siteOrg(mbo);
        StringBuilder b = new StringBuilder();
        // Example: internal APPR with external values APPR and APPROVED gives 'APPR','APPROVED'.
        // Each value is escaped by getSQLString, and an empty array gives an empty string.
        for (String iv : internalValues)
            for (String v : getExternalValues(domainId, iv, so[0], so[1]))
                b.append(b.length() == 0 ? "" : ",").append("'").append(SqlFormat.getSQLString(v)).append("'");
        return b.toString();
    }
}
