package com.ibm.tivoli.maximo.skd.model;

import java.util.Map;

/**
 * Keeps the segments of a split activity in step with it.
 */
public class MXSegmentManager {

    /**
     * A property set on the activity is set on each of its segments too, untracked; the interval
     * properties stay each segment's own.
     */
    public static void updateMap(MXActivity activity, String property, Object value) {
        Map<Integer, MXActivity> segments = activity.getSegmentInfoMap();
        // Start and end time stay each segment's own, and "_MODIFIED" is not passed on. Without
        // segments there is nothing to do.
        if (segments == null || MXActivity.PROPERTY_STARTTIME.equals(property) || MXActivity.PROPERTY_ENDTIME.equals(property)
                || "_MODIFIED".equals(property)) {
            return;
        }
        for (MXActivity segment : segments.values()) {
            // Skips the activity in case the map holds it too, so the value is not set on it a
            // second time.
            if (segment != activity) {
                segment.setProperty(property, value, true);
            }
        }
    }
}
