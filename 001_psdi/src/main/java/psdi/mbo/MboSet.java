package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.ConnectionKey;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.BitFlag;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The objects of one object name that a where clause selects: the set's relationship (when it
 * was opened from an owner object), its where and user where clauses, its query-by-example
 * values and, inside an application, the user's sites and organizations. The rows are fetched
 * on first use. Added, changed and deleted objects are written by save, in the set's
 * MXTransaction, with the sets related to them.
 */
public class MboSet implements MboSetRemote, MboConstants
{
    public static final String strNoBaseLangValueEntered = "~NOBASELANGVALUE~";

    /**
     * Static, so one per thread: every set on the thread sees the last id any of them set, until
     * clearESigTransactionIdThread.
     */
    private static ThreadLocal<String> eSigTransactionId = new ThreadLocal<String>();

    private MboServerInterface mboServer;
    private MboSetInfo mboSetInfo;
    private UserInfo userInfo;
    private MboRemote owner = null;
    private String relationName = null;
    private String relationship = "";
    String relationshipTemplate = null;
    private String where = "";
    private String userWhere = "";
    private String appWhere = "";
    private String orderBy = null;
    private String sqlOptions = "";
    private String app = null;
    private String insertSite = null;
    private String insertOrg = null;
    /**
     * Insertion-ordered, so the QBE conditions, and the bind values they add, follow the order in
     * which the attributes were first given a value.
     */
    private LinkedHashMap<String, String> qbe = new LinkedHashMap<String, String>();
    private boolean qbeExactMatch = false;
    private boolean ignoreQbeExactMatchSet = false;
    private boolean qbeCaseSensitive = false;
    private boolean qbeOr = false;
    private boolean autoKeyFlag = true;
    private boolean noNeedToFetchFromDB = false;
    private int skipFirstNRows = 0;
    private HashSet<String> ignoredAutokeyAttrs = new HashSet<String>();
    private HashMap<String, String> jspDefaults = new HashMap<String, String>();

    protected Vector mboVec = new Vector();
    private boolean fetched = false;
    private int currentIndex = -1;
    private BitFlag flags = new BitFlag();
    private MXTransaction mxTransaction = null;
    private ArrayList<MXException> warnings = new ArrayList<MXException>();
    private boolean modified = false;
    private boolean closed = false;
    private Mbo zombie = null;
    private ArrayList<Mbo> deleted = new ArrayList<Mbo>();

    public MboSet(MboServerInterface ms) throws RemoteException
    {
        this.mboServer = ms;
    }

    /**
     * A new object of the set; object classes override this with their own class.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Mbo(ms);
    }

    /**
     * Called once the set is made and knows its object and user.
     */
    public void init() throws MXException, RemoteException
    {
    }

    void setup(MboSetInfo info, UserInfo ui)
    {
        // An info already set by setMboSetInfo is kept; the user is always replaced.
        if (mboSetInfo == null)
            mboSetInfo = info;
        userInfo = ui;
    }

    // ---- definition

    public MboServerInterface getMboServer()
    {
        return mboServer;
    }

    public String getName() throws RemoteException
    {
        return mboSetInfo.getObjectName();
    }

    public MboSetInfo getMboSetInfo()
    {
        return mboSetInfo;
    }

    protected void setMboSetInfo(MboSetInfo info)
    {
        mboSetInfo = info;
    }

    public MboValueInfoStatic getMboValueInfoStatic(String attributeName)
    {
        return mboSetInfo.getMboValueInfo(attributeName);
    }

    public UserInfo getUserInfo()
    {
        return userInfo;
    }

    public ProfileRemote getProfile() throws MXException, RemoteException
    {
        return mboServer.getProfile(userInfo);
    }

    public Translate getTranslator()
    {
        return mboServer.getMaximoDD().getTranslator();
    }

    public MXLogger getMboLogger()
    {
        return MXLoggerFactory.getLogger("maximo.application." + mboSetInfo.getObjectName());
    }

    public MboRemote getOwner()
    {
        return owner;
    }

    public void setOwner(MboRemote owner) throws MXException, RemoteException
    {
        this.owner = owner;
    }

    public String getRelationName()
    {
        return relationName;
    }

    public void setRelationName(String name)
    {
        relationName = name;
    }

    /**
     * The where clause of the relationship from the owner, as formatted.
     */
    public String getRelationship()
    {
        return relationship;
    }

    public void setRelationship(String whereClause)
    {
        relationship = whereClause == null ? "" : whereClause;
    }

    public boolean isBasedOn(String objectName)
    {
        for (MboSetInfo i = mboSetInfo; i != null; i = i.getBaseMboInfo())
            if (i.getObjectName().equalsIgnoreCase(objectName))
                return true;
        return false;
    }

    public String getApp() throws RemoteException
    {
        return app;
    }

    /**
     * The application of the owner's set.
     */
    public String getParentApp() throws RemoteException
    {
        return owner == null ? app : owner.getThisMboSet().getApp();
    }

    /**
     * The field flags an application always sets on an attribute (OBJECT.ATTRIBUTE); none are
     * configured.
     */
    public BitFlag getAppAlwaysFieldFlags(String objectAttribute)
    {
        return new BitFlag(0L);
    }

    /**
     * A set of the object (where the where clause selects) shared by the set's objects, made on
     * the first call for the name.
     */
    public MboSetRemote getSharedMboSet(String objectName, String whereClause) throws MXException, RemoteException
    {
        // The object name is upper-cased but the where clause is kept as written, so the same
        // clause in other case or spacing gets another set. For example,
        // "ASSET|status='OPERATING'".
        String key = objectName.toUpperCase() + "|" + whereClause;
        MboSetRemote s = sharedSets.get(key);
        if (s == null)
        {
            s = mboServer.getMboSet(objectName, userInfo);
            s.setWhere(whereClause);
            sharedSets.put(key, s);
        }
        return s;
    }

    private HashMap<String, MboSetRemote> sharedSets = new HashMap<String, MboSetRemote>();

    /**
     * The user's name.
     */
    public String getUserName()
    {
        return userInfo == null ? null : userInfo.getUserName();
    }

    public void setApp(String app)
    {
        this.app = app == null ? null : app.toUpperCase();
    }

    public void setInsertSite(String siteid)
    {
        insertSite = siteid;
    }

    public void setInsertOrg(String orgid)
    {
        insertOrg = orgid;
    }

    String getInsertSite()
    {
        return insertSite != null ? insertSite : userInfo == null ? null : userInfo.getInsertSite();
    }

    String getInsertOrg()
    {
        if (insertOrg != null)
            return insertOrg;
        if (insertSite != null)
        {
            // An insert site set on the set brings its own organization, which comes before the
            // user's insert organization.
            return mboServer.getMaximoDD().getOrgId(insertSite);
        }
        return userInfo == null ? null : userInfo.getUserLoginDetails().getInsertOrg();
    }

    public String getMessage(String errorGroup, String errorKey)
    {
        return MaxMessageCacheFactory.getInstance().getCache().getMessage(errorGroup, errorKey).getMessage();
    }

    // ---- selection

    public void setWhere(String whereClause)
    {
        where = whereClause == null ? "" : whereClause;
    }

    public String getWhere()
    {
        return where;
    }

    public void setUserWhere(String whereClause)
    {
        userWhere = whereClause == null ? "" : whereClause;
    }

    /**
     * The where clause of the set's application, anded into the set's where clause.
     */
    public void setAppWhere(String whereClause) throws MXException, RemoteException
    {
        appWhere = whereClause == null ? "" : whereClause;
    }

    public String getAppWhere() throws MXException, RemoteException
    {
        return appWhere;
    }

    /**
     * A where clause of the set class, anded into the set's where clause ("" by default).
     */
    public String appendToWhere() throws MXException, RemoteException
    {
        return "";
    }

    public void setUserWhereAfterParse(String whereClause)
    {
        setUserWhere(whereClause);
    }

    public String getUserWhere()
    {
        return userWhere;
    }

    /**
     * The user where clause with its columns qualified by the alias.
     */
    public String getUserWhere(String alias) throws MXException, RemoteException
    {
        return userWhere;
    }

    public void setOrderBy(String orderBy) throws MXException, RemoteException
    {
        this.orderBy = orderBy;
    }

    public String getOrderBy() throws RemoteException
    {
        return orderBy;
    }

    /**
     * Text added after the table in the from clause (more tables to join).
     */
    public void setSQLOptions(String options)
    {
        sqlOptions = options == null ? "" : options;
    }

    public void setQbe(String attributeName, String value) throws MXException, RemoteException
    {
        String a = attributeName.toUpperCase();
        // A null or empty value drops the attribute from the QBE.
        if (value == null || value.length() == 0)
            qbe.remove(a);
        else
            qbe.put(a, value);
    }

    /**
     * Any of the values (joined with commas).
     */
    public void setQbe(String attributeName, String[] values) throws MXException, RemoteException
    {
        setQbe(attributeName, values == null ? null : String.join(",", values));
    }

    public void setQbe(String[] attributeNames, String[] values) throws MXException, RemoteException
    {
        // The two arrays go by the same index; values must be at least as long as the names.
        for (int i = 0; i < attributeNames.length; i++)
            setQbe(attributeNames[i], values[i]);
    }

    public String getQbe(String attributeName)
    {
        String v = qbe.get(attributeName.toUpperCase());
        return v == null ? "" : v;
    }

    public boolean hasQbe()
    {
        return !qbe.isEmpty();
    }

    public boolean hasMLQbe()
    {
        return false;
    }

    java.util.Map<String, String> qbeValues()
    {
        // The map itself, so changes to it change the set's QBE.
        return qbe;
    }

    public void resetQbe()
    {
        qbe.clear();
    }

    public void setQbeExactMatch(boolean exact)
    {
        if (!ignoreQbeExactMatchSet)
            qbeExactMatch = exact;
    }

    /**
     * While on, setQbeExactMatch leaves the set's exact-match setting as it is.
     */
    public void ignoreQbeExactMatchSet(boolean ignore)
    {
        ignoreQbeExactMatchSet = ignore;
    }

    public void setQbeCaseSensitive(boolean caseSensitive)
    {
        qbeCaseSensitive = caseSensitive;
    }

    /**
     * Joins the query-by-example values with "or" instead of "and".
     */
    public void setQbeOperatorOr()
    {
        qbeOr = true;
    }

    public void setTableDomainLookup(boolean lookup)
    {
    }

    public void setAllowQualifiedRestriction(boolean allow)
    {
    }

    public void setLogLargFetchResultDisabled(boolean disabled)
    {
    }

    public void setDownloadSet(boolean download)
    {
        downloadSet = download;
    }

    /**
     * True while the set is read for a download of its rows.
     */
    public boolean isDownloadSet()
    {
        return downloadSet;
    }

    private boolean downloadSet = false;

    /**
     * True when values are kept in several languages (they are not).
     */
    public boolean processML()
    {
        return false;
    }

    public void setSkipFirstNRows(int n)
    {
        skipFirstNRows = n;
    }

    /**
     * The site/org clause cached for the set's query (none is cached).
     */
    public String getQbeSiteAuthorization()
    {
        return null;
    }

    public void setNoNeedtoFetchFromDB(boolean noNeed)
    {
        noNeedToFetchFromDB = noNeed;
    }

    /**
     * The where clause of the set and the values to bind to its "?" marks.
     */
    private String buildWhere(List<Object> params) throws MXException, RemoteException
    {
        // The parts go in this order, and only qbeWhere adds bind values. That is why
        // relationship, where, user where and app where must reach the database with their values
        // already written in. Each part is wrapped in parentheses, so an "or" inside one part
        // cannot loosen the others: "a or b" and "c" become "(a or b) and (c)".
        ArrayList<String> parts = new ArrayList<String>();
        if (relationship.length() > 0)
            parts.add(relationship);
        if (where.length() > 0)
            parts.add(bind(where));
        if (userWhere.length() > 0)
            parts.add(bind(userWhere));
        if (appWhere.length() > 0)
            parts.add(appWhere);
        String a = appendToWhere();
        if (a != null && a.length() > 0)
            parts.add(a);
        String q = qbeWhere(params);
        if (q.length() > 0)
            parts.add(q);
        String so = siteOrgWhere();
        if (so.length() > 0)
            parts.add(so);
        StringBuilder b = new StringBuilder();
        for (String p : parts)
            b.append(b.length() == 0 ? "" : " and ").append("(").append(p).append(")");
        return b.toString();
    }

    /**
     * The clause with its :yes, :no, :&user&-style and :attribute binds filled in (from the
     * owner, else the set's user).
     */
    private String bind(String clause) throws MXException, RemoteException
    {
        // A clause without ":" has no binds, so it skips formatting. With an owner, its values
        // fill the binds.
        if (clause.indexOf(':') < 0)
            return clause;
        return (owner != null ? new SqlFormat(owner, clause) : new SqlFormat(userInfo, clause)).format();
    }

    /**
     * Inside an application, the rows of the user's sites or organizations.
     */
    private String siteOrgWhere() throws MXException, RemoteException
    {
        int type = mboSetInfo.getSiteOrgType();
        // Only inside an application, with a user, for site- or organization-level objects.
        if (app == null || userInfo == null || (type != SITE && type != ORG))
            return "";
        return SiteOrgRestriction.getSiteOrgWhere(this, type, getProfile(), false, app, userInfo,
            mboSetInfo.getEntityName());
    }

    private String column(String attributeName)
    {
        return column(mboSetInfo, attributeName);
    }

    private static String column(MboSetInfo info, String attributeName)
    {
        MboValueInfo mvi = info.getMboValueInfo(attributeName);
        // An attribute the object does not know is used as the column name as written, and is
        // typed as ALN, so its value is compared as text.
        return mvi == null ? attributeName : mvi.getEntityColumnName();
    }

    private static int type(MboSetInfo info, String attributeName)
    {
        MboValueInfo mvi = info.getMboValueInfo(attributeName);
        return mvi == null ? MaxType.ALN : mvi.getTypeAsInt();
    }

    private String qbeWhere(List<Object> params) throws MXException
    {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : qbe.entrySet())
        {
            String attribute = e.getKey();
            MboSetInfo info = mboSetInfo;
            RelationInfo ri = null;
            // The part before the last dot is looked up as one relationship name of this object,
            // and the attribute after it belongs to the relationship's object. A name starting
            // with a dot is taken as a plain attribute.
            int dot = attribute.lastIndexOf('.');
            if (dot > 0)
            {
                ri = mboSetInfo.getRelationInfo(attribute.substring(0, dot));
                if (ri == null)
                    throw new MXSystemException("system", "norelationship", new Object[] { attribute.substring(0, dot),
                        mboSetInfo.getObjectName() });
                info = MXServer.getMXServer().getMaximoDD().getMboSetInfo(ri.getDest());
                attribute = attribute.substring(dot + 1);
            }
            StringBuilder one = new StringBuilder();
            String value = e.getValue().trim();
            // A quoted value is kept whole. Any other value is split on commas and its parts are
            // joined with "or", so "A,B" gives "(col like ? or col like ?)", and a value set from
            // an array by setQbe is split back the same way.
            for (String v : quoted(value) ? new String[] { value } : value.split(","))
            {
                String c = qbeCondition(info, attribute, v.trim(), params);
                if (c != null)
                    one.append(one.length() == 0 ? "" : " or ").append(c);
            }
            if (one.length() > 0 && ri != null)
                one = new StringBuilder(related(ri, info, one.toString()));
            if (one.length() > 0)
                b.append(b.length() == 0 ? "" : qbeOr ? " or " : " and ").append("(").append(one).append(")");
        }
        return b.toString();
    }

    /**
     * The condition on a related object's attribute (QBE on RELATIONSHIP.ATTRIBUTE): the row has a
     * related row that meets it; the relationship's :attribute stands for this row's column.
     */
    private String related(RelationInfo ri, MboSetInfo dest, String condition)
    {
        String table = mboSetInfo.getEntityName();
        // Replaces each :name in the relationship's where clause with this set's column, qualified
        // by this set's table, so the subquery is tied to the outer row. Matcher.quoteReplacement
        // keeps a "$" or "\" in a column name from being read as a group reference. For example,
        // "assetnum=:assetnum" on WORKORDER becomes "assetnum=WORKORDER.ASSETNUM", and the whole
        // condition becomes "exists (select 1 from ASSET qberel where
        // (assetnum=WORKORDER.ASSETNUM) and (upper(DESCRIPTION) like ?))".
        Matcher m = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)").matcher(ri.getSqlExpr() == null ? "" : ri.getSqlExpr());
        StringBuffer where = new StringBuffer();
        while (m.find())
            m.appendReplacement(where, Matcher.quoteReplacement(table + "." + column(m.group(1))));
        m.appendTail(where);
        // With an empty relationship clause, only the condition is kept, so any related row at all
        // satisfies it.
        return "exists (select 1 from " + dest.getEntityName() + " qberel where "
            + (where.toString().trim().length() == 0 ? "" : "(" + where + ") and ") + "(" + condition + "))";
    }

    private static boolean quoted(String value)
    {
        // At least two characters, so a lone quote is not taken as an empty quoted value.
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"");
    }

    /**
     * One query-by-example value: =v or "v" (exactly), !=v, >v, >=v, <v, <=v, ~null~ (no value), a
     * pattern with %, or a text that the value contains (exactly, with setQbeExactMatch).
     */
    private String qbeCondition(MboSetInfo info, String attributeName, String value, List<Object> params)
        throws MXException
    {
        if (value.length() == 0)
            return null;
        String col = column(info, attributeName);
        int type = type(info, attributeName);
        String op = null;
        // Two-character operators are tried before one-character ones, so ">=5" is read as ">="
        // with "5", not as ">" with "=5". "<>" is written as "!=".
        for (String o : new String[] { "!=", "<>", ">=", "<=", "=", ">", "<" })
            if (value.startsWith(o))
            {
                op = o.equals("<>") ? "!=" : o;
                value = value.substring(o.length()).trim();
                break;
            }
        // Checked after the operator is taken off: "~null~" and "=~null~" give "is null",
        // "!=~null~" gives "is not null", and any other operator is ignored for it.
        if (value.equalsIgnoreCase("~null~"))
            return col + ("!=".equals(op) ? " is not null" : " is null");
        if (quoted(value))
        {
            value = value.substring(1, value.length() - 1);
            // A quoted value counts as an exact match ("=") unless it came with its own operator,
            // and it is never turned into a pattern.
            op = op == null ? "=" : op;
        }
        // The value is converted before the operator is chosen, so text that is not a number or
        // date for a numeric or date attribute throws here, even when it is then used in a like.
        Object v = qbeValue(type, value);
        if (op == null && !MaxType.isNumeric(type) && !MaxType.isDate(type) && type != MaxType.YORN)
        {
            // Text without an operator: a value with % is used as the pattern as it is, and any
            // other value is wrapped in % on both sides unless exact match is on. For example,
            // "pump" gives upper(DESCRIPTION) like '%PUMP%'. An exact value binds v, which is only
            // case-folded for UPPER and LOWER attributes.
            boolean like = value.indexOf('%') >= 0 || !qbeExactMatch;
            String pattern = value.indexOf('%') >= 0 ? value : "%" + value + "%";
            if (!like)
            {
                params.add(v);
                return col + " = ?";
            }
            params.add(qbeCaseSensitive ? pattern : pattern.toUpperCase());
            return (qbeCaseSensitive ? col : "upper(" + col + ")") + " like ?";
        }
        params.add(v);
        return col + " " + (op == null ? "=" : op) + " ?";
    }

    private Object qbeValue(int type, String value) throws MXException
    {
        // Whole-number types are parsed as longs, other numeric types as doubles, both in the
        // user's locale. Y/N becomes 1 or 0, and dates are read in the user's locale and time
        // zone.
        if (type == MaxType.INTEGER || type == MaxType.SMALLINT || type == MaxType.BIGINT)
            return MXFormat.stringToLong(value, userInfo == null ? null : userInfo.getLocale());
        if (MaxType.isNumeric(type))
            return MXFormat.stringToDouble(value, userInfo == null ? null : userInfo.getLocale());
        if (type == MaxType.YORN)
            return MXFormat.stringToBoolean(value) ? 1 : 0;
        if (MaxType.isDate(type))
            return new java.sql.Timestamp(MXFormat.stringToDateTime(value, userInfo == null ? null : userInfo.getLocale(),
                userInfo == null ? null : userInfo.getTimeZone()).getTime());
        if (type == MaxType.UPPER)
            return value.toUpperCase();
        if (type == MaxType.LOWER)
            return value.toLowerCase();
        return value;
    }

    /**
     * The set's complete where clause with its values written in.
     */
    public String getCompleteWhere() throws MXException, RemoteException
    {
        ArrayList<Object> params = new ArrayList<Object>();
        String w = buildWhere(params);
        StringBuilder b = new StringBuilder();
        int p = 0;
        for (int i = 0; i < w.length(); i++)
        {
            char c = w.charAt(i);
            if (c == '?' && p < params.size())
            {
                Object o = params.get(p++);
                // Each "?" takes the next value in order: strings go in quoted, dates as a date
                // function, and numbers as they are. A "?" past the last value is left as it is.
                b.append(o instanceof String ? "'" + SqlFormat.getSQLString((String) o) + "'"
                    : o instanceof Date ? SqlFormat.getDateFunction((Date) o) : String.valueOf(o));
            }
            else
                b.append(c);
        }
        return b.toString();
    }

    /**
     * The where clause selecting the selected objects by unique id.
     */
    public String getSelectionWhere() throws MXException, RemoteException
    {
        String id = mboSetInfo.getUniqueIDName();
        StringBuilder b = new StringBuilder();
        for (MboRemote m : getSelection())
            b.append(b.length() == 0 ? "" : ",").append(m.getUniqueIDValue());
        // Only objects already read count. With none selected, or no unique id, "1=2" selects
        // nothing. Otherwise, for example, "ASSETUID in (12,15)".
        return b.length() == 0 || id == null ? "1=2" : column(id) + " in (" + b + ")";
    }

    // ---- fetching

    DBManager db()
    {
        return DBManager.server();
    }

    /**
     * The key of the connection that reads rows: the user's, so that what a transaction of the user
     * being saved wrote is read.
     */
    private ConnectionKey readKey()
    {
        return userInfo != null ? userInfo.getConnectionKey() : new ConnectionKey(null);
    }

    /**
     * Reads the set's rows (all of them, on the first need).
     */
    public void fetchMbos(int toPosition) throws MXException, RemoteException
    {
        closed = false;
        if (fetched)
            return;
        // Marked as fetched before reading, so an object's initialize that calls back into the set
        // (getMbo, count) returns at once instead of reading the rows again. toPosition is not
        // used: every row is read on the first need.
        fetched = true;
        if (!mboSetInfo.isPersistent() || noNeedToFetchFromDB)
            return;
        ArrayList<Object> params = new ArrayList<Object>();
        String w = buildWhere(params);
        // Checked again because buildWhere runs appendToWhere and the where clauses of the set
        // class, which can turn the flag on.
        if (noNeedToFetchFromDB)
            return;
        String table = mboSetInfo.getEntityName();
        // Only the set's table's columns are selected, so tables joined through sqlOptions add
        // none. sqlOptions follows the table name directly and must bring its own leading space or
        // comma, as in ", ASSET".
        String sql = "select " + table + ".* from " + table + sqlOptions + (w.length() == 0 ? "" : " where " + w)
            + (orderBy == null || orderBy.trim().length() == 0 ? "" : " order by " + orderBy);
        ConnectionKey key = readKey();
        Connection c = db().getConnection(key);
        try
        {
            PreparedStatement ps = c.prepareStatement(sql);
            try
            {
                for (int i = 0; i < params.size(); i++)
                    ps.setObject(i + 1, params.get(i));
                ResultSet rs = ps.executeQuery();
                HashMap<String, Integer> columns = Mbo.columns(rs);
                int skipped = 0;
                ArrayList<Mbo> rows = new ArrayList<Mbo>();
                while (rs.next())
                {
                    // Skipped rows are still read from the result. With skipFirstNRows 2, the
                    // objects start at the third row.
                    if (skipped++ < skipFirstNRows)
                        continue;
                    Mbo m = getMboInstance(this);
                    m.construct();
                    m.loadRow(rs, columns);
                    rows.add(m);
                }
                // Each object joins the set before its initialize runs, so it can find itself
                // there. Objects later in the result are not in the set yet at that point.
                for (Mbo m : rows)
                {
                    mboVec.add(m);
                    m.initialize();
                }
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            getMboLogger().error("Fetch failed: " + sql, e);
            throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
        }
        finally
        {
            // The connection is freed under the same key it was taken with, whether the read
            // succeeded or failed.
            db().freeConnection(key);
        }
    }

    /**
     * Forgets the fetched rows and any unsaved change; they are read again on the next use.
     */
    public void reset() throws MXException, RemoteException
    {
        mboVec.clear();
        deleted.clear();
        fetched = false;
        closed = false;
        currentIndex = -1;
        modified = false;
    }

    public void clear() throws MXException, RemoteException
    {
        reset();
    }

    /**
     * close keeps the deleted objects and the modified flag, and reset drops them. A later fetch
     * reopens the set either way.
     */
    public boolean isClosed()
    {
        return closed;
    }

    public void close() throws MXException, RemoteException
    {
        mboVec.clear();
        closed = true;
        fetched = false;
        currentIndex = -1;
    }

    public void cleanup() throws MXException, RemoteException
    {
        close();
    }

    public boolean isEmpty() throws MXException, RemoteException
    {
        // Reads the rows if they are not read yet.
        return getMbo(0) == null;
    }

    public boolean notExist() throws MXException, RemoteException
    {
        return isEmpty();
    }

    /**
     * Reads the rows not read yet.
     */
    public void fetchNext() throws MXException, RemoteException
    {
        fetchMbos(Integer.MAX_VALUE);
    }

    public int count() throws MXException, RemoteException
    {
        fetchMbos(Integer.MAX_VALUE);
        return mboVec.size();
    }

    /**
     * The count; with 16, the objects not marked to be deleted.
     */
    public int count(int flag) throws MXException, RemoteException
    {
        fetchMbos(Integer.MAX_VALUE);
        // 16 is the only flag bit looked at; other bits count every object.
        if ((flag & 16) == 0)
            return mboVec.size();
        int n = 0;
        for (Object m : mboVec)
            if (!((Mbo) m).toBeDeleted())
                n++;
        return n;
    }

    /**
     * The number of objects read so far.
     */
    public int getSize()
    {
        // Does not read, so it is 0 before the set is first used.
        return mboVec.size();
    }

    public MboRemote getMbo()
    {
        // Does not read. Null before the first move and after moving past the end.
        return currentIndex >= 0 && currentIndex < mboVec.size() ? (MboRemote) mboVec.get(currentIndex) : null;
    }

    public MboRemote getMbo(int index) throws MXException, RemoteException
    {
        if (index < 0)
            return null;
        if (index >= mboVec.size())
            fetchMbos(index);
        return index < mboVec.size() ? (MboRemote) mboVec.get(index) : null;
    }

    public MboRemote moveFirst() throws MXException, RemoteException
    {
        return moveTo(0);
    }

    public MboRemote moveNext() throws MXException, RemoteException
    {
        return moveTo(currentIndex + 1);
    }

    public MboRemote moveLast() throws MXException, RemoteException
    {
        fetchMbos(Integer.MAX_VALUE);
        return moveTo(mboVec.size() - 1);
    }

    public MboRemote moveTo(int index) throws MXException, RemoteException
    {
        // A miss past the end leaves the position one past the last object: with 3 objects,
        // moveTo(5) sets 3, so moveNext keeps returning null. A negative index leaves the position
        // as it was, and moveLast on an empty set returns null.
        MboRemote m = getMbo(index);
        if (m != null)
            currentIndex = index;
        else if (index >= 0)
            currentIndex = Math.max(-1, Math.min(index, mboVec.size()));
        return m;
    }

    public int getCurrentPosition()
    {
        return currentIndex;
    }

    /**
     * The object with the unique id: of those read, else read from the database into the set.
     */
    public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException
    {
        // Read rows are searched first. Failing that, the row is read by unique id, and the object
        // is added at the end of the set even if the set's where clause would not select it.
        fetchMbos(Integer.MAX_VALUE);
        for (Object o : mboVec)
            if (((Mbo) o).getUniqueIDValue() == id)
                return (Mbo) o;
        String uid = mboSetInfo.getUniqueIDName();
        if (uid == null)
            return null;
        String table = mboSetInfo.getEntityName();
        ConnectionKey key = readKey();
        Connection c = db().getConnection(key);
        try
        {
            PreparedStatement ps = c.prepareStatement("select * from " + table + " where " + column(uid) + " = ?");
            try
            {
                ps.setLong(1, id);
                ResultSet rs = ps.executeQuery();
                if (!rs.next())
                    return null;
                Mbo m = getMboInstance(this);
                m.construct();
                m.loadRow(rs, Mbo.columns(rs));
                mboVec.add(m);
                m.initialize();
                return m;
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
        }
        finally
        {
            db().freeConnection(key);
        }
    }

    /**
     * The first object whose attributes have the values.
     */
    public MboRemote findByIntegrationKey(String[] attributeNames, String[] values) throws MXException, RemoteException
    {
        for (int i = 0; getMbo(i) != null; i++)
        {
            MboRemote m = getMbo(i);
            boolean match = true;
            for (int k = 0; k < attributeNames.length && match; k++)
                match = m.getString(attributeNames[k]).equals(values[k] == null ? "" : values[k]);
            if (match)
                return m;
        }
        return null;
    }

    public Vector<MboRemote> getSelection() throws MXException, RemoteException
    {
        Vector<MboRemote> v = new Vector<MboRemote>();
        for (Object m : mboVec)
            if (((Mbo) m).isSelected())
                v.add((Mbo) m);
        return v;
    }

    /**
     * The values of the attributes of the objects at positions row to row + count - 1 (fewer
     * when the set ends before), one array per object.
     */
    public MboValueData[][] getMboValueData(int row, int count, String[] attributeNames)
        throws MXException, RemoteException
    {
        ArrayList<MboValueData[]> l = new ArrayList<MboValueData[]>();
        for (int i = row; i < row + count && getMbo(i) != null; i++)
            l.add(getMbo(i).getMboValueData(attributeNames));
        return l.toArray(new MboValueData[l.size()][]);
    }

    /**
     * Selects the objects at positions start to start + count - 1.
     */
    public void select(int start, int count) throws MXException, RemoteException
    {
        for (int i = start; i < start + count && getMbo(i) != null; i++)
            ((Mbo) getMbo(i)).select();
    }

    public void selectAll() throws MXException, RemoteException
    {
        fetchMbos(Integer.MAX_VALUE);
        for (Object m : mboVec)
            ((Mbo) m).select();
    }

    private List<Mbo> live() throws MXException, RemoteException
    {
        fetchMbos(Integer.MAX_VALUE);
        ArrayList<Mbo> l = new ArrayList<Mbo>();
        for (Object m : mboVec)
            if (!((Mbo) m).toBeDeleted())
                l.add((Mbo) m);
        return l;
    }

    public double sum(String attributeName) throws MXException, RemoteException
    {
        double s = 0;
        for (Mbo m : live())
            s = psdi.util.MXMath.add(s, m.getDouble(attributeName));
        return s;
    }

    public double max(String attributeName) throws MXException, RemoteException
    {
        double max = 0;
        boolean any = false;
        for (Mbo m : live())
            if (!m.isNull(attributeName) && (!any || m.getDouble(attributeName) > max))
            {
                max = m.getDouble(attributeName);
                any = true;
            }
        return max;
    }

    public Date latestDate(String attributeName) throws MXException, RemoteException
    {
        Date latest = null;
        // Returns null when no object has a date, and objects marked for deletion do not count.
        for (Mbo m : live())
        {
            Date d = m.getDate(attributeName);
            if (d != null && (latest == null || d.after(latest)))
                latest = d;
        }
        return latest;
    }

    public MboSetData getMboSetData(int start, int count, String[] attributeNames) throws MXException, RemoteException
    {
        MboSetData data = new MboSetData();
        for (int i = start; i < start + count && getMbo(i) != null; i++)
            data.add(((Mbo) getMbo(i)).getMboData(attributeNames));
        return data;
    }

    // ---- adding

    /**
     * Refuses an add for the set's own reasons (object sets override it); an add to a set flagged
     * NOADD is refused after them (canAddFlagged).
     */
    public void canAdd() throws MXException
    {
    }

    private void canAddFlagged() throws MXException
    {
        // The set's own canAdd runs first, so its refusal comes before the NOADD one.
        canAdd();
        if (flags.isFlagSet(NOADD))
            throw new MXAccessException("access", "notauthorized", new Object[] { mboSetInfo.getObjectName() });
    }

    /**
     * Refuses a method the set's user may not call: "add" to a set flagged NOADD or, inside an
     * application, without its INSERT option.
     */
    public void checkMethodAccess(String method) throws MXException
    {
        // Only "add" is checked; every other method passes.
        if (!"add".equalsIgnoreCase(method))
            return;
        canAddFlagged();
        try
        {
            if (app != null && app.length() > 0 && !getProfile().getAppOptionAuth(app, "INSERT", null))
                throw new MXAccessException("access", "notauthorized", new Object[] { app });
        }
        catch (RemoteException e)
        {
            throw new MXSystemException("system", "remoteexception", e);
        }
    }

    public MboRemote add() throws MXException, RemoteException
    {
        // Without an index, the new object goes first in the set.
        return addAtIndex(0L, 0);
    }

    public MboRemote add(long accessModifier) throws MXException, RemoteException
    {
        return addAtIndex(accessModifier, 0);
    }

    public MboRemote addAtEnd() throws MXException, RemoteException
    {
        return addAtEnd(0L);
    }

    public MboRemote addAtEnd(long accessModifier) throws MXException, RemoteException
    {
        fetchMbos(Integer.MAX_VALUE);
        return addAtIndex(accessModifier, mboVec.size());
    }

    public MboRemote addAtIndex(int index) throws MXException, RemoteException
    {
        return addAtIndex(0L, index);
    }

    /**
     * A new object at the index: its default values (MAXATTRIBUTE.DEFAULTVALUE and the set's
     * defaults), unique id, site and organization (the owner's, else the insert site's), autokeys
     * and the relationship's keys, then its add and init.
     */
    public MboRemote addAtIndex(long accessModifier, int index) throws MXException, RemoteException
    {
        if ((accessModifier & NOACCESSCHECK) == 0)
            canAddFlagged();
        // The rows are read before the new object goes in. Otherwise the clamp below would work
        // against a partial set, and rows read later would land after a new object placed at the
        // end.
        fetchMbos(Integer.MAX_VALUE);
        Mbo m = getMboInstance(this);
        // Marked new before construct, so construct and the default values already treat it as a
        // row still to be inserted.
        m.setNew(true);
        m.construct();
        long quiet = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
        for (MboValueInfo mvi : mboSetInfo.attributes.values())
        {
            // A default set on the set (setDefaultValue) wins over the attribute's own. Empty
            // defaults are skipped. Values go in without access checks, validation or actions.
            String dv = jspDefaults.containsKey(mvi.getAttributeName()) ? jspDefaults.get(mvi.getAttributeName())
                : mvi.getDefaultValue();
            if (dv != null && dv.length() > 0)
                m.setValue(mvi.getAttributeName(), defaultValue(dv), quiet);
        }
        String uid = mboSetInfo.getUniqueIDName();
        if (uid != null && mboSetInfo.isPersistent() && mboSetInfo.getMboValueInfo(uid) != null)
            m.setValue(uid, m.generateUniqueID(uid), quiet);
        // The relationship's keys go in before site and organization, and setSiteOrg only fills
        // attributes still null, so a SITEID or ORGID from the relationship is kept.
        m.propagateKeys(relationshipTemplate);
        setSiteOrg(m, quiet);
        // Autokeys run last and only on attributes still null, so a default, relationship key or
        // unique id already set keeps its value. setAutoKeyFlag(false) or ignoreAutokeyAttr turn
        // them off.
        if (autoKeyFlag)
            for (MboValueInfo mvi : mboSetInfo.attributes.values())
                if (mvi.getAutoKeyName() != null && !ignoredAutokeyAttrs.contains(mvi.getAttributeName())
                    && m.isNull(mvi.getAttributeName()))
                    m.getMboValue(mvi.getAttributeName()).autoKey();
        // Clamped into 0..size: with 3 objects, index 10 becomes 3 (the end) and -1 becomes 0.
        index = Math.max(0, Math.min(index, mboVec.size()));
        mboVec.add(index, m);
        // Current before add() runs, so the object's add and defaults can reach it through the set
        // as the current one.
        currentIndex = index;
        m.add();
        m.setAppDefaultValue();
        m.initialize();
        // Marked modified last, so a new object with no value of its own still counts as a change
        // to save.
        m.setModified(true);
        // the new record stays the current one, also where its add() walked the set
        currentIndex = mboVec.indexOf(m);
        return m;
    }

    /**
     * The value of a default: &SYSDATE& is now, &USERNAME& the user, &PERSONID& the user's person.
     */
    private String defaultValue(String dv) throws RemoteException
    {
        // &SYSDATE& is written out in the user's locale and time zone, because setValue reads it
        // back as text.
        if (dv.equalsIgnoreCase("&SYSDATE&"))
            return MXFormat.dateTimeToString(MXServer.getMXServer().getDate(), userInfo == null ? null
                : userInfo.getLocale(), userInfo == null ? null : userInfo.getTimeZone());
        if (dv.equalsIgnoreCase("&USERNAME&"))
            return userInfo == null ? null : userInfo.getUserName();
        if (dv.equalsIgnoreCase("&PERSONID&"))
            return userInfo == null ? null : userInfo.getPersonId();
        return dv;
    }

    private void setSiteOrg(Mbo m, long access) throws MXException, RemoteException
    {
        boolean hasSite = mboSetInfo.getMboValueInfo("SITEID") != null;
        boolean hasOrg = mboSetInfo.getMboValueInfo("ORGID") != null;
        String site = null;
        String org = null;
        if (owner != null)
        {
            // Empty site or org strings from the owner count as none.
            String[] so = owner.getSiteOrg();
            site = so[0].length() == 0 ? null : so[0];
            org = so[1].length() == 0 ? null : so[1];
        }
        // with no owner, or one of neither (a master company of a company set): the insert site's
        if (site == null && org == null)
        {
            site = mboSetInfo.getSiteOrgType() == SITE ? getInsertSite() : null;
            // The insert organization is also used for site-level objects, so a new row gets both
            // the user's insert site and its organization.
            org = mboSetInfo.getSiteOrgType() == SITE || mboSetInfo.getSiteOrgType() == ORG ? getInsertOrg() : null;
        }
        if (hasSite && site != null && m.isNull("SITEID"))
            m.setValue("SITEID", site, access);
        if (hasOrg && org != null && m.isNull("ORGID"))
            m.setValue("ORGID", org, access);
    }

    /**
     * The index a new object added at the end would have.
     */
    public int newMboIndex() throws MXException, RemoteException
    {
        fetchMbos(Integer.MAX_VALUE);
        return mboVec.size();
    }

    public boolean setAutoKeyFlag(boolean autoKey)
    {
        // Returns the old setting so the caller can restore it.
        boolean old = autoKeyFlag;
        autoKeyFlag = autoKey;
        return old;
    }

    public void ignoreAutokeyAttr(String attributeName, boolean ignore)
    {
        if (ignore)
            ignoredAutokeyAttrs.add(attributeName.toUpperCase());
        else
            ignoredAutokeyAttrs.remove(attributeName.toUpperCase());
    }

    public void clearIgnoredAutokeyAttrs()
    {
        ignoredAutokeyAttrs.clear();
    }

    /**
     * The default values new objects of the set get, by attribute.
     */
    public HashMap<String, String> getJspDefaultValueHash()
    {
        // The map itself, not a copy. Keys added through setDefaultValue are upper-cased, and
        // addAtIndex looks them up by attribute name.
        return jspDefaults;
    }

    public HashMap<String, String> getDefaultValueHash()
    {
        return jspDefaults;
    }

    public void setDefaultValue(String attributeName, String value) throws MXException, RemoteException
    {
        jspDefaults.put(attributeName.toUpperCase(), value);
    }

    public void setDefaultValues(String attributeName, String value) throws MXException, RemoteException
    {
        setDefaultValue(attributeName, value);
    }

    public String getDefaultValue(String attributeName) throws MXException, RemoteException
    {
        return jspDefaults.get(attributeName.toUpperCase());
    }

    public MboRemote getZombie() throws MXException, RemoteException
    {
        // One per set, made on first use, and never placed among the set's objects.
        if (zombie == null)
        {
            zombie = getMboInstance(this);
            zombie.setZombie(true);
            zombie.construct();
        }
        return zombie;
    }

    // ---- changing

    public void setValue(String attributeName, String value) throws MXException, RemoteException
    {
        setValue(attributeName, value, 0L);
    }

    /**
     * The value of the current object.
     */
    public boolean getBoolean(String attributeName) throws MXException, RemoteException
    {
        // False when the set has no current object.
        MboRemote m = getMbo();
        return m != null && m.getBoolean(attributeName);
    }

    /**
     * Sets the value on the current object.
     */
    public void setValue(String attributeName, String value, long accessModifier) throws MXException, RemoteException
    {
        // Acts on the current object. With none, nothing is set.
        MboRemote m = getMbo();
        if (m != null)
            m.setValue(attributeName, value, accessModifier);
    }

    public void setValue(String attributeName, Date value, long accessModifier) throws MXException, RemoteException
    {
        MboRemote m = getMbo();
        if (m != null)
            m.setValue(attributeName, value, accessModifier);
    }

    public void setValue(String attributeName, double value, long accessModifier) throws MXException, RemoteException
    {
        MboRemote m = getMbo();
        if (m != null)
            m.setValue(attributeName, value, accessModifier);
    }

    public void setValue(String attributeName, boolean value, long accessModifier) throws MXException, RemoteException
    {
        MboRemote m = getMbo();
        if (m != null)
            m.setValue(attributeName, value, accessModifier);
    }

    public void deleteAll() throws MXException, RemoteException
    {
        deleteAll(0L);
    }

    public void deleteAll(long accessModifier) throws MXException, RemoteException
    {
        // Marks each object for deletion but keeps it in the set until the commit. Rows not read
        // yet are read as the loop goes.
        for (int i = 0; getMbo(i) != null; i++)
            getMbo(i).delete(accessModifier);
    }

    public void undeleteAll() throws MXException, RemoteException
    {
        for (Object m : mboVec)
            ((Mbo) m).undelete();
    }

    /**
     * Deletes the current object and takes it out of the set; it is deleted from the database at
     * save.
     */
    public void deleteAndRemove() throws MXException, RemoteException
    {
        deleteAndRemove(currentIndex, 0L);
    }

    public void deleteAndRemove(MboRemote mbo) throws MXException, RemoteException
    {
        deleteAndRemove(mboVec.indexOf(mbo), 0L);
    }

    public void deleteAndRemove(MboRemote mbo, long accessModifier) throws MXException, RemoteException
    {
        deleteAndRemove(mboVec.indexOf(mbo), accessModifier);
    }

    public void deleteAndRemove(int index, long accessModifier) throws MXException, RemoteException
    {
        // Deleted first, so a refused delete throws and leaves the object in the set. Only objects
        // that have a row are kept for save to delete. A new one simply leaves.
        MboRemote m = getMbo(index);
        if (m == null)
            return;
        m.delete(accessModifier);
        remove(index);
        if (!m.toBeAdded())
            deleted.add((Mbo) m);
    }

    /**
     * Deletes every object and takes them out of the set.
     */
    public void deleteAndRemoveAll() throws MXException, RemoteException
    {
        fetchMbos(Integer.MAX_VALUE);
        // Always index 0, since each removal moves the rest up. A refused delete throws and stops
        // the loop.
        while (!mboVec.isEmpty())
            deleteAndRemove(0, 0L);
    }

    public void remove() throws MXException, RemoteException
    {
        remove(currentIndex);
    }

    /**
     * Takes the object out of the set (without deleting it).
     */
    public void remove(int index) throws MXException, RemoteException
    {
        // Removing an object before the current one moves the index down with it. Removing the
        // current one leaves the index on the object after it, or on the last one when it was at
        // the end.
        if (index >= 0 && index < mboVec.size())
        {
            mboVec.remove(index);
            if (index < currentIndex)
                currentIndex--;
        }
        // Also fixes an index past the end, so -1 means "none" on an empty set.
        if (currentIndex >= mboVec.size())
            currentIndex = mboVec.size() - 1;
    }

    public void remove(MboRemote mbo) throws MXException, RemoteException
    {
        remove(mboVec.indexOf(mbo));
    }

    /**
     * Adds copies of the set's objects to the target set.
     */
    public void copy(MboSetRemote target) throws MXException, RemoteException
    {
        for (int i = 0; getMbo(i) != null; i++)
        {
            Mbo from = (Mbo) getMbo(i);
            // Each copy gets only persistent attributes that the target also has, leaving out the
            // unique id and the target's owner keys, so the target's relationship and own id stay.
            // When target is an MboSet, add puts each copy at position 0, so the copies appear
            // there in reverse order.
            MboRemote to = target.add(NOACCESSCHECK);
            for (MboValueInfo mvi : mboSetInfo.attributes.values())
                if (mvi.isPersistent() && !mvi.getAttributeName().equals(mboSetInfo.getUniqueIDName())
                    && ((Mbo) to).getMboSetInfo().getMboValueInfo(mvi.getAttributeName()) != null
                    && !((Mbo) to).isOwnerKey(mvi.getAttributeName()))
                    to.copyValue(from, new String[] { mvi.getAttributeName() }, new String[] { mvi.getAttributeName() },
                        NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
    }

    void setModified(boolean state)
    {
        modified = state;
    }

    public boolean toBeSaved() throws RemoteException
    {
        if (!deleted.isEmpty())
            return true;
        // Iterates over a copy, so an object that changes the set while answering does not break
        // the loop.
        for (Object m : new ArrayList<Object>(mboVec))
            if (((Mbo) m).toBeSaved())
                return true;
        return false;
    }

    /**
     * Checks the fields of the changed objects that are kept; a set that checks its objects
     * together (PortletDisplaySet) overrides it, and the save calls it.
     */
    public void validate() throws MXException, RemoteException
    {
        for (Mbo m : changed())
            if (!m.isZombie() && !m.toBeDeleted())
                m.validate();
    }

    // ---- saving

    public MXTransaction getMXTransaction()
    {
        // A set opened from an owner saves in the owner's transaction unless it was given a
        // transaction of its own or taken out with setMXTransaction(null). The owner's is asked on
        // each call and not kept, so the set follows it if it changes. A RemoteException from the
        // owner gives null.
        if (mxTransaction == null && owner != null && !ownTransaction)
        {
            try
            {
                return owner.getMXTransaction();
            }
            catch (RemoteException e)
            {
                return null;
            }
        }
        if (mxTransaction == null)
        {
            // A new transaction holds this set from the start, so its save writes the set.
            mxTransaction = new MXTransaction();
            mxTransaction.add(this);
        }
        return mxTransaction;
    }

    /** Set when the set was taken out of its transaction: it is saved in one of its own. */
    private boolean ownTransaction = false;

    /**
     * Saves the set in the transaction from now on (the transaction's save writes it); with none,
     * its next save runs in a transaction of its own, not its owner's.
     */
    public void setMXTransaction(MXTransaction txn)
    {
        mxTransaction = txn;
        // Only an explicit null takes the set out of its owner's transaction.
        // clearTransactionReference leaves that choice as it is.
        ownTransaction = txn == null;
        if (txn != null)
            txn.add(this);
    }

    /**
     * Forgets the set's transaction: its next save runs in a new one.
     */
    public void clearTransactionReference()
    {
        mxTransaction = null;
    }

    public void save() throws MXException, RemoteException
    {
        save(0L);
    }

    /**
     * Writes the set's changes (and those of the sets opened from its objects) in its
     * transaction and commits.
     */
    public void save(long accessModifier) throws MXException, RemoteException
    {
        MXTransaction txn = getMXTransaction();
        txn.add(this);
        txn.save();
    }

    /**
     * Called by the transaction once its changes are committed (as the overrides do their work
     * after the commit); saves what is still to be saved.
     */
    public void commit() throws MXException, RemoteException
    {
        // Saves changes still open after the commit, such as those made by an object's work after
        // it.
        if (toBeSaved())
            save();
    }

    public void rollback() throws MXException, RemoteException
    {
        // Drops every unsaved change; the rows are read again on the next use.
        reset();
    }

    public void rollbackToCheckpoint() throws MXException, RemoteException
    {
        for (Object m : mboVec)
            ((Mbo) m).rollbackToCheckpoint();
    }

    /**
     * This set and the sets opened from its objects (and its shared sets) that have changes, in
     * the order they are written.
     */
    public void collectSetsToSave(List<MboSet> sets) throws RemoteException
    {
        // This set goes first, then its shared sets, then the sets related to its objects. Sets
        // with a transaction of their own are left to it, and sets with no change are passed over.
        if (!sets.contains(this))
            sets.add(this);
        for (MboSetRemote r : sharedSets.values())
        {
            MboSet s = (MboSet) r;
            if (s.toBeSaved() && s.mxTransaction == null)
                s.collectSetsToSave(sets);
        }
        for (Object o : mboVec)
            for (MboSetRemote r : new ArrayList<MboSetRemote>(((Mbo) o).getRelatedSets().values()))
            {
                MboSet s = (MboSet) r;
                if (s.toBeSaved() && s.mxTransaction == null)
                    s.collectSetsToSave(sets);
            }
    }

    /**
     * The topics of the object's event: its object's and, for an object over the table of the
     * object it extends (a child work order is a work order), that object's too.
     */
    private String[] topics(Mbo m)
    {
        // A deleted object gives ".delete" even if it is also new. For example, a changed
        // WORKORDER row gives "maximo.workorder.update".
        String action = m.toBeDeleted() ? ".delete" : m.toBeAdded() ? ".add" : ".update";
        String own = "maximo." + mboSetInfo.getObjectName().toLowerCase() + action;
        MboSetInfo base = mboSetInfo.getBaseMboInfo();
        if (base == null || !base.getEntityName().equalsIgnoreCase(mboSetInfo.getEntityName()))
            return new String[] { own };
        return new String[] { own, "maximo." + base.getObjectName().toLowerCase() + action };
    }

    private List<Mbo> changed()
    {
        // Objects taken out with deleteAndRemove come first, then the set's objects in their
        // order.
        ArrayList<Mbo> l = new ArrayList<Mbo>(deleted);
        for (Object o : mboVec)
            if (((Mbo) o).toBeAdded() || ((Mbo) o).toBeDeleted() || ((Mbo) o).isModified())
                l.add((Mbo) o);
        return l;
    }

    /**
     * Checks the changed objects before the transaction writes them.
     */
    public void validateTransaction(MXTransaction txn) throws MXException, RemoteException
    {
        validate();
        for (Mbo m : changed())
        {
            // An object added and deleted before any save has no row and no events. Deleted
            // objects skip appValidate but still go to the validate listeners.
            if (m.isZombie() || (m.toBeAdded() && m.toBeDeleted()))
                continue;
            if (!m.toBeDeleted())
                m.appValidate();
            for (String topic : topics(m))
                MXServer.getEventTopicTree().eventValidate(topic, m);
        }
    }

    /**
     * Saves the changed objects (their save, then their row) on the transaction's connection.
     */
    public void saveTransaction(MXTransaction txn) throws MXException, RemoteException
    {
        for (Mbo m : changed())
        {
            if (m.isZombie() || (m.toBeAdded() && m.toBeDeleted()))
                continue;
            // Order for each object: pre-save listeners, then its save, then its row, then the
            // action listeners, all before the commit.
            String[] topics = topics(m);
            for (String topic : topics)
                MXServer.getEventTopicTree().preSaveEventAction(topic, m);
            m.save();
            m.saveRow();
            for (String topic : topics)
                MXServer.getEventTopicTree().eventAction(topic, m);
        }
    }

    /**
     * After the commit: deleted objects leave the set, the others are as stored.
     */
    public void commitTransaction(MXTransaction txn) throws MXException, RemoteException
    {
        // the committed transaction lets go of its sets: the set's next save runs in a new one
        if (mxTransaction == txn)
            mxTransaction = null;
        // The events are collected before deleted objects leave the set and the rest are
        // committed. After that, they no longer show as added, changed or deleted.
        committed.clear();
        for (Mbo m : changed())
            for (String topic : topics(m))
                committed.add(new Object[] { m, topic });
        for (Object o : new ArrayList<Object>(mboVec))
        {
            Mbo m = (Mbo) o;
            if (m.toBeDeleted())
            {
                // Keeps the current index on the same object when one before it is removed.
                if (mboVec.indexOf(m) < currentIndex)
                    currentIndex--;
                mboVec.remove(m);
            }
            else
                m.commit();
        }
        deleted.clear();
        modified = false;
        if (currentIndex >= mboVec.size())
            currentIndex = mboVec.size() - 1;
    }

    private ArrayList<Object[]> committed = new ArrayList<Object[]>();

    /**
     * Tells the listeners of the committed objects' topics.
     */
    public void fireEventsAfterDBCommit(MXTransaction txn) throws MXException, RemoteException
    {
        // Cleared after firing, so each commit's events reach their listeners once.
        for (Object[] c : committed)
            MXServer.getEventTopicTree().postCommitEventAction((String) c[1], c[0]);
        committed.clear();
    }

    // ---- flags and warnings

    public void setFlag(long flag, boolean state)
    {
        flags.setFlag(flag, state);
    }

    public boolean isFlagSet(long flag)
    {
        return flags.isFlagSet(flag);
    }

    public boolean hasWarnings()
    {
        return !warnings.isEmpty();
    }

    public MXException[] getWarnings()
    {
        MXException[] w = warnings.toArray(new MXException[warnings.size()]);
        // Reading the warnings also clears them.
        warnings.clear();
        return w;
    }

    public void addWarnings(MXException[] warnings) throws RemoteException
    {
        if (warnings != null)
            for (MXException w : warnings)
                addWarning(w);
    }

    public void addWarning(MXException warning) throws RemoteException
    {
        warnings.add(warning);
    }

    public void clearWarnings()
    {
        warnings.clear();
    }

    public boolean isESigFieldModified()
    {
        for (Object m : mboVec)
            if (((Mbo) m).isESigFieldModified())
                return true;
        return false;
    }

    public void setLastESigTransId(String id)
    {
        eSigTransactionId.set(id);
    }

    public String getESigTransactionId()
    {
        return eSigTransactionId.get();
    }

    public static void clearESigTransactionIdThread()
    {
        eSigTransactionId.remove();
    }

    public String toString()
    {
        return mboSetInfo == null ? "MboSet" : mboSetInfo.getObjectName();
    }
}
