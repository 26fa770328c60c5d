/*
 * Converts typed values (flags, whole numbers, decimals, hour durations, dates and times) to and
 * from their text forms, in a given locale and time zone, or the JVM's defaults when either is
 * null. The parsers trim their input and turn blank input into a neutral value (false, 0 or a null
 * date) instead of failing. Text they cannot read raises an MXApplicationException with a "system"
 * group key and the original string as its parameter. Date parsing tries a list of patterns in
 * order, the locale's first and then fixed ISO-style ones, and requires one of them to match the
 * whole text. The file also maps MAXTYPE names to the type numbers, which are the indexes of
 * MaxType.NAMES.
 */
package psdi.util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between the attribute types and their displayed strings, in a locale and time
 * zone (the server's when none is given). Parsing errors are MXApplicationExceptions.
 */
public class MXFormat
{
    public static final String YES = "Y";
    public static final String NO = "N";

    /**
     * A null locale means the JVM default, so the public methods accept null for the locale.
     */
    private static Locale loc(Locale l)
    {
        return l == null ? Locale.getDefault() : l;
    }

    /**
     * A null zone means the JVM default; format uses this for every date conversion.
     */
    private static TimeZone tz(TimeZone t)
    {
        return t == null ? TimeZone.getDefault() : t;
    }

    // ---- booleans

    /**
     * True for Y, YES, TRUE or 1, false for N, NO, FALSE, 0 or no value; any other value is
     * refused.
     */
    public static boolean stringToBoolean(String s) throws MXApplicationException
    {
        // Null or blank input is false rather than an error, so an empty flag field reads as No.
        if (s == null || s.trim().length() == 0)
            return false;
        s = s.trim();
        if (s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("TRUE") || s.equals("1"))
            return true;
        if (s.equalsIgnoreCase("N") || s.equalsIgnoreCase("NO") || s.equalsIgnoreCase("FALSE") || s.equals("0"))
            return false;
        // Text such as "T" or "2" ends up here.
        throw new MXApplicationException("system", "notyorn", new Object[] { s });
    }

    public static boolean stringToBoolean(String s, Locale locale) throws MXApplicationException
    {
        // The display words are checked first. Because getDisplayYesValue and getDisplayNoValue
        // return Y and N, the fallback to stringToBoolean decides every other spelling.
        if (s != null && s.trim().equalsIgnoreCase(getDisplayYesValue(locale)))
            return true;
        if (s != null && s.trim().equalsIgnoreCase(getDisplayNoValue(locale)))
            return false;
        return stringToBoolean(s);
    }

    /**
     * The neutral form of a flag ("1" or "0"), as the integration messages hold it (ConversionUtil);
     * the displayed form is booleanToString(b, locale).
     */
    public static String booleanToString(boolean b)
    {
        // This form does not depend on the locale, unlike the two-argument form below.
        return b ? "1" : "0";
    }

    public static String booleanToString(boolean b, Locale locale)
    {
        return b ? getDisplayYesValue(locale) : getDisplayNoValue(locale);
    }

    public static String getDisplayYesValue(Locale locale)
    {
        return YES;
    }

    public static String getDisplayNoValue(Locale locale)
    {
        return NO;
    }

    // ---- whole numbers

    public static int stringToInt(String s) throws MXException
    {
        return stringToInt(s, null);
    }

    public static int stringToInt(String s, Locale locale) throws MXException
    {
        // The narrowing cast does not refuse values beyond the int range; it keeps only the low 32
        // bits of the long.
        return (int) stringToLong(s, locale);
    }

    public static long stringToLong(String s) throws MXException
    {
        return stringToLong(s, null);
    }

    public static long stringToLong(String s, Locale locale) throws MXException
    {
        // This goes through the decimal parser, so "1e3" yields 1000, as does "1,000" in a locale
        // that groups with commas.
        double d = stringToDouble(s, locale);
        // Only whole values pass. "2.0" gives 2, while "2.5" fails because rint(2.5) is 2.0; blank
        // text gives 0.
        if (d != Math.rint(d))
            throw new MXApplicationException("system", "notinteger", new Object[] { s });
        return (long) d;
    }

    public static String intToString(int i)
    {
        return longToString(i, null);
    }

    public static String intToString(int i, Locale locale)
    {
        return longToString(i, locale);
    }

    public static String longToString(long l)
    {
        return longToString(l, null);
    }

    public static String longToString(long l, Locale locale)
    {
        NumberFormat nf = NumberFormat.getIntegerInstance(loc(locale));
        // Grouping is off so that the text parses back: 1234567 becomes "1234567", not
        // "1,234,567".
        nf.setGroupingUsed(false);
        return nf.format(l);
    }

    // ---- decimals

    public static double stringToDouble(String s) throws MXException
    {
        return stringToDouble(s, null);
    }

    public static double stringToDouble(String s, Locale locale) throws MXException
    {
        // Blank text is 0.0, not an error.
        if (s == null || s.trim().length() == 0)
            return 0.0;
        String t = s.trim();
        NumberFormat nf = NumberFormat.getNumberInstance(loc(locale));
        ParsePosition pos = new ParsePosition(0);
        Number n = nf.parse(t, pos);
        // The locale's parser may stop early; for example, it reads "12abc" as 12 and leaves the
        // index at 2. Requiring the index to reach the end rejects such partial reads.
        if (n != null && pos.getIndex() == t.length())
            return n.doubleValue();
        try
        {
            // This is the fallback for forms the locale parser leaves unfinished, such as exponent
            // notation. For example, "1e3" parses there as 1 with the index at 1, and here as
            // 1000.0.
            return Double.parseDouble(t);
        }
        catch (NumberFormatException e)
        {
            // the key of a typed number that is none, with the text (system#invalidnumber has none)
            throw new MXApplicationException("system", "invalidnumbernum", new Object[] { s });
        }
    }

    public static double stringToAmount(String s) throws MXException
    {
        return stringToAmount(s, null);
    }

    public static double stringToAmount(String s, Locale locale) throws MXException
    {
        // Amounts share the decimal parser; they differ from decimals only on output, where they
        // get two decimals.
        return stringToDouble(s, locale);
    }

    public static String doubleToString(double d)
    {
        return doubleToString(d, -1, null, false);
    }

    public static String doubleToString(double d, Locale locale)
    {
        return doubleToString(d, -1, locale, false);
    }

    public static String doubleToString(double d, int scale)
    {
        return doubleToString(d, scale, null, false);
    }

    public static String doubleToString(double d, int scale, Locale locale)
    {
        return doubleToString(d, scale, locale, false);
    }

    /**
     * The number in the locale; with scale -1 as many decimals as it has, else exactly scale
     * decimals; grouping separators only when asked.
     */
    public static String doubleToString(double d, int scale, Locale locale, boolean grouping)
    {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(loc(locale));
        df.setGroupingUsed(grouping);
        // With scale -1, up to 10 decimals are shown and trailing zeros are dropped, so 2.5 gives
        // "2.5". With scale 2, 2.5 gives "2.50". DecimalFormat's default half-even rounding
        // applies, so 0.125 at scale 2 gives "0.12".
        if (scale < 0)
        {
            df.setMinimumFractionDigits(0);
            df.setMaximumFractionDigits(10);
        }
        else
        {
            df.setMinimumFractionDigits(scale);
            df.setMaximumFractionDigits(scale);
        }
        return df.format(d);
    }

    public static String amountToString(double d)
    {
        // Always two decimals and no grouping.
        return doubleToString(d, 2, null, false);
    }

    public static String amountToString(double d, Locale locale)
    {
        return doubleToString(d, 2, locale, false);
    }

    // ---- durations (hours shown as H:MM)

    public static String doubleToDuration(double hours)
    {
        boolean neg = hours < 0;
        // The absolute value is converted to whole minutes and the sign is put back in front, so
        // negatives format like positives. For example, 1.5 becomes 90 minutes and "1:30", and
        // -0.25 becomes 15 minutes and "-0:15".
        long minutes = Math.round(Math.abs(hours) * 60.0);
        String mm = String.valueOf(minutes % 60);
        // Minutes are padded to two digits: 1.05 hours is 63 minutes, which gives "1:03".
        return (neg ? "-" : "") + (minutes / 60) + ":" + (mm.length() == 1 ? "0" + mm : mm);
    }

    public static String doubleToDuration(Double hours)
    {
        // A null duration prints as an empty string.
        return hours == null ? "" : doubleToDuration(hours.doubleValue());
    }

    /**
     * H:MM (or a plain number of hours) to hours.
     */
    public static double durationToDouble(String s) throws MXException
    {
        if (s == null || s.trim().length() == 0)
            return 0.0;
        String t = s.trim();
        int colon = t.indexOf(':');
        // Without a colon, the text is a plain number of hours, read in the JVM default locale.
        if (colon < 0)
            return stringToDouble(t);
        // The sign is taken from the text and the absolute value of the hour part is used. As a
        // result, "-1:30" gives -1.5 rather than -1 + 0.5.
        boolean neg = t.startsWith("-");
        try
        {
            // An empty hour part counts as 0, so ":45" gives 0.75.
            double h = Math.abs(Long.parseLong(t.substring(neg ? 1 : 0, colon).trim().length() == 0 ? "0" : t.substring(neg ? 1 : 0, colon).trim()));
            // Minutes are not limited to 0-59: "1:90" gives 2.5.
            double m = Long.parseLong(t.substring(colon + 1).trim());
            double r = h + m / 60.0;
            return neg ? -r : r;
        }
        catch (NumberFormatException e)
        {
            // Reached for text such as "1:3x" or "a:30".
            throw new MXApplicationException("system", "invalidduration", new Object[] { s });
        }
    }

    // ---- dates

    public static String getDatePattern(Locale locale)
    {
        // This is the locale's SHORT date style. The same pattern drives formatting and the first
        // parse attempt, so formatted dates parse back.
        return ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, loc(locale))).toPattern();
    }

    public static String getTimePattern(Locale locale)
    {
        return ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, loc(locale))).toPattern();
    }

    public static String getDisplayTimePattern(Locale locale)
    {
        return getTimePattern(locale);
    }

    public static String getDateTimePattern(Locale locale)
    {
        // The date-time layout is the two short patterns joined by one space, and parsing expects
        // exactly that layout.
        return getDatePattern(locale) + " " + getTimePattern(locale);
    }

    private static DateFormat format(String pattern, TimeZone timeZone, Locale locale)
    {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // cannot be shared between threads.
        SimpleDateFormat f = new SimpleDateFormat(pattern, loc(locale));
        f.setTimeZone(tz(timeZone));
        // Non-lenient parsing refuses out-of-range fields, such as a thirteenth month, instead of
        // rolling them forward.
        f.setLenient(false);
        return f;
    }

    public static String dateToString(Date d)
    {
        return dateToString(d, null, null);
    }

    public static String dateToString(Date d, Locale locale)
    {
        return dateToString(d, locale, null);
    }

    public static String dateToString(Date d, Locale locale, TimeZone timeZone)
    {
        // A null date prints as an empty string; the time and date-time forms do the same.
        return d == null ? "" : format(getDatePattern(locale), timeZone, locale).format(d);
    }

    public static String dateTimeToString(Date d)
    {
        return dateTimeToString(d, null, null);
    }

    public static String dateTimeToString(Date d, Locale locale)
    {
        return dateTimeToString(d, locale, null);
    }

    public static String dateTimeToString(Date d, Locale locale, TimeZone timeZone)
    {
        return d == null ? "" : format(getDateTimePattern(locale), timeZone, locale).format(d);
    }

    public static String timeToString(Date d)
    {
        return timeToString(d, null, null);
    }

    public static String timeToString(Date d, Locale locale)
    {
        return timeToString(d, locale, null);
    }

    public static String timeToString(Date d, Locale locale, TimeZone timeZone)
    {
        return d == null ? "" : format(getTimePattern(locale), timeZone, locale).format(d);
    }

    /**
     * Tries the patterns in turn: the locale's, then ISO forms.
     */
    private static Date parse(String s, TimeZone timeZone, Locale locale, String... patterns) throws MXException
    {
        // Blank text gives a null date, not an error.
        if (s == null || s.trim().length() == 0)
            return null;
        String t = s.trim();
        for (String p : patterns)
        {
            // Each pattern starts from a fresh position at 0 and must consume the whole trimmed
            // text. A date pattern that matches only the front of a date-and-time string therefore
            // moves on to the next pattern.
            ParsePosition pos = new ParsePosition(0);
            Date d = format(p, timeZone, locale).parse(t, pos);
            if (d != null && pos.getIndex() == t.length())
                return d;
        }
        // This is thrown only after every pattern has failed.
        throw new MXApplicationException("system", "invaliddate", new Object[] { s });
    }

    public static Date stringToDate(String s) throws MXException
    {
        return stringToDate(s, null, null);
    }

    public static Date stringToDate(String s, Locale locale) throws MXException
    {
        return stringToDate(s, locale, null);
    }

    public static Date stringToDate(String s, Locale locale, TimeZone timeZone) throws MXException
    {
        // The order matters. The locale's date comes first, then its date-time form, then the ISO
        // forms, so a string that carries a time still parses and keeps its time.
        return parse(s, timeZone, locale, getDatePattern(locale), getDateTimePattern(locale), "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss");
    }

    public static Date stringToDateTime(String s) throws MXException
    {
        return stringToDateTime(s, null, null);
    }

    public static Date stringToDateTime(String s, Locale locale) throws MXException
    {
        return stringToDateTime(s, locale, null);
    }

    public static Date stringToDateTime(String s, Locale locale, TimeZone timeZone) throws MXException
    {
        // Text with only a date yields midnight in the given zone.
        return parse(s, timeZone, locale, getDateTimePattern(locale), getDatePattern(locale) + " HH:mm:ss",
            getDatePattern(locale), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd");
    }

    public static Date stringToTime(String s, Locale locale) throws MXException
    {
        return stringToTime(s, locale, null);
    }

    public static Date stringToTime(String s, Locale locale, TimeZone timeZone) throws MXException
    {
        return parse(s, timeZone, locale, getTimePattern(locale), "HH:mm:ss", "HH:mm");
    }

    /**
     * The ISO form of the integration layer: yyyy-MM-dd'T'HH:mm:ss with an optional zone.
     */
    public static Date jmigStringToDateTime(String s) throws MXException
    {
        // Locale.US keeps the parse independent of the server language. The XXX pattern accepts
        // "Z" or an offset such as "+02:00" and fixes the instant from that offset; forms without
        // an offset are read in the JVM default zone.
        return parse(s, null, Locale.US, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd");
    }

    /**
     * The date at midnight, in the server's time zone.
     */
    public static Date getDateOnly(Date d)
    {
        if (d == null)
            return null;
        // Calendar.getInstance uses the JVM default zone, so the result is the server's midnight,
        // whatever zone the date was shown in.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    // ---- types

    /**
     * The number of a MAXTYPE name (ALN, UPPER, ..., BIGINT), or -1.
     */
    public static int getMaxTypeAsInt(String maxType)
    {
        // A null name gives -1.
        if (maxType == null)
            return -1;
        // The index in NAMES is the type number. The name is trimmed and compared ignoring case,
        // so " decimal" gives 9.
        for (int i = 0; i < MaxType.NAMES.length; i++)
            if (MaxType.NAMES[i].equalsIgnoreCase(maxType.trim()))
                return i;
        return -1;
    }

    public static String getMaxTypeAsString(int maxType)
    {
        // Numbers outside the table give null.
        return maxType >= 0 && maxType < MaxType.NAMES.length ? MaxType.NAMES[maxType] : null;
    }

    static double round(double d, int scale)
    {
        // Going through Double.toString rounds the printed decimal, not the binary value. For
        // example, 2.675 gives 2.68, whereas new BigDecimal(2.675) holds 2.67499… and would give
        // 2.67.
        return new BigDecimal(Double.toString(d)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
