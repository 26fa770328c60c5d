package psdi.app.labor.virtual;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.app.common.DateUtility;
import psdi.app.workorder.WORemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXFormat;
import psdi.util.MXException;

/**
 * Labor entered by crew (LABTRANSENTERBY): a crew (AMCREW) and a work date (WORKDATE). Its rows in
 * memory are the labor of the crew's members on each work order of the day (AMCREWWOLAB), the
 * crew's tools on them (AMCREWWOTL) and the crew's assignments of the day (WMASSIGNTMP).
 */
public class LabTransEnterBy extends NonPersistentMbo implements LabTransEnterByRemote
{
    /**
     * Values set here skip the access check, validation and field actions.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    public LabTransEnterBy(MboSet ms)
    {
        super(ms);
    }

    /**
     * The site and organization are those of the work order the entry is opened from, else the
     * user's insert site; the work date is today.
     */
    public void add() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        // Without an owner, the site is the user's insert site, and the organization is the one
        // the data dictionary gives for that site.
        String site = owner != null ? owner.getString("siteid") : getUserInfo().getInsertSite();
        String org = owner != null ? owner.getString("orgid") : getMboServer().getMaximoDD().getOrgId(site);
        setValue("siteid", site, QUIET);
        setValue("orgid", org, QUIET);
        // Date only, so the window in fillTemporaryMbos starts at midnight of the work date.
        setValue("workdate", MXFormat.getDateOnly(MXServer.getMXServer().getDate()), QUIET);
    }

    /**
     * Fills the rows of the crew and the work date: each assignment of the crew that day (only
     * those on the work order given, when one is), and, for each work order of those (or the one
     * given), a labor row for each member of the crew on that day and a tool row for each tool of
     * the crew's type; their hours are the hours of the crew's assignments on the work order.
     */
    public void fillTemporaryMbos(WORemote wo) throws MXException, RemoteException
    {
        MboSetRemote labSet = getMboSet("AMCREWWOLAB");
        MboSetRemote toolSet = getMboSet("AMCREWWOTL");
        MboSetRemote assignSet = getMboSet("WMASSIGNTMP");
        // The rows are emptied first, so a refill never adds to old rows, even when it returns
        // early for a missing crew or date.
        labSet.clear();
        toolSet.clear();
        assignSet.clear();
        MboRemote crew = getMboSet("AMCREW").getMbo(0);
        if (crew == null || isNull("workdate"))
            return;
        Date day = MXFormat.getDateOnly(getDate("workdate"));
        // The day is half-open: from midnight up to, but not including, the next midnight.
        Date next = DateUtility.addDays(day, 1);

        Map<String, Double> hours = new LinkedHashMap<String, Double>();
        // The given work order gets rows even when the crew has no assignment on it; its hours are
        // then 0.
        if (wo != null)
            hours.put(wo.getString("wonum") + "/" + wo.getString("siteid"), 0.0);
        SqlFormat sqf = new SqlFormat("amcrew = :1 and orgid = :2 and scheduledate >= :3 and scheduledate < :4"
                + (wo == null ? "" : " and wonum = :5 and siteid = :6"));
        sqf.setObject(1, "ASSIGNMENT", "AMCREW", crew.getString("amcrew"));
        sqf.setObject(2, "ASSIGNMENT", "ORGID", getString("orgid"));
        sqf.setDate(3, day);
        sqf.setDate(4, next);
        if (wo != null)
        {
            sqf.setObject(5, "ASSIGNMENT", "WONUM", wo.getString("wonum"));
            sqf.setObject(6, "ASSIGNMENT", "SITEID", wo.getString("siteid"));
        }
        MboSetRemote assignments = getMboSet("$CREWASSIGNMENTS", "ASSIGNMENT", sqf.format());
        assignments.reset();
        for (int i = 0; assignments.getMbo(i) != null; i++)
        {
            MboRemote a = assignments.getMbo(i);
            MboRemote tmp = assignSet.add();
            String[] attrs = { "assignmentid", "wonum", "siteid", "laborhrs", "status" };
            for (String attr : attrs)
                tmp.setValue(attr, a.getString(attr), QUIET);
            String key = a.getString("wonum") + "/" + a.getString("siteid");
            // Hours add up per work order. Assignments of 3 and 4.5 hours on one work order give
            // each member row and each tool row 7.5 hours there.
            hours.put(key, (hours.containsKey(key) ? hours.get(key) : 0.0) + a.getDouble("laborhrs"));
        }

        // A member counts for the day when they start before the next day and end on the day or
        // later. A null date on either side means no limit.
        sqf = new SqlFormat(crew, "amcrew = :amcrew and orgid = :orgid and (effectivedate is null or effectivedate < :1)"
                + " and (enddate is null or enddate >= :2)");
        sqf.setDate(1, next);
        sqf.setDate(2, day);
        MboSetRemote members = getMboSet("$CREWMEMBERS", "AMCREWLABOR", sqf.format());
        members.reset();
        // Tools follow the crew type, not the work date.
        MboSetRemote tools = crew.getMboSet("$CREWTOOLS", "AMCTTOOL", "amcrewtype = :amcrewtype and orgid = :orgid");
        for (Map.Entry<String, Double> e : hours.entrySet())
        {
            String wonum = e.getKey().substring(0, e.getKey().indexOf('/'));
            String siteid = e.getKey().substring(e.getKey().indexOf('/') + 1);
            for (int i = 0; members.getMbo(i) != null; i++)
            {
                MboRemote member = members.getMbo(i);
                MboRemote lab = labSet.add();
                String[] attrs = { "laborcode", "craft", "skilllevel", "position" };
                for (String attr : attrs)
                    lab.setValue(attr, member.getString(attr), QUIET);
                lab.setValue("refwo", wonum, QUIET);
                lab.setValue("siteid", siteid, QUIET);
                // All hours are regular; premium hours start at 0.
                lab.setValue("totalregularhours", e.getValue(), QUIET);
                lab.setValue("totalpremiumpayhours", 0.0, QUIET);
                lab.setValue("totalactualhours", e.getValue(), QUIET);
            }
            for (int i = 0; tools.getMbo(i) != null; i++)
            {
                MboRemote tool = toolSet.add();
                tool.setValue("itemnum", tools.getMbo(i).getString("itemnum"), QUIET);
                tool.setValue("itemsetid", tools.getMbo(i).getString("itemsetid"), QUIET);
                tool.setValue("toolqty", tools.getMbo(i).getDouble("quantity"), QUIET);
                tool.setValue("toolhrs", e.getValue(), QUIET);
                tool.setValue("refwo", wonum, QUIET);
                tool.setValue("siteid", siteid, QUIET);
            }
        }
    }

    /**
     * Empties the rows of the screen and the attribute named (as when another crew is chosen).
     */
    public void cleanMainRecord(String attribute) throws MXException, RemoteException
    {
        // The set names match those filled by fillTemporaryMbos.
        getMboSet("AMCREWWOLAB").clear();
        getMboSet("AMCREWWOTL").clear();
        getMboSet("WMASSIGNTMP").clear();
        setValueNull(attribute, QUIET);
    }
}
