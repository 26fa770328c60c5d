package psdi.mbo;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A general ledger account in an organization's format: its segments, each as long as the
 * organization's GL component of that order (GLCONFIGURE.GLORDER, GLCOMPLENGTH), joined by the
 * delimiter (GLCONFIGURE.DELIMITER, "-" by default). An unknown segment is shown as question
 * marks.
 */
public class GLFormat
{
    private String[] segments;
    private int[] lengths;
    private String delimiter = "-";

    public GLFormat(String account, String orgId) throws MXException, java.rmi.RemoteException
    {
        this(account, true, orgId);
    }

    /**
     * Splits the account; display says whether it is in the displayed form (with delimiters and
     * question marks) or stored form, which is read the same way.
     */
    public GLFormat(String account, boolean display, String orgId) throws MXException, java.rmi.RemoteException
    {
        configure(orgId);
        segments = new String[lengths.length];
        // Limit -1 keeps trailing empty parts, so "1000-" gives "1000" and an unknown second
        // segment. Parts missing past the end are unknown too.
        String[] parts = account == null || account.length() == 0 ? new String[0] : account.split(java.util.regex.Pattern.quote(delimiter), -1);
        // Parts beyond the organization's configured components are dropped.
        for (int i = 0; i < segments.length; i++)
            segments[i] = i < parts.length ? clean(parts[i]) : "";
    }

    public GLFormat(String[] segments, String orgId) throws MXException
    {
        configure(orgId);
        this.segments = new String[lengths.length];
        for (int i = 0; i < this.segments.length; i++)
            this.segments[i] = segments != null && i < segments.length && segments[i] != null ? clean(segments[i]) : "";
    }

    private static String clean(String s)
    {
        // Question marks mark unknown characters, so "??" becomes "", an unknown segment.
        return s.replace("?", "").trim();
    }

    private void configure(String orgId) throws MXException
    {
        try
        {
            List<Object[]> r = DBManager.query("select glcomplength, delimiter from glconfigure"
                + " where orgid = ? order by glorder", orgId);
            // An organization with no GLCONFIGURE rows has no segments, so every account joins to
            // "".
            lengths = new int[r.size()];
            for (int i = 0; i < lengths.length; i++)
            {
                lengths[i] = ((Number) r.get(i)[0]).intValue();
                // The last row with a delimiter sets it; rows with none leave the previous one.
                if (r.get(i)[1] != null)
                    delimiter = (String) r.get(i)[1];
            }
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    public String[] getSegments()
    {
        return segments;
    }

    /**
     * Fills the unknown segments from another account.
     */
    public void mergeString(String account) throws MXException
    {
        if (account == null || account.length() == 0)
            return;
        String[] parts = account.split(java.util.regex.Pattern.quote(delimiter), -1);
        for (int i = 0; i < segments.length && i < parts.length; i++)
            if (segments[i].length() == 0)
                segments[i] = clean(parts[i]);
    }

    private String join(char unknown)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < segments.length; i++)
        {
            if (i > 0)
                b.append(delimiter);
            if (segments[i].length() == 0)
            {
                // With lengths {4,3} and segments {"6000",""}, display gives "6000-???" and query
                // gives "6000-___".
                char[] fill = new char[lengths[i]];
                Arrays.fill(fill, unknown);
                b.append(fill);
            }
            else
                b.append(segments[i]);
        }
        return b.toString();
    }

    public String toDisplayString()
    {
        return join('?');
    }

    /**
     * The account as a like pattern: each unknown character matches any one.
     */
    public String toQueryString()
    {
        return join('_');
    }

    /**
     * The account as stored.
     */
    public String toStorageString()
    {
        return join('?');
    }

    public String toString()
    {
        return toDisplayString();
    }
}
