/*
 * Draws the next unique id for a table column from a database sequence on the caller's connection.
 * The sequence is the one named in MAXSEQUENCE for that table and column, or else the table name
 * plus SEQ.
 */
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The unique ids of the tables: the database sequence MAXSEQUENCE names for the table and column,
 * else TABLESEQ.
 */
public class MaxSequence
{
    public static long generateKey(Connection c, String tableName, String columnName) throws MXException
    {
        try
        {
            String seq = null;
            PreparedStatement ps = c.prepareStatement("select sequencename from maxsequence where tbname = ? and name = ?");
            try
            {
                ps.setString(1, tableName.toUpperCase());
                ps.setString(2, columnName.toUpperCase());
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                    seq = rs.getString(1);
            }
            finally
            {
                ps.close();
            }
            // For example, table asset with no MAXSEQUENCE row uses ASSETSEQ.
            if (seq == null)
                seq = tableName.toUpperCase() + "SEQ";
            // The name is placed in the statement text rather than bound, so any name with
            // characters other than letters, digits and underscores is refused before it is used.
            if (!seq.matches("[A-Za-z0-9_]+"))
                throw new MXSystemException("system", "badsequence", new Object[] { seq });
            Statement s = c.createStatement();
            try
            {
                ResultSet rs = s.executeQuery("select " + seq + ".nextval from dual");
                rs.next();
                return rs.getLong(1);
            }
            finally
            {
                s.close();
            }
        }
        catch (SQLException e)
        {
            // SQL errors become an MXSystemException carrying the driver's message.
            throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
        }
    }
}
