package psdi.common.dateselector;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A cron task schedule: its first field is the interval between runs, a number followed by s
 * (seconds), m (minutes), h (hours), d (days) or w (weeks), as in "30s" or "1h,*,0,*,*,*,*,*,*,*".
 */
public class DateSelectorUtil
{
    private long interval;

    private DateSelectorUtil(long interval)
    {
        this.interval = interval;
    }

    /**
     * The schedule, read as of now.
     */
    public static DateSelectorUtil getSleepingTimeInObject(Locale locale, TimeZone timeZone, Date now, String schedule)
        throws MXException
    {
        // Only the first comma-separated field counts. A null schedule or an empty first field
        // fails at charAt and is reported as invalidschedule.
        String first = schedule == null ? "" : schedule.split(",")[0].trim();
        try
        {
            char unit = first.charAt(first.length() - 1);
            // A bare number is read as seconds: "30" gives 30 x 1000 = 30000 ms, and "2h" gives 2
            // x 3600000 = 7200000 ms.
            long n = Character.isDigit(unit) ? Long.parseLong(first) : Long.parseLong(first.substring(0, first.length() - 1));
            long ms = unit == 'm' ? 60000L : unit == 'h' ? 3600000L : unit == 'd' ? 86400000L : unit == 'w' ? 604800000L : 1000L;
            // This is checked after parsing, so "5x" parses but is still refused. Zero and
            // negative counts are refused too.
            if (n <= 0 || !Character.isDigit(unit) && "smhdw".indexOf(unit) < 0)
                throw new NumberFormatException();
            return new DateSelectorUtil(n * ms);
        }
        catch (RuntimeException e)
        {
            // Every runtime failure, including a count that is not a number, becomes this one
            // error, without its cause.
            throw new MXApplicationException("crontask", "invalidschedule", new Object[] { schedule });
        }
    }

    /**
     * The time of the run after the given one.
     */
    public static Date getNextPreviewDate(Locale locale, TimeZone timeZone, Date from, DateSelectorUtil schedule)
    {
        return new Date(from.getTime() + schedule.interval);
    }

    /**
     * The time between runs, in milliseconds.
     */
    public long getInterval()
    {
        return interval;
    }
}
