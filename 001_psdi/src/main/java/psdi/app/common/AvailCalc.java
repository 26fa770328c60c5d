package psdi.app.common;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Works out when a person is available on a day: the work period of the day in the person's
 * calendar and shift (WORKPERIOD), unless a modified availability of the day (MODAVAIL) takes the
 * person off work.
 */
public class AvailCalc
{
    /**
     * Same as the five-argument form with forGrid false.
     */
    public MboRemote getCompositeWP(List<MboRemote> modAvail, Date date, MboRemote person, String orgid)
        throws MXException, RemoteException
    {
        return getCompositeWP(modAvail, date, person, orgid, false);
    }

    /**
     * The work period of the person on the date (its work date, start and end time), or null
     * when the person does not work that day.
     */
    public MboRemote getCompositeWP(List<MboRemote> modAvail, Date date, MboRemote person, String orgid, boolean forGrid)
        throws MXException, RemoteException
    {
        Date day = MXFormat.getDateOnly(date);
        // Any modified availability on the same day takes the person off work, whatever its times.
        // A null list is skipped, and so are entries without a work date.
        if (modAvail != null)
            for (MboRemote m : modAvail)
                if (!m.isNull("workdate") && MXFormat.getDateOnly(m.getDate("workdate")).equals(day))
                    return null;
        // Without a primary calendar there is no work period to look up, so the person counts as
        // not working.
        if (person.isNull("primarycalendar"))
            return null;
        // :primarycalendar and :primaryshift are bound from the person record; only the
        // organization and the day are bound here.
        SqlFormat sqf = new SqlFormat(person, "calnum = :primarycalendar and shiftnum = :primaryshift and orgid = :1 and workdate = :2");
        sqf.setObject(1, "WORKPERIOD", "ORGID", orgid);
        // The day at midnight, so a time of day on the input takes no part in the match.
        sqf.setDate(2, day);
        MboSetRemote periods = person.getMboSet("$WORKPERIOD", "WORKPERIOD", sqf.format());
        // Null when the calendar has no work period for that day.
        return periods.getMbo(0);
    }

    /**
     * The date with the time of day of the time.
     */
    public Date getDateTime(Date date, Date time)
    {
        // Both dates are read in the default time zone. Seconds are kept and milliseconds dropped:
        // 5 March 14:00 with 08:30:15.500 gives 5 March 08:30:15.000.
        Calendar d = Calendar.getInstance();
        d.setTime(date);
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        d.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        d.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        d.set(Calendar.SECOND, t.get(Calendar.SECOND));
        d.set(Calendar.MILLISECOND, 0);
        return d.getTime();
    }

    /**
     * The day of the date, at midnight.
     */
    public Date getCalDate(Date date)
    {
        return MXFormat.getDateOnly(date);
    }

    /**
     * The time of day of the date on a base day (work period times are stored on one): "JAN1970"
     * is 1 January 1970, "DEC1900" 31 December 1900, "JANyyyy" 1 January and "DECyyyy"
     * 31 December of the year.
     */
    public Date getCalTime(Date date, String baseDay)
    {
        return getDateTime(baseDay(baseDay).getTime(), date);
    }

    /**
     * The start (00:00:00) or the end (23:59:59) of the base day.
     */
    public Date getCalTime(String baseDay, boolean start)
    {
        Calendar c = baseDay(baseDay);
        if (!start)
        {
            // Milliseconds stay 0 after the clear, so the end is 23:59:59.000.
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        }
        return c.getTime();
    }

    /**
     * The year is read from the fourth character on ("JAN1970" gives 1970), and a year that is not
     * a number throws NumberFormatException. Only a "DEC" prefix picks 31 December; any other
     * prefix gives 1 January. clear() drops the current time, so the day starts at 00:00:00.000.
     */
    private static Calendar baseDay(String baseDay)
    {
        int year = Integer.parseInt(baseDay.substring(3));
        Calendar c = Calendar.getInstance();
        c.clear();
        if (baseDay.startsWith("DEC"))
            c.set(year, Calendar.DECEMBER, 31);
        else
            c.set(year, Calendar.JANUARY, 1);
        return c;
    }
}
