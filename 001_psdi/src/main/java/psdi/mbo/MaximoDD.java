/*
 * Loads object definitions and domains from the data dictionary tables the first time each is
 * asked for and caches them, nulls included, until reload or reload(key) drops them. getMboSetInfo
 * builds an object's definition in one pass: the object row, its entity (a table, or a view with
 * its source columns), unique id column, MAXATTRIBUTE attributes, columns the database reports
 * that lack a row, site and organization rules, and relationships. createMboSet turns that
 * definition into a live set, and getDomainInfo maps a domain's type to its info class.
 * getUniqueIdColumn, getLangCodeColumn, getLangTableName and getOrgId query on each call and are
 * not cached.
 */
package psdi.mbo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import psdi.security.Profile;
import psdi.server.DBManager;
import psdi.server.MXServer;
import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The data dictionary: the objects (MAXOBJECT, MAXTABLE), their attributes (MAXATTRIBUTE),
 * relationships (MAXRELATIONSHIP), view columns (MAXVIEWCOLUMN) and the domains (MAXDOMAIN,
 * MAXTABLEDOMAIN), read from the database as they are asked for and kept until reload.
 */
public class MaximoDD implements MaximoCache
{
    /**
     * Object definitions by upper-case object name; a null value marks a name MAXOBJECT lacks.
     */
    private HashMap<String, MboSetInfo> objects = new HashMap<String, MboSetInfo>();
    /**
     * Domain infos by upper-case domain id; a null value marks an id with no usable domain row.
     */
    private HashMap<String, DomainInfo> domains = new HashMap<String, DomainInfo>();
    private Translate translator = new Translate();

    public String getName()
    {
        return "MAXIMODD";
    }

    public void init()
    {
    }

    /**
     * Clears both caches; definitions already handed out keep their contents.
     */
    public synchronized void reload()
    {
        objects.clear();
        domains.clear();
    }

    /**
     * Objects and domains share this key space, so one name drops both an object and a domain of
     * that name.
     */
    public synchronized void reload(String key)
    {
        objects.remove(key.toUpperCase());
        domains.remove(key.toUpperCase());
    }

    public Translate getTranslator()
    {
        return translator;
    }

    private static DBManager db()
    {
        return DBManager.server();
    }

    private static String s(Object o)
    {
        return o == null ? null : o.toString();
    }

    private static boolean b(Object o)
    {
        // Flag columns: null and zero are false, any other number is true.
        return o != null && ((Number) o).intValue() != 0;
    }

    private static int i(Object o)
    {
        // A null length, scale or sequence reads as 0.
        return o == null ? 0 : ((Number) o).intValue();
    }

    /**
     * The definition of an object, or null when MAXOBJECT has no such object.
     */
    public synchronized MboSetInfo getMboSetInfo(String objectName)
    {
        // A null name returns null without caching.
        if (objectName == null)
            return null;
        String name = objectName.toUpperCase();
        // Tested with containsKey so a cached null answers an unknown object without another
        // query.
        if (objects.containsKey(name))
            return objects.get(name);
        MboSetInfo info = null;
        try
        {
            List<Object[]> o = db().select("select objectname, classname, description, entityname, persistent, isview,"
                + " mainobject, siteorgtype, extendsobject, servicename from maxobject where objectname = ?", name);
            if (!o.isEmpty())
                info = load(o.get(0));
        }
        catch (SQLException e)
        {
            // A database error is not cached, so a later call queries again.
            throw new IllegalStateException("Cannot read the data dictionary: " + e.getMessage(), e);
        }
        objects.put(name, info);
        return info;
    }

    private MboSetInfo load(Object[] o) throws SQLException
    {
        MboSetInfo info = new MboSetInfo(s(o[0]));
        info.className = s(o[1]);
        info.description = s(o[2]);
        // The entity defaults to the object name when ENTITYNAME is null; for example, object
        // ASSET with no entity name reads the ASSET table.
        String entity = o[3] == null ? info.objectName : s(o[3]).toUpperCase();
        // A null PERSISTENT counts as persistent.
        info.persistent = o[4] == null || b(o[4]);
        info.view = b(o[5]);
        info.mainObject = b(o[6]);
        info.siteOrgType = Profile.siteOrgType(s(o[7]));
        info.extendsObject = s(o[8]);
        // SERVICENAME is trimmed and upper-cased; null stays null.
        info.serviceName = s(o[9]) == null ? null : s(o[9]).trim().toUpperCase();
        if (info.view)
        {
            // A view keeps, for each view column, the table and column it comes from.
            ViewInfo v = new ViewInfo(entity);
            for (Object[] c : db().select("select viewcolumnname, tablename, columnname from maxviewcolumn"
                + " where viewname = ?", entity))
                v.addColumn(s(c[0]), s(c[1]), s(c[2]));
            info.entity = v;
        }
        else
            info.entity = new Entity(entity);
        // The MAXTABLE row is looked up by entity name, so a view first tries a row for the view
        // itself.
        List<Object[]> t = db().select("select uniquecolumnname, langtablename, islangtable from maxtable"
            + " where tablename = ?", entity);
        // a view has the unique id column of the table of the object it extends
        if (t.isEmpty() && info.view && info.extendsObject != null)
            t = db().select("select uniquecolumnname, langtablename, islangtable from maxtable where tablename ="
                + " (select entityname from maxobject where objectname = ?)", info.extendsObject.toUpperCase());
        // Without a MAXTABLE row, the unique id, language table and language flag stay unset here.
        if (!t.isEmpty())
        {
            info.uniqueIdName = s(t.get(0)[0]) == null ? null : s(t.get(0)[0]).toUpperCase();
            info.langTableName = s(t.get(0)[1]);
            info.languageTable = b(t.get(0)[2]);
        }
        for (Object[] a : db().select("select attributename, columnname, maxtype, length, scale, required, persistent,"
            + " defaultvalue, domainid, classname, sameasobject, sameasattribute, title, remarks, primarykeycolseq,"
            + " userdefined, mlinuse, esigenabled, eauditenabled, searchtype, autokeyname from maxattribute"
            + " where objectname = ? order by attributeno, attributename", info.objectName))
        {
            MboValueInfo mvi = new MboValueInfo(info.objectName, s(a[0]).toUpperCase());
            // A null COLUMNNAME means the column has the attribute's name.
            mvi.columnName = a[1] == null ? mvi.attributeName : s(a[1]).toUpperCase();
            mvi.entityName = entity;
            mvi.setMaxType(s(a[2]));
            mvi.length = i(a[3]);
            mvi.scale = i(a[4]);
            mvi.required = b(a[5]);
            // An attribute is persistent only if the object is and its own flag is null or true.
            mvi.persistent = info.persistent && (a[6] == null || b(a[6]));
            mvi.defaultValue = s(a[7]);
            mvi.domainId = s(a[8]);
            mvi.className = s(a[9]);
            mvi.sameAsObject = s(a[10]);
            mvi.sameAsAttribute = s(a[11]);
            mvi.title = s(a[12]);
            mvi.remarks = s(a[13]);
            // Any PRIMARYKEYCOLSEQ, even 0, makes the attribute a key; its value gives the key
            // order.
            mvi.key = a[14] != null;
            mvi.keySeq = i(a[14]);
            mvi.userdefined = b(a[15]);
            mvi.mlInUse = b(a[16]);
            mvi.esigEnabled = b(a[17]);
            mvi.eauditEnabled = b(a[18]);
            mvi.searchType = s(a[19]);
            mvi.autoKeyName = s(a[20]);
            info.attributes.put(mvi.attributeName, mvi);
        }
        // For a persistent object, the database's own column list fills in attributes that
        // MAXATTRIBUTE omits; each row gives name, SQL type, size, decimal digits and nullability,
        // as the indexes below read them.
        if (info.persistent)
            for (Object[] c : DBManager.server().columns(entity))
            {
                String name = s(c[0]).toUpperCase();
                MboValueInfo mvi = info.attributes.get(name);
                // ROWSTAMP is never added as an attribute, but an existing ROWSTAMP attribute
                // still gets the NOT NULL rule below.
                if (mvi == null && !name.equals("ROWSTAMP"))
                {
                    mvi = new MboValueInfo(info.objectName, name);
                    mvi.entityName = entity;
                    mvi.persistent = true;
                    typeFromColumn(mvi, i(c[1]), i(c[2]), i(c[3]));
                    info.attributes.put(name, mvi);
                }
                // a NOT NULL column is a required attribute
                if (mvi != null && i(c[4]) == java.sql.DatabaseMetaData.columnNoNulls)
                    mvi.required = true;
            }
        // a record of a site-level object belongs to a site and organization, of an org-level one to an organization
        for (String so : info.siteOrgType == MboConstants.SITE ? new String[] { "SITEID", "ORGID" }
            : info.siteOrgType == MboConstants.ORG ? new String[] { "ORGID" } : new String[0])
            if (info.attributes.containsKey(so))
                info.attributes.get(so).required = true;
        // and its site is a site, whose organization it takes (the site field class, where it names none)
        if (info.siteOrgType == MboConstants.SITE && info.attributes.containsKey("SITEID")
            && info.attributes.get("SITEID").className == null)
            info.attributes.get("SITEID").className = "psdi.app.site.FldSiteID";
        // When MAXTABLE names no unique column, a column named object name plus ID is used if the
        // object has it, such as ASSETID for ASSET.
        if (info.uniqueIdName == null && info.attributes.containsKey(info.objectName + "ID"))
            info.uniqueIdName = info.objectName + "ID";
        // Relationships are keyed by upper-case name and read only where PARENT equals this
        // object's name.
        for (Object[] r : db().select("select name, parent, child, whereclause, cardinality from maxrelationship"
            + " where parent = ? order by name", info.objectName))
            info.relations.put(s(r[0]).toUpperCase(), new RelationInfo(s(r[0]).toUpperCase(), s(r[1]), s(r[2]),
                s(r[3]), s(r[4])));
        return info;
    }

    /**
     * The type of an attribute that has no MAXATTRIBUTE row, from its column: SMALLINT columns
     * are YORN, whole numbers INTEGER or BIGINT, other numbers DECIMAL or FLOAT, dates DATETIME.
     */
    private static void typeFromColumn(MboValueInfo mvi, int sqlType, int size, int digits)
    {
        String t;
        switch (sqlType)
        {
            // Small integer, bit and boolean columns become YORN.
            case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: case java.sql.Types.BOOLEAN: case java.sql.Types.BIT:
                t = "YORN";
                break;
            case java.sql.Types.INTEGER:
                t = "INTEGER";
                break;
            case java.sql.Types.BIGINT:
                t = "BIGINT";
                break;
            case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL:
                // Numbers without decimals become whole types by precision: NUMERIC(12,0) gives
                // BIGINT, NUMERIC(5,0) gives INTEGER, and NUMERIC(10,2) gives DECIMAL with scale
                // 2.
                t = digits > 0 ? "DECIMAL" : size > 9 ? "BIGINT" : "INTEGER";
                break;
            case java.sql.Types.DOUBLE: case java.sql.Types.FLOAT: case java.sql.Types.REAL:
                t = "FLOAT";
                break;
            case java.sql.Types.DATE:
                t = "DATE";
                break;
            case java.sql.Types.TIME:
                t = "TIME";
                break;
            case java.sql.Types.TIMESTAMP: case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                t = "DATETIME";
                break;
            case java.sql.Types.CLOB: case java.sql.Types.NCLOB: case java.sql.Types.LONGVARCHAR:
                t = "CLOB";
                break;
            case java.sql.Types.BLOB: case java.sql.Types.VARBINARY: case java.sql.Types.BINARY: case java.sql.Types.LONGVARBINARY:
                t = "BLOB";
                break;
            // Any type not listed, such as VARCHAR, becomes ALN.
            default:
                t = "ALN";
        }
        mvi.setMaxType(t);
        // Only ALN keeps the column size as its length and only DECIMAL keeps a scale; other types
        // get 0.
        mvi.length = t.equals("ALN") ? size : 0;
        mvi.scale = t.equals("DECIMAL") ? digits : 0;
    }

    /**
     * The relationships from an object, by name.
     */
    public HashMap<String, RelationInfo> getRelationships(String objectName)
    {
        MboSetInfo info = getMboSetInfo(objectName);
        // Returns a copy, so changes to the map do not reach the cached definition; an unknown
        // object gives an empty map.
        return info == null ? new HashMap<String, RelationInfo>() : new HashMap<String, RelationInfo>(info.relations);
    }

    /**
     * The unique id column of a table (MAXTABLE.UNIQUECOLUMNNAME), or null.
     */
    public String getUniqueIdColumn(String tableName)
    {
        try
        {
            List<Object[]> t = db().select("select uniquecolumnname from maxtable where tablename = ?",
                tableName.toUpperCase());
            return t.isEmpty() ? null : s(t.get(0)[0]);
        }
        catch (SQLException e)
        {
            // A database error yields the same null as a missing row.
            return null;
        }
    }

    /**
     * The language code column of a language table (MAXTABLE.LANGCOLUMNNAME).
     */
    public String getLangCodeColumn(String tableName)
    {
        try
        {
            List<Object[]> t = db().select("select langcolumnname from maxtable where tablename = ?",
                tableName.toUpperCase());
            // Falls back to LANGCODE when there is no row, the column is null, or the query fails.
            return t.isEmpty() || t.get(0)[0] == null ? "LANGCODE" : s(t.get(0)[0]);
        }
        catch (SQLException e)
        {
            return "LANGCODE";
        }
    }

    /**
     * The language table of a table (MAXTABLE.LANGTABLENAME), or null.
     */
    public String getLangTableName(String tableName)
    {
        try
        {
            List<Object[]> t = db().select("select langtablename from maxtable where tablename = ?", tableName.toUpperCase());
            return t.isEmpty() ? null : s(t.get(0)[0]);
        }
        catch (SQLException e)
        {
            return null;
        }
    }

    /**
     * The organization of a site.
     */
    public String getOrgId(String siteid)
    {
        try
        {
            // Null both for an unknown site and for a database error.
            List<Object[]> t = db().select("select orgid from site where siteid = ?", siteid);
            return t.isEmpty() ? null : s(t.get(0)[0]);
        }
        catch (SQLException e)
        {
            return null;
        }
    }

    /**
     * The domain of the id, or null.
     */
    public synchronized DomainInfo getDomainInfo(String domainId)
    {
        if (domainId == null)
            return null;
        String id = domainId.toUpperCase();
        // As with objects, a cached null is returned again without a query.
        if (domains.containsKey(id))
            return domains.get(id);
        DomainInfo di = null;
        try
        {
            List<Object[]> d = db().select("select domaintype from maxdomain where upper(domainid) = ?", id);
            // A missing MAXDOMAIN row leaves the type null, so no branch matches and null is
            // cached.
            String type = d.isEmpty() ? null : s(d.get(0)[0]).toUpperCase();
            if ("ALN".equals(type))
            {
                di = new ALNDomainInfo(id);
            }
            else if ("SYNONYM".equals(type))
                di = new SYNONYMDomainInfo(id);
            else if ("NUMERIC".equals(type) || "NUMRANGE".equals(type))
                di = new NUMERICDomainInfo(id);
            else if ("TABLE".equals(type) || "CROSSOVER".equals(type))
            {
                // TABLE and CROSSOVER domains both become table domains built from the
                // MAXTABLEDOMAIN row; with no such row the domain stays null.
                List<Object[]> t = db().select("select objectname, validtnwhereclause, listwhereclause,"
                    + " errorresourcbundle, erroraccesskey from maxtabledomain where upper(domainid) = ?", id);
                if (!t.isEmpty())
                    di = new MAXTABLEDomainInfo(id, s(t.get(0)[0]), s(t.get(0)[1]), s(t.get(0)[2]), s(t.get(0)[3]),
                        s(t.get(0)[4]));
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Cannot read the domains: " + e.getMessage(), e);
        }
        // Any other domain type is also cached as null.
        domains.put(id, di);
        return di;
    }

    /**
     * A new set of the object for the user: of the object's set class (MAXOBJECT.CLASSNAME, made
     * with its MboServerInterface constructor), else a plain MboSet.
     */
    public MboSetRemote createMboSet(String objectName, UserInfo userInfo, MboServerInterface server)
        throws MXException, RemoteException
    {
        return createMboSet(objectName, userInfo, server, null);
    }

    /**
     * The same, with its owner set before init() when it is made related to one.
     */
    public MboSetRemote createMboSet(String objectName, UserInfo userInfo, MboServerInterface server, MboRemote owner)
        throws MXException, RemoteException
    {
        MboSetInfo info = getMboSetInfo(objectName);
        // An unknown object, including one cached as unknown, fails with an unknownobject
        // application error before any class is loaded.
        if (info == null)
            throw new MXApplicationException("system", "unknownobject", new Object[] { objectName });
        MboSet set;
        if (info.getClassName() == null || info.getClassName().trim().length() == 0)
            set = new MboSet(server);
        else
        {
            try
            {
                // The trimmed class name must name an MboSet subclass with a public constructor
                // taking MboServerInterface.
                set = (MboSet) Class.forName(info.getClassName().trim()).getConstructor(MboServerInterface.class)
                    .newInstance(server);
            }
            catch (java.lang.reflect.InvocationTargetException e)
            {
                // An MXException thrown by the constructor is rethrown as it is; any other cause,
                // or a failure to find or call the constructor, becomes a setclass system error
                // naming the class.
                if (e.getCause() instanceof MXException)
                    throw (MXException) e.getCause();
                throw new MXSystemException("system", "setclass", new Object[] { info.getClassName() }, e.getCause());
            }
            catch (Exception e)
            {
                throw new MXSystemException("system", "setclass", new Object[] { info.getClassName() }, e);
            }
        }
        // setup must run first, giving the set its definition and user before init runs.
        set.setup(info, userInfo);
        if (owner != null)
            set.setOwner(owner);
        set.init();
        return set;
    }
}
