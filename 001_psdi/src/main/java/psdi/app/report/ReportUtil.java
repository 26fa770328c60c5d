package psdi.app.report;

import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.util.ULocale;
import com.ibm.tivoli.maximo.report.expr.ExprParser;
import com.ibm.tivoli.maximo.report.expr.FieldPlaceholderParserHelper;
import com.ibm.tivoli.maximo.report.expr.Node;
import com.ibm.tivoli.maximo.report.expr.TypeCollector;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Helpers of the report jobs.
 */
public class ReportUtil
{
    /**
     * The 62 letters and digits that random keys are drawn from, each equally likely.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * One generator is shared by all callers, and the keys of REPORT_WHERE come from it.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random string of letters and digits of the given length.
     */
    public static String getRandomString(int length)
    {
        // A length of 0 gives an empty string. A negative length throws here, from the
        // StringBuilder capacity.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        return sb.toString();
    }

    private static final java.util.Set<String> SQL_WORDS = new java.util.HashSet<String>(java.util.Arrays.asList(
        "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "BETWEEN", "EXISTS", "SELECT", "FROM", "WHERE", "AS",
        "CASE", "WHEN", "THEN", "ELSE", "END", "ESCAPE", "TRUE", "FALSE", "ANY", "ALL", "SOME", "DISTINCT",
        "SYSDATE", "SYSTIMESTAMP", "CURRENT", "CURRENT_DATE", "CURRENT_TIMESTAMP", "DATE", "TIMESTAMP"));

    /**
     * The where clause with its bare column names qualified by the main table (status = 'A'
     * becomes maintable.status = 'A'), so that it stays right once the report joins other
     * tables. Strings, qualified names, functions, keywords and subselects are left alone.
     */
    public static String qualifyWhere(String whereClause, String mainTableName)
    {
        // Null or blank clauses, and a null table, come back unchanged.
        if (whereClause == null || whereClause.trim().length() == 0 || mainTableName == null)
            return whereClause;
        StringBuilder out = new StringBuilder();
        int n = whereClause.length();
        int depthOfSelect = 0;
        java.util.ArrayDeque<Boolean> parens = new java.util.ArrayDeque<Boolean>();
        for (int i = 0; i < n; i++)
        {
            char c = whereClause.charAt(i);
            if (c == '\'')
            {
                int j = i + 1;
                // This scans to the closing quote. A doubled quote is an escaped quote inside the
                // literal and is stepped over by 2, so 'O''Brien' is copied whole.
                while (j < n && !(whereClause.charAt(j) == '\'' && (j + 1 >= n || whereClause.charAt(j + 1) != '\'')))
                    j += whereClause.charAt(j) == '\'' ? 2 : 1;
                // An unterminated literal leaves j at n, so the rest of the clause is copied as it
                // stands.
                out.append(whereClause, i, Math.min(n, j + 1));
                i = j;
                continue;
            }
            if (c == '(')
            {
                // Columns inside a subselect belong to its own tables, so a parenthesis opening
                // SELECT stops qualification until it closes.
                String rest = whereClause.substring(i + 1).trim().toUpperCase();
                boolean select = rest.startsWith("SELECT");
                // Each parenthesis records whether it opened a subselect, so its matching ')'
                // knows whether to lower depthOfSelect.
                parens.push(select);
                if (select)
                    depthOfSelect++;
                out.append(c);
                continue;
            }
            if (c == ')')
            {
                // A ')' with no open '(' is copied without touching the stack.
                if (!parens.isEmpty() && parens.pop())
                    depthOfSelect--;
                out.append(c);
                continue;
            }
            if (Character.isLetter(c) || c == '_')
            {
                int j = i;
                // '$' and '#' count as part of a name.
                while (j < n && (Character.isLetterOrDigit(whereClause.charAt(j)) || whereClause.charAt(j) == '_'
                    || whereClause.charAt(j) == '$' || whereClause.charAt(j) == '#'))
                    j++;
                String word = whereClause.substring(i, j);
                // A name right after a '.' (a column of an alias) or right before one (the alias
                // itself) is already qualified.
                boolean qualified = (i > 0 && whereClause.charAt(i - 1) == '.') || (j < n && whereClause.charAt(j) == '.');
                int k = j;
                // Only spaces are skipped between a name and a following parenthesis.
                while (k < n && whereClause.charAt(k) == ' ')
                    k++;
                boolean function = k < n && whereClause.charAt(k) == '(';
                // Bind variables such as :name are left alone.
                boolean bind = i > 0 && whereClause.charAt(i - 1) == ':';
                // For example, status = 'A' becomes maintable.status = 'A', while nvl(x, 0) keeps
                // nvl and qualifies x.
                if (depthOfSelect == 0 && !qualified && !function && !bind && !SQL_WORDS.contains(word.toUpperCase()))
                    out.append(mainTableName).append('.');
                out.append(word);
                // The loop's i++ moves past the name.
                i = j - 1;
                continue;
            }
            // A number is consumed with its letters and dots, so the e3 of 1e3 or the digits of
            // 1.5 are never read as a column.
            if (Character.isDigit(c))
            {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(whereClause.charAt(j)) || whereClause.charAt(j) == '.'))
                    j++;
                out.append(whereClause, i, j);
                i = j - 1;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    public static final MXLogger REPORT_LOGGER = MXLoggerFactory.getLogger("maximo.report");

    /**
     * Where clauses handed to the report viewer, by the random key the viewer is given instead:
     * { user, where clause, where clause shown, report name or null }.
     */
    private static final java.util.Map<String, String[]> REPORT_WHERE = new ConcurrentHashMap<String, String[]>();

    /**
     * A random string of 16 letters and digits.
     */
    public static String getRandomString()
    {
        return getRandomString(16);
    }

    /**
     * The where clause of a report run: its :&user&-style values bound for the user, its columns
     * qualified by the report's main table.
     */
    public static String formatWhere(String whereClause, String objectName, UserInfo userInfo)
        throws MXException
    {
        if (whereClause == null || whereClause.trim().length() == 0)
            return whereClause;
        // objectName is the prefix given to bare columns. A null objectName leaves them bare after
        // formatting.
        return qualifyWhere(new SqlFormat(userInfo, whereClause).format(), objectName);
    }

    /**
     * Whether a report runs on its saved query alone, leaving out the app's current query.
     */
    public static boolean excludeDynamicQuery(MboRemote report) throws MXException, RemoteException
    {
        // adddynamicquery only matters when savequery is set.
        return report.getBoolean("savequery") && !report.getBoolean("adddynamicquery");
    }

    /**
     * Keeps the where clause of a user's report run for the viewer, under a new random key,
     * which is returned.
     */
    public static String addToReportWhere(String userName, String where, String displayWhere, String reportName)
    {
        String key = getRandomString();
        REPORT_WHERE.put(key, new String[] { userName, where, displayWhere, reportName });
        return key;
    }

    /**
     * The where clause kept under the key for the user (null for another user's or none).
     */
    public static String getReportWhere(String key, String userName)
    {
        String[] entry = key == null ? null : REPORT_WHERE.get(key);
        // A null key is turned away first because ConcurrentHashMap.get throws on null. The user
        // name must match exactly, case included.
        return entry == null || !entry[0].equals(userName) ? null : entry[1];
    }

    /**
     * The address of the report viewer of this web app.
     */
    public static String getViewerURL(String contextPath, String sessionId, UserInfo userInfo,
        Hashtable<String, String> params)
    {
        return contextPath + "/report";
    }

    /**
     * The SQL of the current date and time on the database platform.
     */
    public static String getCurrentDateFunction() throws RemoteException
    {
        int platform = MXServer.getMXServer().getDBPlatform();
        // Any platform other than SQL Server or DB2 gets sysdate.
        return platform == DBManager.DBSQLSERVER ? "getdate()" : platform == DBManager.DBDB2 ? "current timestamp" : "sysdate";
    }

    /**
     * A report expression parsed, its numbers written with the locale's decimal separator.
     */
    public static Node parseExpression(String expression, ULocale locale)
        throws ParseException
    {
        // A null locale reads '.' as the decimal separator. Under a locale using ',', 1,5 is one
        // and a half.
        char separator = locale == null ? '.' : DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
        return ExprParser.parse(expression, separator);
    }

    /**
     * Checks the fields of a parsed expression against the attributes of the object (an unknown
     * one is an error) and makes the &DATE& and &DATETIME& placeholders macros; other
     * placeholders stay as they are.
     */
    public static void validateExpression(Node expression, String objectName, java.util.Set<String> validAttributes,
        String category) throws MXException
    {
        // Field names are compared uppercased, so validAttributes must hold uppercase names.
        for (Object o : expression.find(new TypeCollector(Node.Node_Type_Field)).getNodes())
        {
            Node field = (Node) o;
            if (!validAttributes.contains(field.value.toUpperCase()))
                throw new MXApplicationException("reports", "invalid_field_or_keyword", new Object[] { field.value, category });
        }
        for (Object o : expression.find(new TypeCollector(FieldPlaceholderParserHelper.Node_Type_FieldPlaceholder)).getNodes())
        {
            Node placeholder = (Node) o;
            // The match is case-insensitive. The type is changed in place, so the caller's tree is
            // modified.
            if ("DATE".equalsIgnoreCase(placeholder.value) || "DATETIME".equalsIgnoreCase(placeholder.value))
                placeholder.type = Node.Node_Type_Macro;
        }
    }
}
