/*
 * Field class for an assignment's skill level, building on FldAssignCraftRate. The value list
 * shows only rates that have a skill level, and action toggles the crew fields on WMASSIGNMENT
 * records. validate checks that a LABORCRAFTRATE row matches the assignment's labor code, craft,
 * skill level, vendor, contract and organization.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.app.labor.LaborCraftRateRemote;
import psdi.app.labor.LaborCraftRateSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldAssignCraftRateSkillLevel extends FldAssignCraftRate
{

    public FldAssignCraftRateSkillLevel(MboValue mbv)
            throws MXException
    {
        super(mbv);
        setListCriteria("skilllevel is not null");
    }

    public void action()
            throws MXException, RemoteException
    {
        super.action();

        Mbo curMbo = getMboValue().getMbo();
        if (curMbo.getName().equalsIgnoreCase("WMASSIGNMENT"))
        {
            boolean readonly = true;
            // Crew fields stay editable only while the assignment has no skill level, craft, labor
            // code, contract or vendor; setting any one of them locks both fields.
            if (getMboValue().isNull() &&
                    curMbo.isNull("CRAFT") &&
                    curMbo.isNull("LABORCODE") &&
                    curMbo.isNull("CONTRACTNUM") &&
                    curMbo.isNull("VENDOR"))
            {
                readonly = false;
            }

            curMbo.setFieldFlag("AMCREW", READONLY, readonly);
            curMbo.setFieldFlag("AMCREWTYPE", READONLY, readonly);
        }
    }

    public void validate()
            throws MXException, RemoteException
    {
        Assignment assignMbo = (Assignment) getMboValue().getMbo();
        // With no labor code there is nothing to match, so the value passes without a lookup.
        if ((assignMbo.getString("laborcode") != null) && (!assignMbo.getString("laborcode").isEmpty()))
        {

            LaborCraftRateSetRemote lcrMboSet =
                    (LaborCraftRateSetRemote) MXServer.getMXServer().getMboSet("LABORCRAFTRATE", assignMbo.getUserInfo());

            // get the rate for the given craft/laborcode and finanical impact information.

            lcrMboSet.setWhere(getSqlForFields().format());
            lcrMboSet.reset();
            // Index 0 gives null when the filtered set is empty, which is the failure case below.
            LaborCraftRateRemote lcrMbo = (LaborCraftRateRemote) lcrMboSet.getMbo(0);
            // The set was opened for this check alone: it is closed whether a rate was found or not.
            lcrMboSet.close();

            if (lcrMbo == null)
            {
                throw new MXApplicationException("labor", "invalidcraftrate");
            }
        }
    }

    private SqlFormat getSqlForFields()
            throws MXException, RemoteException
    {
        Assignment assignMbo = (Assignment) getMboValue().getMbo();
        // Each null field becomes an "is null" clause instead of a bind, so an empty vendor or
        // contract matches only rate rows where that field is also null.
        String sql = "laborcode=:1 and craft=:2 ";

        if (assignMbo.isNull("skilllevel"))
        {
            sql = sql + " and skilllevel is null";
        }
        else
        {
            sql = sql + " and skilllevel=:3";
        }
        if (assignMbo.isNull("vendor"))
        {
            sql = sql + " and vendor is null";
        }
        else
        {
            sql = sql + " and vendor=:4";
        }
        if (assignMbo.isNull("contractnum"))
        {
            sql = sql + " and contractnum is null";
        }
        else
        {
            sql = sql + " and contractnum=:5";
        }

        sql = sql + " and orgid=:6";

        SqlFormat sqf = new SqlFormat(assignMbo, sql);
        // All six positions are bound even when :3, :4 or :5 are absent from the text. Example:
        // skill level empty, vendor V1 and contract empty give "laborcode=:1 and craft=:2  and
        // skilllevel is null and vendor=:4 and contractnum is null and orgid=:6".
        sqf.setObject(1, "LABORCRAFTRATE", "LABORCODE", assignMbo.getString("laborcode"));
        sqf.setObject(2, "LABORCRAFTRATE", "CRAFT", assignMbo.getString("craft"));
        sqf.setObject(3, "LABORCRAFTRATE", "SKILLLEVEL", assignMbo.getString("skilllevel"));
        sqf.setObject(4, "LABORCRAFTRATE", "VENDOR", assignMbo.getString("vendor"));
        sqf.setObject(5, "LABORCRAFTRATE", "CONTRACTNUM", assignMbo.getString("contractnum"));
        sqf.setObject(6, "LABORCRAFTRATE", "ORGID", assignMbo.getString("orgid"));
        return sqf;
    }
}
