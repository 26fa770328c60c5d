package psdi.app.labor.virtual;

import java.rmi.RemoteException;

import psdi.app.labor.LabTransSetRemote;
import psdi.app.tool.ToolTransSetRemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The labor entered by crew (LABTRANSENTERBY): saving its screen makes the labor and tool
 * transactions of its rows.
 */
public class LabTransEnterBySet extends NonPersistentMboSet implements LabTransEnterBySetRemote
{
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    public LabTransEnterBySet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
        setupOnFirstUse = true;
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new LabTransEnterBy(ms);
    }

    /**
     * Saves the screen into new labor and tool transactions, stored at once.
     */
    public void saveScreen(MboSetRemote labSet, MboSetRemote toolSet, MboSetRemote assignSet, MboRemote labTransMbo)
            throws MXException, RemoteException
    {
        // New sets are made for the user; the labor transactions are saved before the tool
        // transactions.
        LabTransSetRemote labTransSet = (LabTransSetRemote) getMboServer().getMboSet("LABTRANS", getUserInfo());
        ToolTransSetRemote toolTransSet = (ToolTransSetRemote) getMboServer().getMboSet("TOOLTRANS", getUserInfo());
        // A null work order takes the rows of every work order.
        saveScreen(labSet, toolSet, assignSet, labTransMbo, null, labTransSet, toolTransSet);
        labTransSet.save();
        toolTransSet.save();
    }

    /**
     * Adds to the sets given a labor transaction for each labor row with actual hours and a tool
     * transaction for each tool row with hours (only the rows of the work order, when one is
     * given), dated the work date; an assignment whose status differs on the screen takes it.
     * The rows of the screen are then emptied.
     */
    public void saveScreen(MboSetRemote labSet, MboSetRemote toolSet, MboSetRemote assignSet, MboRemote labTransMbo, WORemote wo,
            LabTransSetRemote labTransSet, ToolTransSetRemote toolTransSet) throws MXException, RemoteException
    {
        // The external value of the internal type WORK is read once and used for every labor
        // transaction.
        String transType = getTranslator().toExternalDefaultValue("LTTYPE", "WORK", labTransMbo);
        for (int i = 0; labSet.getMbo(i) != null; i++)
        {
            MboRemote lab = labSet.getMbo(i);
            // Rows without positive hours are skipped. With a work order given, rows match on the
            // work order number alone.
            if (lab.getDouble("totalactualhours") <= 0 || (wo != null && !lab.getString("refwo").equals(wo.getString("wonum"))))
                continue;
            MboRemote lt = labTransSet.add(NOACCESSCHECK);
            String[] attrs = { "laborcode", "craft", "skilllevel", "position", "refwo", "siteid", "premiumpaycode" };
            for (String attr : attrs)
                lt.setValue(attr, lab.getString(attr), QUIET);
            lt.setValue("orgid", labTransMbo.getString("orgid"), QUIET);
            lt.setValue("amcrew", labTransMbo.getString("amcrew"), QUIET);
            // The work date has no time part, so the transaction starts at midnight.
            lt.setValue("startdatetime", labTransMbo.getDate("workdate"), QUIET);
            lt.setValue("regularhrs", lab.getDouble("totalregularhours"), QUIET);
            lt.setValue("premiumpayhours", lab.getDouble("totalpremiumpayhours"), QUIET);
            lt.setValue("transtype", transType, QUIET);
        }
        for (int i = 0; toolSet.getMbo(i) != null; i++)
        {
            MboRemote tool = toolSet.getMbo(i);
            if (tool.getDouble("toolhrs") <= 0 || (wo != null && !tool.getString("refwo").equals(wo.getString("wonum"))))
                continue;
            MboRemote tt = toolTransSet.add(NOACCESSCHECK);
            String[] attrs = { "itemnum", "itemsetid", "refwo", "siteid", "toolqty", "toolhrs" };
            // Values are copied as strings, including the numbers toolqty and toolhrs.
            for (String attr : attrs)
                tt.setValue(attr, tool.getString(attr), QUIET);
            tt.setValue("orgid", labTransMbo.getString("orgid"), QUIET);
            tt.setValue("amcrew", labTransMbo.getString("amcrew"), QUIET);
            tt.setValue("transdate", labTransMbo.getDate("workdate"), QUIET);
        }
        for (int i = 0; assignSet.getMbo(i) != null; i++)
        {
            MboRemote tmp = assignSet.getMbo(i);
            SqlFormat sqf = new SqlFormat("assignmentid = :1");
            sqf.setLong(1, tmp.getLong("assignmentid"));
            // Each changed assignment is saved at once in its own set, apart from the transaction
            // sets given.
            MboSetRemote assignment = getMboServer().getMboSet("ASSIGNMENT", getUserInfo());
            assignment.setWhere(sqf.format());
            // An assignment that cannot be read again is skipped; one with an unchanged status is
            // not saved.
            if (assignment.getMbo(0) != null && !assignment.getMbo(0).getString("status").equals(tmp.getString("status")))
            {
                assignment.getMbo(0).setValue("status", tmp.getString("status"), NOACCESSCHECK);
                assignment.save();
            }
        }
        // All rows are emptied, including those of other work orders that were filtered out above.
        labSet.clear();
        toolSet.clear();
        assignSet.clear();
    }
}
