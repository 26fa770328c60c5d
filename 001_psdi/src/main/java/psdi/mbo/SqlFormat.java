/*
 * Turns a where clause with bind tokens into SQL text by one left-to-right scan in doFormat. The
 * scan copies quoted text untouched and hands each :token to resolve. The set methods store
 * positional values as ready literals before format runs. Attribute tokens read the object given
 * at creation, or the set's zombie through format(info, set). The & tokens come from the user, the
 * server and the object. A token that resolves to null stays in the output as written.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * Fills the bind variables of a where clause with SQL literals:
 * <ul>
 * <li>:1, :2, ... with the values set by setObject, setDate, setInt, ... (strings quoted with
 * their quotes doubled, numbers as they are, dates as timestamp literals, booleans 1 and 0);
 * <li>:attribute (or :relationship.attribute) with the value of the object given at creation;
 * <li>:yes and :no with 1 and 0, :&user& (:&username&) and :&personid& with the user's,
 * :&date& and :&datetime& with today and now, :&mboname& and :&ownername& with the object's and its
 * owner's names, :&synonymlist&_DOMAIN[VALUE] with the synonyms of a domain's internal value.
 * </ul>
 * Text in quotes is left as it is.
 */
public class SqlFormat
{
    private String sql;
    private UserInfo userInfo = null;
    private MboRemote mbo = null;
    /**
     * Position number to a finished literal. Setting an index again replaces it, and an index
     * never set leaves :n in the text.
     */
    private HashMap<Integer, String> values = new HashMap<Integer, String>();

    public SqlFormat(String sql)
    {
        this.sql = sql;
    }

    public SqlFormat(UserInfo userInfo, String sql)
    {
        this.sql = sql;
        this.userInfo = userInfo;
    }

    public SqlFormat(MboRemote mbo, String sql)
    {
        this.sql = sql;
        this.mbo = mbo;
        // A RemoteException leaves userInfo null, so :&user& and :&personid& then stay unreplaced.
        try
        {
            this.userInfo = mbo == null ? null : mbo.getUserInfo();
        }
        catch (RemoteException e)
        {
            this.userInfo = null;
        }
    }

    /**
     * Adds text to the statement.
     */
    public SqlFormat appendStatement(String text)
    {
        // Adds the text with no space between and returns this for chaining.
        sql = sql + text;
        return this;
    }

    // ---- values

    /**
     * Sets :index to a value of the given object's attribute, formatted by the attribute's type.
     */
    public void setObject(int index, String objectName, String attributeName, String value)
    {
        // When the dictionary lookup fails or knows no such attribute, the value is formatted as
        // ALN, so it is quoted.
        int type = MaxType.ALN;
        try
        {
            MboSetInfo info = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
            MboValueInfo mvi = info == null ? null : info.getMboValueInfo(attributeName);
            if (mvi != null)
                type = mvi.getTypeAsInt();
        }
        catch (Exception e)
        {
            type = MaxType.ALN;
        }
        // An UPPER attribute holds its values in upper case.
        if (type == MaxType.UPPER && value != null)
            value = value.toUpperCase();
        values.put(index, literal(type, value));
    }

    /**
     * Sets :index to a value of the given type (a MAXTYPE name such as ALN).
     */
    public SqlFormat setObject(int index, String maxType, String value)
    {
        // A negative result from getMaxTypeAsInt is clamped to 0 before formatting.
        values.put(index, literal(Math.max(0, psdi.util.MXFormat.getMaxTypeAsInt(maxType)), value));
        return this;
    }

    private static String literal(int type, String value)
    {
        // An empty string also becomes null, so this path never binds ''.
        if (value == null || value.length() == 0)
            return "null";
        // A numeric value passes through only when it looks like a decimal number: " -1.5e3 "
        // gives -1.5e3, while "12abc" falls through and is quoted as '12abc'.
        if (MaxType.isNumeric(type) && value.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
            return value.trim();
        if (type == MaxType.YORN)
        {
            try
            {
                return psdi.util.MXFormat.stringToBoolean(value) ? "1" : "0";
            }
            catch (psdi.util.MXApplicationException e)
            {
                // A yes/no value that cannot be parsed binds as 0.
                return "0";
            }
        }
        if (MaxType.isDate(type))
        {
            try
            {
                return getDateFunction(psdi.util.MXFormat.stringToDateTime(value));
            }
            catch (MXException e)
            {
                // A date that cannot be parsed is bound as a quoted string.
                return "'" + getSQLString(value) + "'";
            }
        }
        return "'" + getSQLString(value) + "'";
    }

    public void setString(int index, String value)
    {
        // Unlike literal, an empty string gives '' here.
        values.put(index, value == null ? "null" : "'" + getSQLString(value) + "'");
    }

    public void setInt(int index, int value)
    {
        values.put(index, String.valueOf(value));
    }

    public void setLong(int index, long value)
    {
        values.put(index, String.valueOf(value));
    }

    public void setDouble(int index, double value)
    {
        values.put(index, String.valueOf(value));
    }

    public void setBoolean(int index, boolean value)
    {
        values.put(index, value ? "1" : "0");
    }

    public void setDate(int index, Date value)
    {
        // setDate drops the time of day; setTimestamp and setTime keep it.
        values.put(index, value == null ? "null" : getDateFunction(psdi.util.MXFormat.getDateOnly(value)));
    }

    public void setTimestamp(int index, Date value)
    {
        values.put(index, value == null ? "null" : getDateFunction(value));
    }

    public void setTime(int index, Date value)
    {
        values.put(index, value == null ? "null" : getDateFunction(value));
    }

    public void setNull(int index)
    {
        values.put(index, "null");
    }

    // ---- helpers

    /**
     * The string with its single quotes doubled.
     */
    public static String getSQLString(String s)
    {
        // "it's" becomes "it''s"; null gives an empty string.
        return s == null ? "" : s.replace("'", "''");
    }

    /**
     * A timestamp literal of the date.
     */
    public static String getDateFunction(Date d)
    {
        // Formatted in the JVM's default time zone to the second; milliseconds are dropped.
        return "timestamp '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d) + "'";
    }

    /** The SQL literal of a date and time; null when there is no date. */
    public static String getTimestampFunction(Date d)
    {
        return d == null ? "null" : getDateFunction(d);
    }

    public static String getUpperFunction(String expression)
    {
        return "upper(" + expression + ")";
    }

    /**
     * The expression grouping a date attribute by year, month, week, day or hour.
     */
    public static String getDateHistogramFunction(String function, String attributeName)
    {
        String f = function.toLowerCase();
        // Chosen by prefix, so "weekly" gives ISO year-week (IYYY-IW). Any other word, "day"
        // included, gives YYYY-MM-DD. For "month" on attribute x the result is to_char(x,
        // 'YYYY-MM').
        String pattern = f.startsWith("year") ? "YYYY" : f.startsWith("month") ? "YYYY-MM" : f.startsWith("week")
            ? "IYYY-IW" : f.startsWith("hour") ? "YYYY-MM-DD HH24" : "YYYY-MM-DD";
        return "to_char(" + attributeName + ", '" + pattern + "')";
    }

    /**
     * The SQL literal of an attribute's value.
     */
    public String getFieldValue(String attributeName, MboRemote mbo) throws MXException, RemoteException
    {
        return valueOf(mbo, attributeName);
    }

    private String valueOf(MboRemote m, String attributeName) throws MXException, RemoteException
    {
        // The object must be a local Mbo; the cast fails on any other MboRemote.
        MboValue mv = ((Mbo) m).getMboValue(attributeName);
        // A missing attribute or a null value binds as null.
        if (mv == null || mv.isNull())
            return "null";
        int type = mv.getType();
        if (MaxType.isNumeric(type))
        {
            Object o = mv.getCurrentValue().asObject();
            // A Double prints through String.valueOf, so 2.5 stays 2.5 and 1e7 becomes 1.0E7;
            // other numbers go through getLong.
            return o instanceof Double ? String.valueOf((Double) o) : String.valueOf(mv.getLong());
        }
        if (type == MaxType.YORN)
            return mv.getBoolean() ? "1" : "0";
        if (MaxType.isDate(type))
            return getDateFunction(mv.getDate());
        return "'" + getSQLString(mv.getString()) + "'";
    }

    // ---- formatting

    public String format() throws MXException
    {
        try
        {
            return doFormat();
        }
        catch (RemoteException e)
        {
            throw new psdi.util.MXSystemException("system", "remoteexception", e);
        }
    }

    /**
     * Formats with the given set's object (for :attribute) when none was given at creation.
     */
    public String format(MboSetInfo info, MboSetRemote set) throws MXException
    {
        try
        {
            // The zombie is kept, so later format calls reuse it.
            if (mbo == null && set != null)
                mbo = set.getZombie();
        }
        catch (RemoteException e)
        {
            throw new psdi.util.MXSystemException("system", "remoteexception", e);
        }
        return format();
    }

    private String doFormat() throws MXException, RemoteException
    {
        StringBuilder out = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++)
        {
            char c = sql.charAt(i);
            // A quoted run is copied as it is, closing quote included. A doubled quote inside it
            // counts as escaped: for 'a''b' the scan steps over '' and stops at the last quote. An
            // unclosed quote copies to the end.
            if (c == '\'')
            {
                int j = i + 1;
                while (j < n && !(sql.charAt(j) == '\'' && (j + 1 >= n || sql.charAt(j + 1) != '\'')))
                    j += sql.charAt(j) == '\'' ? 2 : 1;
                out.append(sql, i, Math.min(n, j + 1));
                i = j;
                continue;
            }
            // A colon starts a token only when the next character can start one and the one before
            // is not a colon, so a double colon such as ::text is copied as is.
            if (c == ':' && i + 1 < n && isTokenStart(sql.charAt(i + 1)) && (i == 0 || sql.charAt(i - 1) != ':'))
            {
                int j = i + 1;
                // In & tokens, brackets and hyphens also count, so :&synonymlist&_D[V] reads as
                // one token. The dot lets :relationship.attribute through whole.
                while (j < n && isTokenChar(sql.charAt(j), sql.charAt(i + 1) == '&'))
                    j++;
                String token = sql.substring(i + 1, j);
                String v = resolve(token);
                // When nothing resolves, only the colon is appended here; the following iterations
                // copy the token's text character by character.
                if (v != null)
                {
                    out.append(v);
                    i = j - 1;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static boolean isTokenStart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '&' || c == '$' || c == '_';
    }

    private static boolean isTokenChar(char c, boolean special)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '&'
            || (special && (c == '[' || c == ']' || c == '-'));
    }

    private String resolve(String token) throws MXException, RemoteException
    {
        // A token starting with a digit is positional. "1a" fails to parse, and an unset index
        // gives null; either way the token is kept.
        if (Character.isDigit(token.charAt(0)))
        {
            try
            {
                return values.get(Integer.parseInt(token));
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        String t = token.toLowerCase();
        // yes and no match in any case.
        if (t.equals("yes"))
            return "1";
        if (t.equals("no"))
            return "0";
        if (t.startsWith("&"))
            return special(token);
        // With no object, attribute tokens stay in the text.
        if (mbo == null)
            return null;
        // The whole token, dots included, is passed on as the attribute name.
        return valueOf(mbo, token);
    }

    private String special(String token) throws MXException, RemoteException
    {
        String t = token.toLowerCase();
        if (t.startsWith("&synonymlist&_"))
        {
            int b = token.indexOf('[');
            // 14 is the length of "&synonymlist&_". The domain runs from there to '['; the
            // internal value sits between the brackets and is empty when there are none.
            String domain = token.substring(14, b < 0 ? token.length() : b);
            String internal = b < 0 ? "" : token.substring(b + 1, token.indexOf(']', b));
            return MXServer.getMXServer().getMaximoDD().getTranslator().toExternalList(domain, internal);
        }
        // With no user, the token stays in the text.
        if (t.equals("&user&") || t.equals("&username&"))
            return userInfo == null ? null : "'" + getSQLString(userInfo.getUserName()) + "'";
        if (t.equals("&personid&"))
            return userInfo == null ? null : "'" + getSQLString(userInfo.getPersonId()) + "'";
        if (t.equals("&date&"))
            return getDateFunction(psdi.util.MXFormat.getDateOnly(MXServer.getMXServer().getDate()));
        if (t.equals("&datetime&"))
            return getDateFunction(MXServer.getMXServer().getDate());
        if (t.equals("&hostname&"))
            return "'" + getSQLString(MXServer.getMXServer().getServerHost()) + "'";
        // The object tokens need an object; without one they stay in the text.
        if (t.equals("&mboname&") && mbo != null)
            return "'" + getSQLString(mbo.getName()) + "'";
        if (t.equals("&ownername&") && mbo != null && mbo.getOwner() != null)
            return "'" + getSQLString(mbo.getOwner().getName()) + "'";
        // The unique id binds as an unquoted number.
        if (t.equals("&uniqueid&") && mbo != null)
            return String.valueOf(mbo.getUniqueIDValue());
        return null;
    }
}
