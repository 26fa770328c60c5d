/*
 * Runs before a role is deleted. It queries WFASSIGNMENT for rows whose ROLEID equals the role's
 * MAXROLE value, and any match makes it throw an application error naming the role and a process.
 */
package psdi.workflow;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.server.DBManager;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Keeps a role that a workflow process assigns to (WFASSIGNMENT.ROLEID) from being deleted.
 */
public class WorkflowRoleDeletionMonitor
{
    public static void doCheck(MboRemote role) throws MXException, RemoteException
    {
        List<Object[]> r;
        try
        {
            r = DBManager.query("select processname from wfassignment where roleid = ?", role.getString("maxrole"));
        }
        catch (SQLException e)
        {
            // A SQL failure is rethrown as a system error.
            throw new MXSystemException("system", "sql", e);
        }
        // Only the first matching process is named in the message.
        if (!r.isEmpty())
            throw new MXApplicationException("workflow", "roleInUse", new Object[] { role.getString("maxrole"), r.get(0)[0] });
    }
}
