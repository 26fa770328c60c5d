package psdi.common.expbuilder;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Checks a where clause written for an object: its bind variables (:attribute of the record,
 * :yes, :&user&, ...) are resolved against the record, and the database runs it on the object's
 * table without fetching a row.
 */
public class ExpressionBuilderFormat
{
    private MboRemote mbo;
    private String objectName;

    public ExpressionBuilderFormat(MboRemote mbo, String objectName)
    {
        this.mbo = mbo;
        this.objectName = objectName;
    }

    public void validate(String expression) throws SQLException, MXException, RemoteException
    {
        validate(expression, 1);
    }

    /**
     * Throws the database's SQLException when the expression is no valid where clause of the
     * object (type 1: a where clause; no other type is used).
     */
    public void validate(String expression, int type) throws SQLException, MXException, RemoteException
    {
        String where = new SqlFormat(mbo, expression).format();
        String table = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName).getEntityName();
        DBManager db = DBManager.server();
        ConnectionKey key = new ConnectionKey(mbo.getUserInfo());
        try
        {
            Connection c = db.getConnection(key);
            Statement s = c.createStatement();
            try
            {
                // The 1=2 term lets the database check the clause against the table without
                // returning a row. The parentheses keep an OR in the expression from escaping that
                // term.
                s.executeQuery("select 1 from " + table + " where (" + where + ") and 1=2").close();
            }
            finally
            {
                s.close();
            }
        }
        finally
        {
            // The connection is freed even when the statement fails, and the database's
            // SQLException still reaches the caller.
            db.freeConnection(key);
        }
    }
}
