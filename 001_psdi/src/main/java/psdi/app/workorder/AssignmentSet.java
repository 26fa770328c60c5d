package psdi.app.workorder;

import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.labor.LaborCraftRateRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * The assignments of a work order. New assignments without labor are given a labor craft rate or
 * a crew and scheduled; all assignments of the set can be started, interrupted or finished.
 */
public class AssignmentSet extends MboSet implements AssignmentSetRemote
{
    /**
     * Set when assignLabor or assignCrew scheduled assignments that the caller should show.
     */
    public boolean showPage = false;

    /**
     * The assignments the last assignLabor or assignCrew scheduled.
     */
    public Vector addedAsgns = new Vector();

    private boolean deleteAsgnmentsOnYesNoCx = false;

    public AssignmentSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Assignment(ms);
    }

    /**
     * Whether the assignments added are deleted again when the user cancels a question about them.
     */
    public void setDeleteAsgnmentsOnYesNoCx(boolean delete)
    {
        deleteAsgnmentsOnYesNoCx = delete;
    }

    /**
     * The labor craft rate gives its labor, craft, skill level, vendor and contract to the
     * assignments still without labor or crew.
     */
    public void assignLabor(LaborCraftRateRemote laborCraftRate, String selectedday) throws MXException, RemoteException
    {
        String[] attrs = { "laborcode", "craft", "skilllevel", "vendor", "contractnum" };
        schedule(laborCraftRate, attrs, selectedday);
    }

    /**
     * The crew gives its crew and crew type, in the same way as assignLabor.
     */
    public void assignCrew(AMCrewRemote crew, String selectedday) throws MXException, RemoteException
    {
        String[] attrs = { "amcrew", "amcrewtype" };
        schedule(crew, attrs, selectedday);
    }

    /**
     * Gives the assignments without labor or crew (new ones, and those waiting to be assigned) the
     * source's values, schedules them on the selected day (else a waiting one keeps its date, else
     * the work order's scheduled or target start, else now) and marks them assigned.
     */
    private void schedule(MboRemote source, String[] attrs, String selectedday) throws MXException, RemoteException
    {
        // Both results are reset on each call, so they describe this call only.
        addedAsgns = new Vector();
        showPage = false;
        // A null or empty day means no day was chosen. Otherwise the text is parsed in the user's
        // locale.
        Date day = selectedday == null || selectedday.length() == 0 ? null
                : MXFormat.stringToDate(selectedday, getUserInfo().getLocale());
        for (int i = 0; getMbo(i) != null; i++)
        {
            Assignment a = (Assignment) getMbo(i);
            // Rows being deleted are left alone, and so are rows that already have labor or a
            // crew.
            if (a.toBeDeleted() || !a.isNull("laborcode") || !a.isNull("amcrew"))
                continue;
            // Only values the source has, and only attributes the assignment object defines, are
            // copied.
            for (String attr : attrs)
                if (!source.isNull(attr) && a.getMboSetInfo().getMboValueInfo(attr.toUpperCase()) != null)
                    a.setValue(attr, source.getString(attr), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            Date start = day;
            // A new assignment never keeps its own schedule date. An existing one keeps it when no
            // day was chosen.
            if (start == null && !a.toBeAdded())
                start = a.getDate("scheduledate");
            MboRemote wo = a.getOwner();
            if (start == null && wo != null && wo.isBasedOn("WORKORDER"))
                start = !wo.isNull("schedstart") ? wo.getDate("schedstart") : wo.getDate("targstartdate");
            if (start == null)
                start = MXServer.getMXServer().getDate();
            a.setValue("scheduledate", start, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            // This must follow the schedule date, since the finish is that date plus the labor
            // hours.
            a.calcFinishDate();
            a.setAssignStatus("ASSIGNED");
            addedAsgns.add(a);
        }
        // showPage is true only when at least one assignment was scheduled.
        showPage = !addedAsgns.isEmpty();
    }

    public void startAssignment() throws MXException, RemoteException
    {
        setAllStatus("STARTED");
    }

    public void interruptAssignment() throws MXException, RemoteException
    {
        setAllStatus("INTERRUPTED");
    }

    public void finishAssignment() throws MXException, RemoteException
    {
        // Nothing is saved per row. The caller saves the set.
        for (int i = 0; getMbo(i) != null; i++)
            ((Assignment) getMbo(i)).completeAssignment(false);
    }

    private void setAllStatus(String maxStatus) throws MXException, RemoteException
    {
        // Every row of the set gets the status, whatever it had.
        for (int i = 0; getMbo(i) != null; i++)
            ((Assignment) getMbo(i)).setAssignStatus(maxStatus);
    }

    /**
     * The earliest schedule date of the assignments, or null.
     */
    public Date getEarliestDate() throws MXException, RemoteException
    {
        Date earliest = null;
        for (int i = 0; getMbo(i) != null; i++)
        {
            MboRemote a = getMbo(i);
            // Rows being deleted and rows without a date don't count.
            if (!a.toBeDeleted() && !a.isNull("scheduledate") && (earliest == null || a.getDate("scheduledate").before(earliest)))
                earliest = a.getDate("scheduledate");
        }
        return earliest;
    }

    /**
     * The latest finish date of the assignments, or null.
     */
    public Date getLatestDate() throws MXException, RemoteException
    {
        Date latest = null;
        for (int i = 0; getMbo(i) != null; i++)
        {
            MboRemote a = getMbo(i);
            if (!a.toBeDeleted() && !a.isNull("finishdate") && (latest == null || a.getDate("finishdate").after(latest)))
                latest = a.getDate("finishdate");
        }
        return latest;
    }

    /** Selects the labor's assignments on the work orders of the ids (WORKORDERID values, comma-separated). */
    public void assignmentsForLaborCodeAndWorkOrder(String laborCode, String workOrderIds) throws MXException, RemoteException
    {
        // A null or blank string gives no ids. "12, 15" gives 12 and 15. A part that is not a
        // number throws NumberFormatException.
        String[] ids = workOrderIds == null || workOrderIds.trim().length() == 0 ? new String[0] : workOrderIds.split(",");
        long[] values = new long[ids.length];
        for (int i = 0; i < ids.length; i++)
            values[i] = Long.parseLong(ids[i].trim());
        selectForWorkOrders("laborcode", laborCode, values);
    }

    /** Selects the crew's assignments on the work orders of the ids (WORKORDERID values). */
    public void assignmentsForCrewAndWorkOrder(String crew, long[] workOrderIds) throws MXException, RemoteException
    {
        selectForWorkOrders("amcrew", crew, workOrderIds == null ? new long[0] : workOrderIds);
    }

    private void selectForWorkOrders(String attribute, String value, long[] workOrderIds) throws MXException, RemoteException
    {
        // With no ids the clause reads "in (null)", which matches no row, so nothing is selected.
        StringBuilder in = new StringBuilder(workOrderIds.length == 0 ? "null" : "");
        for (int i = 0; i < workOrderIds.length; i++)
            in.append(i > 0 ? ", " : "").append(':').append(i + 2);
        SqlFormat sqf = new SqlFormat(getUserInfo(), attribute + " = :1 and exists (select 1 from workorder w where w.wonum = assignment.wonum"
                + " and w.siteid = assignment.siteid and w.workorderid in (" + in + "))");
        sqf.setString(1, value);
        for (int i = 0; i < workOrderIds.length; i++)
            sqf.setLong(i + 2, workOrderIds[i]);
        setWhere(sqf.format());
        // The reset makes the set read again with the new where clause.
        reset();
    }
}
