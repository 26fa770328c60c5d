/*
 * Holds one attribute value together with its type number, locale, time zone, length and scale.
 * Text is converted to a typed Java object on input and back on output through MXFormat.
 * setValue(String) stores a Long for whole-number types, a Double for decimal, amount and duration
 * types, a Boolean for YORN, a Date for the date types, and a string otherwise. The as* readers
 * then coerce whatever is stored. Null and the empty string both count as no value.
 */
package psdi.util;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A value of one of the attribute types, held as its internal string and read back as any Java
 * type. The type numbers are those of MAXATTRIBUTE.MAXTYPE (MXFormat.getMaxTypeAsInt).
 */
public class MaxType implements Cloneable
{
    public static final int ALN = 0;
    public static final int UPPER = 1;
    public static final int LOWER = 2;
    public static final int DATE = 3;
    public static final int DATETIME = 4;
    public static final int TIME = 5;
    public static final int INTEGER = 6;
    public static final int SMALLINT = 7;
    public static final int FLOAT = 8;
    public static final int DECIMAL = 9;
    public static final int DURATION = 10;
    public static final int AMOUNT = 11;
    public static final int YORN = 12;
    public static final int GL = 13;
    public static final int LONGALN = 14;
    public static final int CRYPTO = 15;
    public static final int CRYPTOX = 16;
    public static final int CLOB = 17;
    public static final int BLOB = 18;
    public static final int BIGINT = 19;

    /**
     * Index i names type number i, so this order must match the constants above; MXFormat's name
     * lookups depend on it.
     */
    static final String[] NAMES = { "ALN", "UPPER", "LOWER", "DATE", "DATETIME", "TIME", "INTEGER",
        "SMALLINT", "FLOAT", "DECIMAL", "DURATION", "AMOUNT", "YORN", "GL", "LONGALN", "CRYPTO",
        "CRYPTOX", "CLOB", "BLOB", "BIGINT" };

    private int type;
    /**
     * Length and scale are 0 unless set by the five-argument createMaxType or by setScale. A
     * length of 0 turns off the size check in setAftercheckLengthAndScale.
     */
    private int length = 0;
    private int scale = 0;
    private Locale locale;
    private TimeZone timeZone;
    private Object value = null;

    public MaxType(int type)
    {
        this(null, null, type);
    }

    public MaxType(Locale locale, TimeZone timeZone, int type)
    {
        this.type = type;
        // Null locale and zone fall back to the JVM defaults here, so later conversions never see
        // null.
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    public static MaxType createMaxType(Locale locale, TimeZone timeZone, int type)
    {
        return new MaxType(locale, timeZone, type);
    }

    public static MaxType createMaxType(Locale locale, TimeZone timeZone, int type, int length, int scale)
    {
        MaxType mt = new MaxType(locale, timeZone, type);
        mt.length = length;
        mt.scale = scale;
        return mt;
    }

    public void setScale(int scale)
    {
        this.scale = scale;
    }

    public int getType()
    {
        return type;
    }

    public boolean isNull()
    {
        // An empty string stored through setValue(Object) also counts as no value.
        return value == null || (value instanceof String && ((String) value).length() == 0);
    }

    public boolean isNumeric()
    {
        return isNumeric(type);
    }

    public static boolean isNumeric(int type)
    {
        return type == INTEGER || type == SMALLINT || type == FLOAT || type == DECIMAL || type == DURATION
            || type == AMOUNT || type == BIGINT;
    }

    public static boolean isDate(int type)
    {
        return type == DATE || type == DATETIME || type == TIME;
    }

    public void setValueNull()
    {
        value = null;
    }

    /**
     * Sets the value from its displayed string in this type's locale.
     */
    public void setValue(String s) throws MXException
    {
        // Empty text clears the value rather than raising an error.
        if (s == null || s.length() == 0)
        {
            value = null;
            return;
        }
        switch (type)
        {
            case INTEGER: case SMALLINT: case BIGINT:
                value = MXFormat.stringToLong(s, locale);
                break;
            case FLOAT: case DECIMAL: case AMOUNT:
                value = MXFormat.stringToDouble(s, locale);
                break;
            case DURATION:
                // Durations ignore this value's locale; plain hour numbers are read in the JVM
                // default locale.
                value = MXFormat.durationToDouble(s);
                break;
            case YORN:
                value = MXFormat.stringToBoolean(s, locale);
                break;
            case DATE:
                value = MXFormat.stringToDate(s, locale, timeZone);
                break;
            case DATETIME:
                value = MXFormat.stringToDateTime(s, locale, timeZone);
                break;
            case TIME:
                value = MXFormat.stringToTime(s, locale, timeZone);
                break;
            case UPPER:
                // The no-argument case conversions use the JVM default locale.
                value = s.toUpperCase();
                break;
            case LOWER:
                value = s.toLowerCase();
                break;
            default:
                value = s;
        }
    }

    /**
     * Like setValue, and then checks that a decimal value fits the length and scale given at
     * creation: the scale is applied and more integer digits than length - scale are refused.
     */
    public void setAftercheckLengthAndScale(String s) throws MXException
    {
        setValue(s);
        // Only Double values are checked, so the whole-number types, which store a Long, skip the
        // check; a length of 0 also skips it.
        if (value instanceof Double && length > 0)
        {
            double d = MXMath.round((Double) value, scale);
            long intPart = (long) Math.abs(d);
            // Example with length 5 and scale 2: "123.456" rounds to 123.46, and its 3 integer
            // digits fit within 3. "1234.5" has 4 integer digits and is refused. Math.max(1, …)
            // still allows one integer digit when length is at most scale, so 0.5 passes with
            // length 2 and scale 2.
            if (String.valueOf(intPart).length() > Math.max(1, length - scale))
                throw new MXApplicationException("system", "numbertoolarge", new Object[] { s });
            // The stored value is the rounded one.
            value = d;
        }
    }

    public void setValue(Object o)
    {
        // The object is stored without conversion. For asString to work, it must match the type: a
        // Number for numeric types and a Date for date types, or the casts there fail.
        value = o;
    }

    public Object asObject()
    {
        return value;
    }

    public String asString()
    {
        if (value == null)
            return "";
        switch (type)
        {
            case INTEGER: case SMALLINT: case BIGINT:
                return MXFormat.longToString(((Number) value).longValue(), locale);
            case FLOAT: case DECIMAL: case AMOUNT:
                // A scale of 0 is passed as -1, meaning as many decimals as needed. For example,
                // 2.5 gives "2.5" at scale 0 and "2.50" at scale 2.
                return MXFormat.doubleToString(((Number) value).doubleValue(), scale == 0 ? -1 : scale, locale, false);
            case DURATION:
                return MXFormat.doubleToDuration(((Number) value).doubleValue());
            case YORN:
                // A YORN value shows as the display yes or no word, whatever form is stored.
                return MXFormat.booleanToString(asBoolean(), locale);
            case DATE:
                return MXFormat.dateToString((Date) value, locale, timeZone);
            case DATETIME:
                return MXFormat.dateTimeToString((Date) value, locale, timeZone);
            case TIME:
                return MXFormat.timeToString((Date) value, locale, timeZone);
            default:
                return value.toString();
        }
    }

    public double asDouble()
    {
        if (value == null)
            return 0.0;
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        // A Boolean reads as 1 or 0.
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        try
        {
            // Text is parsed plainly, not in the locale, and unreadable text gives 0.
            return Double.parseDouble(value.toString());
        }
        catch (NumberFormatException e)
        {
            return 0.0;
        }
    }

    public float asFloat()
    {
        return (float) asDouble();
    }

    public int asInt()
    {
        // The cast truncates toward zero, so 2.9 gives 2.
        return (int) asDouble();
    }

    public long asLong()
    {
        // A Number is read directly, so large Long values keep all their digits, which a double
        // would round beyond 2^53.
        if (value instanceof Number)
            return ((Number) value).longValue();
        return (long) asDouble();
    }

    public boolean asBoolean()
    {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        try
        {
            // Null and unrecognised text read as false instead of throwing.
            return value != null && MXFormat.stringToBoolean(value.toString());
        }
        catch (MXApplicationException e)
        {
            return false;
        }
    }

    public Date asDate()
    {
        // Only a stored Date is returned; strings are not parsed here.
        return value instanceof Date ? (Date) value : null;
    }

    public Object clone()
    {
        try
        {
            // The copy is shallow: both copies share the same stored value object.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String toString()
    {
        // Same as asString, so no value prints as "".
        return asString();
    }
}
