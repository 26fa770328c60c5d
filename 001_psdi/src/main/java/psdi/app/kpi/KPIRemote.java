package psdi.app.kpi;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A key performance indicator (a KPIMAIN row): a SELECT statement whose result is the KPI's value,
 * with its target and caution limits.
 */
public interface KPIRemote extends MboRemote
{
    public void run() throws MXException, RemoteException;

    /**
     * Index order: name, description, value, target, caution min, caution max, last updated,
     * format.
     */
    public Vector kpiInfo() throws MXException, RemoteException;

    public Vector getComparisionKPIs() throws MXException, RemoteException;

    /**
     * Pass true for the start date and false for the end date.
     */
    public Date getCustomDates(boolean start) throws MXException, RemoteException;

    public int getTrendRange() throws MXException, RemoteException;

    public void validateTrendInfo() throws MXException, RemoteException;
}
