package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * The calendar (CALNUM) or shift (SHIFTNUM) of a labor: a change is copied to the labor's work
 * calendar, PERSONCAL (Labor.updateCalendar).
 */
public class FldLaborCalendar extends MboValueAdapter
{
    public FldLaborCalendar(MboValue mbv)
    {
        super(mbv);
    }

    public void action() throws MXException, RemoteException
    {
        // The base action runs first, so the calendar is updated from the new value.
        super.action();
        ((Labor) getMboValue().getMbo()).updateCalendar();
    }
}
