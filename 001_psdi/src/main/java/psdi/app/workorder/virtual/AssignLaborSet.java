/*
 * Holds the labor search criteria of an assignment and turns the first criteria record into a
 * query on LABOR. getLaborSet builds a single where clause from the criteria that are filled in.
 * The clause always limits the result to labor whose status is a synonym of ACTIVE. The clause is
 * then set on a new LABOR set, which is reset so that it reads its rows with that clause.
 */
package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.CombineWhereClauses;
import psdi.util.MXException;

/**
 * The set of the labor search criteria of an assignment (ASSIGNLABOR).
 */
public class AssignLaborSet extends NonPersistentMboSet implements AssignLaborSetRemote
{
    public AssignLaborSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new AssignLabor(ms);
    }

    /**
     * The active labor that meets the criteria: a craft rate of the craft and skill level, the
     * vendor and contract, the work location, the organization; without "assigned", none with an
     * assignment scheduled in the date range.
     */
    public MboSetRemote getLaborSet() throws MXException, RemoteException
    {
        // Only the first criteria record is read; when there is none, the query keeps just the
        // status filter.
        MboRemote c = getMbo(0);
        MboSetRemote laborSet = MXServer.getMXServer().getMboSet("LABOR", getUserInfo());
        CombineWhereClauses cwc = new CombineWhereClauses();
        cwc.addWhere("status in (select value from synonymdomain where domainid = 'LABORSTATUS' and maxvalue = 'ACTIVE')");
        if (c != null)
        {
            // The skill level narrows the craft rate only when it is given, and the rate's orgid
            // must match the labor's own orgid.
            if (!c.isNull("craft"))
                cwc.addWhere(new SqlFormat(c, "laborcode in (select laborcode from laborcraftrate where craft = :craft"
                        + (c.isNull("skilllevel") ? "" : " and skilllevel = :skilllevel") + " and orgid = labor.orgid)").format());
            if (!c.isNull("vendor"))
                cwc.addWhere(new SqlFormat(c, "vendor = :vendor").format());
            if (!c.isNull("contractnum"))
                cwc.addWhere(new SqlFormat(c, "laborcode in (select laborcode from laborcraftrate where contractnum = :contractnum)").format());
            if (!c.isNull("location"))
                cwc.addWhere(new SqlFormat(c, "worklocation = :location").format());
            if (!c.isNull("orgid"))
                cwc.addWhere(new SqlFormat(c, "orgid = :orgid").format());
            // Labor with an assignment scheduled in the range, both ends included, is left out
            // unless assigned is checked; when either date is empty, no labor is left out on this
            // ground.
            if (!c.getBoolean("assigned") && !c.isNull("fromdate") && !c.isNull("todate"))
                cwc.addWhere(new SqlFormat(c, "laborcode not in (select laborcode from assignment where laborcode is not null"
                        + " and scheduledate >= :fromdate and scheduledate <= :todate)").format());
        }
        laborSet.setWhere(cwc.getWhereClause());
        laborSet.reset();
        return laborSet;
    }
}
