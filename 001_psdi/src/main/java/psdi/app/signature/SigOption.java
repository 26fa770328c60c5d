/*
 * Links an application option row to one security group's grants. Only when a MaxGroup sits
 * somewhere up the owner chain does init set the authorized flag, from whether a matching
 * applicationauth row exists for the group, app and option name. save then compares the flag with
 * that table on the save's own transaction connection, and inserts or deletes the one row so the
 * two agree. Options read with no group owner skip both steps.
 */
package psdi.app.signature;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * An option of an application (a SIGOPTION row). Read under a security group (an owner up the
 * chain is a MaxGroup), its AUTHORIZED flag tells whether the group is granted the option (an
 * APPLICATIONAUTH row); saving the flag grants or takes back the option.
 */
public class SigOption extends Mbo
{
    public SigOption(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The security group the option is read under, or null.
     */
    private MboRemote getGroup() throws MXException, RemoteException
    {
        // Climbs owner by owner until it finds a MaxGroup; if it reaches a null owner it returns
        // null, so an option read outside any group has no group.
        MboRemote owner = getOwner();
        while (owner != null && !(owner instanceof MaxGroup))
            owner = owner.getOwner();
        return owner;
    }

    public void init() throws MXException
    {
        super.init();
        try
        {
            MboRemote group = getGroup();
            // Rows still being added are skipped, and their flag is left unset.
            if (group != null && !toBeAdded())
            {
                // An empty result means no grant, so authorized becomes false. The flags set it
                // without access checks, validation or field actions.
                setValue("authorized", !DBManager.query("select 1 from applicationauth where groupname = ? and app = ?"
                    + " and optionname = ?", group.getString("groupname"), getString("app"), getString("optionname")).isEmpty(),
                    NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            }
        }
        catch (RemoteException e)
        {
            throw new MXSystemException("system", "remoteexception", e);
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    private boolean isGranted(Connection c, String group) throws MXException, RemoteException
    {
        // Runs on the connection save passes in, not through DBManager. It is true as soon as one
        // matching row comes back.
        try (PreparedStatement ps = c.prepareStatement("select 1 from applicationauth where groupname = ? and app = ? and optionname = ?"))
        {
            ps.setString(1, group);
            ps.setString(2, getString("app"));
            ps.setString(3, getString("optionname"));
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next();
            }
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    protected void save() throws MXException, RemoteException
    {
        // The option row is saved first, and the grant is then written on the same transaction's
        // connection.
        super.save();
        MboRemote group = getGroup();
        // With no group, or a row being deleted, there is nothing to grant or take back.
        if (group == null || toBeDeleted())
            return;
        Connection c = getMXTransaction().getConnection();
        String groupName = group.getString("groupname");
        boolean authorized = getBoolean("authorized");
        // Writes only on a change. For example, authorized true with a grant already present
        // returns here, so there is no duplicate insert and no delete of an absent row.
        if (authorized == isGranted(c, groupName))
            return;
        // True inserts the grant and false deletes it. Both statements bind group, app and option
        // name in the same order, so one set of setString calls serves either.
        String sql = authorized ? "insert into applicationauth (groupname, app, optionname) values (?, ?, ?)" : "delete from applicationauth where groupname = ? and app = ? and optionname = ?";
        try (PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, groupName);
            ps.setString(2, getString("app"));
            ps.setString(3, getString("optionname"));
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }
}
