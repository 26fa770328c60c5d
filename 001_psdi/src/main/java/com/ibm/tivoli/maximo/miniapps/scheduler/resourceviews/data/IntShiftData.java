/*
 * Collects, per resource and activity label, the shift date ranges that apply to each activity,
 * then reports which range is the activity's own interruption shift. Callers first register
 * activities with addActivity, then pass shift ranges to addShiftRange, which copies each range
 * into every activity already registered; getIntShift reads the result. All state lives in one
 * nested map: resource, then activity label, then shift name, then a list of ranges in the order
 * they were added. An activity registered after a range was added never receives that range.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class IntShiftData {
      
      /**
       * Keyed by resource; each value holds that resource's activities keyed by label.
       */
      HashMap<String, ResourceIntShiftsData> resources = new HashMap<>();
      
      public void addActivity(String resource, String activityLabel, boolean interruptible, String intShiftName) {
            if (!resources.containsKey(resource)) {
                  resources.put(resource, new ResourceIntShiftsData(resource));
            }
            // A repeated label for the same resource is ignored, so the interruptible flag and
            // shift name from the first call are kept.
            if (!resources.get(resource).activities.containsKey(activityLabel)) {
                  resources.get(resource).activities.put(activityLabel, new ActivityIntShiftsData(activityLabel, interruptible, intShiftName));
            }
      }
      
      public ActivityIntShiftsData getActivity(String resourceNum, String activityLabel){
            // Stays null unless both the resource and the label are known.
            ActivityIntShiftsData result = null;
            if (resources.containsKey(resourceNum) &&
                  resources.get(resourceNum).activities.containsKey(activityLabel)) {
                  result = resources.get(resourceNum).activities.get(activityLabel);
            }
            return result;
      }
      
      public void addShiftRange(String shiftName, Date startDate, Date endDate) {
            Iterator<Map.Entry<String, ResourceIntShiftsData>> itres = resources.entrySet().iterator();
            ResourceIntShiftsData res;
            ActivityIntShiftsData act;
            ShiftData sd;
            while (itres.hasNext()) {
                  res = itres.next().getValue();
                  Iterator<Map.Entry<String, ActivityIntShiftsData>> itact = res.activities.entrySet().iterator();
                  while (itact.hasNext()) {
                        act = itact.next().getValue();
                        
                        // Every branch below appends the range under shiftName, so each activity
                        // gets the range whatever its interruptible flag or shift name; ranges
                        // with the same name accumulate in call order.
                        if (act.intShiftName != null &&
                              !act.intShiftName.isEmpty()) {
                              if (!act.interruptible || !act.intShiftName.equals(shiftName)) {
                                    if (act.shifts.containsKey(shiftName)) {
                                          act.shifts.get(shiftName).shifts.add(new Shift(shiftName, startDate, endDate));
                                    } else {
                                          sd = new ShiftData();
                                          sd.shifts.add(new Shift(shiftName, startDate, endDate));
                                          act.shifts.put(shiftName, sd);
                                    }
                              } else {
                                    if (act.shifts.containsKey(shiftName)) {
                                          act.shifts.get(shiftName).shifts.add(new Shift(shiftName, startDate, endDate));
                                    } else {
                                          sd = new ShiftData();
                                          sd.shifts.add(new Shift(shiftName, startDate, endDate));
                                          act.shifts.put(shiftName, sd);
                                    }
                              }
                        } else {
                              if (act.shifts.containsKey(shiftName)) {
                                          act.shifts.get(shiftName).shifts.add(new Shift(shiftName, startDate, endDate));
                              } else {
                                          sd = new ShiftData();
                                          sd.shifts.add(new Shift(shiftName, startDate, endDate));
                                          act.shifts.put(shiftName, sd);
                              }
                        }
                  }
            }
      }
      
      public Shift getIntShift(String resourceNum, String activityLabel) {
            ActivityIntShiftsData act = getActivity(resourceNum, activityLabel);
            Shift result = null;
            if (act != null && act.intShiftName != null &&
                  !act.intShiftName.isEmpty()) {
                  if (act.shifts.containsKey(act.intShiftName)) {
                        // Takes the first range added under the activity's own shift name; for
                        // example, if ranges A and then B were added under that name, A is
                        // returned. The result is null when the activity is unknown, has no shift
                        // name, or no range with that name was added.
                        result = act.shifts.get(act.intShiftName).shifts.get(0);
                  }
            }
            return result;
      }
}
