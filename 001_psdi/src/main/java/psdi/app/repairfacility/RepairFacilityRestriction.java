package psdi.app.repairfacility;

import java.rmi.RemoteException;

import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXException;

/**
 * The restriction that repair facilities put on the records of work a user sees.
 */
public class RepairFacilityRestriction
{
    /**
     * Where repair facilities are enabled (MAXVARS WOENABLEREPFAC) at the user's insert site, the
     * records of the entity are those of no repair facility or of a repair facility of that site;
     * elsewhere there is no restriction (an empty clause).
     */
    public static String getRepairFacilityRestrictionWhere(String entityName, UserInfo userInfo) throws MXException, RemoteException
    {
        String site = userInfo.getInsertSite();
        // A user with no insert site is not restricted at all.
        if (site == null || site.equals(""))
            return "";
        MaxVarServiceRemote maxVars = (MaxVarServiceRemote) MXServer.getMXServer().lookup("MAXVARS");
        // The switch is read per site, so repair facilities can be on at one site and off at
        // another.
        if (!maxVars.getBoolean("WOENABLEREPFAC", site))
            return "";
        // Columns are qualified with the entity name, so the clause also works where that name is
        // the table's alias.
        SqlFormat sqf = new SqlFormat(userInfo, entityName + ".repairfacility is null or " + entityName + ".repfacsiteid = :1");
        sqf.setObject(1, "SITE", "SITEID", site);
        return sqf.format();
    }
}
