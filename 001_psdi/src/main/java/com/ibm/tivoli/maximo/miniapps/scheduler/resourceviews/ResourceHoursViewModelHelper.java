/*
 * Static helpers that turn a resource's availability and load data sets into TreeGrid chart
 * strings. applyLoadAndAvail takes the resource's cached ResourceData, gathers availability ranges
 * per shift group and records each range's hours, then sorts each load range into load or overload
 * by comparing it with matching availability. appendTreeGridChartDate joins each group's ranges
 * into "#start~end#value;" segments, which are written to the row under names from
 * ResourceHoursViewUIHelper along with the row height. When the skd.avail.overlap property is on,
 * output is split into per-shift groups instead of one "common" group.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews;

import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.AlternateAvailHashMap;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.ResourceData;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.common.util.DateTimeUtility;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.resources.ListAvailDataSets;
import com.ibm.tivoli.maximo.skd.resources.ListLoadDataSets;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.Range;
import com.ibm.tivoli.maximo.util.buckets.IDataSet;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import psdi.iface.mic.MicUtil;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;

public class ResourceHoursViewModelHelper {

    /**
     * Reads the MIC property skd.avail.overlap with a default of false, and also returns false if
     * reading fails. Callers invoke it once per data set and once per load range, so the property
     * is read again on each iteration.
     */
    public static boolean useOverlappingAvails() {
        try {
            return MicUtil.getBooleanProperty("skd.avail.overlap", false);
        }
        catch (MXApplicationException e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Copy all properties of the resource model element into the TreeGrid row
     *
     * @param writer       TreeGrid Row object where we will put properties into
     * @param res          IMXResource model element whose properties will be copied to the {@code writer} parameter
     * @param helper       serialization helper used to serialize date times properly
     * @param includeResId should we include the id property
     * @throws IOException
     */
    public static void applyResourceProperties(TGJsonWriter writer, IMXResource res, TreeGridUtil.ITGSerializationHelper helper, boolean includeResId) throws IOException {
        // When includeResId is false, an id property in any letter case is skipped; every other
        // property is written through TreeGridUtil.write.
        for (String s : res.getPropertyNames()) {
            if (!includeResId) {
                if (s.equalsIgnoreCase("id"))
                    continue;
            }
            TreeGridUtil.write(writer, s, res.getProperty(s), helper);
        }
    }

    /**
     * Get or create new ResourceData object associated with this IMXResource
     *
     * @param res IMXResource resource model element
     * @return Resource Data for this resource, features availability and load data objects
     */
    public static ResourceData getResourceChartData(IMXResource res) {
        // The ResourceData is cached in the resource's user data under CHARTDATA; the first call
        // creates and stores it, and later calls return the same instance.
        ResourceData chartData = (ResourceData) res.getUserData("CHARTDATA");
        if (chartData == null) {
            chartData = new ResourceData();
            res.setUserData("CHARTDATA", chartData);
        }
        return chartData;
    }

    /**
     * @param projectId     Maximo project id for which we will create alternate availability hash map object
     * @param connectionKey ConnectionKey used to load the alternate availability data
     * @param isEnabled     whether alternate availability is enabled and should be loaded
     * @return alternate availability hash map object instance
     */
    public static AlternateAvailHashMap getAlternateAvailHashMap(String projectId, ConnectionKey connectionKey, boolean isEnabled) {
        AlternateAvailHashMap alternateAvailHashMap = new AlternateAvailHashMap(projectId);
        alternateAvailHashMap.setEnabled(isEnabled);

        // A disabled map is returned without loading anything; if loading fails, the map is
        // switched off and a warning is logged, so the row is still built without alternate
        // availability.
        if (alternateAvailHashMap.isEnabled()) {
            try {
                alternateAvailHashMap.populateFromDd(connectionKey);
            }
            catch (MXApplicationException | SQLException | RemoteException e) {
                alternateAvailHashMap.setEnabled(false);
                Log.warn("Could not load alternate availability information", new Object[]{e});
            }
        }

        return alternateAvailHashMap;
    }

    /**
     * Calculates availability, load and overload chart data for the resource
     * and writes it, together with the row height, into the {@code r} function parameter
     *
     * @param r         TreeGrid row writer we will fill in with available and load hours data
     * @param res       resource object whose availability and load information is written
     * @param m         Gantt model main object
     * @param userInfo  User information object, containing time zone and connection key
     * @param helper    serialization helper used to write the values
     * @param options   ui options /gant miniapp properties
     * @throws IOException
     */
    public static void applyLoadAndAvail(TGJsonWriter r, IMXResource res, IMXGanttModel m, UserInfo userInfo, TreeGridUtil.ITGSerializationHelper helper, UIOptions options) throws IOException {
        // The three StringBuilder maps are keyed by group name. availValues sums hours per
        // availability range, and shiftSequence records the group of every availability range in
        // order, so load ranges can be paired with groups by position in overlap mode.
        HashMap<String, StringBuilder> shiftAvails = new HashMap();
        HashMap<String, StringBuilder> shiftLoads = new HashMap();
        HashMap<String, StringBuilder> shiftOverLoads = new HashMap();
        HashMap<DateRangeWithValue, Double> availValues = new HashMap();
        ArrayList<String> shiftSequence = new ArrayList();

        ResourceData chartData = getResourceChartData(res);
        Calendar c = Calendar.getInstance(userInfo.getTimeZone());
        Date now = c.getTime();
        now = DateTimeUtility.trimToDay(now);
        // group stays "common" unless overlap mode replaces it with a data set key. Its last value
        // carries into the load loops, so without overlap mode all load output goes under
        // "common".
        String group = "common";

        AlternateAvailHashMap alternateAvailHashMap = getAlternateAvailHashMap(m.getProjectName(), userInfo.getConnectionKey(), m.isAlternateAvailEnabled());

        ListAvailDataSets listAvailDataSets = chartData.getAvailableHoursData(m, res, userInfo, alternateAvailHashMap);
        // Bucketed data uses only the selected data set, all under one group. Zero-hour ranges are
        // still added to shiftSequence but are left out of availValues and the chart.
        if (listAvailDataSets != null && listAvailDataSets.isBucketDataSet()) {
            for (DateRangeWithValue dr : ((IDataSet<DateRangeWithValue>) listAvailDataSets.getSelectedDataSet()).getData()) {
                shiftSequence.add(group);
                if (!shiftAvails.containsKey(group))
                    shiftAvails.put(group, new StringBuilder());
                try {
                    if (dr.getValue() != 0) {
                        Date start = dr.getStart();
                        Date end = dr.getEnd();
                        availValues.put(dr, dr.getValue());
                        appendTreeGridChartDate(shiftAvails.get(group), start, end, dr.getValue(), helper);
                    }
                }
                catch (Exception e) {
                    Log.warn("Invalid Index: [{}]: Index: {}; Range: {}", new Object[]{listAvailDataSets.getSelectedDataSet().getName(), r});
                }
            }
        }
        else if (listAvailDataSets != null) {
            // Shift data walks every shift bucket. Ranges that are equal as map keys have their
            // hours summed: two shifts of 4 hours over the same range give an availValues entry of
            // 8.
            for (IDataSet dds : listAvailDataSets.shiftBuckets) {
                if (useOverlappingAvails())
                    group = dds.getKey();
                for (DateRangeWithValue dr : ((IDataSet<DateRangeWithValue>) dds).getData()) {
                    shiftSequence.add(group);
                    if (!shiftAvails.containsKey(group))
                        shiftAvails.put(group, new StringBuilder());
                    try {
                        if (dr.getValue() != 0) {
                            Date start = dr.getStart();
                            Date end = dr.getEnd();
                            Double avail = availValues.get(dr);
                            if (avail != null)
                                availValues.put(dr, avail + dr.getValue());
                            else
                                availValues.put(dr, dr.getValue());
                            appendTreeGridChartDate(shiftAvails.get(group), start, end, dr.getValue(), helper);
                        }
                    }
                    catch (Exception e) {
                        Log.warn("Invalid Index: [{}]: Index: {}; Range: {}", new Object[]{dds.getName(), r});
                    }
                }
            }

        }

        IDataSet dds = null;
        ListLoadDataSets listLoadDataSets = chartData.getLoadHoursData(m, res, userInfo);
        // Load is charted only if at least one availability range was seen; with none, no load or
        // overload is written.
        if (listLoadDataSets != null && shiftSequence.size() > 0) {
            if (listLoadDataSets.isBucketDataSet()) {
                dds = listLoadDataSets.getSelectedDataSet();
                if (dds != null) {
                    int i = 0;
                    for (DateRangeWithValue dr : ((IDataSet<DateRangeWithValue>) dds).getData()) {
                        // In overlap mode the group comes from shiftSequence[i], and i advances
                        // only when the load and availability counts match. For example, avail
                        // groups A,B,A with three load ranges give A,B,A, but two load ranges both
                        // get A.
                        if (useOverlappingAvails()) {
                            group = shiftSequence.get(i);

                            if (((IDataSet<DateRangeWithValue>) dds).getData().size() == shiftSequence.size()) {
                                i++;
                            }
                        }


                        Double avail = availValues.get(dr);
                        // Only an exactly matching availability range counts here: avail 8 with
                        // load 6 is load, and load 10, or no match at all, is overload.
                        if (avail != null && avail >= dr.getValue()) {
                            if (!shiftLoads.containsKey(group))
                                shiftLoads.put(group, new StringBuilder());
                            try {
                                if (dr.getValue() != 0) {
                                    Date start = dr.getStart();
                                    Date end = dr.getEnd();
                                    appendTreeGridChartDate(shiftLoads.get(group), start, end, dr.getValue(), helper);
                                }
                            }
                            catch (Exception e) {
                                Log.warn("Invalid Index: [{}]: Index: {}; Range: {}", new Object[]{dds.getName(), r});
                            }
                        }
                        else {
                            if (!shiftOverLoads.containsKey(group))
                                shiftOverLoads.put(group, new StringBuilder());
                            try {
                                if (dr.getValue() != 0) {
                                    Date start = dr.getStart();
                                    Date end = dr.getEnd();
                                    appendTreeGridChartDate(shiftOverLoads.get(group), start, end, dr.getValue(), helper);
                                }
                            }
                            catch (Exception e) {
                                Log.warn("Invalid Index: [{}]: Index: {}; Range: {}", new Object[]{dds.getName(), r});
                            }
                        }
                    }
                }
            }
            else {
                dds = listLoadDataSets.loadDataSet;
                if (dds != null) {
                    int i = 0;
                    for (DateRangeWithValue dr : ((IDataSet<DateRangeWithValue>) dds).getData()) {
                        if (useOverlappingAvails()) {
                            group = shiftSequence.get(i);

                            if (((IDataSet<DateRangeWithValue>) dds).getData().size() == shiftSequence.size()) {
                                i++;
                            }
                        }
                        // With no exact match, the intersecting availability ranges are scanned.
                        // With alternate availability off, the scan stops at the first
                        // intersecting range found in HashMap order; with it on, the largest value
                        // is taken. For example, intersecting 4 and 8 against a 9-hour load gives
                        // 8, so the load is overload.
                        Double avail = availValues.get(dr);
                        if (avail == null) {
                            double maxAvail = 0d;
                            boolean breakLoop = !m.isAlternateAvailEnabled();
                            for (DateRangeWithValue availDr : availValues.keySet()) {
                                if (!availDr.intersects((Range) dr))
                                    continue;

                                maxAvail = Math.max(maxAvail, availValues.get(availDr));
                                if (breakLoop)
                                    break;
                            }

                            // A maximum of 0 leaves avail null, which sends the range to overload.
                            if (maxAvail > 0d)
                                avail = maxAvail;
                        }

                        if (avail != null && avail >= dr.getValue()) {
                            if (!shiftLoads.containsKey(group))
                                shiftLoads.put(group, new StringBuilder());
                            try {
                                if (dr.getValue() != 0) {
                                    Date start = dr.getStart();
                                    Date end = dr.getEnd();
                                    appendTreeGridChartDate(shiftLoads.get(group), start, end, dr.getValue(), helper);
                                }
                            }
                            catch (Exception e) {
                                Log.warn("Invalid Index: [{}]: Index: {}; Range: {}", new Object[]{dds.getName(), r});
                            }
                        }
                        else {
                            if (!shiftOverLoads.containsKey(group))
                                shiftOverLoads.put(group, new StringBuilder());
                            try {
                                if (dr.getValue() != 0) {
                                    Date start = dr.getStart();
                                    Date end = dr.getEnd();
                                    appendTreeGridChartDate(shiftOverLoads.get(group), start, end, dr.getValue(), helper);
                                }
                            }
                            catch (Exception e) {
                                Log.warn("Invalid Index: [{}]: Index: {}; Range: {}", new Object[]{dds.getName(), r});
                            }
                        }
                    }
                }
            }
        }

        // Loads, then availabilities, then overloads are written, one property per group and only
        // when that group's string is not empty.
        Iterator<Map.Entry<String, StringBuilder>> loadsIterator = shiftLoads.entrySet().iterator();
        while (loadsIterator.hasNext()) {
            Map.Entry<String, StringBuilder> shiftLoad = loadsIterator.next();
            if (0 < shiftLoad.getValue().length())
                TreeGridUtil.write(r, ResourceHoursViewUIHelper.loadGroupName(shiftLoad.getKey()), shiftLoad.getValue().toString(), helper);
        }

        Iterator<Map.Entry<String, StringBuilder>> availsIterator = shiftAvails.entrySet().iterator();
        while (availsIterator.hasNext()) {
            Map.Entry<String, StringBuilder> shiftAvail = availsIterator.next();
            if (0 < shiftAvail.getValue().length())
                TreeGridUtil.write(r, ResourceHoursViewUIHelper.availGroupName(shiftAvail.getKey()), shiftAvail.getValue().toString(), helper);
        }

        Iterator<Map.Entry<String, StringBuilder>> overLoadsIterator = shiftOverLoads.entrySet().iterator();
        while (overLoadsIterator.hasNext()) {
            Map.Entry<String, StringBuilder> shiftOverLoad = overLoadsIterator.next();
            if (0 < shiftOverLoad.getValue().length())
                TreeGridUtil.write(r, ResourceHoursViewUIHelper.overloadGroupName(shiftOverLoad.getKey()), shiftOverLoad.getValue().toString(), helper);
        }

        //write row height
        TreeGridUtil.write(r, "Height", options.getProperty("chart.row.height", "75"), helper);
    }
    
    
    /**
     * Returns true, so appendTreeGridChartDate appends the value as a plain double.
     */
    private static boolean showResourceValuesInHours() {
    
        return true;
    }

    /**
     * Each call appends one segment "#start~end#value;", with both dates converted by
     * GanttUtil.toTreeGridUTCDate; 8 hours appends ...#8.0;. A start before the epoch (negative
     * millis) adds nothing and returns sb unchanged.
     */
    public static StringBuilder appendTreeGridChartDate(StringBuilder sb, Date start, Date end, double val, TreeGridUtil.ITGSerializationHelper helper) {
        if (start.getTime() < 0)
            return sb;

        sb.append("#");
        sb.append(String.valueOf(GanttUtil.toTreeGridUTCDate(start)));
        sb.append("~");

        sb.append(String.valueOf(GanttUtil.toTreeGridUTCDate(end)));
        sb.append("#");
        // Because showResourceValuesInHours returns true, StringBuilder.append(double) is used
        // rather than BigDecimal's plain string form.
        if (showResourceValuesInHours())
          sb.append(val);
        else
            sb.append(BigDecimal.valueOf(val).toPlainString());
        sb.append(";");
        return sb;
    }
}
