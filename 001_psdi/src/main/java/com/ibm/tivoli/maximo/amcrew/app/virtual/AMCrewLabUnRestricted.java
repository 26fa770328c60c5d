/*
 * Holds one non-persistent labor row for crew labor assignment. When added, it fills the row's
 * organization and dates from its owner. It also exposes flags that FldAMCrewLabUnRestrictedCraft
 * reads to decide which entered values filter labor craft rate lookups. For a daily crew
 * reassignment owner, the dates come from the crew's work period for the owner's current date and
 * from the dialog in use. For a crew owner, the crew supplies its shift start. Any other owner
 * gets the current time.
 */
package com.ibm.tivoli.maximo.amcrew.app.virtual;

import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class AMCrewLabUnRestricted extends NonPersistentMbo implements AMCrewLabUnRestrictedRemote {

	boolean labPOSmatched = false;
	/**
	 * Each flag marks whether the matching entered value (labor, skill level, craft, vendor or
	 * contract) narrows the labor craft rate query and lookup built by
	 * FldAMCrewLabUnRestrictedCraft; all start false.
	 */
	private boolean validateLaborField = false;
	private boolean validateSkillLevelField = false;
	private boolean validateCraftField = false;
	private boolean validateVendorField = false;
	private boolean validateContractField = false;

	public AMCrewLabUnRestricted(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * add: Initializes the organization and the effective, end and return
	 * dates from the owner.
	 */
	public void add() throws MXException, RemoteException {

		// Default used for owners that are neither a daily reassignment nor a crew; the daily
		// branch replaces it with the shift start.
		Date effectiveDate = Calendar.getInstance().getTime();
		MboRemote owner = this.getOwner();
		if (owner != null) {

			setValue("orgid", owner.getString("orgid"));

			if (owner.isBasedOn("DAILYCREWREASSIGN")) {

				// dates depend on the dialog the owner was opened from
				Date currentDate = owner.getDate("currentdate");
				effectiveDate = getCurrentShiftStartDate(currentDate);

				String dialogID = ((DailyCrewReassign) owner).getDialogID();
				// Removing permanent labor sets only the end date, to the shift start. Removing
				// temporary labor also sets a return date 24 hours later, so a shift start of
				// 07:00 gives a return of 07:00 the next day.
				if (dialogID.equals("rempermlabor")) {

					setValue("enddate", getEffectiveDateTimeMinus(effectiveDate), 11L);
				}

				else if (dialogID.equals("remtemplabor")) {

					setValue("enddate", effectiveDate, 11L);
					setValue("returndate", getEffectiveDateTimeMinus(getReturnDate(effectiveDate)),
							11L);
				}

				else {
					setValue("effectivedate", effectiveDate, 11L);
					// Adding permanent labor leaves the end date open; other dialogs end at the
					// shift end for the same current date.
					if (!dialogID.equals("addpermlabor")) {
						setValue("enddate", getCurrentShiftEndate(currentDate), 11L);

					}

				}

				getMboValue("tolaborcode").setReadOnly(true);
			}

			else if ((owner instanceof AMCrewRemote) || (owner.isBasedOn("AMCREW")))

			{
				Date currentDate = ((AMCrewRemote) owner).getCurrentShiftStartDate(effectiveDate);
				setValue("effectivedate", currentDate, 11L);
			}

			else {

				setValue("effectivedate", effectiveDate, 11L);

			}

			// For non-interactive sessions the labor code counts as entered, so the craft field's
			// rate query and lookup filter on it.
			if (!this.getUserInfo().isInteractive()) {
				setValidateLaborField(true);
			}

		}

	}

	/**
	 * Finds the work period of the owner's first AMCREW crew whose work date equals the given
	 * date. It returns that date with its hour replaced by the period's start hour and with
	 * minutes, seconds and milliseconds cleared. With no matching period it returns the given
	 * date, or the current time when that is null. The owner's AMCREW relationship must yield a
	 * crew.
	 */
	public Date getCurrentShiftStartDate(Date effectiveDate) throws MXException, RemoteException {
		MboRemote owner = this.getOwner();

		Date currentdate = Calendar.getInstance().getTime();
		if (effectiveDate != null) {
			currentdate = effectiveDate;
		}

		GregorianCalendar g = new GregorianCalendar();
		GregorianCalendar t = new GregorianCalendar();

		MboRemote amCrew = owner.getMboSet("AMCREW").getMbo(0);
		MboSetRemote wpSet = amCrew.getMboSet("WORKPERIOD");
		String sql = "WORKDATE = :1";
		SqlFormat sqf = new SqlFormat(sql);
		sqf.setDate(1, effectiveDate);
		wpSet.setWhere(sqf.format());
		MboRemote workPeriod = wpSet.getMbo(0);
		if (workPeriod == null) {
			return currentdate;
		} else {

			/*
			 * WORKPERIOD: WORKDATE STARTTIME ENDTIME WORKTYPE This sub returns a
			 * date associated with the current time of today and the starttime
			 * found in the workperiod table for the workdate associated with
			 * the viewed crew
			 */
			Date startTime = workPeriod.getDate("starttime");
			g.setTime(currentdate);
			t.setTime(startTime);
			int hour = t.get(Calendar.HOUR_OF_DAY);
			// HOUR is the 12-hour field, so for afternoon dates the 24-hour start hour is shifted
			// down by 12: a date at 14:30 with a start of 19:00 gives hour 7 in the PM half, which
			// is 19:00 on the same day.
			if (g.get(Calendar.HOUR_OF_DAY) >= 12) {
				hour = hour - 12;
			}
			g.set(Calendar.HOUR, hour);
			g.set(Calendar.MINUTE, 0);
			g.set(Calendar.SECOND, 0);
			g.set(Calendar.MILLISECOND, 0);
		}
		return g.getTime();
	}

	/**
	 * Same work period lookup as getCurrentShiftStartDate, but it takes the period's end hour and
	 * clears minutes and seconds.
	 */
	public Date getCurrentShiftEndate(Date endDate) throws MXException, RemoteException {
		MboRemote owner = this.getOwner();

		Date currentdate = Calendar.getInstance().getTime();
		if (endDate != null) {
			currentdate = endDate;
		}

		GregorianCalendar g = new GregorianCalendar();
		GregorianCalendar t = new GregorianCalendar();

		MboRemote amCrew = owner.getMboSet("AMCREW").getMbo(0);
		MboSetRemote wpSet = amCrew.getMboSet("WORKPERIOD");
		String sql = "WORKDATE = :1";
		SqlFormat sqf = new SqlFormat(sql);
		sqf.setDate(1, endDate);
		wpSet.setWhere(sqf.format());
		MboRemote workPeriod = wpSet.getMbo(0);
		if (workPeriod == null) {
			return currentdate;
		} else {
			/*
			 * WORKPERIOD: WORKDATE STARTTIME ENDTIME WORKTYPE This sub returns
			 * a date associated with the current time of today and the
			 * endtime found in the workperiod table for the workdate
			 * associated with the viewed crew
			 */
			Date endTime = workPeriod.getDate("endtime");
			g.setTime(currentdate);
			t.setTime(endTime);
			int hour = t.get(Calendar.HOUR_OF_DAY);
			if (g.get(Calendar.HOUR_OF_DAY) >= 12) {
				hour = hour - 12;
			}
			g.set(Calendar.HOUR, hour);
			g.set(Calendar.MINUTE, 0);
			g.set(Calendar.SECOND, 0);
		}
		return g.getTime();

	}

	public Date getEffectiveDateTimeMinus(Date effectivedate) throws MXException, RemoteException {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(effectivedate);

		effectivedate = calendar.getTime();
		return effectivedate;
	}

	/**
	 * Adds 24 hours to the given date; add uses it for the return date of temporarily removed
	 * labor.
	 */
	public Date getReturnDate(Date effectivedate) throws MXException, RemoteException {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(effectivedate);
		calendar.add(Calendar.HOUR, 24);
		effectivedate = calendar.getTime();
		return effectivedate;
	}

	public boolean getLaborPositionMatched() {
		return labPOSmatched;
	}

	public void setLaborPositionMatched(boolean pos) {
		labPOSmatched = pos;
	}

	public Date getEndDateTimePlus(Date enddate) throws MXException, RemoteException {

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(enddate);

		enddate = calendar.getTime();
		return enddate;
	}

	public void setValidateLaborField(boolean val) {
		validateLaborField = val;
	}

	public boolean getValidateLaborField() {
		return validateLaborField;
	}

	public void setValidateCraftField(boolean val) {
		validateCraftField = val;
	}

	public boolean getValidateCraftField() {
		return validateCraftField;
	}

	public void setValidateSkillLevelField(boolean val) {
		validateSkillLevelField = val;
	}

	public boolean getValidateSkillLevelField() {
		return validateSkillLevelField;
	}

	public void setValidateVendorField(boolean val) {
		validateVendorField = val;
	}

	public boolean getValidateVendorField() {
		return validateVendorField;
	}

	public void setValidateContractField(boolean val) {
		validateContractField = val;
	}

	public boolean getValidateContractField() {
		return validateContractField;
	}

}
