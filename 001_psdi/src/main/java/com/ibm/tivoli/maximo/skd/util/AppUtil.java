package com.ibm.tivoli.maximo.skd.util;

import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

/**
 * Helpers of the scheduler's applications.
 */
public class AppUtil {

    /**
     * Whether the use of a project (its USEWITH, or an application's name) is one of the given
     * uses.
     */
    public static boolean useWith(String useWith, String[] uses) {
        // A project with no use matches no use.
        if (useWith == null) {
            return false;
        }
        // The array itself must not be null. A null element never matches, since
        // equalsIgnoreCase(null) is false.
        for (String use : uses) {
            if (useWith.equalsIgnoreCase(use)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The percent complete type of a project's calculation method (the internal value of its
     * PROJECALCMETHOD: NONE, TASK, ACTUAL or PHYSICAL); none when it has no method. Any other
     * value is refused (IllegalArgumentException).
     */
    public static IMXGanttModel.PercentCompleteType toPercentCompleteType(String method) {
        if (method == null || method.trim().length() == 0) {
            return IMXGanttModel.PercentCompleteType.NONE;
        }
        // The method is trimmed and upper-cased first, so " Task " matches TASK. A name the enum
        // lacks makes valueOf throw.
        return IMXGanttModel.PercentCompleteType.valueOf(method.trim().toUpperCase());
    }
}
