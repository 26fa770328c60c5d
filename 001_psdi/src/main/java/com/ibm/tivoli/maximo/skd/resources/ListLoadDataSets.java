package com.ibm.tivoli.maximo.skd.resources;

import com.ibm.tivoli.maximo.util.buckets.DailyShiftBucketDataSet;
import com.ibm.tivoli.maximo.util.buckets.IDataSet;
import com.ibm.tivoli.maximo.util.buckets.MonthlyShiftBucketDataSet;
import com.ibm.tivoli.maximo.util.buckets.WeeklyShiftBucketDataSet;

/**
 * The load of a resource: by shift period (or over time), and summed by day, week and month, shown
 * by the resource display mode as ListAvailDataSets is.
 */
public class ListLoadDataSets {

    public IDataSet loadDataSet;
    public DailyShiftBucketDataSet dailyShiftBucket;
    public WeeklyShiftBucketDataSet weeklyShiftBucket;
    public MonthlyShiftBucketDataSet monthlyShiftBucket;
    private final String resourceDisplay;

    public ListLoadDataSets(String resourceDisplay) {
        this.resourceDisplay = resourceDisplay;
    }

    public boolean isBucketDataSet() {
        // Same rule as ListAvailDataSets: every mode other than "1" means buckets.
        return !"1".equals(resourceDisplay);
    }

    public IDataSet getSelectedDataSet() {
        // Uses the same selection as availability, so load and availability always show the same
        // period size.
        return ListAvailDataSets.select(resourceDisplay, dailyShiftBucket, weeklyShiftBucket, monthlyShiftBucket);
    }
}
