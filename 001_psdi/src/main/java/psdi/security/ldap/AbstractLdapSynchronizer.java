/*
 * Reads the XML mappings, searches the directory for each mapping, and writes every found entry
 * through writeRow for each datamap table and writeMembers for each membertable. Each entry's
 * writes are committed together, or rolled back together on failure. The errors counter and the
 * logger are instance state set by synchronize and shared by the user pass and the group pass. A
 * subclass supplies only getMemberId, which writeMembers calls once per member DN. Since that
 * state is per instance, one synchronizer object should not run two synchronizations at once.
 */
package psdi.security.ldap;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import psdi.util.logging.MXLogger;

/**
 * Copies the users and groups of a directory into the database, as the mappings of the settings
 * (UserMapping, GroupMapping) say: the entries under basedn that meet the filter, each written
 * into the tables of its datamap (a row per table, found by its key columns: updated, or
 * inserted), and a group's members into its member table. A column's source is a directory
 * attribute, a {literal}, {:sysdate} or {:uniqueid}. A row whose required column has no value is
 * not written (and removed when its table allows deletes). After maxErrors failed entries the
 * synchronization stops.
 */
public abstract class AbstractLdapSynchronizer
{
    /**
     * Public and static, so changing it affects every synchronizer. With 100, the 101st failed
     * entry of one synchronize call stops it.
     */
    public static int maxErrors = 100;

    protected MXLogger logger = null;
    /**
     * Counts failed entries over both passes of one call, so 60 failed users plus 41 failed groups
     * exceed 100.
     */
    private int errors = 0;

    /**
     * The id of a group's member (the value of its idAttribute), from the member's entry.
     */
    protected abstract String getMemberId(DirContext ctx, String memberDn, String idAttribute) throws NamingException;

    /**
     * Synchronizes the users, then the groups; says how many of each were written.
     */
    public String synchronize(DirContext ctx, LoadSyncSettings settings, Connection con, MXLogger logger) throws LdapSyncException
    {
        // sync uses this field to log failed entries. A null logger just means nothing is logged.
        this.logger = logger;
        errors = 0;
        // Users are written before groups, so membership rows can refer to users written in the
        // same run. LoadSyncSettings.get gives "" for an unset mapping, and sync then returns 0.
        int users = sync(ctx, settings.get("UserMapping"), "user", con);
        int groups = sync(ctx, settings.get("GroupMapping"), "group", con);
        return users + " user(s), " + groups + " group(s) synchronized";
    }

    private int sync(DirContext ctx, String mapping, String kind, Connection con) throws LdapSyncException
    {
        if (mapping.length() == 0)
            return 0;
        // The mapping's root must have a direct child named "user" or "group", matched
        // case-insensitively. If it has none, the pass writes nothing.
        Element e = child(parse(mapping), kind);
        if (e == null)
            return 0;
        SearchControls sc = new SearchControls();
        String scope = text(child(e, "scope"));
        // "base" selects object scope, "onelevel" one level, and anything else, including a
        // missing scope element, selects subtree.
        sc.setSearchScope(scope.equalsIgnoreCase("base") ? SearchControls.OBJECT_SCOPE
            : scope.equalsIgnoreCase("onelevel") ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
        int n = 0;
        try
        {
            NamingEnumeration<SearchResult> results = ctx.search(text(child(e, "basedn")), text(child(e, "filter")), sc);
            while (results.hasMore())
            {
                Attributes attrs = results.next().getAttributes();
                // Per-entry errors are caught inside the loop, so one bad entry does not end the
                // pass. Errors from the search itself, or from hasMore and next, reach the outer
                // catch and end the whole synchronization.
                try
                {
                    for (Element table : children(child(e, "datamap"), "table"))
                        writeRow(con, table, attrs);
                    for (Element table : children(child(e, "memberdatamap"), "membertable"))
                        writeMembers(ctx, con, table, attrs);
                    con.commit();
                    n++;
                }
                catch (SQLException | NamingException | NumberFormatException ex)
                {
                    // A failed rollback is ignored so that the entry's own exception is the one
                    // logged and counted.
                    try
                    {
                        con.rollback();
                    }
                    catch (SQLException ignore)
                    {
                    }
                    if (logger != null && logger.isErrorEnabled())
                        logger.error("Directory entry not synchronized: " + attrs, ex);
                    // The exception that crosses the limit is wrapped and thrown. An
                    // LdapSyncException is not caught by the outer NamingException catch, so it
                    // leaves synchronize.
                    if (++errors > maxErrors)
                        throw new LdapSyncException(ex);
                }
            }
        }
        catch (NamingException ex)
        {
            throw new LdapSyncException(ex);
        }
        // Only committed entries are counted. This count goes into the message of synchronize.
        return n;
    }

    private void writeRow(Connection con, Element table, Attributes attrs) throws SQLException, NamingException
    {
        String name = table.getAttribute("name");
        Map<String, Object> keys = values(con, name, children(table, "keycolumn"), attrs);
        // A key with no value skips the table entirely, and no delete happens. Without keys no row
        // can be found.
        if (keys.containsValue(null))
            return;
        Map<String, Object> cols = new LinkedHashMap<String, Object>();
        for (Element col : children(table, "column"))
        {
            // An existing row keeps its id. Only a new row draws a sequence value for a
            // {:uniqueid} column.
            if (text(col).equalsIgnoreCase("{:uniqueid}") && exists(con, name, keys))
                continue;
            Object v = value(con, name, col, attrs, text(col));
            if (v == null && "true".equalsIgnoreCase(col.getAttribute("required")))
            {
                // The delete uses the keys already computed. Tables after this one in the same
                // entry are still written, because sync calls writeRow per table.
                if ("true".equalsIgnoreCase(table.getAttribute("allowdelete")))
                    update(con, "delete from " + name + " where " + where(keys), new ArrayList<Object>(keys.values()));
                return;
            }
            // A non-required column with no value is kept as null, so an update sets that column
            // to null.
            cols.put(col.getAttribute("name"), v);
        }
        upsert(con, name, keys, cols);
    }

    private void writeMembers(DirContext ctx, Connection con, Element table, Attributes attrs) throws SQLException, NamingException
    {
        String name = table.getAttribute("name");
        Map<String, Object> keys = values(con, name, children(table, "keycolumn"), attrs);
        Element memberCol = child(table, "membercolumn");
        // The member child names the group attribute that holds member DNs. The memberuser child
        // names the attribute read from each member's entry.
        Attribute members = attrs.get(text(child(memberCol, "member")));
        if (keys.containsValue(null) || members == null)
            return;
        for (int i = 0; i < members.size(); i++)
        {
            String id = getMemberId(ctx, String.valueOf(members.get(i)), text(child(memberCol, "memberuser")));
            if (id == null)
                continue;
            Map<String, Object> rowKeys = new LinkedHashMap<String, Object>(keys);
            rowKeys.put(memberCol.getAttribute("name"), convert(id, memberCol.getAttribute("type")));
            // Existing member rows are left unchanged. This method never deletes, so members gone
            // from the directory keep their rows.
            if (!exists(con, name, rowKeys))
                upsert(con, name, rowKeys, values(con, name, children(table, "column"), attrs));
        }
    }

    private Map<String, Object> values(Connection con, String table, List<Element> cols, Attributes attrs) throws SQLException, NamingException
    {
        // Insertion order follows the XML. where() and bind() both iterate this same map, so
        // placeholders and bound values line up.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Element col : cols)
            m.put(col.getAttribute("name"), value(con, table, col, attrs, text(col)));
        return m;
    }

    private Object value(Connection con, String table, Element col, Attributes attrs, String source) throws SQLException, NamingException
    {
        if (source.startsWith("{") && source.endsWith("}"))
        {
            // Braces mark a literal. "{ACTIVE}" gives "ACTIVE", and "{1}" with type YORN gives
            // Long 1.
            String lit = source.substring(1, source.length() - 1);
            if (lit.equalsIgnoreCase(":sysdate"))
                return new Timestamp(System.currentTimeMillis());
            if (lit.equalsIgnoreCase(":uniqueid"))
                return nextId(con, table);
            return convert(lit, col.getAttribute("type"));
        }
        Attribute a = attrs.get(source);
        // Only the first value of a multi-valued attribute is used. A missing or empty attribute
        // gives null.
        return a == null || a.size() == 0 ? null : convert(String.valueOf(a.get()), col.getAttribute("type"));
    }

    private static Object convert(String v, String type)
    {
        // An absent type attribute reads as "" in DOM, so the value stays a String.
        if (type.equalsIgnoreCase("UPPER"))
            return v.toUpperCase();
        if (type.equalsIgnoreCase("YORN") || type.equalsIgnoreCase("INTEGER"))
            return Long.valueOf(v.trim());
        return v;
    }

    private void upsert(Connection con, String table, Map<String, Object> keys, Map<String, Object> cols) throws SQLException
    {
        List<Object> keyValues = new ArrayList<Object>(keys.values());
        if (exists(con, table, keys))
        {
            if (cols.isEmpty())
                return;
            StringBuilder set = new StringBuilder();
            for (String c : cols.keySet())
                set.append(set.length() == 0 ? "" : ", ").append(c).append(" = ?");
            List<Object> all = new ArrayList<Object>(cols.values());
            // Values are bound cols first, then keys, matching the order of the placeholders in
            // the SQL.
            all.addAll(keyValues);
            update(con, "update " + table + " set " + set + " where " + where(keys), all);
            return;
        }
        Map<String, Object> row = new LinkedHashMap<String, Object>(keys);
        // Keys come first. A column that repeats a key name overwrites that key's value, and the
        // linked map keeps the key's original position.
        row.putAll(cols);
        String idCol = uniqueColumn(con, table);
        // A new row gets a sequence id only when the table has a unique column and no mapping
        // already supplied it.
        if (idCol != null && !row.containsKey(idCol))
            row.put(idCol, nextId(con, table));
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String c : row.keySet())
        {
            names.append(names.length() == 0 ? "" : ", ").append(c);
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        update(con, "insert into " + table + " (" + names + ") values (" + marks + ")", new ArrayList<Object>(row.values()));
    }

    private boolean exists(Connection con, String table, Map<String, Object> keys) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement("select count(*) from " + table + " where " + where(keys));
        try
        {
            bind(ps, new ArrayList<Object>(keys.values()), 0);
            ResultSet rs = ps.executeQuery();
            rs.next();
            // The row exists when at least one row matches all keys.
            return rs.getInt(1) > 0;
        }
        finally
        {
            ps.close();
        }
    }

    private static String where(Map<String, Object> keys)
    {
        StringBuilder w = new StringBuilder();
        for (String k : keys.keySet())
            w.append(w.length() == 0 ? "" : " and ").append(k).append(" = ?");
        return w.toString();
    }

    private void update(Connection con, String sql, List<Object> values) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement(sql);
        try
        {
            bind(ps, values, 0);
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    private static void bind(PreparedStatement ps, List<Object> values, int offset) throws SQLException
    {
        for (int i = 0; i < values.size(); i++)
            ps.setObject(offset + i + 1, values.get(i));
    }

    /**
     * The table's unique id column (MAXTABLE, else TABLENAMEID) when the table has one.
     */
    private String uniqueColumn(Connection con, String table) throws SQLException
    {
        // The default column is the uppercased table name plus ID, so "person" gives "PERSONID". A
        // non-null MAXTABLE.UNIQUECOLUMNNAME replaces it.
        String col = table.toUpperCase() + "ID";
        PreparedStatement ps = con.prepareStatement("select uniquecolumnname from maxtable where tablename = ?");
        try
        {
            ps.setString(1, table.toUpperCase());
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null)
                col = rs.getString(1).toUpperCase();
        }
        finally
        {
            ps.close();
        }
        // The 1 = 0 query returns no rows, only metadata. It confirms the column exists and
        // returns null when it does not.
        ps = con.prepareStatement("select * from " + table + " where 1 = 0");
        try
        {
            ResultSetMetaData md = ps.executeQuery().getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                if (md.getColumnName(i).equalsIgnoreCase(col))
                    return col;
        }
        finally
        {
            ps.close();
        }
        return null;
    }

    private static Long nextId(Connection con, String table) throws SQLException
    {
        // Uses a sequence named after the table, so "maxuser" reads maxuserseq.nextval.
        PreparedStatement ps = con.prepareStatement("select " + table + "seq.nextval from dual");
        try
        {
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
        finally
        {
            ps.close();
        }
    }

    private static Element parse(String xml) throws LdapSyncException
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Turns off loading of external DTDs that the mapping XML may name.
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        }
        catch (Exception e)
        {
            // A malformed mapping fails its whole pass, because parse is called outside the
            // per-entry catch.
            throw new LdapSyncException(e);
        }
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> l = new ArrayList<Element>();
        if (parent == null)
            return l;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equalsIgnoreCase(name))
                l.add((Element) n);
        return l;
    }

    private static Element child(Element parent, String name)
    {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static String text(Element e)
    {
        // A missing element reads as "", which is how absent scope, basedn or filter values reach
        // the code above.
        return e == null ? "" : e.getTextContent().trim();
    }
}
