/*
 * Loads every parameter row of one cron task instance into a LoadSyncSettings and requires a Host
 * before returning it.
 */
package psdi.security.ldap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.security.UserInfo;

/**
 * Reads the settings of a directory synchronization from the parameters (CRONTASKPARAM) of its
 * cron task instance.
 */
public class LoadSyncSettingsLoader
{
    private Connection con;
    private UserInfo userInfo;

    public LoadSyncSettingsLoader(Connection con, UserInfo userInfo)
    {
        this.con = con;
        this.userInfo = userInfo;
    }

    public Object load(String taskName, String instanceName) throws LdapSyncException
    {
        LoadSyncSettings settings = new LoadSyncSettings();
        try
        {
            // Every row for the task and instance is read. Because set uppercases names, a later
            // row whose name differs only in case replaces an earlier one.
            PreparedStatement ps = con.prepareStatement("select parameter, value from crontaskparam where crontaskname = ? and instancename = ?");
            try
            {
                ps.setString(1, taskName);
                ps.setString(2, instanceName);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    settings.set(rs.getString(1), rs.getString(2));
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            throw new LdapSyncException(e);
        }
        // A missing or blank Host fails here, before any connection is tried.
        if (settings.get("Host").length() == 0)
            throw new LdapSyncException("No Host parameter for " + taskName + "." + instanceName);
        // The value is a LoadSyncSettings, although the declared return type is Object.
        return settings;
    }
}
