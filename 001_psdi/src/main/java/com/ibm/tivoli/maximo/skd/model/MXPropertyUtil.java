package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.model.general.IlvGeneralActivity;

import java.util.Date;

/**
 * Reads the properties of the model's objects as typed values. A property may hold a number, a
 * boolean, a date, or their text (a date also as milliseconds); a missing or unreadable value
 * reads as 0, false or null.
 */
public class MXPropertyUtil {

    public static int getInt(IMXPropertyGetterSetter o, String prop) {
        // Narrowing keeps only the low 32 bits of the long; text "2.9" reads as 2.
        return (int) toLong(o.getProperty(prop));
    }

    public static long getLong(IMXPropertyGetterSetter o, String prop) {
        return toLong(o.getProperty(prop));
    }

    public static float getFloat(IMXPropertyGetterSetter o, String prop) {
        return (float) toDouble(o.getProperty(prop));
    }

    public static double getDouble(IMXPropertyGetterSetter o, String prop) {
        return toDouble(o.getProperty(prop));
    }

    public static boolean getBoolean(IMXPropertyGetterSetter o, String prop) {
        return getBoolean(o.getProperty(prop));
    }

    public static String getString(IMXPropertyGetterSetter o, String prop) {
        Object v = o.getProperty(prop);
        return v == null ? null : v.toString();
    }

    public static String getString(IMXPropertyGetterSetter o, String prop, String defValue) {
        // Only a null value is replaced by defValue; any non-null text is returned unchanged.
        String v = getString(o, prop);
        return v == null ? defValue : v;
    }

    public static Date getDate(IMXPropertyGetterSetter o, String prop) {
        return toDate(o.getProperty(prop));
    }

    public static int getIlvInt(IlvGeneralActivity a, String prop) {
        return (int) toLong(a.getProperty(prop));
    }

    public static long getIlvLong(IlvGeneralActivity a, String prop) {
        return toLong(a.getProperty(prop));
    }

    public static double getIlvDouble(IlvGeneralActivity a, String prop) {
        return toDouble(a.getProperty(prop));
    }

    public static boolean getIlvBoolean(IlvGeneralActivity a, String prop) {
        return getBoolean(a.getProperty(prop));
    }

    public static Date getIlvDate(IlvGeneralActivity a, String prop) {
        return toDate(a.getProperty(prop));
    }

    /** True for Boolean.TRUE, a non-zero number, or the text "true", "Y" or "1". */
    public static boolean getBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v != null) {
            String s = v.toString().trim();
            // Other text, such as "yes" or "2", reads as false, while the number 2 reads as true.
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y") || s.equals("1");
        }
        return false;
    }

    public static boolean getBoolean(String v) {
        return getBoolean((Object) v);
    }

    /** True when the bits of mask are all set in the number held by the property. */
    public static boolean isBitSet(IMXPropertyGetterSetter o, String prop, long mask) {
        // With a stored 5 and mask 6, 5 & 6 = 4, which is not 6, so the result is false.
        return (getLong(o, prop) & mask) == mask;
    }

    public static void setBit(IMXPropertyGetterSetter o, String prop, long mask) {
        // With a stored 5 and mask 2, 5 | 2 = 7 is written back as a Long.
        o.setProperty(prop, getLong(o, prop) | mask);
    }

    public static void clearBit(IMXPropertyGetterSetter o, String prop, long mask) {
        // With a stored 7 and mask 2, 7 & ~2 = 5.
        o.setProperty(prop, getLong(o, prop) & ~mask);
    }

    static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        // Text goes through the double parser, so "3.7" becomes 3 and unparsable text becomes 0.
        return (long) toDouble(v);
    }

    static double toDouble(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v != null) {
            try {
                // Trimming lets " 12 " parse; a parse failure gives 0, the same as null.
                return Double.parseDouble(v.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            // A number is taken as milliseconds since the epoch; longValue drops any fraction.
            return new Date(((Number) v).longValue());
        }
        if (v != null) {
            try {
                // Text must be whole milliseconds, so "1.5" fails here and gives null.
                return new Date(Long.parseLong(v.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
