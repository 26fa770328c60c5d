package psdi.app.system;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.DBManager;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Settings (MAXVARS rows).
 */
public class MaxVarsSet extends MboSet implements MaxVarsSetRemote
{
    public MaxVarsSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Gives the owning organization a row of each organization setting (MAXVARTYPE of type ORG),
     * with the value another organization has, where it has none yet.
     */
    public void addSiteOrgMaxvars() throws MXException, RemoteException
    {
        MboRemote org = getOwner();
        // Without an owning organization, no rows are added.
        if (org == null)
            return;
        String orgId = org.getString("orgid");
        try
        {
            // Copies the value from organization-level rows (siteid null) of the variable. When
            // they differ, max() takes the highest: between 'N' and 'Y' it takes 'Y'. Variables
            // this organization already has are skipped.
            for (Object[] r : DBManager.query("select t.varname, t.vartype, (select max(v.varvalue) from maxvars v"
                + " where v.varname = t.varname and v.siteid is null) from maxvartype t where t.vartype = 'ORG'"
                + " and not exists (select 1 from maxvars v where v.varname = t.varname and v.orgid = ? and v.siteid is null)", orgId))
            {
                MboRemote var = add(MboConstants.NOACCESSCHECK);
                // Access checks, validation and actions are skipped: the rows are filled from the
                // query, not typed in.
                long quiet = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
                var.setValue("varname", (String) r[0], quiet);
                var.setValue("vartype", (String) r[1], quiet);
                var.setValue("orgid", orgId, quiet);
                // With no existing row of the variable, varvalue is left unset.
                if (r[2] != null)
                    var.setValue("varvalue", (String) r[2], quiet);
            }
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    /**
     * A new row of a variable takes the place of the row the variable had for the same
     * organization and site (or for the system), which is deleted as the new row is saved.
     */
    public void saveTransaction(MXTransaction txn) throws MXException, RemoteException
    {
        // Deletes run before super.saveTransaction, so they commit in the same transaction as the
        // new rows. nvl makes null organizations or sites match, since NULL = NULL is not true in
        // SQL. maxvarsid <> :maxvarsid spares the new row itself.
        for (int i = 0; getMbo(i) != null; i++)
            if (getMbo(i).toBeAdded() && !getMbo(i).toBeDeleted())
                getMbo(i).getMboSet("$SAMEVAR", "MAXVARS", "varname = :varname and nvl(orgid, ' ') = nvl(:orgid, ' ')"
                    + " and nvl(siteid, ' ') = nvl(:siteid, ' ') and maxvarsid <> :maxvarsid").deleteAll(MboConstants.NOACCESSCHECK);
        super.saveTransaction(txn);
    }
}
