package psdi.util;

/**
 * Calendar types of the users (MAXUSER calendar settings) and their ICU calendar keywords.
 */
public class CalendarUtils
{
    /**
     * The ICU calendar keyword of a calendar type, such as "gregorian" for GREGORIAN or null.
     */
    public static String getICUDateClass(String calType)
    {
        // Null or blank means gregorian. Any other type is only trimmed and lower-cased: " Islamic
        // " gives "islamic".
        if (calType == null || calType.trim().length() == 0)
            return "gregorian";
        return calType.trim().toLowerCase();
    }
}
