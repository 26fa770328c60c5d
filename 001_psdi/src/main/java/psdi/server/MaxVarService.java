/*
 * Looks up one MAXVARS value per call with a single query, on a connection taken from the server's
 * DBManager under a new ConnectionKey and always freed afterwards. getBoolean and getInt parse the
 * string that getString returns, so all three share the same lookup order.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.security.ConnectionKey;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * The MAXVARS service: a variable's value for an organization or site (the row whose ORGID or
 * SITEID is given; for a site, else its organization's row), falling back to the system-wide row.
 */
public class MaxVarService extends AppService implements MaxVarServiceRemote
{
    public MaxVarService() throws RemoteException
    {
    }

    public MaxVarService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    public String getString(String varName, String orgSite) throws MXException, RemoteException
    {
        DBManager db = getMXServer().getDBManager();
        ConnectionKey key = new ConnectionKey(null);
        try
        {
            Connection c = db.getConnection(key);
            // The ORDER BY puts a row whose SITEID equals orgSite first (0), the system-wide row
            // last (2) and any other match, such as the organization's own row or the site's
            // organization row, in between (1). Only the first row is read, so a site row with a
            // system row beside it gives the site row.
            PreparedStatement ps = c.prepareStatement("select varvalue from maxvars where upper(varname) = upper(?)"
                + " and (orgid = ? or siteid = ? or (orgid is null and siteid is null)"
                + " or (siteid is null and orgid = (select orgid from site where siteid = ?)))"
                + " order by case when siteid = ? then 0 when orgid is null and siteid is null then 2 else 1 end");
            try
            {
                ps.setString(1, varName);
                ps.setString(2, orgSite);
                ps.setString(3, orgSite);
                ps.setString(4, orgSite);
                ps.setString(5, orgSite);
                ResultSet rs = ps.executeQuery();
                String v = rs.next() ? rs.getString(1) : null;
                // No matching row, or a null VARVALUE, gives "" rather than null, so getBoolean
                // and getInt never receive null.
                return v == null ? "" : v;
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        finally
        {
            // Runs even when prepareStatement or the query throws, so the connection taken under
            // this key is always freed.
            db.freeConnection(key);
        }
    }

    public boolean getBoolean(String varName, String orgSite) throws MXException, RemoteException
    {
        return MXFormat.stringToBoolean(getString(varName, orgSite));
    }

    public int getInt(String varName, String orgSite) throws MXException, RemoteException
    {
        String v = getString(varName, orgSite);
        // An empty value gives 0 without parsing.
        return v.length() == 0 ? 0 : MXFormat.stringToInt(v);
    }
}
