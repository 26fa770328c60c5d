package psdi.common.parse;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The expression service (PARSER). An expression is a where clause over the object's table; its
 * :attribute binds take the record's values. A stored record meets it when the clause selects
 * the record's row; a record not stored (or of no table) when the clause, with its binds, holds.
 */
public class ParserService extends AppService implements ParserServiceRemote
{
    public ParserService() throws RemoteException
    {
        super();
    }

    public ParserService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    public boolean getBoolean(String expression, MboRemote mbo) throws MXException, RemoteException
    {
        // An empty expression always holds here, though parse refuses it.
        if (expression == null || expression.trim().length() == 0)
            return true;
        try
        {
            // True when the query returns any row. For a stored record, that means its own row
            // meets the clause.
            return !DBManager.query(statement(expression, mbo, false), args(mbo)).isEmpty();
        }
        catch (SQLException e)
        {
            // The SQL cause is dropped, so a bad clause and a failing database both surface as
            // ParseException.
            throw new ParseException();
        }
    }

    /**
     * Refuses an expression that does not run over the object.
     */
    public void parse(String expression, MboRemote mbo) throws MXException, RemoteException
    {
        if (expression == null || expression.trim().length() == 0)
            throw new ParseException();
        try
        {
            // Only whether the statement runs matters; its rows are ignored.
            DBManager.query(statement(expression, mbo, true), args(mbo));
        }
        catch (SQLException e)
        {
            throw new ParseException();
        }
    }

    private boolean stored(MboRemote mbo) throws MXException, RemoteException
    {
        // A record is treated as stored only when its object has a table, it is neither pending
        // insert nor discarded, and it has a unique id column.
        return mbo.getThisMboSet().getMboSetInfo().isPersistent() && !mbo.toBeAdded() && !mbo.isZombie()
            && mbo.getUniqueIDName() != null;
    }

    /**
     * The query of the expression: over the record's row when it is stored; to parse an
     * expression, over the object's table; else over the binds alone.
     */
    private String statement(String expression, MboRemote mbo, boolean toParse) throws MXException, RemoteException
    {
        String where = new SqlFormat(mbo, expression).format();
        String table = mbo.getThisMboSet().getMboSetInfo().getEntityName();
        if (stored(mbo))
            return "select 1 from " + table + " where " + mbo.getUniqueIDName() + " = ? and (" + where + ")";
        if (toParse && table != null && mbo.getThisMboSet().getMboSetInfo().isPersistent())
            return "select 1 from " + table + " where 1 = 0 and (" + where + ")";
        // With no table, the clause can refer only to binds and constants.
        return "select 1 from dual where (" + where + ")";
    }

    private Object[] args(MboRemote mbo) throws MXException, RemoteException
    {
        // The only ? is the unique id, and it appears only in the stored-record form.
        return stored(mbo) ? new Object[] { Long.valueOf(mbo.getUniqueIDValue()) } : new Object[0];
    }
}
