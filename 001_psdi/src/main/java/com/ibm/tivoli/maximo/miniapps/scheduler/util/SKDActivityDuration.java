/*
 * Works out activity durations, working and non-working hours, and moved start and end dates by
 * walking calendar periods. The periods come from the Gantt model's merged lists or from a named
 * shift's calendar. Flat date lists become begin-to-end TreeMaps through two single-slot caches
 * compared by list reference. The loops then walk each map in key order, skipping periods that end
 * before the window and often stopping at the first that begins after it. Shift lists come from
 * getShiftWorkPeriod, which builds and keeps the shift calendar objects on its first call. Hours
 * are doubles from durationBetweenTwoDates, and the user's locale and time zone drive the map
 * building and every findStartDate and findEndDate call.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.util;

import com.ibm.tivoli.maximo.skd.common.util.DateTimeUtility;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.SKDCalendarInfo;
import com.ibm.tivoli.maximo.skd.model.SKDDateUtility;
import com.ibm.tivoli.maximo.skd.model.SKDShiftWorkTime;
import com.ibm.tivoli.maximo.skd.model.SKDWorkTime;
import com.ibm.tivoli.maximo.util.DateRange;
import com.ibm.tivoli.maximo.util.IterableDateRange;
import com.ibm.tivoli.maximo.util.Range;

import ilog.views.gantt.IlvTimeInterval;
import ilog.views.util.time.IlvCalendarUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import psdi.security.UserInfo;

/**
 * State carries over between calls on one instance: the two map caches, the lazily built shift
 * calendar objects and a running break total.
 */
public class SKDActivityDuration {
    
    /**
     * Map last built from the list held in mergedNonWorkPeriodsCache; getStartEndMap replaces both
     * together. Model lists and shift lists share this one slot, so alternating between them
     * rebuilds the map each time.
     */
    private TreeMap<Date, Date> nwBeginAndEndCache = null;
    private ArrayList<Date> mergedNonWorkPeriodsCache = null;
    /**
     * Same single-slot cache for work periods, filled by getWorkStartEndMap from the model's
     * merged work list or a trimmed shift list.
     */
    private TreeMap<Date, Date> wBeginAndEndCache = null;
    private ArrayList<Date> mergedWorkPeriodsCache = null;
    private UserInfo userInfo;
    private IMXGanttModel model;
    /**
     * Hours added by adjustStartAndEndDatesToShift on each call that reaches its shift-end branch;
     * nothing in this class resets it, so it totals all such calls on the instance.
     */
    private double nonInterruptableActivitiesCalendarBreaksDuration = 0.0;
        
    /**
     * Keeps only the references; each method fetches the model's lists again when it runs, not at
     * construction.
     */
    public SKDActivityDuration(UserInfo userInfo, IMXGanttModel model) {
        this.userInfo = userInfo;
        this.model = model;
    }
    
    /**
     * Returns the begin-to-end map for a flat non-work list, rebuilding it only when the list
     * object differs by reference from the cached one. Callers must pass a new list object
     * whenever the periods change, because an in-place change is not detected. The first call
     * always builds the map because the cache starts null.
     */
    private TreeMap<Date,Date> getStartEndMap(ArrayList<Date> mergedNonWorkPeriods) throws Exception {
        if (nwBeginAndEndCache == null) {
            nwBeginAndEndCache = SKDDateUtility.getStartEndMap(userInfo.getLocale(), userInfo.getTimeZone(), mergedNonWorkPeriods);
            mergedNonWorkPeriodsCache = mergedNonWorkPeriods;
        }
        else {
            if (mergedNonWorkPeriodsCache != mergedNonWorkPeriods) {
                nwBeginAndEndCache = SKDDateUtility.getStartEndMap(userInfo.getLocale(), userInfo.getTimeZone(), mergedNonWorkPeriods);
                mergedNonWorkPeriodsCache = mergedNonWorkPeriods;
            }
        }
        return nwBeginAndEndCache;
    }
    
    /**
     * Work-period twin of getStartEndMap with the same reference check; each shift-based caller
     * passes a fresh list from getShiftWorkPeriod, so for those callers the map is rebuilt on
     * every call.
     */
    private TreeMap<Date,Date> getWorkStartEndMap(ArrayList<Date> mergedWorkPeriods) throws Exception {
        if (wBeginAndEndCache == null) {
            wBeginAndEndCache = SKDDateUtility.getStartEndMap(userInfo.getLocale(), userInfo.getTimeZone(), mergedWorkPeriods);
            mergedWorkPeriodsCache = mergedWorkPeriods;
        }
        else {
            if (mergedWorkPeriodsCache != mergedWorkPeriods) {
                wBeginAndEndCache = SKDDateUtility.getStartEndMap(userInfo.getLocale(), userInfo.getTimeZone(), mergedWorkPeriods);
                mergedWorkPeriodsCache = mergedWorkPeriods;
            }
        }
        return wBeginAndEndCache;
    }
    
    /**
     * Returns a two-element array holding the activity's time interval and its duration in hours
     * (a boxed Double), or null when the model has no merged non-work list or either date is null.
     * Interruptable activities lose the hours of breaks inside the window: start 08:00 and end
     * 17:00 with one break from 12:00 to 13:00 give 9 minus 1 = 8 hours, and the interval stays
     * 08:00 to 17:00.
     */
    public Object[] getActivityDuration(Date startDate, Date endDate, boolean isInterruptable) throws Exception{
        double totalDuration = 0.0;
        
        ArrayList<Date> mergedNonWorkPeriods = model.getMergedNonWorkPeriod();
        
        if(mergedNonWorkPeriods!= null && startDate!= null && endDate!= null){
            
            Object[] retList = new Object[2];
            IlvTimeInterval timeInterval = new IlvTimeInterval(startDate, endDate);            
            // Starts as the elapsed hours; the break loop below only adjusts it.
            totalDuration = durationBetweenTwoDates(startDate, endDate);
            
            // Non-interruptable activities are reported with elapsed time, and breaks are ignored.
            if(!isInterruptable){
                retList[0]=timeInterval;
                retList[1]=totalDuration;
                return retList;
            }
            
            // Breaks are visited in the map's key order; reassigning endDate below changes only
            // this method's variable, not the caller's Date.
            TreeMap<Date, Date> nwBeginAndEnd = getStartEndMap(mergedNonWorkPeriods);
            Iterator<Date> it = nwBeginAndEnd.keySet().iterator();
            
            // Interval start to report; it moves only once, to the end of the first break that
            // contains startDate, which isFirstStart tracks.
            Date firstStartDate = startDate;
            boolean isFirstStart = false;
            
            while (it.hasNext())
            {
                Date beginNWDate = it.next();
                Date endNWDate = nwBeginAndEnd.get(beginNWDate);
                double timeDiff = 0.0;
                
                if (beginNWDate == null || endNWDate == null)
                {
                    //this should not happen, but we should not bomb if it does. just
                    //continue on
                    continue;
                }
                
                // No later key is examined once a break begins after the window's end.
                if(beginNWDate.after(endDate))
                    break;
                
                // Breaks finishing before the window opens don't overlap it.
                if(endNWDate.before(startDate))
                    continue;
                
                // A fully enclosed break subtracts its length from totalDuration, which starts as
                // the elapsed time.
                if(startDate.before(beginNWDate) && endDate.after(endNWDate))
                    {
                        timeDiff = -durationBetweenTwoDates(beginNWDate, endNWDate);
                    } 
                else if(startDate.after(beginNWDate) && startDate.before(endNWDate) && endDate.after(endNWDate))
                    {                    
                        // startDate lies strictly inside this break and the window runs past it,
                        // so the reported interval starts when the break ends; later matches of
                        // this branch keep the first moved start.
                        if(!isFirstStart)
                        {
                            firstStartDate = endNWDate;
                            isFirstStart = true;
                        }
                        // Hours from startDate to the break's end, which is the part of the break
                        // inside the window.
                        timeDiff = durationBetweenTwoDates(startDate, endNWDate);
                    }
                else  if(startDate.before(beginNWDate) && endDate.after(beginNWDate) && endDate.before(endNWDate))
                    {
                        // endDate lies strictly inside the break, so the overlap is taken off and
                        // the end moves back to the break's start. For example, 08:00 to 12:30
                        // with a 12:00 to 13:00 break gives 4.5 minus 0.5 = 4 hours, ending at
                        // 12:00.
                        double nwHours = durationBetweenTwoDates(beginNWDate, endDate);
                        timeDiff = -nwHours;
                        // The next key begins after this break's start, which is now endDate, so
                        // the loop stops on the next pass.
                        endDate = beginNWDate;
                    }
                // All tests above are strict, so a break beginning exactly at startDate or ending
                // exactly at endDate matches no branch and leaves the total as it is.
                totalDuration += timeDiff;
            }
        // Built from the possibly moved start and the possibly clipped end.
        timeInterval = new IlvTimeInterval(firstStartDate, endDate);
        retList[0]=timeInterval;
        retList[1]=totalDuration;
        return retList;
        }
        
        return null;
        
    }
    
    /**
     * Elapsed hours as a fraction: 90 minutes gives 5,400,000 ms divided by 3,600,000 = 1.5. A
     * reversed pair gives a negative value, and a null on either side gives 0.
     */
    public double durationBetweenTwoDates(Date startTime, Date endTime) throws Exception {
        
        if (startTime !=null && endTime!= null)
        {
            return (double)(endTime.getTime()- startTime.getTime())/(1000*60*60);
        }
        
        return 0.0;
    }
    
    
    /**
     * Elapsed hours minus the non-work hours from the model's merged list, or 0 when that list or
     * either date is null. A 10:00 to 14:00 window with a 12:00 to 13:00 break gives 4 minus 1 =
     * 3.
     */
    public double getWorkingHoursBetweenStartAndEndDates(Date startDate, Date endDate) throws Exception {
        double wHours = 0;
        ArrayList<Date> mergedNonWorkPeriods = model.getMergedNonWorkPeriod();
        
        if (mergedNonWorkPeriods != null && startDate != null && endDate != null)
        {
            double timeDiff = durationBetweenTwoDates(startDate,endDate);
            //nwHours contains non working hours
            double nwHours = getNonWorkingHoursBetweenStartAndEndDates(startDate, endDate);
            //the working hours will be the difference between the two
            wHours = timeDiff-nwHours;
        }
        
        return wHours;
    }
    
    /**
     * Same subtraction against the named shift's dates; getShiftWorkPeriod always returns a list,
     * so the null test here only guards the dates.
     */
    public double getWorkingHoursBetweenStartAndEndDatesForShift(String shift, Date startDate, Date endDate) throws Exception {
        double wHours = 0;
        ArrayList<Date> nonWorkPeriods = getShiftWorkPeriod(shift, this.model);
        
        if (nonWorkPeriods != null && startDate != null && endDate != null)
        {
            double timeDiff = durationBetweenTwoDates(startDate,endDate);
            //nwHours contains non working hours
            double nwHours = getNonWorkingHoursBetweenStartAndEndDatesForShift(shift, startDate, endDate);
            //the working hours will be the difference between the two
            wHours = timeDiff-nwHours;
        }
        
        return wHours;
    }
    
    
    /**
     * Sums break overlap against the model's merged non-work list, returning 0 if that list or a
     * date is null.
     */
    public double getNonWorkingHoursBetweenStartAndEndDates(Date startDate, Date endDate) throws Exception {
        double nwHours = 0;
        ArrayList<Date> mergedNonWorkPeriods = model.getMergedNonWorkPeriod();
        
        if (mergedNonWorkPeriods != null && startDate != null && endDate != null)
        {
            nwHours = getNonWorkingHours(mergedNonWorkPeriods, startDate, endDate);
        }
        return nwHours;
    }
    
    /**
     * Sums overlap against the named shift's date list from getShiftWorkPeriod, which is built
     * anew on every call.
     */
    public double getNonWorkingHoursBetweenStartAndEndDatesForShift(String shift, Date startDate, Date endDate) throws Exception {
        double nwHours = 0;
        ArrayList<Date> nonWorkPeriods = getShiftWorkPeriod(shift, this.model);
        
        if (nonWorkPeriods != null && startDate != null && endDate != null)
        {
            nwHours = getNonWorkingHours(nonWorkPeriods, startDate, endDate);
        }
        return nwHours;
    }
    
    /**
     * Adds up, break by break, the part of each break inside the startDate to endDate window,
     * choosing among the overlap shapes below. For example, a 10:00 to 14:00 window with breaks
     * from 12:00 to 13:00 and from 13:30 to 15:00 gives 1 + 0.5 = 1.5 hours. Both dates must be
     * non-null once any break is reached, because Date comparisons are made on them.
     */
    public double getNonWorkingHours(
    ArrayList<Date> mergedNonWorkPeriods,
    Date startDate,
    Date endDate
    ) throws Exception
    {
        double nwHours = 0;
        TreeMap<Date, Date> nwBeginAndEnd = this.getStartEndMap(mergedNonWorkPeriods);
        Iterator<Date> it = nwBeginAndEnd.keySet().iterator();
        while (it.hasNext())
        {
            Date beginNWDate = it.next();
            Date endNWDate = nwBeginAndEnd.get(beginNWDate);
            double timeDiff = 0;
            
            if (beginNWDate == null || endNWDate == null)
            {
                //this should not happen, but we should not bomb if it does. just
                //continue on
                continue;
            }
            
            // Keys after this one are never examined.
            if(beginNWDate.after(endDate))
                break;
            
            if(endNWDate.before(startDate))
                continue;
            
            // A zero-length period after the start counts the period itself, no time.
            if(startDate.before(beginNWDate) && beginNWDate.compareTo(endNWDate)==0)            
                timeDiff = durationBetweenTwoDates(beginNWDate, endNWDate);
            else
            if(startDate.before(beginNWDate) && endDate.after(endNWDate))
            {
                // The break lies strictly within the window, so its whole length counts.
                timeDiff = durationBetweenTwoDates(beginNWDate, endNWDate);                
            } 
            else if(startDate.after(beginNWDate) && startDate.before(endNWDate) && endDate.after(endNWDate))
            {
                // The window opens inside the break, so the count runs from startDate to the
                // break's end: 12:30 to 15:00 against 12:00 to 13:00 gives 0.5.
                timeDiff = durationBetweenTwoDates(startDate, endNWDate);         
            }
            else  if(startDate.before(beginNWDate) && endDate.after(beginNWDate) && endDate.before(endNWDate))
            {
                // The window closes inside the break, so the count runs from the break's start to
                // endDate.
                double endTimeDiff = durationBetweenTwoDates(beginNWDate, endDate);
                timeDiff = endTimeDiff;                
            }
            else if(startDate.after(beginNWDate) && startDate.before(endNWDate) && endDate.after(beginNWDate) && endDate.before(endNWDate))
            {
                // The window lies strictly inside the break, so the whole window counts.
                double endTimeDiff = durationBetweenTwoDates(startDate, endDate);
                timeDiff = endTimeDiff;                
            }
            else if(startDate.after(beginNWDate) && startDate.before(endNWDate) && endDate.after(beginNWDate) && endDate.compareTo(endNWDate)==0)
            {
                // The window opens inside the break and closes exactly at its end, so the whole
                // window counts.
                double endTimeDiff = durationBetweenTwoDates(startDate, endDate);
                timeDiff = endTimeDiff;
            }
            else if(startDate.compareTo(beginNWDate)==0 && endDate.after(endNWDate))
            {
                // The window opens exactly at the break's start and runs past it, so the full
                // break counts.
                timeDiff = durationBetweenTwoDates(startDate, endNWDate);
            }
            else if(startDate.compareTo(beginNWDate)==0 && beginNWDate.compareTo(endNWDate)!=0)
            {
                // The window opens at the start of a non-empty break and, given the tests above,
                // closes no later than its end, so the whole window counts.
                double endTimeDiff = durationBetweenTwoDates(startDate, endDate);
                timeDiff = endTimeDiff;
            }
            else if(startDate.before(beginNWDate) && endDate.compareTo(endNWDate)==0)
            {
                // The window opens before the break and closes exactly at its end, so the full
                // break counts.
                double endTimeDiff = durationBetweenTwoDates(beginNWDate, endNWDate);                
                timeDiff = endTimeDiff;
            }
            
            //only positive differences are counted, so zero-length or
            //reversed intervals don't change the total
            if (timeDiff > 0)
            {
                // A window touching only an edge, such as startDate equal to the break's end,
                // matches no branch and adds nothing.
                nwHours = nwHours + timeDiff;
            }
            
        }
        return nwHours;
    }
    
    /*
     * Lists the non-working intervals that fall between the two dates
     */
    
    public LinkedHashSet<TreeSet<Date>> getNWDateListBetweenDates(Date startDate, Date endDate) throws Exception {
        
        // Returns null when the model list or a date is null. Otherwise it returns one sorted
        // two-date set per overlapping break, clipped to the window and kept in visiting order.
        // Because a LinkedHashSet drops equal sets, overlapping breaks that match none of the four
        // shapes add at most one empty set between them.
        ArrayList<Date> mergedNonWorkPeriods = model.getMergedNonWorkPeriod();
        
        if(mergedNonWorkPeriods!= null && startDate!= null && endDate!= null){
            
            LinkedHashSet<TreeSet<Date>> ret = new LinkedHashSet<TreeSet<Date>>();
            
            TreeMap<Date, Date> nwBeginAndEnd = getStartEndMap(mergedNonWorkPeriods);
            
            Iterator<Date> it = nwBeginAndEnd.keySet().iterator();
            while (it.hasNext())
            {
                Date beginNWDate = it.next();
                Date endNWDate = nwBeginAndEnd.get(beginNWDate);
                
                
                if (beginNWDate == null || endNWDate == null)
                {
                    //this should not happen, but we should not bomb if it does. just
                    //continue on
                    continue;
                }
                
                if(beginNWDate.after(endDate))
                    break;
                
                
                if(endNWDate.before(startDate))
                    continue;
                
                // A TreeSet orders the two dates, so first() is the earlier and last() the later.
                TreeSet<Date> startEndList = new TreeSet<Date>();
                
                if(startDate.before(beginNWDate) && endDate.after(endNWDate))
                    {
                        //this interval should be included and that's it
                        startEndList.add(beginNWDate);
                        startEndList.add(endNWDate);
                        
                    
                        
                    } 
                else if(startDate.after(beginNWDate) && startDate.before(endNWDate) && endDate.after(endNWDate))
                    {
                        //this interval should be included, and the next one should be searched from
                        //this one's end up to endDate
                        startEndList.add(startDate);
                        startEndList.add(endNWDate);
                        
                        
                    }
                else  if(startDate.before(beginNWDate) && endDate.after(beginNWDate) && endDate.before(endNWDate))
                    {
                        //this interval should be included, and that's it
                        startEndList.add(beginNWDate);
                        startEndList.add(endDate);
                        

                        
                        
                    }
                else if(startDate.after(beginNWDate) && startDate.before(endNWDate) && endDate.after(beginNWDate) && endDate.before(endNWDate))
                    {
                        //the whole range lies inside this interval, so it must be included
                        startEndList.add(startDate);
                        startEndList.add(endDate);
                        
                        
                    }    
                ret.add(startEndList);
            }
            return ret;
        }
        return null;
    }
    
    /**
     * Model-list entry point for getNWDateRangeList, returning null if that list or a date is
     * null.
     */
    public List<Range<Date>>getNWDateRangeListBetweenDates(Date startDate, Date endDate) throws Exception {
        
        ArrayList<Date> mergedNonWorkPeriods = model.getMergedNonWorkPeriod();
        
        if(mergedNonWorkPeriods!= null && startDate!= null && endDate!= null){
            
            return this.getNWDateRangeList(mergedNonWorkPeriods, startDate, endDate);
        }
        return null;
    }
    
    /**
     * Shift entry point; the null test only guards the dates, because getShiftWorkPeriod never
     * returns null.
     */
    public List<Range<Date>>getNWDateRangeListBetweenDatesForShift(String shiftnum, Date startDate, Date endDate) throws Exception {
        
        ArrayList<Date> nonWorkPeriods = getShiftWorkPeriod(shiftnum, this.model);
        
        if(nonWorkPeriods!= null && startDate!= null && endDate!= null){
            
            return this.getNWDateRangeList(nonWorkPeriods, startDate, endDate);
        }
        return null;
    }
    
    /**
     * Returns one Range per break that reaches the window, clipped to the window for the four
     * strict overlap shapes. A break sharing an endpoint with the window stays in the list as
     * Range(null, null), so callers must check both ends. Several such null ranges can appear,
     * unlike the deduplicated sets of getNWDateListBetweenDates.
     */
    public List<Range<Date>>getNWDateRangeList(ArrayList<Date> nonWorkPeriods, Date startDate, Date endDate) throws Exception{
        List<Range<Date>> ret = new ArrayList<Range<Date>>();
        
        TreeMap<Date, Date> nwBeginAndEnd = getStartEndMap(nonWorkPeriods);
        
        Iterator<Date> it = nwBeginAndEnd.keySet().iterator();
        while (it.hasNext())
        {
            Date beginNWDate = it.next();
            Date endNWDate = nwBeginAndEnd.get(beginNWDate);
            
            
            if (beginNWDate == null || endNWDate == null)
            {
                //this should not happen, but we should not bomb if it does. just
                //continue on
                continue;
            }
            
            if(beginNWDate.after(endDate))
                break;
            
            
            if(endNWDate.before(startDate))
                continue;
            
            Range<Date> startEndList = new Range<Date>(null, null);
            
            if(startDate.before(beginNWDate) && endDate.after(endNWDate))
                {
                    //this interval should be included and that's it
                    startEndList.setStart(beginNWDate);
                    startEndList.setEnd(endNWDate);
                } 
            else if(startDate.after(beginNWDate) && startDate.before(endNWDate) && endDate.after(endNWDate))
                {
                    //this interval should be included, and the next one should be searched from
                    //this one's end up to endDate
                    startEndList.setStart(startDate);
                    startEndList.setEnd(endNWDate);                    
                }
            else  if(startDate.before(beginNWDate) && endDate.after(beginNWDate) && endDate.before(endNWDate))
                {
                    //this interval should be included, and that's it
                    startEndList.setStart(beginNWDate);
                    startEndList.setEnd(endDate);                    
                }
            else if(startDate.after(beginNWDate) && startDate.before(endNWDate) && endDate.after(beginNWDate) && endDate.before(endNWDate))
                {
                    //the whole range lies inside this interval, so it must be included
                    startEndList.setStart(startDate);
                    startEndList.setEnd(endDate);                    
                }     
            ret.add(startEndList);
        }
        return ret;
    }
    
    /**
     * Non-interruptable activities go to adjustStartAndEndDatesToShift, which writes into
     * timeInterval. Interruptable ones are pushed past breaks taken from the named shift's dates,
     * or from the model's merged non-work list when intshift is null or empty.
     */
    public IlvTimeInterval getActivityStartAndEndDates(Date startDate, Date endDate, double duration, boolean isInterruptable, String intshift) throws Exception{
        
        IlvTimeInterval timeInterval = new IlvTimeInterval(startDate, endDate);
        if(!isInterruptable){
            adjustStartAndEndDatesToShift(startDate, endDate, duration, timeInterval);
            return timeInterval;
        }
        // Placeholder only; both branches below replace it.
        ArrayList<Date> mergedNonWorkPeriods = new ArrayList<Date>();
        if(intshift!=null && !intshift.equals(""))
            mergedNonWorkPeriods = getShiftWorkPeriod(intshift,this.model);
        else
            mergedNonWorkPeriods = this.model.getMergedNonWorkPeriod();
        
        timeInterval = getActivityStartAndEndDates(startDate, endDate, duration, isInterruptable, mergedNonWorkPeriods);
        return timeInterval;
        
    }
    
    /**
     * Returns the earliest work-period start that equals scheduleDate, falls on the same trimToDay
     * day, or comes later; with none it returns scheduleDate. That start is then checked against
     * the entry just before it in the model's merged non-work list, and scheduleDate is returned
     * when that entry is after scheduleDate. For example, scheduleDate 07:00 and periods starting
     * at 08:00 give 08:00 unless that check applies.
     */
    public Date getFirstAvailableWorkingDate(Date scheduleDate) throws Exception {
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(this.model.getMergedWorkPeriods());
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        List<Date> shiftStartList = new ArrayList<Date>();
        Date shiftStart = null; 
        
        /*
         * Collect all the start of the shifts happening from the schedule date on
         */
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
                        
            if(beginWDate == null)
                continue;
            
            // The same-day test also admits starts earlier on scheduleDate's day, so a period that
            // began at 06:00 wins over one at 08:00 for a 07:00 schedule date.
            if(beginWDate.compareTo(scheduleDate)==0 ||
                DateTimeUtility.trimToDay(beginWDate).compareTo(DateTimeUtility.trimToDay(scheduleDate))==0 ||
                beginWDate.after(scheduleDate))
                            shiftStartList.add(beginWDate);
            
            
        }
        
        /*
         * if none, return the schedule date
         */
        
        if(shiftStartList.isEmpty())
            return scheduleDate;
        
        /*
         * order them and return the first shift one
         */
        
        Collections.sort(shiftStartList);
        // Sorting makes index 0 the earliest collected start.
        shiftStart = shiftStartList.get(0);
        
        /*
         * But this shift start is valid only if the previous shift doesn't end after the schedule date
         */
        int index = model.getMergedNonWorkPeriod().indexOf(shiftStart);
        // The lookup is made in the non-work list, not the work map; a start missing there (-1) or
        // first in it (0) is returned as it is.
        if(index<=0)
            return shiftStart;
        // Entry just before the shift start in that list.
        Date previousShiftEnd = model.getMergedNonWorkPeriod().get(index-1);
       
        // When that entry lies after scheduleDate, scheduleDate itself is returned.
        if(previousShiftEnd!=null && previousShiftEnd.after(scheduleDate))
            return scheduleDate;
        
        return shiftStart;
    }
    
    
    /**
     * Shift form of the search above, run on the shift's trimmed date list, which is also the list
     * used for the previous-entry check. The list must hold at least two dates, since trimming
     * removes its first and last entries and throws IndexOutOfBoundsException on a shorter list.
     */
    public Date getFirstAvailableWorkingDate(Date scheduleDate, String intShift) throws Exception {        
        
        ArrayList<Date> workPeriod = getShiftWorkPeriod(intShift, this.model);
        // Trimming leaves the list starting at the first range's end and ending at the last
        // range's start.
        workPeriod = getShiftWorkPeriod(workPeriod);
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(workPeriod);
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        List<Date> shiftStartList = new ArrayList<Date>();
        Date shiftStart = null; 
        
        /*
         * Collect all the start of the shifts happening from the schedule date on
         */
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
                        
            if(beginWDate == null)
                continue;
            
            if(beginWDate.compareTo(scheduleDate)==0 ||
                DateTimeUtility.trimToDay(beginWDate).compareTo(DateTimeUtility.trimToDay(scheduleDate))==0 ||
                beginWDate.after(scheduleDate))
                            shiftStartList.add(beginWDate);
            
            
        }
        
        /*
         * if none, return the schedule date
         */
        
        if(shiftStartList.isEmpty())
            return scheduleDate;
        
        /*
         * order them and return the first shift one
         */
        
        Collections.sort(shiftStartList);
        shiftStart = shiftStartList.get(0);
        
        /*
         * But this shift start is valid only if the previous shift doesn't end after the schedule date
         */
        int index = workPeriod.indexOf(shiftStart);
        // Index -1 (absent) or 0 returns the start unchanged.
        if(index<=0)
            return shiftStart;
        Date previousShiftEnd = workPeriod.get(index-1);
       
        if(previousShiftEnd!=null && previousShiftEnd.after(scheduleDate))
            return scheduleDate;
        
        return shiftStart;
    }
    
    
    /**
     * Collects the start and end of every work period beginning at or before scheduleDate and
     * returns the latest of those dates, or scheduleDate when there are none. A date inside a
     * period gets that period's end: periods 08:00 to 12:00 and 13:00 to 17:00 with scheduleDate
     * 14:00 collect 08, 12, 13 and 17 and return 17:00.
     */
    public Date getPreviousAvailableWorkingDate(Date scheduleDate) throws Exception {
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(this.model.getMergedWorkPeriods());
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        Date endWDate;
        List<Date> shiftList = new ArrayList<Date>();
        Date shiftEnd = null;
        
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
            endWDate = wBeginAndEnd.get(beginWDate);
            
            if(beginWDate == null || endWDate == null)
                continue;
            
            if((beginWDate.compareTo(scheduleDate)==0 || beginWDate.before(scheduleDate))){
                shiftList.add(beginWDate);
                shiftList.add(endWDate);
            }
        }
        
        if(shiftList.isEmpty())
            return scheduleDate;
        
        Collections.sort(shiftList);
        // After sorting, the last element is the latest collected date.
        shiftEnd = shiftList.get(shiftList.size()-1);
        
        if(shiftEnd!=null)
            return shiftEnd;
        return scheduleDate;
    }
    
    
    /**
     * Shift form over the trimmed shift list, with the same two-date minimum as
     * getFirstAvailableWorkingDate(Date, String).
     */
    public Date getPreviousAvailableWorkingDate(Date scheduleDate, String intShift) throws Exception {
        ArrayList<Date> workPeriod = getShiftWorkPeriod(intShift, this.model);
        workPeriod = getShiftWorkPeriod(workPeriod);
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(workPeriod);
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        Date endWDate;
        List<Date> shiftList = new ArrayList<Date>();
        Date shiftEnd = null;
        
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
            endWDate = wBeginAndEnd.get(beginWDate);
            
            if(beginWDate == null || endWDate == null)
                continue;
            
            if((beginWDate.compareTo(scheduleDate)==0 || beginWDate.before(scheduleDate))){
                shiftList.add(beginWDate);
                shiftList.add(endWDate);
            }
        }
        
        if(shiftList.isEmpty())
            return scheduleDate;
        
        Collections.sort(shiftList);
        shiftEnd = shiftList.get(shiftList.size()-1);
        
        if(shiftEnd!=null)
            return shiftEnd;
        return scheduleDate;
    }
    
    
    /**
     * Returns the latest date among work periods that begin at scheduleDate or that
     * DateRange.intersects reports as containing it; scheduleDate comes back when no period
     * qualifies.
     */
    public Date getShiftEnd(Date scheduleDate) throws Exception {
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(this.model.getMergedWorkPeriods());
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        Date endWDate;
        List<Date> shiftList = new ArrayList<Date>();
        Date shiftEnd = null;
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
            endWDate = wBeginAndEnd.get(beginWDate);
            
            
            if(beginWDate == null || endWDate == null)
                continue;
            DateRange range = new DateRange(beginWDate, endWDate);
            if(beginWDate.compareTo(scheduleDate)==0 || range.intersects(scheduleDate)){
                shiftList.add(beginWDate);
                shiftList.add(endWDate);
            }
        }
        if(shiftList.isEmpty())
            return scheduleDate;
        
        Collections.sort(shiftList);
        shiftEnd = shiftList.get(shiftList.size()-1);
        
        if(shiftEnd!=null)
            return shiftEnd;
        return scheduleDate;
    }
    
    /**
     * Shift form over the trimmed shift list, with the same two-date minimum.
     */
    public Date getShiftEnd(Date scheduleDate, String intShift) throws Exception {
        ArrayList<Date> workPeriod = getShiftWorkPeriod(intShift, this.model);
        workPeriod = getShiftWorkPeriod(workPeriod);
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(workPeriod);
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        Date endWDate;
        List<Date> shiftList = new ArrayList<Date>();
        Date shiftEnd = null;
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
            endWDate = wBeginAndEnd.get(beginWDate);
            
            
            if(beginWDate == null || endWDate == null)
                continue;
            DateRange range = new DateRange(beginWDate, endWDate);
            if(beginWDate.compareTo(scheduleDate)==0 || range.intersects(scheduleDate)){
                shiftList.add(beginWDate);
                shiftList.add(endWDate);
            }
        }
        if(shiftList.isEmpty())
            return scheduleDate;
        
        Collections.sort(shiftList);
        shiftEnd = shiftList.get(shiftList.size()-1);
        
        if(shiftEnd!=null)
            return shiftEnd;
        return scheduleDate;
    }
    
    /**
     * Returns the earliest work-period start strictly after scheduleDate, or scheduleDate when
     * none follows; a period containing scheduleDate is passed over.
     */
    public Date getNextShift(Date scheduleDate) throws Exception {
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(this.model.getMergedWorkPeriods());
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        Date endWDate;
        Date nextShift = null;
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
            endWDate = wBeginAndEnd.get(beginWDate);
            
            if(beginWDate == null || endWDate == null)
                continue;
            
            if(beginWDate.after(scheduleDate)){
                if(nextShift==null)
                    nextShift = beginWDate;
                // IlvCalendarUtil.min keeps the earlier of the two dates, so the result doesn't
                // depend on key order.
                nextShift = IlvCalendarUtil.min(nextShift, beginWDate);
            }
        }
        if(nextShift!=null)
            return nextShift;
        return scheduleDate;
    }
    
    /**
     * Shift form over the trimmed shift list, with the same two-date minimum.
     */
    public Date getNextShift(Date scheduleDate, String intShift) throws Exception {
        ArrayList<Date> workPeriod = getShiftWorkPeriod(intShift, this.model);
        workPeriod = getShiftWorkPeriod(workPeriod);
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(workPeriod);
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        Date endWDate;
        Date nextShift = null;
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
            endWDate = wBeginAndEnd.get(beginWDate);
            
            if(beginWDate == null || endWDate == null)
                continue;
            
            if(beginWDate.after(scheduleDate)){
                if(nextShift==null)
                    nextShift = beginWDate;
                nextShift = IlvCalendarUtil.min(nextShift, beginWDate);
            }
        }
        if(nextShift!=null)
            return nextShift;
        return scheduleDate;
    }
    
    /**
     * Moves a non-interruptable activity as one block relative to the model's work periods and
     * writes the result into timeInterval, its only output, because startDate and endDate are
     * local. The first work period found sets shiftStart and shiftEnd. An activity running past
     * that shift's end moves by the gap to the next entry plus its duration, and one starting
     * before shiftStart moves to it. With no periods at all, it starts at
     * getFirstAvailableWorkingDate. Each move keeps the elapsed length.
     */
    private void adjustStartAndEndDatesToShift(
            Date startDate, 
            Date endDate, 
            double duration, 
            IlvTimeInterval timeInterval) throws Exception {
                    
        //very long segments are left as they are
                    
        double actualDuration = durationBetweenTwoDates(startDate, endDate);
                    
        // Early returns here and below leave timeInterval as the caller built it.
        if(actualDuration >86400*3600)
            return;
                                
        double durationShift = 0;
                        
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(this.model.getMergedWorkPeriods());
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        Date endWDate;
        Date shiftStart = null;
        Date shiftEnd = null;
        
        /*
         * Find the shift range relative to the original start and end date
         */
        
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
            endWDate = wBeginAndEnd.get(beginWDate);
            
            
            if(beginWDate == null || endWDate == null)
                continue;
            
            // The first period with both dates seeds shiftStart and shiftEnd.
            if(shiftStart==null)
            {
                shiftStart = beginWDate;
                shiftEnd = endWDate;
                continue;
            }
            
           
            // After the seed, the loop ends at the first period beginning before endDate.
            if(beginWDate.before(endDate)){                
                break;
            }
            
            // Periods ending after startDate are skipped; only those passing both tests widen the
            // range.
            if(endWDate.after(startDate)){                
                continue;
            }
            
            shiftStart = IlvCalendarUtil.min(shiftStart, beginWDate);
            shiftEnd = IlvCalendarUtil.max(shiftEnd, endWDate);
            
        }
        //shiftStart and shiftEnd may still be null here
        
        if(shiftEnd!=null && shiftEnd.before(endDate)){           
            // Length of the found shift in hours, compared with the activity's elapsed length.
            double shiftDuration = durationBetweenTwoDates(shiftStart, shiftEnd);
            
            if (actualDuration>shiftDuration){
                //because the duration can't span multi-shifts, just let things be!
                return;
            }
            // shiftEnd is looked up in the model's non-work list, and the entry after it is taken
            // as the next shift start; nothing moves when shiftEnd is the last entry.
            int index = model.getMergedNonWorkPeriod().indexOf(shiftEnd);
            if(index==model.getMergedNonWorkPeriod().size()-1)
                return;
            
            Date nextShift = model.getMergedNonWorkPeriod().get(index+1);
            
            // When the given duration equals the elapsed length, or the activity starts after the
            // shift end, the non-work hours inside the window are taken off duration before it is
            // used.
            if(actualDuration == duration || startDate.after(shiftEnd)){
                //if the dates are just after the shift end, the duration also
                //must get the calendar breaks hours
                double calendarBreaks = getNonWorkingHoursBetweenStartAndEndDates(startDate, endDate);
                duration = duration - calendarBreaks;
            }
            //this should be the actual break at the calendar
            nonInterruptableActivitiesCalendarBreaksDuration += (actualDuration-duration);
            
            //gap up to the next shift plus the remaining duration
            durationShift = durationBetweenTwoDates(shiftEnd, nextShift);
            // The block moves by the gap plus the remaining duration. With a shift from 08:00 to
            // 17:00, the next entry at 08:00 the next day, duration 2 and no non-work hours in the
            // window, durationShift is 15 + 2 = 17. A 16:00 to 18:00 activity then becomes 09:00
            // to 11:00 the next day.
            durationShift += duration;
            
            startDate = DateTimeUtility.addHours(startDate, durationShift);
            
            // A new start landing strictly inside the gap snaps to the next shift start, and the
            // end follows at the original elapsed length.
            if(startDate.after(shiftEnd) && startDate.before(nextShift)){                
                startDate = nextShift;
                           
                endDate = DateTimeUtility.addHours(startDate, actualDuration);
            }
            else{
                // Otherwise the end moves by the same amount as the start.
                endDate = DateTimeUtility.addHours(endDate, durationShift);
            }
        }
        else if(shiftStart==null && shiftEnd==null){            
            //there is nothing in this range!!!!
            startDate = getFirstAvailableWorkingDate(startDate);
            // No period had both dates, so the activity starts at the first available working date
            // and keeps its length.
            endDate = DateTimeUtility.addHours(startDate, actualDuration);
        }
        else if(shiftStart!=null && startDate.before(shiftStart)){
            // An activity starting before the found shift begins moves to the shift start.
            startDate = shiftStart;
            endDate = DateTimeUtility.addHours(startDate, actualDuration);
        }
                
        timeInterval.setInterval(startDate, endDate);
    }
    
    /*
     * Moves the start and end dates past the non-working periods
     */
    
    public IlvTimeInterval getActivityStartAndEndDates(Date startDate, Date endDate, double duration, boolean isInterruptable, ArrayList<Date> mergedNonWorkPeriods) throws Exception{
        
        // Pushes an interruptable activity past each break it meets, carrying the unused duration
        // in hours forward. The reported start is the original start, or the end of a break the
        // activity began inside, and the end comes from SKDDateUtility.findEndDate. For example,
        // with 10:00 to 14:00, duration 4 and a break from 12:00 to 13:00, 2 hours fit before the
        // break. The end is then findEndDate from 13:00 for the remaining 2 hours, and the
        // interval starts at 10:00.
        IlvTimeInterval timeInterval = new IlvTimeInterval(startDate, endDate);
        
        TreeMap<Date, Date> nwBeginAndEnd = getStartEndMap(mergedNonWorkPeriods);
        Iterator<Date> it = nwBeginAndEnd.keySet().iterator();
        
        Date firstStartDate = startDate;
        boolean isFirstStart = false;
            
            while (it.hasNext())
            {
                Date beginNWDate = it.next();
                Date endNWDate = nwBeginAndEnd.get(beginNWDate);
                
                double timeDiff = 0;
                
                if (beginNWDate == null || endNWDate == null)
                {
                    //this should not happen, but we should not bomb if it does. just
                    //continue on
                    continue;
                }
                
                // Keys after the first break beginning after endDate are never examined; an
                // earlier pass may already have moved endDate.
                if(beginNWDate.after(endDate))
                    break;
                
                if(endNWDate.before(startDate))
                    continue;
                
                // The activity starts before the break, which begins no later than endDate given
                // the check above.
                if(startDate.before(beginNWDate)){
                    if(endDate.before(beginNWDate))
                        continue;
                    else
                    {                     
                        // Working hours available before the break.
                        timeDiff = durationBetweenTwoDates(startDate, beginNWDate);
                        double remainingDuration = duration - timeDiff;
                        
                        // With more than one second (1/3600 hour) left, the rest runs from the
                        // break's end. A negative remainder, meaning the duration fit before the
                        // break, recomputes the end from startDate with the whole duration. A
                        // remainder of up to one second ends the activity at the break's start.
                        if(remainingDuration > 0.0 && remainingDuration > 1.0/3600)
                            endDate = SKDDateUtility.findEndDate(this.userInfo.getLocale(), this.userInfo.getTimeZone(), endNWDate, remainingDuration);
                        else if (remainingDuration < 0)                    
                        endDate = SKDDateUtility.findEndDate(this.userInfo.getLocale(), this.userInfo.getTimeZone(), startDate, duration);
                        else
                            endDate = beginNWDate;
                        
                         // The reported start stays at the first start seen; later breaks don't
                         // move it.
                         if(!isFirstStart)
                        {
                            firstStartDate = startDate;
                            isFirstStart = true;
                        }

                        // Work resumes after the break with the remaining hours, so the next break
                        // is measured from here.
                        startDate = endNWDate;
                        duration=remainingDuration;
                    }
                } 
                else if(startDate.after(beginNWDate) || startDate.compareTo(beginNWDate)==0)
                    {
                    // The activity starts inside the break or at its start; a zero duration is
                    // first taken from the current dates, and then the activity restarts at the
                    // break's end.
                    if(duration==0.0)
                        duration = durationBetweenTwoDates(startDate, endDate);
                    
                    startDate = endNWDate;
                    
                    endDate = SKDDateUtility.findEndDate(this.userInfo.getLocale(), this.userInfo.getTimeZone(), startDate, duration);
                        
                    // On a first match here, the reported start is the break's end, so an activity
                    // that opened inside a break is reported from when the break ends.
                    if(!isFirstStart)
                        {
                            firstStartDate = startDate;
                            isFirstStart = true;
                        }
                }
            }
            timeInterval = new IlvTimeInterval(firstStartDate, endDate);
            return timeInterval;
               
    }
    
    /**
     * Backward twin of getActivityStartAndEndDates. Non-interruptable activities come back
     * unchanged, with no shift adjustment. Interruptable ones are pulled before breaks taken from
     * the shift's dates, or from the model's merged list when intshift is null or empty.
     */
    public IlvTimeInterval getActivityLatestStartAndFinishDates(Date startDate, Date endDate, double duration, boolean isInterruptable, String intshift) throws Exception{
        
        IlvTimeInterval timeInterval = new IlvTimeInterval(startDate, endDate);
        if(!isInterruptable){
            return timeInterval;
        }
        ArrayList<Date> mergedNonWorkPeriods = new ArrayList<Date>();
        if(intshift!=null && !intshift.equals(""))
            mergedNonWorkPeriods = getShiftWorkPeriod(intshift,this.model);
        else
            mergedNonWorkPeriods = this.model.getMergedNonWorkPeriod();
        
        timeInterval = getActivityLatestStartAndFinishDates(startDate, endDate, duration, isInterruptable, mergedNonWorkPeriods);
        return timeInterval;
        
    }
    
    /**
     * Walks breaks from the latest key down, moving the start earlier so the duration fits before
     * each break met, while the reported end stays at the first end seen. For example, with 10:00
     * to 14:00, duration 4 and a break from 12:00 to 13:00, 1 hour fits after the break. The start
     * then becomes findStartDate from 12:00 for the remaining 3 hours, and the end stays 14:00.
     */
    public IlvTimeInterval getActivityLatestStartAndFinishDates(Date startDate, Date endDate, double duration, boolean isInterruptable, ArrayList<Date> mergedNonWorkPeriods) throws Exception{
        
        IlvTimeInterval timeInterval = new IlvTimeInterval(startDate, endDate);
        
        TreeMap<Date, Date> nwBeginAndEnd = getStartEndMap(mergedNonWorkPeriods);
        Set<Date>keysdate= nwBeginAndEnd.keySet();
        List<Date>l1= new ArrayList<Date>(keysdate);
        // Reversing the key list puts the latest-beginning break first.
        Collections.reverse(l1);
        Iterator<Date> it = l1.iterator();
        
        Date firstEndDate = endDate;
        boolean isFirstEnd = false;
            
            while (it.hasNext())
            {
                Date beginNWDate = it.next();
                Date endNWDate = nwBeginAndEnd.get(beginNWDate);
                
                double timeDiff = 0;
                
                if (beginNWDate == null || endNWDate == null)
                {
                    //this should not happen, but we should not bomb if it does. just
                    //continue on
                    continue;
                }
                
                // Stops at the first break, in this reversed order, that ends before startDate.
                if(endNWDate.before(startDate))
                    break;
                
                // Breaks beginning after the current end are passed over.
                if(beginNWDate.after(endDate))
                    continue;
                
                // The activity ends after the break, so the hours after the break are counted and
                // the rest must fit before it.
                if(endDate.after(endNWDate)){
                    if(startDate.after(endNWDate))
                        continue;
                    else
                    {                     
                        timeDiff = durationBetweenTwoDates(endNWDate, endDate);
                        double remainingDuration = duration - timeDiff;
                        
                        // A remainder above one second runs backward from the break's start. A
                        // negative one, meaning the activity fits after the break, recomputes the
                        // start from endDate with the whole duration. A remainder of up to one
                        // second starts the activity at the break's start.
                        if(remainingDuration > 0.0 && remainingDuration > 1.0/3600)
                            startDate = SKDDateUtility.findStartDate(this.userInfo.getLocale(), this.userInfo.getTimeZone(), beginNWDate, remainingDuration);
                        else if (remainingDuration < 0)                    
                            startDate = SKDDateUtility.findStartDate(this.userInfo.getLocale(), this.userInfo.getTimeZone(), endDate, duration);
                        else
                            startDate = beginNWDate;
                        
                         // The reported end is fixed at the first end seen.
                         if(!isFirstEnd)
                        {
                            firstEndDate = endDate;
                            isFirstEnd = true;
                        }

                        // Earlier breaks are measured from this break's start with the remaining
                        // hours.
                        endDate = beginNWDate;
                        duration = remainingDuration;
                    }
                } 
                else if(endDate.before(endNWDate))
                    {
                    // The activity ends inside the break, so its end moves back to the break's
                    // start and the start is recomputed from there with the whole duration. An end
                    // exactly equal to a break's end matches neither branch, so that break changes
                    // nothing.
                    endDate = beginNWDate;
                    startDate = SKDDateUtility.findStartDate(this.userInfo.getLocale(), this.userInfo.getTimeZone(), endDate, duration);
                        
                    if(!isFirstEnd)
                        {
                            firstEndDate = endDate;
                            isFirstEnd = true;
                        }
                }
            }
            timeInterval = new IlvTimeInterval(startDate, firstEndDate);
            return timeInterval;
               
    }
    
    
    /**
     * Shift calendar state filled lazily by getShiftWorkPeriod and kept for the life of the
     * instance: the model's work-hour list, the SKDWorkTime built from it, and the per-shift map
     * read back from that work time.
     */
    HashMap<String,SKDCalendarInfo> calInfoMap= null;
    HashMap<String, SKDShiftWorkTime> availCalInfoMap= null;
    SKDWorkTime worktime=null;
    
    /**
     * Returns the named shift's working periods as a flat list of alternating start and end dates,
     * one pair per range read from the shift's working-period set. The list is new on every call
     * and is empty when the shift is null, empty or not in the map. The model argument is read
     * only while calInfoMap is still null, so later calls use the first model's work hours.
     */
    public ArrayList<Date> getShiftWorkPeriod(String shift, IMXGanttModel model) throws IOException{
        
         ArrayList<Date> shiftdates= new ArrayList<Date>();
        
         if(calInfoMap==null)
             calInfoMap= model.getWorkHourList();
        
         // The work time is built once with the user's locale and time zone,
         // and keeps the calendar map it was given here.
         if(worktime==null){
         Locale userLocale  =this.userInfo.getLocale();
         TimeZone userTz = this.userInfo.getTimeZone(); 
         worktime = new SKDWorkTime(userLocale, userTz);
        worktime.setSKDCalendarInfo(this.calInfoMap);
         }
         
         // The shift map is fetched from the work time only once and reused afterwards.
         if(availCalInfoMap==null)
         availCalInfoMap= worktime.getCalendarInfo();
             
           if(shift!=null && !shift.equals("")){
            SKDShiftWorkTime shiftWorkTime = availCalInfoMap.get(shift);              
            if(shiftWorkTime!=null){
            TreeSet<Date> availCalInfo = shiftWorkTime.getWorkingPeriodMap();
            Iterator<Date> availCalInfoIterator = availCalInfo.iterator();
            // An empty working-period set adds nothing.
            if(availCalInfoIterator.hasNext()){
                IterableDateRange idr = new IterableDateRange(availCalInfoIterator, true);
                for(Range<Date> r : idr){                        
                        // Each range adds its start and then its end, which keeps the list
                        // alternating.
                        shiftdates.add(r.getStart());
                        shiftdates.add(r.getEnd());                        
                }
            }
        }
          }
        return shiftdates;
        
    }
    
    /**
     * Drops the first and last dates in place and returns the same list, so it starts at the first
     * range's end and ends at the last range's start. Entries 0 and 1, 2 and 3, and so on then
     * each span a gap between two ranges. A list with fewer than two dates throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<Date> getShiftWorkPeriod(ArrayList<Date> workPeriod){
        workPeriod.remove(0);
        workPeriod.remove(workPeriod.size()-1);
        return workPeriod;
    }
    
    /**
     * Total from adjustStartAndEndDatesToShift over all calls on this instance.
     */
    public double getNonInterruptableActivitiesCalendarBreaksDuration() {
        return nonInterruptableActivitiesCalendarBreaksDuration;
    }
    
    /**
     * Tells whether scheduleDate falls within the span of shift periods that start at it, share
     * its trimToDay day, or last at least a day and contain it. All their dates are gathered, and
     * the test is earliest <= scheduleDate < latest. Gaps inside that span count as working:
     * periods 08:00 to 12:00 and 13:00 to 17:00 give true for 12:30.
     */
    public boolean isWorkingDate(Date scheduleDate, String intShift) throws Exception {
        ArrayList<Date> workPeriod = getShiftWorkPeriod(intShift, this.model);
        workPeriod = getShiftWorkPeriod(workPeriod);
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(workPeriod);
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        Date endWDate;
        List<Date> shiftStartList = new ArrayList<Date>();
        Date shiftStart = null;
        Date shiftEnd = null;
        
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
            endWDate = wBeginAndEnd.get(beginWDate);
            
            // Whole-day length of the period, used only for the multi-day containment test.
            int diffInDays= DateTimeUtility.timeDiffInDays(beginWDate, endWDate);
            
            if(beginWDate == null || endWDate == null)
                continue;
            //shifts spanning at least a day also count when they contain the schedule date
            if(beginWDate.compareTo(scheduleDate)==0 ||
                    DateTimeUtility.trimToDay(beginWDate).compareTo(DateTimeUtility.trimToDay(scheduleDate))==0 ||
                    (diffInDays>=1 && (beginWDate.before(scheduleDate) && endWDate.after(scheduleDate)))){
                shiftStartList.add(beginWDate);
                shiftStartList.add(endWDate);
            }
        }
        
        if(shiftStartList.isEmpty())
            return false;
        
        Collections.sort(shiftStartList);
        shiftStart = shiftStartList.get(0);
        shiftEnd = shiftStartList.get(shiftStartList.size()-1);
        // Both bounds come from all gathered periods, so the span runs from the earliest start to
        // the latest end; scheduleDate equal to that end is not working.
        if((scheduleDate.compareTo(shiftStart)==0 || scheduleDate.after(shiftStart)) && scheduleDate.before(shiftEnd))
            return true;
        return false;
    }
    
    /**
     * Same test against the model's merged work periods.
     */
    public boolean isWorkingDate(Date scheduleDate) throws Exception {
        TreeMap<Date, Date> wBeginAndEnd = getWorkStartEndMap(this.model.getMergedWorkPeriods());
        Iterator<Date> iterator = wBeginAndEnd.keySet().iterator();
        Date beginWDate;
        Date endWDate;
        List<Date> shiftStartList = new ArrayList<Date>();
        Date shiftStart = null;
        Date shiftEnd = null;
        
        while (iterator.hasNext())
        {
            beginWDate = iterator.next();
            endWDate = wBeginAndEnd.get(beginWDate);
            
            int diffInDays= DateTimeUtility.timeDiffInDays(beginWDate, endWDate);
            
            if(beginWDate == null || endWDate == null)
                continue;
            //shifts spanning at least a day also count when they contain the schedule date
            if(beginWDate.compareTo(scheduleDate)==0 ||
                    DateTimeUtility.trimToDay(beginWDate).compareTo(DateTimeUtility.trimToDay(scheduleDate))==0 ||
                    (diffInDays>=1 && (beginWDate.before(scheduleDate) && endWDate.after(scheduleDate)))){
                shiftStartList.add(beginWDate);
                shiftStartList.add(endWDate);
            }
        }
        
        if(shiftStartList.isEmpty())
            return false;
        
        Collections.sort(shiftStartList);
        shiftStart = shiftStartList.get(0);
        shiftEnd = shiftStartList.get(shiftStartList.size()-1);
        if((scheduleDate.compareTo(shiftStart)==0 || scheduleDate.after(shiftStart)) && scheduleDate.before(shiftEnd))
            return true;
        return false;
    }
    
    /**
     * Delegates with time zone conversion switched on.
     */
    public Date addWorkingHours(Date date, double workingHours, boolean isInterruptible, String intShift) throws Exception {
        return addWorkingHours(date, workingHours, isInterruptible, intShift, true);
    }
    
    /**
     * Delegates with time zone conversion switched on.
     */
    public Date addWorkingHours(Date date, double workingHours, boolean isInterruptible) throws Exception {
        return addWorkingHours(date, workingHours, isInterruptible, true);
    }

    /**
     * Adds working hours to date. When the activity is interruptible and date plus the plain
     * elapsed hours is not a working date, it steps forward, summing working hours per step until
     * the total reaches workingHours, then backs off the overshoot. For example, 15:00 plus 4
     * hours, with work from 08:00 to 17:00 and the night as non-work: step one gives 2 hours and
     * step two, to 17:00 the next day, gives 9. The total is 11, so before conversion the result
     * is 17:00 minus 7 = 10:00 the next day.
     */
    public Date addWorkingHours(Date date, double workingHours, boolean isInterruptible, boolean convertUserTimeZone) throws Exception {
        double totalWorkingHours = 0;
        Date newDate = date;
        Date testnewDate = DateTimeUtility.addHours(newDate, workingHours);
        if(isInterruptible && !isWorkingDate(testnewDate)){               
            int i=0;
            while(totalWorkingHours < workingHours) {
                if(i == 0){
                    // The first step goes to the current shift's end (getShiftEnd); later steps
                    // add a day to the last step's date.
                    newDate = getShiftEnd(newDate);
                }else{
                    newDate = DateTimeUtility.addDays(newDate, 1);
                }
                // date moves to each step's end so that no span is counted twice.
                totalWorkingHours = totalWorkingHours+ getWorkingHoursBetweenStartAndEndDates(date, newDate);
                date = newDate;
                i++;
            }
            // totalWorkingHours now holds the overshoot, which is taken off the last step's date.
            totalWorkingHours = totalWorkingHours-workingHours;
            newDate= DateTimeUtility.addHours(newDate, -totalWorkingHours);
            // If that lands outside working time, the overshoot is taken off the result of
            // getPreviousAvailableWorkingDate instead.
            if(!isWorkingDate(newDate)){
                newDate = getPreviousAvailableWorkingDate(newDate);
                newDate= DateTimeUtility.addHours(newDate, -totalWorkingHours);
            }
         }else{
            // Non-interruptible activities, and interruptible ones whose plain end already lands
            // on a working date, just add elapsed hours.
            newDate=DateTimeUtility.addHours(newDate, workingHours);
         }
        // Conversion is the last step and applies to whichever result was produced.
        if (convertUserTimeZone) {
            newDate = DateTimeUtility.convertDateToUserTimezone(newDate, this.userInfo.getLocale(), this.userInfo.getTimeZone());
        }
            
        return newDate;
    }
    
    /**
     * Shift form of addWorkingHours; unlike the model form, every interruptible call runs the
     * stepping loop with no elapsed-time shortcut, and hours are counted against the shift's
     * dates.
     */
    public Date addWorkingHours(Date date, double workingHours, boolean isInterruptible, String intShift, boolean convertUserTimeZone) throws Exception {
        double totalWorkingHours = 0;
        Date newDate = date;
        if(isInterruptible){
            int i=0;
            while(totalWorkingHours < workingHours) {
                if(i == 0){
                    newDate = getShiftEnd(newDate,intShift);
                }else{
                    newDate = DateTimeUtility.addDays(newDate, 1);
                }
                totalWorkingHours = totalWorkingHours+ getWorkingHoursBetweenStartAndEndDatesForShift(intShift,date, newDate);
                date = newDate;
                i++;
            }
            totalWorkingHours = totalWorkingHours-workingHours;
            newDate= DateTimeUtility.addHours(newDate, -totalWorkingHours);
            // The working-date check and its fallback use the shift's trimmed list.
            if(!isWorkingDate(newDate,intShift)){
                newDate = getPreviousAvailableWorkingDate(newDate, intShift);
                newDate= DateTimeUtility.addHours(newDate, -totalWorkingHours);
            }
         }else{
            newDate=DateTimeUtility.addHours(newDate, workingHours);
         }
        if (convertUserTimeZone) {
            newDate = DateTimeUtility.convertDateToUserTimezone(newDate, this.userInfo.getLocale(), this.userInfo.getTimeZone());
        }
        
        return newDate;
    }
    /**
     * Delegates with time zone conversion switched on.
     */
    public Date subtractWorkingHours(Date date, double workingHours, boolean isInterruptible, String intShift) throws Exception {
        return subtractWorkingHours(date, workingHours, isInterruptible, intShift, true);
    }
    
    /**
     * Moves date by workingHours against the shift's working time. The backward loop runs only
     * while the running total, which starts at 0, is above workingHours, so only a negative
     * workingHours enters it. Each step goes back a day (the first also trims to the day) and
     * subtracts that span's working hours. For example, with workingHours -4 and a first step
     * worth 6 hours, the total is -6, the loop stops, and the overshoot is 6 + (-4) = 2.
     */
    public Date subtractWorkingHours(Date date, double workingHours, boolean isInterruptible, String intShift, boolean convertUserTimeZone) throws Exception {
        double totalWorkingHours = 0;
        Date originalDate = date;
        Date newDate = date;
        if(isInterruptible){
            int i=0;
            while(totalWorkingHours > workingHours) {
                if(i == 0){
                    newDate = DateTimeUtility.addDays(newDate, -1);
                    newDate = DateTimeUtility.trimToDay(newDate);
                }else{
                    newDate = DateTimeUtility.addDays(newDate, -1);
                }
                totalWorkingHours = totalWorkingHours- getWorkingHoursBetweenStartAndEndDatesForShift(intShift, newDate, date);
                date = newDate;
                i++;
            }
            // With a non-negative workingHours the loop was skipped, and this value equals
            // workingHours.
            totalWorkingHours = (totalWorkingHours*-1)+workingHours;
            newDate= DateTimeUtility.addHours(newDate, totalWorkingHours);
            // The overshoot is added, the result is snapped to the first available working date,
            // and the overshoot is added again from there; the shift end found in between bounds
            // the result.
            newDate = getFirstAvailableWorkingDate(newDate, intShift);
            Date shiftEnd = getShiftEnd(newDate, intShift);
            newDate= DateTimeUtility.addHours(newDate, totalWorkingHours);            
            // Past that shift end, the result falls back to the original date moved by the plain
            // elapsed workingHours.
            if(newDate.after(shiftEnd)){
                newDate = DateTimeUtility.addHours(originalDate, workingHours);                
            }
            // A result outside working time that isn't exactly the shift end becomes the shift end
            // moved by workingHours.
            if(!isWorkingDate(newDate, intShift)){
                if(shiftEnd.compareTo(newDate)!=0)
                    newDate = DateTimeUtility.addHours(shiftEnd, workingHours);
            }
         }else{
           // Non-interruptible activities get a plain elapsed move, backward when workingHours is
           // negative.
           newDate=DateTimeUtility.addHours(newDate, workingHours);
         }
        if (convertUserTimeZone) {
            newDate = DateTimeUtility.convertDateToUserTimezone(newDate, this.userInfo.getLocale(), this.userInfo.getTimeZone());
        }
        return newDate;
    }
    
     /**
      * Delegates with time zone conversion switched on.
      */
     public Date subtractWorkingHours(Date date, double workingHours, boolean isInterruptible) throws Exception {
        return subtractWorkingHours(date, workingHours, isInterruptible, true);
    }
        
    /**
     * Model form of subtractWorkingHours(Date, double, boolean, String, boolean), using the merged
     * work and non-work lists in place of the shift's; the same negative-hours rule governs its
     * loop.
     */
    public Date subtractWorkingHours(Date date, double workingHours, boolean isInterruptible, boolean convertUserTimeZone) throws Exception {
        double totalWorkingHours = 0;
        Date originalDate = date;
        Date newDate = date;
        if(isInterruptible){
            int i=0;
            while(totalWorkingHours > workingHours) {
                if(i == 0){
                    newDate = DateTimeUtility.addDays(newDate, -1);
                    newDate = DateTimeUtility.trimToDay(newDate);
                }else{
                    newDate = DateTimeUtility.addDays(newDate, -1);
                }
                totalWorkingHours = totalWorkingHours- getWorkingHoursBetweenStartAndEndDates(newDate, date);
                date = newDate;
                i++;
            }
            totalWorkingHours = (totalWorkingHours*-1)+workingHours;
            newDate= DateTimeUtility.addHours(newDate, totalWorkingHours);
            newDate = getFirstAvailableWorkingDate(newDate);
            Date shiftEnd = getShiftEnd(newDate);
            newDate= DateTimeUtility.addHours(newDate, totalWorkingHours);
            
            if(newDate.after(shiftEnd)){
                newDate = DateTimeUtility.addHours(originalDate, workingHours);                
            }
            if(!isWorkingDate(newDate)){
                if(shiftEnd.compareTo(newDate)!=0)
                    newDate = DateTimeUtility.addHours(shiftEnd, workingHours);
            }
         }else{
           newDate=DateTimeUtility.addHours(newDate, workingHours);
         }
        if (convertUserTimeZone) {
            newDate = DateTimeUtility.convertDateToUserTimezone(newDate, this.userInfo.getLocale(), this.userInfo.getTimeZone());
        }
        return newDate;
    }
    
    
}
