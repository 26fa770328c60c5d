package psdi.app.pm;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;

import psdi.app.common.AncMbo;
import psdi.app.workorder.WO;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A preventive maintenance record (PM): work to be generated for an asset or location every
 * FREQUENCY FREQUNIT (DAYS, WEEKS, MONTHS, YEARS) from NEXTDATE, or when a meter of its PMMETER
 * rows has run its frequency. Generating work makes a work order from the PM (and its job plan),
 * then moves NEXTDATE on by the frequency and counts the work order in PMCOUNTER.
 */
public class PM extends StatefulMbo implements PMRemote, AncMbo
{
    /**
     * For values the PM sets itself, on itself or its work order: no access check, and no
     * validation or field actions run.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    /**
     * Set while the PM generates its forecast, so that the job plan field keeps the forecast.
     */
    public boolean inGenerateForecast = false;

    /**
     * Made on the first getStatusHandler call and kept for the life of the PM.
     */
    private PMStatusHandler statusHandler = null;
    private boolean listSelected = false;

    public PM(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected StatusHandler getStatusHandler()
    {
        if (statusHandler == null)
            statusHandler = new PMStatusHandler(this);
        return statusHandler;
    }

    protected MboSetRemote getStatusHistory() throws MXException, RemoteException
    {
        return null;
    }

    public String getStatusListName()
    {
        return "PMSTATUS";
    }

    /**
     * A new PM is a draft that has generated nothing.
     */
    public void add() throws MXException, RemoteException
    {
        super.add();
        // The stored status is the external value of the internal DRAFT status, since the status
        // list may name it differently.
        setValue("status", getTranslator().toExternalDefaultValue("PMSTATUS", "DRAFT", this), QUIET);
        setValue("pmcounter", 0, QUIET);
        setValue("haschildren", false, QUIET);
    }

    /**
     * Changes the status of the PM, and of its children when asked.
     */
    public void changeStatus(String status, boolean rollToAllChildren) throws MXException, RemoteException
    {
        // The status date is the server's date, and the memo is empty.
        changeStatus(status, MXServer.getMXServer().getDate(), "");
        if (!rollToAllChildren)
            return;
        MboSetRemote children = getMboSet("CHILDREN");
        // Each child rolls on to its own children, so the whole tree below changes. The loop ends
        // at the first null, the end of the set.
        for (int i = 0; children.getMbo(i) != null; i++)
            ((PM) children.getMbo(i)).changeStatus(status, true);
    }

    public boolean isListSelected()
    {
        return listSelected;
    }

    public void setListSelected(boolean listSelected)
    {
        this.listSelected = listSelected;
    }

    /**
     * Deletes the PM's forecast (PMFORECAST) after a change that makes it wrong.
     */
    public void editPMDeleteForecast(MboValue changed) throws MXException, RemoteException
    {
        MboSetRemote forecast = getMboSet("PMFORECAST");
        for (int i = 0; forecast.getMbo(i) != null; i++)
            forecast.getMbo(i).delete(NOACCESSCHECK);
    }

    /**
     * Stores the resources of the PM's job plan (labor hours, labor, material, tool and service
     * costs) for each of its forecast dates (PMFORECASTJP, one row per FORECASTSEQNO), replacing
     * what was stored before; the scheduler's PM cost rows are built from them.
     */
    public void storeResourceDataForForecast() throws MXException, RemoteException
    {
        MboSetRemote stored = getMboSet("PMFORECASTJP");
        // Old rows go first, even when the PM has no job plan or the plan is not found, so no
        // stale costs remain.
        stored.deleteAll(NOACCESSCHECK);
        if (isNull("jpnum"))
            return;
        // The job plan of the PM's site, or one with no site; only the first match is used.
        MboRemote jp = getMboSet("$FORECASTJOBPLAN", "JOBPLAN", "jpnum = :jpnum and (siteid = :siteid or siteid is null)").getMbo(0);
        if (jp == null)
            return;
        double labHrs = 0, labCost = 0, matCost = 0, toolCost = 0, servCost = 0;
        MboSetRemote labor = jp.getMboSet("JOBLABOR");
        for (int i = 0; labor.getMbo(i) != null; i++)
        {
            // Hours count once per unit of quantity: 8 hours with quantity 2 give 16. The line
            // cost is added as it stands.
            labHrs += labor.getMbo(i).getDouble("laborhrs") * labor.getMbo(i).getInt("quantity");
            labCost += labor.getMbo(i).getDouble("linecost");
        }
        MboSetRemote material = jp.getMboSet("JOBMATERIAL");
        for (int i = 0; material.getMbo(i) != null; i++)
        {
            // Lines whose internal line type ends with SERVICE count as services; every other line
            // counts as material.
            if (getTranslator().toInternalString("LINETYPE", material.getMbo(i).getString("linetype"), material.getMbo(i)).endsWith("SERVICE"))
                servCost += material.getMbo(i).getDouble("linecost");
            else
                matCost += material.getMbo(i).getDouble("linecost");
        }
        MboSetRemote tool = jp.getMboSet("JOBTOOL");
        for (int i = 0; tool.getMbo(i) != null; i++)
            toolCost += tool.getMbo(i).getDouble("linecost");
        MboSetRemote forecast = getMboSet("PMFORECAST");
        // Every forecast date gets the same totals because they come from one job plan. Three
        // forecast rows give three rows that differ only in FORECASTSEQNO.
        for (int i = 0; forecast.getMbo(i) != null; i++)
        {
            MboRemote row = stored.add(NOACCESSCHECK);
            row.setValue("pmnum", getString("pmnum"), QUIET);
            row.setValue("siteid", getString("siteid"), QUIET);
            row.setValue("forecastseqno", forecast.getMbo(i).getInt("forecastseqno"), QUIET);
            row.setValue("jpnum", getString("jpnum"), QUIET);
            row.setValue("totallabhrs", labHrs, QUIET);
            row.setValue("totallabcost", labCost, QUIET);
            row.setValue("totalmatcost", matCost, QUIET);
            row.setValue("totaltoolcost", toolCost, QUIET);
            row.setValue("totalservcost", servCost, QUIET);
        }
    }

    // ---- work generation

    /**
     * True when the PM is due within the lead time: its next date is no later than the lead time
     * (days) from now or, using the frequency criteria, one of its meters has run its frequency.
     */
    public boolean isDue(boolean useFrequencyCriteria, int leadTime) throws MXException, RemoteException
    {
        // Without a next date, only the meters can make the PM due.
        if (!isNull("nextdate"))
        {
            Calendar limit = Calendar.getInstance();
            limit.setTime(MXServer.getMXServer().getDate());
            // With lead time 7 on the 10th, a next date up to the 17th, at the current time of
            // day, is due. The limit itself counts as due.
            limit.add(Calendar.DAY_OF_MONTH, leadTime);
            if (!getDate("nextdate").after(limit.getTime()))
                return true;
        }
        if (!useFrequencyCriteria)
            return false;
        MboSetRemote meters = getMboSet("PMMETER");
        for (int i = 0; meters.getMbo(i) != null; i++)
            if (((PMMeter) meters.getMbo(i)).getUnitsToGoReading() <= 0)
                return true;
        return false;
    }

    /**
     * Generates the PM's work order (saved in its own transaction), with the priority given (the
     * PM's own for -1), and moves the PM on to its next date; answers the work order's number and
     * id.
     */
    public Object[] getGeneratedWonumAndWorkOrderId(int priority) throws MXException, RemoteException
    {
        WO wo = generateWorkOrder(priority);
        return new Object[] { wo.getString("wonum"), Long.valueOf(wo.getLong("workorderid")) };
    }

    /**
     * Makes the work order of the PM: its site, asset, location, job plan (and work plan), work
     * type, priority and description, target start the PM's next date; the status the PM gives
     * its work orders. The work order is saved, then the PM's dates and counter are moved on.
     */
    public WO generateWorkOrder(int priority) throws MXException, RemoteException
    {
        // The test is on the internal value, so any synonym of ACTIVE passes.
        if (!getInternalStatus().equals("ACTIVE"))
            throw new MXApplicationException("pm", "PMNotActive", new Object[] { getString("pmnum") });
        // The entry exists only while this user generates. The finally removes it even when
        // generation throws.
        MXServer.getBulletinBoard().post("PM.GeneratingWork", getUserInfo());
        try
        {
            return makeWorkOrder(priority);
        }
        finally
        {
            MXServer.getBulletinBoard().remove("PM.GeneratingWork", getUserInfo());
        }
    }

    private WO makeWorkOrder(int priority) throws MXException, RemoteException
    {
        MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getUserInfo());
        // 1=2 selects no rows, so the set holds only the new work order and its save saves nothing
        // else.
        woSet.setWhere("1=2");
        WO wo = (WO) woSet.add();
        wo.setValue("siteid", getString("siteid"), QUIET);
        wo.setValue("orgid", getString("orgid"), QUIET);
        wo.setValue("pmnum", getString("pmnum"), QUIET);
        wo.setValue("description", getString("description"), QUIET);
        String[] attrs = { "assetnum", "location", "worktype", "jpnum" };
        for (String a : attrs)
            if (!isNull(a))
                wo.setValue(a, getString(a), NOACCESSCHECK);
        // -1 takes the PM's priority. A result of 0 or less sets no WOPRIORITY.
        int p = priority == -1 ? getInt("priority") : priority;
        if (p > 0)
            wo.setValue("wopriority", p, QUIET);
        // Without a next date the work order targets today, and the next date is counted from
        // today.
        Date target = isNull("nextdate") ? MXServer.getMXServer().getDate() : getDate("nextdate");
        wo.setValue("targstartdate", target, QUIET);
        // A WOSTATUS of WAPPR, or none, makes no status change. Any other status goes through
        // changeStatus so its rules run.
        if (!isNull("wostatus") && !getTranslator().toInternalString("WOSTATUS", getString("wostatus"), this).equals("WAPPR"))
            wo.changeStatus(getString("wostatus"), MXServer.getMXServer().getDate(), "", NOACCESSCHECK);
        // The work order is saved before the PM moves on, so a failing save leaves the PM's dates,
        // counter and meters as they were.
        woSet.save();
        setValue("laststartdate", target, QUIET);
        // Counted from the target date, not from today. Example: 31 January plus 1 MONTHS gives
        // the last day of February, by Calendar's month roll.
        setValue("nextdate", nextDate(target), QUIET);
        setValue("pmcounter", getInt("pmcounter") + 1, QUIET);
        MboSetRemote meters = getMboSet("PMMETER");
        for (int i = 0; meters.getMbo(i) != null; i++)
        {
            PMMeter meter = (PMMeter) meters.getMbo(i);
            double current = meter.getCurrentReading();
            meter.setValue("lastpmwogenread", current, QUIET);
            // With current reading 1200 and frequency 500, the next work order is due at 1700,
            // with 500 units to go.
            meter.setValue("readingatnextwo", current + meter.getDouble("frequency"), QUIET);
            meter.setValue("unitstogo", meter.getDouble("frequency"), QUIET);
        }
        // The PM set, meters included, is saved separately from the work order, so a failure here
        // leaves the saved work order in place.
        getThisMboSet().save();
        return wo;
    }

    /**
     * The date one frequency after the date.
     */
    Date nextDate(Date from) throws MXException, RemoteException
    {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        int n = getInt("frequency");
        // A missing unit counts as DAYS, and so does any unit not matched below. A frequency of 0
        // returns the date unchanged.
        String unit = isNull("frequnit") ? "DAYS" : getTranslator().toInternalString("FREQUNIT", getString("frequnit"), this);
        if (unit.equals("WEEKS"))
            c.add(Calendar.DAY_OF_MONTH, 7 * n);
        else if (unit.equals("MONTHS"))
            c.add(Calendar.MONTH, n);
        else if (unit.equals("YEARS"))
            c.add(Calendar.YEAR, n);
        else
            c.add(Calendar.DAY_OF_MONTH, n);
        return c.getTime();
    }
}
