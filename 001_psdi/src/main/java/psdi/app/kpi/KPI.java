package psdi.app.kpi;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A key performance indicator (a KPIMAIN row). Its value is what its SELECT statement (SELECTSTMT,
 * with its where clause CLAUSE) returns; run() computes it, keeps the time in LASTUPDATED and,
 * when trending is enabled, records it in the KPI's history (KPIHIST) for the trend graph.
 */
public class KPI extends Mbo implements KPIRemote
{
    /**
     * Whether a change of the query unties a KPI from the template that generated it; template
     * generation turns it off while it writes the query itself.
     */
    private boolean clearRelatedKPI = true;

    public KPI(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The flag stays on this object until set again, so it governs every later validation of it.
     */
    public void setClearRelatedKPI(boolean clearRelatedKPI)
    {
        this.clearRelatedKPI = clearRelatedKPI;
    }

    /**
     * Computes the KPI's value from its query now.
     */
    public void run() throws MXException, RemoteException
    {
        // The query runs before anything is set, so a refused query leaves the value and time as
        // they were. A query that returns no row gives 0.
        double value = KPIUtil.evaluate(KPIUtil.buildQuery(getString("selectstmt"), getString("clause")),
            getMboServer(), getUserInfo());
        // One server time stamps both the KPI and its history row, so the two match.
        Date now = getMboServer().getDate();
        setValue("kpivalue", value, NOACCESSCHECK);
        setValue("lastupdated", now, NOACCESSCHECK);
        // Each run with trending on adds one more history row.
        if (getBoolean("trendenabled"))
        {
            MboRemote hist = getMboSet("KPIHIST").add();
            hist.setValue("kpiname", getString("kpiname"), NOACCESSCHECK);
            hist.setValue("kpivalue", value, NOACCESSCHECK);
            hist.setValue("recorddate", now, NOACCESSCHECK);
        }
    }

    /**
     * What a KPI graph shows: name, description, value, target, caution minimum and maximum (the
     * numbers as Double, null where not set), the time of the value and the display format.
     */
    public Vector kpiInfo() throws MXException, RemoteException
    {
        // Index order: 0 name, 1 description, 2 value, 3 target, 4 caution min, 5 caution max, 6
        // last updated, 7 format.
        Vector info = new Vector();
        info.add(getString("kpiname"));
        info.add(getString("description"));
        for (String attribute : new String[] { "kpivalue", "target", "cautionmin", "cautionmax" })
            info.add(isNull(attribute) ? null : Double.valueOf(getDouble(attribute)));
        info.add(getDate("lastupdated"));
        info.add(getString("format"));
        return info;
    }

    /**
     * The names of the KPIs drawn on the trend graph: this one, and the one it is compared with.
     */
    public Vector getComparisionKPIs() throws MXException, RemoteException
    {
        Vector names = new Vector();
        names.add(getString("kpiname"));
        // Without a comparison KPI the vector holds only this KPI's name.
        if (!isNull("comparekpi"))
            names.add(getString("comparekpi"));
        return names;
    }

    /**
     * The custom start (or end) date of the trend graph, null where the trend range applies.
     */
    public Date getCustomDates(boolean start) throws MXException, RemoteException
    {
        return getDate(start ? "trendstart" : "trendend");
    }

    /**
     * The days of history that the trend graph shows up to now.
     */
    public int getTrendRange() throws MXException, RemoteException
    {
        return getInt("trendrange");
    }

    /**
     * A trend's custom start date may not be after its end date.
     */
    public void validateTrendInfo() throws MXException, RemoteException
    {
        Date start = getCustomDates(true);
        Date end = getCustomDates(false);
        // Equal dates pass, and nothing is checked when either date is missing.
        if (start != null && end != null && start.after(end))
            throw new MXApplicationException("kpi", "trenddates");
    }

    /**
     * A KPI whose query was changed by hand is no longer the template's, so a later generation
     * leaves it alone.
     */
    public void appValidate() throws MXException, RemoteException
    {
        super.appValidate();
        // New KPIs keep their template numbers whatever their query.
        if (clearRelatedKPI && !toBeAdded() && (isModified("selectstmt") || isModified("clause")))
        {
            setValueNull("kpitemplatenum", NOACCESSCHECK);
            setValueNull("kpitemplatemainnum", NOACCESSCHECK);
        }
    }
}
