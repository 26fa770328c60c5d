package psdi.common.commtmplt;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.DBManager;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A communication template (a COMMTEMPLATE row): the mail sent to its recipients
 * (COMMTMPLTSENDTO: roles, persons, groups, addresses).
 */
public class CommTemplate extends Mbo
{
    public CommTemplate(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Refuses to delete a role that a template sends to.
     */
    public static void checkDeleteRole(MboRemote role) throws MXException, RemoteException
    {
        List<Object[]> r;
        try
        {
            r = DBManager.query("select templateid from commtmpltsendto where type = 'ROLE' and sendtovalue = ?", role.getString("maxrole"));
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        if (!r.isEmpty())
            throw new MXApplicationException("commtmplt", "roleInUse", new Object[] { role.getString("maxrole"), r.get(0)[0] });
    }
}
