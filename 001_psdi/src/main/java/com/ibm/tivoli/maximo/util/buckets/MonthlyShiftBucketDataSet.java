/*
 * Month-long buckets, from the first of one month to the first of the next.
 */
package com.ibm.tivoli.maximo.util.buckets;

import java.util.Calendar;

/** Values by month. */
public class MonthlyShiftBucketDataSet extends AbstractShiftBucketDataSet {

    public MonthlyShiftBucketDataSet(String name) {
        super(name);
    }

    protected void toBucketStart(Calendar c) {
        // Only the day moves; the rest stays as DateUtility.getDate left it.
        c.set(Calendar.DAY_OF_MONTH, 1);
    }

    protected void toNextBucket(Calendar c) {
        // Buckets therefore last 28 to 31 days.
        c.add(Calendar.MONTH, 1);
    }
}
