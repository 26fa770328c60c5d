package com.ibm.tivoli.maximo.skd.util;

/**
 * Helpers of the scheduler's models.
 */
public class GanttModelUtil {

    /**
     * The id of a model row made safe for the TreeGrid: letters, digits and "_" stay, every
     * other character becomes "$" and its four-digit hex code, so distinct ids stay distinct.
     */
    public static String getID(String id) {
        if (id == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(id.length());
        for (char c : id.toCharArray()) {
            // && binds before ||, so only ASCII letters and digits, plus "_", are kept.
            if (Character.isLetterOrDigit(c) && c < 128 || c == '_') {
                sb.append(c);
            } else {
                // "$" is escaped too, which keeps the fixed-length escapes unambiguous: "A-1"
                // becomes "A$002d1".
                sb.append('$').append(String.format("%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * The project id (SKDPROJECTID) as a number; formatted ids ("1,234") are read too.
     */
    public static long getFormattedProjectID(String projectId) {
        // Everything but digits and "-" is dropped, so "1,234" gives 1234. A null id, or one with
        // no digits left, throws.
        return Long.parseLong(projectId.replaceAll("[^0-9-]", ""));
    }
}
