package psdi.app.kpi;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * KPI helpers: a KPI's query run to its value, and a KPI found by name.
 */
public class KPIUtil
{
    /**
     * The query of a KPI: its SELECT statement, with its where clause when it has one (a clause
     * may be given with or without its leading "where").
     */
    public static String buildQuery(String selectStmt, String clause)
    {
        // A null or blank clause gives the statement alone. The clause " a = 1 " gives selectStmt
        // + " where a = 1", and "WHERE a = 1" is kept as given.
        if (clause == null || clause.trim().length() == 0)
            return selectStmt;
        String where = clause.trim();
        if (!where.toLowerCase().startsWith("where "))
            where = "where " + where;
        return selectStmt + " " + where;
    }

    /**
     * Runs a KPI query and returns the number in the first column of its first row (0 when it
     * selects no row or a null). A query that the database refuses (or that is no query) is an
     * error of the KPI.
     */
    public static double evaluate(String query, MboServerInterface server, UserInfo userInfo)
        throws MXException, RemoteException
    {
        Connection con = server.getDBConnection(userInfo.getConnectionKey());
        try
        {
            Statement s = con.createStatement();
            try
            {
                // Only the first row is read, so at most one is fetched.
                s.setMaxRows(1);
                ResultSet rs = s.executeQuery(query);
                // A NULL in the first column reads as 0 through getDouble.
                return rs.next() ? rs.getDouble(1) : 0;
            }
            finally
            {
                // The statement is closed even when the query fails, before the connection is
                // freed.
                s.close();
            }
        }
        catch (SQLException e)
        {
            // The query goes into the message, and the SQL error is kept as the cause.
            throw new MXApplicationException("kpi", "invalidselect", new Object[] { query }, e);
        }
        finally
        {
            // The connection is freed on every path, on success and on error.
            server.freeDBConnection(userInfo.getConnectionKey());
        }
    }

    /**
     * The unique id (KPIMAINID) of the KPI of that name, or -1 when there is none.
     */
    public static long getKPIUniqueId(String kpiName, UserInfo userInfo) throws MXException, RemoteException
    {
        MboSetRemote kpis = MXServer.getMXServer().getMboSet("KPIMAIN", userInfo);
        try
        {
            // The name must match exactly, through the "=" QBE operator.
            kpis.setQbe("kpiname", "=" + kpiName);
            MboRemote kpi = kpis.getMbo(0);
            // When names repeat, the first row read wins.
            return kpi == null ? -1 : kpi.getUniqueIDValue();
        }
        finally
        {
            // The set is closed even when the lookup throws.
            kpis.close();
        }
    }
}
