package com.ibm.tivoli.maximo.skd.resources;

import com.ibm.tivoli.maximo.util.buckets.DailyShiftBucketDataSet;
import com.ibm.tivoli.maximo.util.buckets.IDataSet;
import com.ibm.tivoli.maximo.util.buckets.MonthlyShiftBucketDataSet;
import com.ibm.tivoli.maximo.util.buckets.WeeklyShiftBucketDataSet;

import java.util.List;

/**
 * The availability of a resource: by shift period, and summed by day, week and month. The resource
 * display mode picks what the views show: "1" the shift periods, "2" days, "3" weeks, "4" months.
 */
public class ListAvailDataSets {

    /**
     * Public fields that the caller fills after construction; each is null until set.
     */
    public List<IDataSet> shiftBuckets;
    public DailyShiftBucketDataSet dailyShiftBucket;
    public WeeklyShiftBucketDataSet weeklyShiftBucket;
    public MonthlyShiftBucketDataSet monthlyShiftBucket;
    private final String resourceDisplay;

    public ListAvailDataSets(String resourceDisplay) {
        this.resourceDisplay = resourceDisplay;
    }

    /** Whether the display mode shows days, weeks or months rather than shift periods. */
    public boolean isBucketDataSet() {
        // Every mode other than "1", null included, counts as buckets.
        return !"1".equals(resourceDisplay);
    }

    /** The buckets of the display mode. */
    public IDataSet getSelectedDataSet() {
        return select(resourceDisplay, dailyShiftBucket, weeklyShiftBucket, monthlyShiftBucket);
    }

    /** The weeks for display mode "3", the months for "4", else the days. */
    static IDataSet select(String resourceDisplay, IDataSet daily, IDataSet weekly, IDataSet monthly) {
        // Any mode other than "3" or "4", unknown or null included, gives the days.
        return "3".equals(resourceDisplay) ? weekly : "4".equals(resourceDisplay) ? monthly : daily;
    }
}
