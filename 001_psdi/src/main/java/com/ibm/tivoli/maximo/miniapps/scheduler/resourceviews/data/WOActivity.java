package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.util.DateRange;

import ilog.views.util.time.IlvCalendarUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import psdi.app.common.DateUtility;
import psdi.security.UserInfo;
import psdi.server.MXServer;

/**
 * Represents a work order activity and the shifts that overlap its period.
 */
public class WOActivity implements Comparable<WOActivity>
{
   // false: trim each added shift so it does not overlap the shifts already added.
   // true: keep added shifts as they are, even if they overlap.
   boolean useOverlappingShifts = false;

   // the multiple date ranges for respective activity
   private ArrayList<Shift> overlappingShifts = new ArrayList<Shift>();

   public DateRange period;
   public DateRange intShiftPeriod;

   double hours;
   double resource_qty;
   boolean interruptible;
   String intShift;

   public WOActivity(Date activityStartDate, Date activityEndDate, double hours, double resource_qty, boolean interruptibleFlag, boolean useOverlappingShifts, String intShift)
   {
      period = new DateRange(activityStartDate, activityEndDate);
      this.hours = hours;
      this.resource_qty = resource_qty;
      this.interruptible = interruptibleFlag;
      this.useOverlappingShifts = useOverlappingShifts;
      this.intShift = intShift;
   }
   
   public WOActivity(Date activityStartDate, Date activityEndDate, double hours, double resource_qty, boolean interruptibleFlag, boolean useOverlappingShifts, Date intShiftStartTime, Date intShiftEndTime, String intShift)
   {
      this(activityStartDate, activityEndDate, hours, resource_qty, interruptibleFlag, useOverlappingShifts, intShift);
      // The period runs from the shift start time to the activity end, not to intShiftEndTime.
      intShiftPeriod = new DateRange(intShiftStartTime, activityEndDate);
   }
   
   public boolean getInterruptible(){
         return interruptible;
   }

   /**
    * @return the Activity's Start Date
    */
   public Date getActivityStartDate()
   {
      return period.getStart();
   }

   public void setActivityStartDate(java.util.Date activityStartDate) 
   {
	   this.period.setStart(activityStartDate);
   }
   
   /**
    * @return the Activity's End Date
    */
   public Date getActivityEndDate()
   {
      return period.getEnd();
   }

   public void setActivityEndDate(java.util.Date activityEndDate) 
   {
	   this.period.setEnd(activityEndDate);
   }

   /**
    * This method get the Activity fraction which falls in shift date range.
    * @param shiftStartDate - Shift Start date.
    * @param userInfo - UserInfo object
    * @return The activity fraction.
    */
   public double getHoursInShift(Date shiftStartDate, UserInfo userInfo, IMXGanttModel model)
   {
	   double mins = 0.0;
	   if (shiftStartDate == null) return mins;
	   
	   for (Shift shift : overlappingShifts)
	   {
		   if (shift.getShiftStartDate().equals(shiftStartDate))
		   {
			   mins = getFractionOverlap(shiftStartDate, userInfo, model);
			   break;
		   }
	   }
	   
	   return mins;
   }
   
   /**
    * This Method adds the shift date range which is overlapping with activity
    * period.
    * @param shift - The Shift
    */
   public void addOverlappingShifts(Shift shift)
   {
	   // prevent adding overlapped shift
	   if (useOverlappingShifts == false) {
		   // Each existing shift can move the start forward or the end back; a shift fully covered
		   // ends with start not before end and is dropped below.
		   for (Shift existingShift : overlappingShifts) {
			   if (isOverlapingShift(shift, existingShift)) {
				   if (shift.getShiftStartDate().after(existingShift.shiftStartDate) || 
					   shift.getShiftStartDate().equals(existingShift.shiftStartDate))
				   {
					   // A shift starting at or after the existing start is pushed to begin where
					   // that one ends.
					   shift.shiftStartDate = existingShift.getShiftEndDate();
					}
				   
				   // This test sees the start already moved above, so both trims can hit the same
				   // shift.
				   if (shift.getShiftStartDate().before(existingShift.shiftStartDate) || 
					   shift.getShiftStartDate().equals(existingShift.shiftStartDate))
				   {
					   shift.shiftEndDate = existingShift.getShiftStartDate();
				   }
			   }
		   }
	   }

	   // Empty or inverted ranges are never stored.
	   if (shift.getShiftStartDate().before(shift.getShiftEndDate())) {
		   overlappingShifts.add(shift);
	   }
   }

   /**
    * @return the multiple shift count which overlaps with the activity period
    */
   public int getOverlappingShiftsCount()
   {
      return overlappingShifts.size();
   }

   
   /**
    * Returns the earliest stored shift starting strictly after date, or null if none does.
    */
   public Shift getClosestShiftStart(Date date)
   {
      Shift closestShift = null;
      
      for (Shift shift : overlappingShifts)
      {
         if (date.before(shift.getShiftStartDate()))
         {
            if (closestShift == null)
            {
               closestShift = shift;
            }
            
            Date shiftStart = IlvCalendarUtil.min(closestShift.getShiftStartDate(), shift.getShiftStartDate());
            if (shiftStart.compareTo(shift.getShiftStartDate()) == 0)
            {
               closestShift = shift;
            }
         }
      }
      
      return closestShift;
   }
  
   /**
      * This Method checks whether two shifts overlap each other.
      * @param shift1 - Shift
      * @param shift2 - Shift
      * @return True (Shifts are overlapping) otherwise False
      */
   private boolean isOverlapingShift(Shift shift1, Shift shift2)
   {
      // Ranges that only touch at an end point do not count as overlapping.
      if (shift1.getShiftStartDate().before(shift2.getShiftEndDate()) && 
            shift1.getShiftEndDate().after(shift2.getShiftStartDate()))
      {
         return true;
      }

      return false;
   }

   /**
    * This Method used compare its getActivityStartDate().
    * @param obj the other activity.
    * @return int returns 0,-1,1.
    */
   public int compareTo(WOActivity obj)
   {
      return this.getActivityStartDate().compareTo(obj.getActivityStartDate());
   }
   
   public ArrayList<Shift> getShifts(Date shiftStartDate)
   {
      ArrayList<Shift> shifts = new ArrayList<Shift>();
      for (int i = 0; i < overlappingShifts.size(); i++) {
         if (overlappingShifts.get(i).getShiftStartDate().equals(shiftStartDate)) {
            shifts.add(overlappingShifts.get(i));
         }
      }
      return shifts;
   }
   


	private boolean getLaborHoursConfiguration() {
		boolean spreadHoursAcrossTask;
		try {
			// A RemoteException leaves hours spread off.
			String propertyVal = MXServer.getMXServer().getProperty("skd.laborHours.spreadAcrossTask");
			spreadHoursAcrossTask = MXPropertyUtil.getBoolean(propertyVal);
		} catch (RemoteException e) {
			spreadHoursAcrossTask = false;
		}
		return spreadHoursAcrossTask;
	}

	/**
	 * Gives the activity minutes, scaled by resource quantity, that fall in the shift starting at
	 * shiftStartDate. Example: 4 hours with 2 resources gives 480 minutes to share out in stored
	 * order.
	 */
	public double getFractionOverlap(Date shiftStartDate, UserInfo userInfo, IMXGanttModel model) {
		
		boolean spreadHoursAcrossTask = getLaborHoursConfiguration(); 

		// the local overlappingShifts leaves out the shifts that overlap but should not be considered because they are outside the interruptible times 
		ArrayList<Shift> overlappingShifts = new ArrayList<Shift>();
		if (this.overlappingShifts.size() > 0) {
			for (int i=0; i<this.overlappingShifts.size(); i++) {
				Shift currentShiftDateRange = this.overlappingShifts.get(i);
				
				boolean canDo = true;
				
				// An interruptible activity with a full intShiftPeriod keeps a shift only if it
				// ends at the period's end time or starts at its start time; compareTime compares
				// times of day.
				if (interruptible && // this activity is interruptible and it is limited to only one shift, we do not account for time if segment of this shift is not end of start of the activity 
					intShiftPeriod != null &&  intShiftPeriod.getStart() != null && intShiftPeriod.getEnd() != null && // valid dates for this object 
					DateUtility.compareTime(intShiftPeriod.getEnd(), currentShiftDateRange.getShiftEndDate()) != 0 && DateUtility.compareTime(intShiftPeriod.getStart(), currentShiftDateRange.getShiftStartDate()) != 0) {
					canDo = false;
				}
				
				if (canDo) {
					overlappingShifts.add(currentShiftDateRange); 
				}
			}
		}

			Shift shiftStart = null;
			// Map to strore the Fraction for respecive shifts
			HashMap<Shift, Double> shiftFractionMap = new HashMap<Shift, Double>();

			// Get Activity duration in minutes.
			double activityInMin = hours * resource_qty * Double.valueOf(60.0);

			Date actStartDate = getActivityStartDate();
			Date actEndDate = getActivityEndDate();

			SKDActivityDuration activityDuration = null;
			double totalWorkingHours = 0;
			try {
				UserInfo systemUser = MXServer.getMXServer().getSystemUserInfo();
				activityDuration = new SKDActivityDuration(systemUser, model);
				// With a shift name, total working hours are counted for that shift only.
				if (intShift != null) {
					totalWorkingHours = activityDuration.getWorkingHoursBetweenStartAndEndDatesForShift(intShift, actStartDate, actEndDate);
				}
				else {
					totalWorkingHours = activityDuration.getWorkingHoursBetweenStartAndEndDates(actStartDate, actEndDate);
				}
			} catch (Exception e) {
				// Any failure building the duration helper makes the result 0.
				return 0.0;
			}
			if (overlappingShifts.size() > 0) {
				// overlappingShifts is attached to the activity when it is created, thro the addOverlappingShifts function
				for (int i = 0; i < overlappingShifts.size(); i++) {
					double shiftFraction = 0;// Value 0 means Fractions not
												// available.

					Shift currentShiftDateRange = overlappingShifts.get(i);
               Date startDate = DateUtility.getMaxDate(actStartDate, currentShiftDateRange.getShiftStartDate());
					
					Date endDate = null;
          		   // An activity ending at or before this shift's start takes the whole shift as
          		   // its end.
          		   if(actEndDate.before(currentShiftDateRange.getShiftStartDate()) || actEndDate.compareTo(currentShiftDateRange.getShiftStartDate()) == 0){
          			   endDate = currentShiftDateRange.getShiftEndDate();
                  } else {
                	  endDate = DateUtility.getMinDate(actEndDate, currentShiftDateRange.getShiftEndDate());// For loop shifts
                  }

            		double diffInMin = DateUtility.durationBetweenTwoDates(startDate, endDate) * 60;

					// a negative span gives the activity no time in any shift
					if (diffInMin < 0) {
						// One negative span makes the result 0 for every shift, not just this one.
						return 0.0;
					}

					double currentFraction = 1;

					if (spreadHoursAcrossTask) {
						double currentShiftWorkingHours = 0;
						try {
							currentShiftWorkingHours = activityDuration.getWorkingHoursBetweenStartAndEndDates(startDate, endDate);
						} catch (Exception e) {
							return 0.0;
						}
						// Both branches are the same: minutes become hours * 60 scaled by this
						// shift's share of working hours. A zero total gives a non-finite
						// fraction.
						if (interruptible) {
							currentFraction = currentShiftWorkingHours/totalWorkingHours;
							diffInMin = hours * 60;
						}
						else {
							currentFraction = currentShiftWorkingHours/totalWorkingHours;
							diffInMin = hours * 60;
						}
					}

					// Example: 120 minutes at fraction 0.5 with 2 resources gives 120.
					double diffInMinWithLaborResourceQty = (diffInMin * currentFraction) * resource_qty;

					// Capped at the minutes still left to share.
					if (activityInMin >= diffInMinWithLaborResourceQty) {
						shiftFraction = diffInMinWithLaborResourceQty;// Fraction
																		// Value.
					} else {
						shiftFraction = activityInMin;
					}
					
					if (overlappingShifts.size() == 1)
					{
						// with a single shift, all of the activity minutes are allocated to it
						shiftFraction = activityInMin;
					}
					else
					{
						// update the remaining activity hours
						activityInMin = activityInMin - diffInMinWithLaborResourceQty;
					}
					
					if(currentShiftDateRange.getShiftStartDate().equals(shiftStartDate)) {                 
						shiftStart = currentShiftDateRange;         
					}

					shiftFractionMap.put(currentShiftDateRange, shiftFraction > 0 ? shiftFraction : 0);
				}

				// shiftStart stays null when no shift matches, and a null key is never stored, so
				// the result is 0.
				if (shiftFractionMap.containsKey(shiftStart)) { 
					return shiftFractionMap.get(shiftStart);     
				} else {     
					return 0;     
				}
			} 
			return 0;
   }

   
}
