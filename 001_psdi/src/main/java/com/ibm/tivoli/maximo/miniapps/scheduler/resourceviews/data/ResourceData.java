/*
 * Builds the availability and load data sets shown for one scheduler resource, each also rolled up
 * into daily, weekly and monthly shift buckets. getAvailableHoursData turns the resource's
 * calendar shifts, per-shift availability and work-hour adjustments into value ranges, and leaves
 * the shift ranges it found in intShifts, the per-resource date caches and shiftDatesList.
 * getLoadHoursData then builds load activities from the resource's reservations and charges their
 * hours to the shifts in shiftDatesList, so it should follow an availability call for the same
 * resource. The click-date overloads rerun these builds and add up the values that meet a clicked
 * day, week or month.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import com.ibm.tivoli.maximo.miniapps.scheduler.AbstractTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.skd.common.util.DateTimeUtility;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.SKDCalendarInfo;
import com.ibm.tivoli.maximo.skd.model.SKDPMResourceInfo;
import com.ibm.tivoli.maximo.skd.model.SKDShiftWorkTime;
import com.ibm.tivoli.maximo.skd.model.SKDWorkTime;
import com.ibm.tivoli.maximo.skd.resources.ListAvailDataSets;
import com.ibm.tivoli.maximo.skd.resources.ListLoadDataSets;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.DateRange;
import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.Range;
import com.ibm.tivoli.maximo.util.buckets.DailyShiftBucketDataSet;
import com.ibm.tivoli.maximo.util.buckets.IDataSet;
import com.ibm.tivoli.maximo.util.buckets.MonthlyShiftBucketDataSet;
import com.ibm.tivoli.maximo.util.buckets.ShiftDataSet;
import com.ibm.tivoli.maximo.util.buckets.TimeBasedDataSet;
import com.ibm.tivoli.maximo.util.buckets.WeeklyShiftBucketDataSet;

import ilog.views.util.time.IlvCalendarUtil;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import psdi.app.common.DateUtility;
import psdi.iface.mic.MicUtil;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ResourceData {
    /**
     * Names given to the generated data sets: the first two for time-based rotating tools and
     * zones, the last applied to every per-shift availability set through setName.
     */
    private static final String DATASET_ROTTOOL_AVAIL = "rotavailability";
    private static final String DATASET_ZONE_AVAIL = "zoneavailability";
    private static final String DATASET_AVAIL = "availability";

    /**
     * Interruptible-shift data for the resource handled last; intShiftsResourceId records which
     * resource it was built for, so getLoadHoursData can tell whether to rebuild it.
     */
    private IntShiftData intShifts;
    private String intShiftsResourceId;

    /**
     * Per resource ID, shift start and end dates stored as consecutive pairs (even index start,
     * odd index end); the names list repeats each shift name twice so its indexes line up with the
     * dates.
     */
    HashMap<String ,ArrayList<Date>> resourceShiftDatesMap = new HashMap<String, ArrayList<Date>>();
    HashMap<String,ArrayList<String>> resourceShiftNamesMap = new HashMap<String, ArrayList<String>>();

    /**
     * Shift objects for the resource handled last by getAvailableHoursData; it is cleared and
     * refilled on each such call and read by getLoadHoursData when matching activities to shifts.
     */
    public TreeSet<Shift> shiftDatesList = new TreeSet<Shift>();

    /**
     * Both sets are replaced during each build, so after a call they hold the last per-shift
     * availability set and the load set of the last load call.
     */
    public IDataSet availabilityDataSet = null;
    public IDataSet loadDataSet = null;
	/**
	 * Reads the skd.avail.overlap property, false when unset; when true the click-date lookups
	 * keep the last intersecting value instead of summing them.
	 */
	public static boolean useOverlappingAvails() throws MXApplicationException {
		return (MicUtil.getBooleanProperty("skd.avail.overlap", false));
	}

    /**
     * Shifts the current instant from the server's default zone into the user's zone, giving the
     * cut-off used to skip past availability and to move past loads forward.
     */
    public Date getNow(UserInfo userInfo){
        return DateUtility.getDate(new Date(), TimeZone.getDefault(), userInfo.getTimeZone());
    }

	/**
	 * Returns null when the model is null, the resource has no _OBJECTNAME, or it has no CRAFT;
	 * any exception in the build is logged and the sets collected so far are still bucketed at the
	 * end.
	 */
	public ListAvailDataSets getAvailableHoursData(IMXGanttModel model, IMXResource resource, UserInfo info, AlternateAvailHashMap alternateAvailHashMap) {
			if (model == null)
                return null;

            // Check if this is a rotating tool
			List<IDataSet> allsets = new ArrayList<IDataSet>();
            Date now = getNow(info);
			try {
				String objName = (String)resource.getProperty("_OBJECTNAME");
					if (objName == null){
                        return null;
					}
					// A time-based rotating tool gets one flat availability range over the whole
					// visible range rather than per-shift periods.
					if ("TOOLITEM".equalsIgnoreCase(objName) && resource.getBoolean("_TIMEBASED")) {
						ShiftDataSet availabilityDataSetr = new ShiftDataSet(DATASET_ROTTOOL_AVAIL);
						availabilityDataSetr.setKey("common");
                        Range<Date> dateRange ;
						// A Schedule model uses its currently visible range; any other model uses
						// its actual start and end.
						if (model instanceof Schedule) {
							dateRange = ((Schedule) model).getCurrentVisibleRange();
						} else {
							dateRange = model.getActualStartEnd();
						}

						double availLoadVal = 0;
                        AlternateAvailData alternateAvailData = null;
                        List<DateRangeWithValue> availLoadRangeList = null;
						// With alternate availability enabled the values come from the craft's
						// alternate data for the range; otherwise a static _ROTTOOLAVAILABILITY
						// integer is used, and 0 adds no flat range.
						if (alternateAvailHashMap.isEnabled()) {
                            alternateAvailData = alternateAvailHashMap.getToolitemAlternateAvailValue(resource.getProperty("CRAFT").toString(), dateRange);
                            if (alternateAvailData != null) {
                                availLoadRangeList = alternateAvailData.getAvailLoadRangeList();
                            }
                        } else if (resource.getProperty("_ROTTOOLAVAILABILITY") != null) {

							availLoadVal = ((Integer)resource.getProperty("_ROTTOOLAVAILABILITY")).intValue();
						}
                        // A positive alternate default wins over the static value and covers the
                        // whole range.
                        if (alternateAvailData != null && alternateAvailData.getDefaultValue() > 0) {
							availabilityDataSetr.addData(dateRange.getStart(), dateRange.getEnd(), alternateAvailData.getDefaultValue());
						} else {
                            if (availLoadVal > 0) {
                                availabilityDataSetr.addData(dateRange.getStart(), dateRange.getEnd(), availLoadVal);
                            }
                        }

						Log.debug("Workorder rotating tool availability {}", availLoadVal);
                        // Each alternate range adds only its excess over the default, so a default
                        // of 2 and a range value of 5 adds 3, giving 5 inside that range; values
                        // at or under the default add nothing, and each range end is stretched to
                        // the last hour and minute of its day.
                        double availLoadVal1 = 0.0;
                        if (availLoadRangeList != null) {
                            for (DateRangeWithValue availLoadRange : availLoadRangeList) {
                                availLoadVal1 = availLoadRange.getValue() - alternateAvailData.getDefaultValue();
                                if (availLoadVal1 > 0) {
                                    // The extra ranges are added only when the visible range ends
                                    // after now.
                                    if (dateRange.getEnd().after(now)) {
                                        Date endDate = DateTimeUtility.getLastHourMinuteForDate(availLoadRange.getEnd());
                                        availabilityDataSetr.addData(availLoadRange.getStart(), endDate, availLoadVal1);
                                    }
                                }
                            }
                        }
						allsets.add(availabilityDataSetr);
					//TODO: can we make intersect work for all members
						return createAvailDataSet(resource.getProperty("CRAFT").toString(), model, allsets, true);
					} else if ("PLUSAZONE".equalsIgnoreCase(objName) && resource.getBoolean("_TIMEBASED")) {
						ShiftDataSet availabilityDataSetr = new ShiftDataSet(DATASET_ZONE_AVAIL);
						availabilityDataSetr.setKey("common");
                        Range<Date> dateRange;
						if (model instanceof Schedule) {
							dateRange = ((Schedule) model).getCurrentVisibleRange();
						} else {
							dateRange = model.getActualStartEnd();
						}		   
						double availLoadVal = 0;
						if (resource.getProperty("_ZONEAVAILABILITY") != null) {
							availLoadVal = ((Integer)resource.getProperty("_ZONEAVAILABILITY")).intValue();
						}
						if (availLoadVal > 0) {
							availabilityDataSetr.addData(dateRange.getStart(), dateRange.getEnd(), availLoadVal);
						}
						Log.debug("Workorder zone availability {}", availLoadVal);

						allsets.add(availabilityDataSetr);
					//TODO: can we make intersect work for all members
						return createAvailDataSet(resource.getProperty("CRAFT").toString(), model, allsets, 2);
					}
					
					    // Any other resource is handled per calendar shift, using working periods
					    // built by SKDWorkTime from the model's shift calendars.
					    HashMap<String, SKDCalendarInfo> calInfoMap =model.getShiftCalendarInfo();

					    SKDWorkTime cl = new SKDWorkTime(info.getLocale(), info.getTimeZone());
						
						cl.setSKDCalendarInfo(calInfoMap);				
					// Both maps are keyed by "yyyy-MM-dd/shiftName" and then by the resource's
					// _OBJECTID, holding hours that are turned into minutes below.
					HashMap<String, HashMap<Long, Double>> craftWorkHoursMap = (HashMap<String, HashMap<Long, Double>>) resource
							.getProperty("_WORKHRS");
					HashMap<String, HashMap<Long, Double>> craftNonWorkHoursMap = (HashMap<String, HashMap<Long, Double>>) resource
							.getProperty("_NONWORKHRS");	
				
					Set<String> calShiftSet =calInfoMap.keySet();
					
		
					// Each shift's working-period set holds start and end dates in alternation,
					// which the loop below consumes two at a time.
					HashMap<String, SKDShiftWorkTime> availCalInfoMap = cl.getCalendarInfo(craftWorkHoursMap,calShiftSet);				
					
					Iterator<String> shiftCalInfoIterator =calShiftSet.iterator();					
					
					Date today = DateUtility.getDate(DateTimeUtility.trimToDay(new Date()), TimeZone.getDefault(), info.getTimeZone());					
					today = DateTimeUtility.addDays(today, -1);
					// intShifts is rebuilt from the reservations on every call and tagged with
					// this resource, then filled with shift ranges in the loop below.
					intShifts = createIntShiftData(model,resource);
					intShiftsResourceId = resource.getID();
					// If resource has load on it in mulitple shifts
					
					ArrayList<Date> shiftDates = resourceShiftDatesMap.get(resource.getID());					
					ArrayList<String> shiftNames = resourceShiftNamesMap.get(resource.getID());
					
					// When the cache already holds dates for this resource, found stops the pairs
					// from being appended again, so repeated calls never duplicate shifts.
					boolean found = false;
					if (shiftDates != null && !shiftDates.isEmpty()){
						found = true;
					}else {
						shiftDates = new ArrayList<Date>();
						shiftNames = new ArrayList<String>();
					}
					
					while (shiftCalInfoIterator.hasNext()){
						String shiftName =shiftCalInfoIterator.next();
						if (resource.getProperty("CRAFT") != null) {
							// A fresh set per shift keeps each shift's periods apart; it is
							// renamed and keyed by the shift name once its periods are added.
							availabilityDataSet = new ShiftDataSet(resource.getProperty("CRAFT").toString());
						}
						
						SKDShiftWorkTime shiftWorkTime = availCalInfoMap.get(shiftName);	
						TreeSet<Date> availCalInfo = shiftWorkTime.getWorkingPeriodMap();
						Iterator<Date> availCalInfoIterator = availCalInfo.iterator();
		
						double availLoadVal = 0;					
						HashMap<String, Integer> shiftAvailMap = null;
																	
						// The per-shift availability map is chosen by object type; the value for
						// this shift name multiplies the shift minutes, and a missing map or entry
						// leaves it at 0.
						if (objName.equals("TOOLITEM")) {
							shiftAvailMap = (HashMap<String, Integer>) resource
									.getProperty("_ROTTOOLAVAILABILITY");
						
						} else if (objName.equals("PLUSAZONE")) {
							shiftAvailMap = (HashMap<String, Integer>) resource
									.getProperty("_ZONEAVAILABILITY");
						} else {
							shiftAvailMap = (HashMap<String, Integer>) resource
									.getProperty("_RESOURCEAVAILABILITY");
						}
						if (shiftAvailMap != null) {
							if (shiftAvailMap.get(shiftName) != null) {
								availLoadVal = shiftAvailMap.get(shiftName) .doubleValue();
											
							}
						}
						// Periods are read in pairs; a trailing start with no end leaves availDate
						// null and that period is skipped.
						while (availCalInfoIterator.hasNext()){
							double shiftMinutes =0 ;
	
							Date startDate = DateUtility.getDate(availCalInfoIterator.next(),TimeZone.getDefault(), TimeZone.getDefault());					
							Date availDate = null;				
							if (availCalInfoIterator.hasNext()){
								 availDate = DateUtility.getDate(availCalInfoIterator.next(),TimeZone.getDefault(), TimeZone.getDefault());
							}	
							
							if (availDate != null){								
								
								// Every complete pair goes into intShifts, even when the date
								// cache was already filled.
								intShifts.addShiftRange(shiftName, startDate, availDate);
										
								if (!found){ 
									shiftDates.add(startDate);
									shiftDates.add(availDate);
									shiftNames.add(shiftName);
									shiftNames.add(shiftName);
								}
								
								Double workMinutes =0.0;
								Double nonWorkMinutes = 0.0;
								// Shift minutes are set only for a period whose end is after its
								// start; 08:00 to 16:00 gives 480.
								if (availDate != null && startDate != null && availDate.after(startDate)){
									SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
									String strAvailDateShift = formatter.format(availDate)+"/"+shiftName;
									shiftMinutes =(double)(availDate.getTime()-startDate.getTime())/(1000*60);
									boolean nonWork =false;
									
									// If the shift's map of non-working days with modified
									// availability holds the period's end day, the work and
									// non-work adjustments stay zero for that period.
									if(cl.nonWorkDaysWithModAvail!= null && !cl.nonWorkDaysWithModAvail.isEmpty()){
										if (cl.nonWorkDaysWithModAvail.containsKey(shiftName)){
											HashMap<String, Double> nonModAvailDates = cl.nonWorkDaysWithModAvail.get(shiftName);
											if (!nonModAvailDates.isEmpty()){
												if (nonModAvailDates.containsKey(formatter.format(availDate))){
													workMinutes =0.0;
													nonWorkMinutes = 0.0;
													nonWork =true;
												}
											}
										}											
									}
									if (!nonWork){	
											
										// Extra work and non-work hours for this day, shift and
										// resource are turned into minutes, so 2 hours adds 120.
										if (craftWorkHoursMap != null)
											if (craftWorkHoursMap.get(strAvailDateShift) != null)
												if (craftWorkHoursMap.get(strAvailDateShift).get((Long) resource.getProperty("_OBJECTID")) != null) {
													workMinutes =  craftWorkHoursMap.get(strAvailDateShift).get((Long) resource.getProperty("_OBJECTID")) * 60;
											}
											
			
											if (craftNonWorkHoursMap != null)
												if (craftNonWorkHoursMap.get(strAvailDateShift) != null)
													if (craftNonWorkHoursMap.get(strAvailDateShift).get((Long) resource.getProperty("_OBJECTID")) != null) {
														nonWorkMinutes = craftNonWorkHoursMap.get(strAvailDateShift).get( (Long) resource.getProperty("_OBJECTID")) * 60;
												}
									}
								}
								double availabilityLoad = availLoadVal;
								// A zero-length period counts as one minute, so the value written
								// is the availability multiplier plus the adjustments.
								if (shiftMinutes == 0.0)
									shiftMinutes = 1;
								// TODO: have to get callibrations in place
								// to handle DST when handling overlapping loads
								if (alternateAvailHashMap.isEnabled()) {
									if (objName.equals("TOOLITEM")) {
                                        DateRange range = new DateRange(startDate, availDate);
                                        AlternateAvailData altAvailData = alternateAvailHashMap.getToolitemAlternateAvailValue(resource.getProperty("CRAFT").toString(), range);
                                        if (altAvailData != null) {
                                            availabilityLoad = 0;
                                            List<DateRangeWithValue> availLoadRangeList = altAvailData.getAvailLoadRangeList();
                                            if (availLoadRangeList != null && !availLoadRangeList.isEmpty()) {
                                                for (DateRangeWithValue availLoadRange : availLoadRangeList) {
                                                    availabilityLoad += availLoadRange.getValue();
                                                }
                                            } else {
                                                availabilityLoad += altAvailData.getDefaultValue();
                                            }

                                        }
									} else if (!objName.equals("PLUSAZONE")) {
										availabilityLoad = alternateAvailHashMap.getResourceAvailValue(shiftName,resource.getProperty("CRAFT").toString(), startDate);
									
									}
									nonWorkMinutes = 0.0;
									workMinutes = 0.0;
								}
								// The value is multiplier times minutes plus work minutes minus
								// non-work minutes: 2 × 480 + 120 − 60 gives 1020; only periods
								// ending after now are recorded.
								if (availabilityDataSet != null && availDate.after(now)) {
									availabilityDataSet.addData(startDate, availDate, (availabilityLoad * shiftMinutes + workMinutes)
											- nonWorkMinutes);									
								}
								
							}
						}
						// Every per-shift set gets the same data set name and is told apart by its
						// shift-name key.
						if (availabilityDataSet != null) {
							availabilityDataSet.setName(DATASET_AVAIL);
							availabilityDataSet.setKey(shiftName);									
							allsets.add(availabilityDataSet);				
						}		
					}
					
					// The date and name lists are cached only when non-empty; on the found path
					// the same lists are put back.
					if (!shiftDates.isEmpty()){
						resourceShiftDatesMap.put(resource.getID(),shiftDates);						
						resourceShiftNamesMap.put(resource.getID(), shiftNames);
					}
					
					// shiftDatesList is rebuilt from the cached pairs; stepping by two up to size
					// minus one skips an unpaired trailing date.
					shiftDatesList.clear();
					for (int s =0; s <shiftDates.size()-1; s+=2){
						shiftDatesList.add(new Shift(shiftNames.get(s),shiftDates.get(s),shiftDates.get(s+1)));						
					}				
				
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.error(ex.getMessage(), ex);
			}
		// Passing false selects resource type 0, so the shift sets are bucketed with addData.
		if (resource.getProperty("CRAFT") != null) 
				return createAvailDataSet(resource.getProperty("CRAFT").toString(), model, allsets, false);	
		return null;
	}

	/**
	 * Registers each reserved activity with the resource ID, its interruptible flag (false when
	 * the property is missing) and its INTSHIFT name; a null iterator gives an empty IntShiftData.
	 */
	private IntShiftData createIntShiftData(IMXGanttModel model, IMXResource resource) {

		IntShiftData intShifts = new IntShiftData();

		Iterator<IMXReservation> reservationIter = model.reservationIteratorForResource(resource);
		boolean interruptible = true ;
		while (reservationIter != null && reservationIter.hasNext()) {
			IMXReservation reservation = reservationIter.next();
			IMXActivity activity = reservation.getMXActivity();
			 interruptible = (activity.getProperty("_INTERRUPTIBLE") != null) ? (Boolean) activity
					.getProperty("_INTERRUPTIBLE") : false;
			intShifts.addActivity(resource.getID(), activity.getID(), interruptible, (String) activity.getProperty("INTSHIFT"));
		}
		return intShifts;
	}
			
	/**
	 * Maps the rotating-tool flag to resource type 1 and everything else to type 0.
	 */
	private ListAvailDataSets createAvailDataSet(String resourceName, IMXGanttModel model, List<IDataSet> allsets,  boolean isRotatingTool) {
		if (isRotatingTool)
			return createAvailDataSet(resourceName, model, allsets, 1);
		else
			return createAvailDataSet(resourceName, model, allsets, 0);
	}	
	/**
	 * Copies every range of every set into daily, weekly and monthly buckets, using addQtyData
	 * only for type 1 and addData for any other type.
	 */
	private ListAvailDataSets createAvailDataSet(String resourceName, IMXGanttModel model, List<IDataSet> allsets, int resourcetype) {
		String resourceDisplay = model.getResourceDisplay();

		// A missing display code falls back to "2" and a missing weekday to "02"; the weekday is
		// stored through an MXGanttModel cast and then parsed as an integer for the weekly
		// buckets.
		if (resourceDisplay == null) {
			resourceDisplay = "2";
		} 
		if (model.getWeekDay() == null) {
			((MXGanttModel) model).setWeekday("02");
		}
		Iterator<IDataSet> setIterator = allsets.iterator();
		DailyShiftBucketDataSet dailyDataSet = new DailyShiftBucketDataSet(resourceName);
		MonthlyShiftBucketDataSet monthlyDataSet = new MonthlyShiftBucketDataSet(resourceName);
		int weekDay = Integer.parseInt(model.getWeekDay());
		WeeklyShiftBucketDataSet weeklyDataSet = new WeeklyShiftBucketDataSet(resourceName, weekDay);
		while (setIterator.hasNext()) {
			IDataSet dataSet = setIterator.next();
			Iterator<DateRangeWithValue> rangeIterator = dataSet.getData().iterator();
			while (rangeIterator.hasNext()) {
				DateRangeWithValue range = rangeIterator.next();
				double value = range.getValue();
				if (resourcetype == 1) {
					dailyDataSet.addQtyData(range.getStart(), range.getEnd(), value);
					weeklyDataSet.addQtyData(range.getStart(), range.getEnd(), value);
					monthlyDataSet.addQtyData(range.getStart(), range.getEnd(), value);
				} else {
					dailyDataSet.addData(range.getStart(), range.getEnd(), value);
					weeklyDataSet.addData(range.getStart(), range.getEnd(), value);
					monthlyDataSet.addData(range.getStart(), range.getEnd(), value);
				}
			}
		}
		// The result keeps the raw per-shift sets alongside the buckets; the click-date
		// availability lookup reads those raw sets.
		ListAvailDataSets listDataSets = new ListAvailDataSets(resourceDisplay);
		listDataSets.shiftBuckets = allsets;
		listDataSets.dailyShiftBucket = dailyDataSet;
		listDataSets.monthlyShiftBucket = monthlyDataSet;
		listDataSets.weeklyShiftBucket = weeklyDataSet;
		return listDataSets;
	}
	
	
	/**
	 * Buckets a single load set the same way; a null set or null data yields empty buckets around
	 * it.
	 */
	private ListLoadDataSets createLoadDataSet(String resourceName, IMXGanttModel model, IDataSet loadDataSet,
			boolean isRotatingTool) {

		String resourceDisplay = model.getResourceDisplay();
		if (resourceDisplay == null) {
			resourceDisplay = "2";

		}
		if (model.getWeekDay() == null) {
			((MXGanttModel) model).setWeekday("02");
		}
		DailyShiftBucketDataSet dailyDataSet = new DailyShiftBucketDataSet(resourceName);
		MonthlyShiftBucketDataSet monthlyDataSet = new MonthlyShiftBucketDataSet(resourceName);
		int weekDay = Integer.parseInt(model.getWeekDay());
		WeeklyShiftBucketDataSet weeklyDataSet = new WeeklyShiftBucketDataSet(resourceName, weekDay);
		Iterator<DateRangeWithValue> rangeIterator = null;
		if (loadDataSet != null) {
			rangeIterator = (loadDataSet.getData() != null) ? loadDataSet.getData().iterator() : null;
		}
		if (rangeIterator != null) {
			while (rangeIterator.hasNext()) {
				DateRangeWithValue range = rangeIterator.next();
				if (isRotatingTool) {
					double value = range.getValue();

					dailyDataSet.addQtyData(range.getStart(), range.getEnd(), value);
					weeklyDataSet.addQtyData(range.getStart(), range.getEnd(), value);
					monthlyDataSet.addQtyData(range.getStart(), range.getEnd(), value);

				} else {
					dailyDataSet.addData(range.getStart(), range.getEnd(), range.getValue());
					monthlyDataSet.addData(range.getStart(), range.getEnd(), range.getValue());
					weeklyDataSet.addData(range.getStart(), range.getEnd(), range.getValue());
				}
			}
		}
		ListLoadDataSets listDataSets = new ListLoadDataSets(resourceDisplay);
		listDataSets.loadDataSet = loadDataSet;
		listDataSets.dailyShiftBucket = dailyDataSet;
		listDataSets.monthlyShiftBucket = monthlyDataSet;
		listDataSets.weeklyShiftBucket = weeklyDataSet;
		return listDataSets;
	}
	/**
	 * Overlapping loads need both skd.avail.overlap and skd.load.overlap to be true; a property
	 * lookup failure counts as false.
	 */
	public boolean useOverlappingLoads() {
		 try {
			return (MicUtil.getBooleanProperty("skd.avail.overlap", false) && MicUtil.getBooleanProperty("skd.load.overlap", false));
		} catch (MXApplicationException e) {
			return false;
		}
	}

	/**
	 * Turns the resource's reservations into WOActivity entries, charges each to the shifts it
	 * overlaps in shiftDatesList, writes one summed value per shift, then spreads interruptible
	 * activities into the non-working time just before or after their shifts.
	 */
	public ListLoadDataSets getLoadHoursData(IMXGanttModel model, IMXResource resource, UserInfo userInfo) {
		SKDActivityDuration skdActivityDuration = new SKDActivityDuration(userInfo, model);
		
		// A time-based resource gets a TimeBasedDataSet, any other a ShiftDataSet, both named
		// after the craft.
		if (resource.getProperty("CRAFT") != null) {
			if( resource.getBoolean("_TIMEBASED")){
				loadDataSet = new TimeBasedDataSet(resource.getProperty("CRAFT").toString());
			}else{
				loadDataSet = new ShiftDataSet(resource.getProperty("CRAFT").toString());
			}
		}
		
		ArrayList<WOActivity> activityList = new ArrayList<WOActivity>();
		
		ReservationLoadHoursDataPolicy resvDat = new ReservationLoadHoursDataPolicy();

		Iterator<IMXReservation> reservationIter = null;
		
		reservationIter = model.reservationIteratorForResource(resource);
		
			// Falls back to building the interruptible-shift data when getAvailableHoursData has
			// not run for this resource last.
			if (intShifts == null || !resource.getID().equals(intShiftsResourceId)) {
				intShifts = createIntShiftData(model, resource);
				intShiftsResourceId = resource.getID();
				// The rebuilt intShifts is filled from the cached shift pairs of this resource;
				// shiftDatesList is left as the last availability call built it.
				ArrayList<Date> cachedDates = resourceShiftDatesMap.get(resource.getID());
				ArrayList<String> cachedNames = resourceShiftNamesMap.get(resource.getID());
				if (cachedDates != null && cachedNames != null) {
					for (int s = 0; s < cachedDates.size() - 1; s += 2) {
						intShifts.addShiftRange(cachedNames.get(s), cachedDates.get(s), cachedDates.get(s + 1));
					}
				}
		}
		while (reservationIter != null && reservationIter.hasNext()) {
			IMXReservation reservation = reservationIter.next();
			IMXActivity activity = reservation.getMXActivity();
			// PM reservations take their ranges from the load-hours policy; each range becomes a
			// non-interruptible activity with quantity 1, and for a rotating tool the range is
			// also written to the load set directly.
			if ("PM".equals(activity.getProperty("_OBJECTNAME"))) {
				ShiftDataSet dat = resvDat.getLoadDataSet(model, reservation, userInfo);
				if (dat == null) {
					continue;
				}
				List<SKDPMResourceInfo> segmentList = (List<SKDPMResourceInfo>) reservation
						.getProperty("pmloadDataValue");
				int index = 0;
				for (DateRangeWithValue dr : dat.getData()) {

					double quantity = 1;
					// The tool quantity comes from the pmloadDataValue segment at the same index
					// when there is one, otherwise from the range value itself.
					if (segmentList == null || segmentList.size() <= index) {
						quantity = dr.getValue();
					} else {
						SKDPMResourceInfo resourceInfo = segmentList.get(index);
						if (resourceInfo != null) {
							quantity = resourceInfo.getCraftLoad();
						}
					}
					activityList.add(new WOActivity(dr.getStart(), dr.getEnd(), dr.getValue(), 1, false, useOverlappingLoads(), null));
					if (resource.getString("_OBJECTNAME").equals("TOOLITEM")) {
						loadDataSet.addData(dr.getStart(), dr.getEnd(), quantity);
					}
					index++;
				}
				
				
			} else {
				// Activity times are shifted from the server's default zone into the user's zone
				// before they are compared with the shift dates.
				Date actStartDate = DateUtility.moveDate(activity.getStartTime(), TimeZone.getDefault(), userInfo.getTimeZone());
				Date actEndDate = DateUtility.moveDate(activity.getEndTime(), TimeZone.getDefault(), userInfo.getTimeZone());
				Boolean interruptible = (Boolean) activity.getProperty("_INTERRUPTIBLE");
				String intShift = (String) activity.getProperty("INTSHIFT");
				double laborHrs =0d , quantity = 0d ;
			// Only reservations whose resource ID matches this resource, ignoring case, are
			// counted.
			if (reservation.getMXResource().getID().equalsIgnoreCase(resource.getID())) {
					// Here the resource kind is found by a substring of its ID; tool reservations
					// lacking either loadToolHrs or loadToolQty are skipped.
					if (resource.getID().contains("TOOLITEM")) {
						Double toolHrsProp = (Double )reservation.getProperty("loadToolHrs");
						Double toolqtyProp = 0d;
						toolqtyProp = (Double )reservation.getProperty("loadToolQty");
						if ((toolHrsProp == null) || (toolqtyProp == null)) {
						continue;
					}
					laborHrs = (toolHrsProp != null) ? toolHrsProp : 0.0;
						quantity = toolqtyProp;
						// A null, empty or "0" INTSHIFT means no bound shift; otherwise the
						// activity is tied to the shift intShifts holds for it and is dropped
						// entirely when none is found.
						if( !(intShift == null || intShift.isEmpty() || intShift.equals("0"))){
							Shift shift = intShifts.getIntShift(resource.getID(),activity.getID());
							if (shift != null){
								activityList.add(new WOActivity(actStartDate, actEndDate, laborHrs, quantity, interruptible, useOverlappingLoads(),shift.getShiftStartDate(),shift.getShiftEndDate(),intShift));
							}
						}else {
						activityList.add(new WOActivity(actStartDate, actEndDate, laborHrs, quantity, interruptible, useOverlappingLoads(),null));
						}
						
						// A time-based tool also records its quantity over the activity's own span
						// when it is positive.
						if (resource.getBoolean("_TIMEBASED")) {

							double toolload =  quantity;

							if (toolload > 0) {
								if (loadDataSet != null) {
									loadDataSet.addData(actStartDate, actEndDate, toolload);
								}
							}
						
						}
					} else if (resource.getID().contains("PLUSAZONE")) {
						// Zone reservations are skipped only when loadZoneCapacity is missing;
						// missing labor hours count as 0.
						Double laborHrsProp = 0d;
						Double zoneCapacityProp = 0d;
						laborHrsProp = (Double )reservation.getProperty("loadLaborHrs");
						zoneCapacityProp = (Double )reservation.getProperty("loadZoneCapacity");
						if (zoneCapacityProp == null) {
							continue;
						}
						
						laborHrs = (laborHrsProp != null) ? laborHrsProp : 0.0;
						quantity = zoneCapacityProp;
						if( !(intShift == null || intShift.isEmpty() || intShift.equals("0"))){
							Shift shift = intShifts.getIntShift(resource.getID(),activity.getID());

							if (shift != null){	
								activityList.add(new WOActivity(actStartDate, actEndDate, laborHrs, quantity, interruptible, useOverlappingLoads(),shift.getShiftStartDate(),shift.getShiftEndDate(),intShift));
							}
						}else {
						activityList.add(new WOActivity(actStartDate, actEndDate, laborHrs, quantity, interruptible, useOverlappingLoads(),null));
						}

						if (resource.getBoolean("_TIMEBASED")) {

							double zoneload = quantity;

							if (zoneload > 0) {
								if (loadDataSet != null) {
									loadDataSet.addData(actStartDate, actEndDate, zoneload);
								}
							}

						}
					} else {
						// Other resources need both loadLaborHrs and loadDataValue, otherwise the
						// reservation is skipped.
						Double laborHrsProp = (Double)reservation.getProperty("loadLaborHrs");
						Double qtyProp = reservation.getDouble("loadDataValue");
						if ((laborHrsProp == null) || (qtyProp == null)) {
							continue;
						}
						laborHrs = laborHrsProp;
						quantity = qtyProp;
						if( !(intShift == null || intShift.isEmpty() || intShift.equals("0"))){
							Shift shift = intShifts.getIntShift(resource.getID(),activity.getID());
							if (shift != null){
								activityList.add(new WOActivity(actStartDate, actEndDate, laborHrs, quantity, interruptible, useOverlappingLoads(),shift.getShiftStartDate(),shift.getShiftEndDate(),intShift));
							}
						}else {
							activityList.add(new WOActivity(actStartDate, actEndDate, laborHrs, quantity, interruptible, useOverlappingLoads(),null));
						}
					}
			}
		}
		}
	
		// Maps each shift start to the activities charged to that shift, in date order.
		TreeMap<Date, ArrayList<WOActivity>> activityHoursMap = new TreeMap<Date, ArrayList<WOActivity>>();
		Date now = getNow(userInfo);		
		for (WOActivity act : activityList) {
			int i =0;
			long offset = Long.MAX_VALUE;
			Shift closestAftershiftDate = null;
			DateRange actPeriod = act.period;
			// Unless past loads are allowed, an activity that ended before now is moved to start
			// now with its duration kept, so a 2-hour activity from yesterday becomes now to now
			// plus 2 hours.
			if ((model != null) && 
			(actPeriod != null) &&
			(!model.isAllowPastLoadEnabled()) &&
			(actPeriod.getEnd() != null)&&
			actPeriod.getEnd().before(now)){
				long actDiff = actPeriod.getDurationInMillis();
				actPeriod = new DateRange(now, new Date(now.getTime() + actDiff)); 
			}
			// offset keeps the smallest activity-end minus shift-start difference seen, so among
			// the shifts visited the one starting latest relative to the activity end is kept as
			// the fallback.
			for (Shift shiftDate : shiftDatesList) {	
				if (actPeriod != null && actPeriod.getEnd() != null && shiftDate != null && shiftDate.shiftStartDate != null){
					long dateDiff = actPeriod.getEnd().getTime()-(shiftDate.shiftStartDate.getTime());
					if (offset > dateDiff){
						closestAftershiftDate = shiftDate;
						offset = dateDiff;
					}
					// A non-interruptible activity, or one with no bound shift, is charged to
					// every overlapping shift; an interruptible one with a bound shift only to
					// shifts of that name.
					if (isOverlaping(actPeriod, shiftDate)){		
						if ((!act.interruptible ) || act.intShift == null || act.intShift.equals(shiftDate.name)){
							act.addOverlappingShifts(shiftDate);
							Date newStartDate = shiftDate.getShiftStartDate();
							if(activityHoursMap.get(newStartDate) == null){
								ArrayList<WOActivity> activityListNew = new ArrayList<WOActivity>();
								activityListNew.add(act);
								activityHoursMap.put(newStartDate, activityListNew);
							}else {
								ArrayList actList = activityHoursMap.get(newStartDate);
								if (!actList.contains(act))
								activityHoursMap.get(newStartDate).add(act);
							}
							i++;
						}
					}			
					// The scan stops at the first shift starting after the activity ends.
					if (actPeriod.getEnd().before(shiftDate.shiftStartDate))
						break;
			
				}
			}
			// An activity that overlapped no eligible shift is charged to the fallback shift so
			// its hours still appear.
			if (i == 0 && closestAftershiftDate != null){
				act.addOverlappingShifts(closestAftershiftDate);
				Date newStartDate = closestAftershiftDate.getShiftStartDate();
				if(activityHoursMap.get(newStartDate) == null){
					ArrayList<WOActivity> activityListNew = new ArrayList<WOActivity>();
					activityListNew.add(act);
					activityHoursMap.put(newStartDate, activityListNew);
				}else {
					ArrayList<WOActivity> actList = activityHoursMap.get(newStartDate);
					if (!actList.contains(act))
					activityHoursMap.get(newStartDate).add(act);
				}				
			}
		}		
		// Activities reaching into non-working time, keyed by activity start (before a shift) and
		// by activity end (after a shift), each with the shift they border.
		Map<Date,Shift> nonWorkingTimeClosestShift = new HashMap<Date, Shift>();
		Map<Date,Shift> nonWorkingTimeAfterShift = new HashMap<Date, Shift>();
		for(Date stDate : activityHoursMap.keySet()){
			Date startShiftDate = null ; 
			Date endShiftDate = null ;
			Shift currentShift;
			Date shiftDate;
			Double lmins = 0.0;
			// Hours of all activities in this bucket are summed, and the earliest start and latest
			// end across their shifts set the span the sum is written over.
			for (WOActivity activity :activityHoursMap.get(stDate)){
				ArrayList<Shift> shifts = new ArrayList<Shift>();
				shifts =activity.getShifts(stDate);			
				double hoursInShift =activity.getHoursInShift(stDate, userInfo, model);
				lmins = lmins+ hoursInShift;
				currentShift = null;
				
					for(Shift shift :shifts){					
						if (startShiftDate == null || startShiftDate.after(shift.getShiftStartDate()) ){
							startShiftDate = shift.getShiftStartDate();
							currentShift = shift;
						}
						//For overlapping activities, get the min start and max end date 
						if (endShiftDate == null || endShiftDate.before(shift.getShiftEndDate()))					
							endShiftDate = shift.getShiftEndDate();										
					}
					
										
					// An interruptible activity starting before its closest shift is recorded once
					// per start date, with the shift whose start is the earlier of that shift and
					// the bucket's earliest shift.
					Shift closestShiftStart = activity.getClosestShiftStart(activity.getActivityStartDate());
					if (activity.getActivityStartDate() != null && 
							closestShiftStart != null && activity.interruptible && activity.getActivityStartDate().before(closestShiftStart.getShiftStartDate())){
							if (!nonWorkingTimeClosestShift.containsKey(activity.getActivityStartDate())){
							Shift closestShift = nonWorkingTimeClosestShift.get(activity.getActivityStartDate());
							if (closestShift == null)
								closestShift = closestShiftStart;
							
							 shiftDate = closestShift.getShiftStartDate();
							if (startShiftDate != null){
								 shiftDate = IlvCalendarUtil.min(closestShift.getShiftStartDate(), startShiftDate);
							}
							if (shiftDate.compareTo(startShiftDate) == 0){
								closestShift = currentShift;
							}
						nonWorkingTimeClosestShift.put( activity.getActivityStartDate(), closestShift);
					}
				}
				
				// An interruptible activity ending after the bucket's latest shift end but before
				// the next shift is recorded once per end date; any failure finding the next shift
				// just skips this.
				try {
					// For interruptible activities add the non working time if any between current shift start-end and till next shift start.
					Date nextShiftStart =skdActivityDuration.getNextShift(startShiftDate);									
					if (activity.getActivityEndDate() != null &&  endShiftDate != null && nextShiftStart != null
							&& activity.interruptible && activity.getActivityEndDate().after(endShiftDate)  && activity.getActivityEndDate().before(nextShiftStart)){
							if (!nonWorkingTimeAfterShift.containsKey(activity.getActivityEndDate())){
								nonWorkingTimeAfterShift.put(activity.getActivityEndDate(), currentShift);
						}
					}
				} catch (Exception e) {
				}
				
			}			
			// Only a positive sum with a known shift start is written to the load set.
			if (lmins > 0  && startShiftDate != null) {
					if (loadDataSet != null)
						loadDataSet.addData(startShiftDate, endShiftDate, lmins);
			}			
		}
			// The gap from activity start to shift start moves load out of the shift: with a gap
			// of 30, a total of 120 (hours × quantity × 60) and a shift length of 480, 30 is added
			// before the shift and 30 removed from it; a gap at least as large as the total moves
			// nothing.
			for (Date nonWorkingDate :nonWorkingTimeClosestShift.keySet()){
				
				Shift shift = nonWorkingTimeClosestShift.get(nonWorkingDate);
				if (shift != null){
					Double shiftDuration =  DateTimeUtility.durationBetweenTwoDates(shift.getShiftStartDate(), shift.getShiftEndDate()) ;
					Double loadHoursOverNonWorkingTime = DateTimeUtility.durationBetweenTwoDates(nonWorkingDate,shift.getShiftStartDate());				
					ArrayList<WOActivity> activities = activityHoursMap.get(shift.getShiftStartDate());
					double totalLoad = 0.0;
					for (WOActivity act : activities){
						totalLoad +=act.hours*act.resource_qty*60;				
					}
					if (loadHoursOverNonWorkingTime >= totalLoad)
						loadHoursOverNonWorkingTime = 0d;					
					if (loadDataSet != null && loadHoursOverNonWorkingTime > 0) {
						loadDataSet.addData(nonWorkingDate, shift.getShiftStartDate(), loadHoursOverNonWorkingTime);
						if (shiftDuration > totalLoad)
							loadDataSet.addData(shift.getShiftStartDate(), shift.getShiftEndDate(), (-loadHoursOverNonWorkingTime));
					}
				}
			}
			
			// Load left after the shift ends is total hours × quantity × 60 minus each activity's
			// start-to-shift-end duration × quantity: 180 minus 60 leaves 120, written from shift
			// end to activity end.
			for (Date nonWorkingDate :nonWorkingTimeAfterShift.keySet()){
				
				Shift shift = nonWorkingTimeAfterShift.get(nonWorkingDate);
				if (shift != null){
					Double loadHoursOverNonWorkingTime = DateTimeUtility.durationBetweenTwoDates(shift.getShiftEndDate(), nonWorkingDate);		
					ArrayList<WOActivity> activities = activityHoursMap.get(shift.getShiftStartDate());
					double totalLoad = 0.0;
					double totalHours = 0;
					for (WOActivity act : activities){
						double load =DateTimeUtility.durationBetweenTwoDates(act.getActivityStartDate(), shift.getShiftEndDate());
						totalLoad +=load*act.resource_qty;			
						totalHours +=act.hours*act.resource_qty*60;
					}
					loadHoursOverNonWorkingTime = totalHours - totalLoad ;
					if (loadDataSet != null && loadHoursOverNonWorkingTime > 0) {
						loadDataSet.addData(shift.getShiftEndDate(), nonWorkingDate, loadHoursOverNonWorkingTime);						
					}
				}
		  }	

			// Rotating tools are identified by _OBJECTNAME here, so their load buckets use
			// addQtyData.
			boolean isRotatingTool = ((resource.getProperty("_OBJECTNAME") != null) && resource.getString("_OBJECTNAME").equals(
				"TOOLITEM"));
			if (resource.getProperty("CRAFT") != null)
				return createLoadDataSet(resource.getProperty("CRAFT").toString(), model, loadDataSet, isRotatingTool);
			return null;
	}
	/**
	 * Counts an activity as overlapping when it starts strictly before the shift ends and ends at
	 * or after the shift starts, so ending exactly at shift start overlaps but starting exactly at
	 * shift end does not.
	 */
	private boolean isOverlaping(DateRange activityPeriod, Shift shift) {
		if (activityPeriod.getStart().before(shift.getShiftEndDate()) && 
				(activityPeriod.getEnd().after(shift.getShiftStartDate())||
				activityPeriod.getEnd().compareTo(shift.getShiftStartDate())== 0 )
			
			)
			 return true;
		return false;
	}


	/**
	 * Rebuilds the full availability for the resource, which also refreshes the cached shift
	 * state, and adds up the values meeting the clicked day, or week for display code "3", or
	 * month for "4".
	 */
	public double getAvailableHoursData(IMXGanttModel model, IMXResource res, UserInfo userInfo, Date clickdate, AlternateAvailHashMap alternateAvailHashMap) {
		ListAvailDataSets all = getAvailableHoursData(model, res, userInfo, alternateAvailHashMap);
		if (all == null) {
			return 0;
		}
		double avail = 0;
		boolean useOverlapping = false;
		try {
			useOverlapping = useOverlappingAvails();
		} catch (MXApplicationException e) {
			useOverlapping = false;
		}
		boolean isWeekly = ("3".equals(model.getResourceDisplay()));
		boolean isMonthly = ("4".equals(model.getResourceDisplay()));
		DateRangeWithValue weekRange = null;
		DateRangeWithValue monthRange = null;
		if (isWeekly) {
			// The week starts on the model's weekday within the clicked week and runs six days
			// more, from start of day to the last hour and minute of the seventh day.
			int firstDayWeek = Integer.parseInt(model.getWeekDay());
			Calendar start = Calendar.getInstance();
			start.setTime(clickdate);
			Calendar end = Calendar.getInstance();
			end.setTime(clickdate);
			start.set(Calendar.DAY_OF_WEEK, firstDayWeek);
			// The week runs for seven days from the model's first weekday in the clicked week.
			end.setTime(start.getTime());
			end.add(Calendar.DATE, 6);
			start = DateTimeUtility.trimToDay(start);
			end = DateTimeUtility.getLastHourMinuteForDate(end);
			weekRange = new DateRangeWithValue(start.getTime(), end.getTime());
		}
		if (isMonthly) {

			Calendar start = Calendar.getInstance();
			start.setTime(clickdate);
			Calendar end = Calendar.getInstance();
			end.setTime(clickdate);
			// The month runs from day 1 to the month's actual last day, trimmed to start and end
			// of day.
			start.set(Calendar.DATE, 1);
			end.set(Calendar.DATE, end.getActualMaximum(Calendar.DATE));
			start = DateTimeUtility.trimToDay(start);
			end = DateTimeUtility.getLastHourMinuteForDate(end);
			monthRange = new DateRangeWithValue(start.getTime(), end.getTime());
		}
		// Every raw per-shift set is scanned; with overlapping on the last intersecting value
		// replaces the total.
		for (IDataSet d : all.shiftBuckets) {
			for (DateRangeWithValue dr : d.getData()) {
				if (isWeekly) {
					if (weekRange.intersects((Range) dr)) {
						if (useOverlapping) {
							avail = dr.getValue();
						} else {
							avail += dr.getValue();
						}
					}
				}
				else if (isMonthly) {
					if (monthRange.intersects((Range) dr)) {
						if (useOverlapping) {
							avail = dr.getValue();
						} else {
							avail += dr.getValue();
						}
					}
				}
				else if (dr.intersects(clickdate)) {
					if (useOverlapping) {
						avail = dr.getValue();
					} else {
						avail += dr.getValue();
					}
				}
			}
		}
		return avail;
	}
	/**
	 * Reruns the load build and applies the same day, week or month windows to its load set, with
	 * overlapping decided by the skd.avail.overlap flag.
	 */
	public double getLoadHoursData(IMXGanttModel mxGanttModel, IMXResource res, UserInfo userInfo, Date clickdate)
			throws RemoteException, MXException {
		IDataSet d = getLoadHoursData(mxGanttModel, res, userInfo).loadDataSet;
		if (d == null) {
			return 0;
		}
		double load = 0;
		boolean useOverlapping = false;
		try {
			useOverlapping = useOverlappingAvails();
		} catch (MXApplicationException e) {
			useOverlapping = false;
		}
		boolean isWeekly = ("3".equals(mxGanttModel.getResourceDisplay()));
		boolean isMonthly = ("4".equals(mxGanttModel.getResourceDisplay()));
		DateRangeWithValue weekRange = null;
		DateRangeWithValue monthRange = null;
		if (isWeekly) {
			int firstDayWeek = Integer.parseInt(mxGanttModel.getWeekDay());
			Calendar start = Calendar.getInstance();
			start.setTime(clickdate);
			Calendar end = Calendar.getInstance();
			end.setTime(clickdate);
			start.set(Calendar.DAY_OF_WEEK, firstDayWeek);
			end.setTime(start.getTime());
			end.add(Calendar.DATE, 6);
			start = DateTimeUtility.trimToDay(start);
			end = DateTimeUtility.getLastHourMinuteForDate(end);
			weekRange = new DateRangeWithValue(start.getTime(), end.getTime());
		}
		if (isMonthly) {
			Calendar start1 = Calendar.getInstance();
			start1.setTime(clickdate);
			Calendar end1 = Calendar.getInstance();
			end1.setTime(clickdate);
			start1.set(Calendar.DATE, 1);
			end1.set(Calendar.DATE, end1.getActualMaximum(Calendar.DATE));
			start1 = DateTimeUtility.trimToDay(start1);
			end1 = DateTimeUtility.getLastHourMinuteForDate(end1);
			monthRange = new DateRangeWithValue(start1.getTime(), end1.getTime());
		}
		for (DateRangeWithValue dr : d.getData()) {
			if (isWeekly) {
				if (weekRange.intersects((Range) dr)) {
					if (useOverlapping) {
						load = dr.getValue();
					} else {
						load += dr.getValue();
					}
				}
			}
			else if (isMonthly) {
				if (monthRange.intersects((Range) dr)) {
					if (useOverlapping) {
						load = dr.getValue();
					} else {
						load += dr.getValue();
					}
				}
			}
			else if (dr.intersects(clickdate)) {
				if (useOverlapping) {
					load = dr.getValue();
				} else {
					load += dr.getValue();
				}
			}
		}
		return load;

	}

	/**
	 * Number of shift-long units needed for the given availability minutes, rounded up: 1000 over
	 * a 480-minute shift gives 2.08, so 3.
	 */
	public double getLaborCrewTotalhours(double avail, AbstractTreeGridMiniAppBean.ShiftInfo shiftInfo) {
		if (shiftInfo == null) {
			return 0;
		}
		if (avail <= 0) {
			return 0;
		}
		double duration = (shiftInfo.end.getTime() - shiftInfo.start.getTime()) / 1000.0 / 60.0;
		return Math.ceil(avail / duration);
	}
	
	/**
	 * Shortfall of load over availability, never below 0: load 600 and avail 480 give 120.
	 */
	public double getAdditionalCapacity(double load, double avail) {
		return (load <= avail) ? 0 : load - avail;
	}
	
	/**
	 * Shift-long units needed to cover the shortfall, rounded up: 500 over a 480-minute shift
	 * gives 2.
	 */
	public double getAdditionalCapacityQuantity(double addCapacity,AbstractTreeGridMiniAppBean.ShiftInfo shiftInfo) {
		if (addCapacity <= 0) {
			return 0;
		}
		if (shiftInfo == null) {
			return 0;
		}
		double shiftTotal = (shiftInfo.end.getTime() - shiftInfo.start.getTime()) / 1000.0 / 60.0;
        double addCapacityQtt = addCapacity / shiftTotal;
        return Math.ceil(addCapacityQtt);
	}

	/**
	 * Adds up loadDataValue of every reservation whose activity meets the clicked period, skipping
	 * reservations without that value; with overlapping on, the last match wins.
	 */
	public double getLoadQuantityData(IMXGanttModel model, IMXResource resource, Date clickdate) {

		Iterator<IMXReservation> reservationIter = model.reservationIteratorForResource(resource);
		double loadQuantity =0;
		
		boolean useOverlapping = false;
		try {
			useOverlapping = useOverlappingAvails();
		} catch (MXApplicationException e) {
			useOverlapping = false;
		}
		boolean isWeekly = ("3".equals(model.getResourceDisplay()));
		boolean isMonthly = ("4".equals(model.getResourceDisplay()));
		DateRangeWithValue weekRange = null;
		DateRangeWithValue monthRange = null;
		if (isWeekly) {
			int firstDayWeek = Integer.parseInt(model.getWeekDay());
			Calendar start = Calendar.getInstance();
			start.setTime(clickdate);
			Calendar end = Calendar.getInstance();
			end.setTime(clickdate);
			start.set(Calendar.DAY_OF_WEEK, firstDayWeek);
			end.setTime(start.getTime());
			end.add(Calendar.DATE, 6);
			start = DateTimeUtility.trimToDay(start);
			end = DateTimeUtility.getLastHourMinuteForDate(end);
			weekRange = new DateRangeWithValue(start.getTime(), end.getTime());
		}
		if (isMonthly) {
			Calendar mstart = Calendar.getInstance();
			mstart.setTime(clickdate);
			Calendar mend = Calendar.getInstance();
			mend.setTime(clickdate);
			mstart.set(Calendar.DATE, 1);
			mend.set(Calendar.DATE, mend.getActualMaximum(Calendar.DATE));
			mstart = DateTimeUtility.trimToDay(mstart);
			mend = DateTimeUtility.getLastHourMinuteForDate(mend);
			monthRange = new DateRangeWithValue(mstart.getTime(), mend.getTime());
		}
		while (reservationIter != null && reservationIter.hasNext()) {
			IMXReservation reservation = reservationIter.next();
			
			// Sums the loadDataValue of every reservation on the resource that has one and whose
			// activity falls in the clicked period, or keeps only the last one when overlapping is on.
			Double qtyProp = reservation.getDouble("loadDataValue");
			if (qtyProp == null) {
				continue;
			}
			IMXActivity activity = reservation.getMXActivity();
			DateRange reservationRange = new DateRange(activity.getStartTime(), activity.getEndTime());
			if(isWeekly){
				 if(weekRange.intersects(reservationRange)){
						if (useOverlapping) {							
							loadQuantity = (double) qtyProp;
						} else {
							loadQuantity += (double) qtyProp;																		

						}
				 }
			}else if(isMonthly){
				if(monthRange.intersects(reservationRange)){
					if (useOverlapping) {								
						 loadQuantity = (double) qtyProp;
					} else {
						 loadQuantity += (double) qtyProp;						

					}
			    }
			}else {
				// The day window runs from the clicked date's start of day to its end of day, as
				// DateUtility computes them.
				Date start = DateUtility.getDate(clickdate);
				Date end = DateUtility.getEndOfDayDate(clickdate);
				DateRange dateRange = new DateRange(start, end);

				if (dateRange.intersects(reservationRange)) {
					if (useOverlapping) {								
						 loadQuantity = (double) qtyProp;
					} else {
						 loadQuantity += (double) qtyProp;
				}
			}
		}
			}
			
	return loadQuantity;	
		
	}
}
