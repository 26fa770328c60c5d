/*
 * Day-long buckets for the bucket data set.
 */
package com.ibm.tivoli.maximo.util.buckets;

import java.util.Calendar;

/** Values by day. */
public class DailyShiftBucketDataSet extends AbstractShiftBucketDataSet {

    public DailyShiftBucketDataSet(String name) {
        super(name);
    }

    /**
     * Empty: the day starts where bucketStart leaves the calendar after DateUtility.getDate.
     */
    protected void toBucketStart(Calendar c) {
    }

    /**
     * A calendar day, so a daylight-saving day lasts 23 or 25 hours.
     */
    protected void toNextBucket(Calendar c) {
        c.add(Calendar.DAY_OF_MONTH, 1);
    }
}
