/*
 * Models one position requirement of a crew, with its crew and organization taken from the owning
 * crew record when it is added. Deletion is blocked while crew labor or labor transactions use the
 * position. Otherwise it may ask the interactive user before deleting, then deletes or restores
 * the qualifications for the position and adjusts their quantities. setRequirementStatus selects
 * the crew labor active at the shift start or end, and sortLaborWithModAvail splits those records
 * around non-work availability and sorts them. setStatusFromAssignedLabor walks the sorted list to
 * derive a coverage status and writes it to requirementstatus.
 */
package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import psdi.app.labor.LabTransSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXMath;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class AMCrewLabPos extends Mbo implements AMCrewLabPosRemote {

	/**
	 * Used only for the debug listing of the sorted labor at the end of sortLaborWithModAvail.
	 */
	private static MXLogger logger = MXLoggerFactory
			.getLogger("maximo.amcrew");

	/**
	 * Set to false only while setStatusFromAssignedLabor writes requirementstatus, and set back to
	 * true right after that write.
	 */
	protected boolean initrequirementstatus = true;

	/**
	 * AMCrewLabPos constructor.
	 * 
	 * @param ms
	 * @exception java.rmi.RemoteException
	 *                The exception description.
	 */
	public AMCrewLabPos(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Initialize the record. call the super if you override this method. Called
	 * by the MboSet after the Mbo is created
	 */
	public void init() throws MXException {
		super.init();
		// Records just created stay editable; only records loaded from the database get the
		// read-only flags.
		if (!this.toBeAdded()) {
			String readOnly[] = { "position", "craft", "skilllevel", "vendor",
					"CONTRACTNUM" };
			// Once saved, the requirement fields cannot be edited; READONLY is applied to all of
			// them.
			this.setFieldFlag(readOnly, READONLY, true);
		}
	}

	/**
	 * Sets the crew and organization from the owning crew.
	 */

	public void add() throws MXException, RemoteException {
		// When there is no owner, amcrew and orgid are left unset.
		MboRemote crew = getOwner();
		if (crew != null) {
			setValue("amcrew", crew.getString("amcrew"), 11L);
			setValue("orgid", crew.getString("orgid"), 11L);
		}
	}

	/**
	 * Method canDelete
	 * This method is used to validate if this object can be deleted.
	 * 
	 * @throws MXException,
	 *             RemoteException
	 * 
	 */
	public void canDelete() throws MXException, RemoteException {
		MboRemote owner = getOwner();

		// A position-less record skips both usage checks and goes straight to the standard delete
		// validation.
		if (!isNull("position")) {

			MboSetRemote laborAssigned = getMboSet("$AMCREWLABORPOS", "AMCREWLABOR", "");
			// Selects this crew's labor for this position in a separate set, so the owner's crew
			// labor set is not narrowed.
			laborAssigned.setWhere(new SqlFormat(this, "amcrew = :amcrew and orgid = :orgid and position = :position").format());
			laborAssigned.reset();
			if (laborAssigned.count() > 0) {
				throw new MXApplicationException("amcrew","deletelaborpos_laborassigned");
			}

			// Any labor transaction with this position, from the LABTRANS set filtered as below,
			// blocks deletion.
			LabTransSetRemote labTrans = (LabTransSetRemote) this.getMboSet("LABTRANS");
			labTrans.setWhere(new SqlFormat(this, "position = :position").format());
			labTrans.reset();
			if (labTrans.count() > 0) {
				throw new MXApplicationException("amcrew", "deletelaborpos_workorder");
			}
		}

		super.canDelete();

	}

	/**
	 * This method deletes this and any associated qualifications.
	 * 
	 * @throws MXException
	 *             , RemoteException
	 * 
	 */
	public void delete(long accessModifier) throws MXException, RemoteException {

		// Unlike add, there is no null check, so this must run under an owning crew.
		MboRemote owner = getOwner();
		AMCrewQualSetRemote quals = (AMCrewQualSetRemote) owner.getMboSet("AMCREWQUAL");

		// Am I about to orphan a qualification by deleting this position
		if (quals.findByPosition(this.getString("position")) != null
				|| quals.findByQuantity(getThisMboSet().count()) != null) {

			// Reached when a qualification names this position, or has a quantity equal to the
			// current position count. Non-interactive sessions skip the question and the delete
			// goes ahead.
			UserInfo userInfo = getUserInfo();

			if (userInfo.isInteractive()) {
				int userInput = MXApplicationYesNoCancelException
						.getUserInput("CrewQualCraftDelete", MXServer
								.getMXServer(), userInfo);

				// A -1 result throws the exception carrying the CrewQualCraftDelete question, a 4
				// result returns with nothing deleted, and any other result continues with the
				// delete.
				switch (userInput) {
				case -1:
					throw new MXApplicationYesNoCancelException(
							"CrewQualCraftDelete", "amcrew", "deletecraft");
				case 4:
					return;
				default:
				}
			}
		}

		super.delete(accessModifier);

		// Cleanup runs only if the standard delete really marked this record, so qualifications
		// are not removed for a delete that did not take effect.
		if (this.toBeDeleted()) {
			deleteAssociatedQuals(this.getString("position"));
			adjustQualQuantities();
		}

	}

	/**
	 * Method skipCopyField Description Specifies whether a field should be
	 * skipped when doing a copy
	 * 
	 */

	protected boolean skipCopyField(MboValueInfo mvi)
			throws RemoteException, MXException {
		// AMCREW is not copied; add fills it from the owning crew instead.
		if ("AMCREW".equals(mvi.getName())) {
			return true;
		} else {
			return false;
		}
	}

    /**
	 * Undeletes this position and its associated qualifications.
	 * 
	 * @exception MXException,
	 *                RemoteException
	 */

	public void undelete() throws MXException, RemoteException {
		// Qualifications are restored only after this record itself is undeleted, and only those
		// matching its position.
		super.undelete();
		undeleteAssociatedQuals();
	}

	/**
	 * @return void, loop thru to delete AMCrewQual crew, labor
	 * @exception MXException,
	 *                RemoteException
	 */

	public void deleteAssociatedQuals(String position) throws RemoteException,
			MXException {

		// A null or empty position deletes nothing.
		if (position != null && !"".equals(position)) {
			MboRemote owner = getOwner();

			MboSetRemote quals = owner.getMboSet("AMCREWQUAL");

			for (int i = 0; i < quals.count(); i++) {
				MboRemote qual = quals.getMbo(i);
				if (position.equals(qual.getString("position"))) {
					// The match is exact and case-sensitive, unlike the case-insensitive
					// comparisons in setStatusFromAssignedLabor.
					qual.delete(11L);
				}
			}

		}

	}

	/**
	 * @return void, loop thru to delete AMCrewLabor for this crew - pos
	 * @exception MXException,
	 *                RemoteException
	 */

	public void deleteAssociatedLabor(String position) throws RemoteException,
			MXException {

		// Same matching rule as deleteAssociatedQuals, but the owner's crew labor records are
		// deleted with the plain delete call.
		if (position != null && !"".equals(position)) {
			MboRemote owner = getOwner();

			MboSetRemote quals = owner.getMboSet("AMCREWLABOR");

			for (int i = 0; i < quals.count(); i++) {
				MboRemote qual = quals.getMbo(i);
				if (position.equals(qual.getString("position"))) {
					qual.delete();
				}
			}

		}

	}

	/**
	 * @return void, loop thru to undelete AMCrewQual crew, pos
	 * @exception MXException,
	 *                RemoteException
	 */

	protected void undeleteAssociatedQuals() throws RemoteException,
			MXException {
		// A record without a position has no qualifications tied to it by position.
		if (this.isNull("position"))
			return;

		String position = this.getString("position");

		MboRemote owner = getOwner();

		MboSetRemote quals = owner.getMboSet("AMCREWQUAL");

		for (int i = 0; i < quals.count(); i++) {
			MboRemote qual = quals.getMbo(i);
			if (position.equals(qual.getString("position"))) {
				qual.undelete();
			}
		}

	}

	protected void adjustQualQuantities() throws RemoteException, MXException {
		MboRemote owner = getOwner();

		AMCrewQualSet quals = (AMCrewQualSet) owner.getMboSet("AMCREWQUAL");
		// Passes the position count that count(16) returns, so qualification quantities follow the
		// number of positions left.
		quals.adjustQualQuantities(getThisMboSet().count(16));

	}

	/**
	 * crewDate is not used in the query; it is passed on for the availability checks.
	 */
	public void setRequirementStatus(String amcrew, String orgid,
			Date crewShiftStart, Date crewShiftEnd, Date crewDate)
			throws MXException, RemoteException {

		String position = this.getString("position");

		// Selects labor active at the shift start or at the shift end; :4 is bound once and used
		// twice. For an 08:00–16:00 shift, a record running 10:00–14:00 is active at neither
		// point, so it is not selected.
		SqlFormat sqlf = new SqlFormat(
				"amcrew=:1 and orgid=:2 and position=:3 and ((effectivedate<=:4 and (enddate>=:4 or enddate is null) or (effectivedate<=:5 and (enddate>=:5 or enddate is null))))");

		sqlf.setObject(1, "AMCREWLABOR", "AMCREW", amcrew);
		sqlf.setObject(2, "AMCREWLABOR", "orgid", orgid);
		sqlf.setObject(3, "AMCREWLABOR", "position", position);
		sqlf.setTimestamp(4, crewShiftStart);
		sqlf.setTimestamp(5, crewShiftEnd);
		// The set name embeds every query key and both shift dates, so each distinct shift query
		// gets its own named set.
		MboSet laborSet = (MboSet) getMboSet("$_" + amcrew + orgid + position
				+ crewShiftStart + crewShiftEnd, "AMCREWLABOR", sqlf.format());
		// This order is replaced before any row is read in setStatusFromAssignedLabor.
		laborSet.setOrderBy("effectivedate asc");
		setStatusFromAssignedLabor(laborSet, crewShiftStart, crewShiftEnd,
				crewDate);
	}

	/**
	 * Called from setRequirementStatus.
	 * 
	 * laborSet is the set of the associated AMCREWLABOR records for this
	 * AMCREWLAB record.
	 * 
	 */
	public void setStatusFromAssignedLabor(MboSet laborSet, Date crewShiftStart,
			Date crewShiftEnd, Date crewDate) throws MXException,
			RemoteException {

		// Sets based on any other object leave requirementstatus unchanged.
		if (laborSet.isBasedOn("AMCREWLABOR")) {
			laborSet.setOrderBy("effectivedate desc, enddate asc");
            // The reset makes the new order apply before sortLaborWithModAvail reads the rows; the
            // final order still comes from sorting the LaborStatusCompare list.
            laborSet.reset();

			List<LaborStatusCompare> laborList = sortLaborWithModAvail(laborSet,
					crewDate);

			String notAssignedStatus = "NOT ASSIGNED";
			String okStatus = "OK";
			String multipleStatus = "MULTIPLE";
			String notMeetStatus = "REQ NOT MET";
			String notAvailableStatus = "NOT AVAILABLE";

			// With an empty list the loop never runs and the status stays NOT ASSIGNED.
			String status = notAssignedStatus;
			int i = 0;
			Mbo labor = null;
			Mbo previousLabor = null;
			Date preDoubleEndDate = null;
            Date latestDoubleEndDate = null;
			boolean foundDifferentLaborRequirement = false;
			boolean foundNotAvailable = false;
			boolean hasBeenDouble = false;

			Iterator iter = laborList.iterator();
			while (iter.hasNext()) {
				labor = (Mbo) LaborStatusCompare.laborOf((LaborStatusCompare) iter.next());

				// Each pass turns NOT ASSIGNED back into OK, so a NOT ASSIGNED set later in a pass
				// without a break only survives if that record is the last one.
				if (status.equalsIgnoreCase(notAssignedStatus)) {
					status = okStatus;
				}

				// Sticky: once any record differs in position, craft, skill level or vendor
				// (case-insensitive), this stays true unless the one-minute chain rule below
				// clears it.
				foundDifferentLaborRequirement = foundDifferentLaborRequirement ||
				!labor.getString("position").equalsIgnoreCase(this.getString("position")) ||
				!labor.getString("craft").equalsIgnoreCase(this.getString("craft")) ||
				!labor.getString("skilllevel").equalsIgnoreCase(this.getString("skilllevel")) ||!labor.getString("vendor").equalsIgnoreCase(this.getString("vendor"));

				// Any record with zero available hours over the shift marks the requirement as
				// possibly not available.
				double availHrs = ((AMCrewLabor)labor).findAvailableTime(crewShiftStart, crewShiftEnd, crewShiftStart);
				if(availHrs == 0) {
					foundNotAvailable = true;
				}
				// Converts the shift length from milliseconds to hours, e.g. 28,800,000 ms gives
				// 8.0 hours. A non-positive length stays in milliseconds, so then only zero
				// availability sets the flag.
				double shiftDuration = MXMath.subtract(crewShiftEnd.getTime(), crewShiftStart.getTime());
				if(MXMath.compareTo(shiftDuration, 0) > 0) {
					double seconds = MXMath.divide(shiftDuration, 1000);
					double minutes = MXMath.divide(seconds, 60);
					shiftDuration = MXMath.divide(minutes, 60);
				}
				if(availHrs == 0 || availHrs < shiftDuration) {
					foundNotAvailable = true;
				}


				Date laborEffectiveDate = labor.getDate("effectiveDate");
				Date laborEndDate = labor.getDate("enddate");

				// The difference is previous end minus this start, in minutes: a previous end of
				// 12:00 and a start of 12:01 give -1, and a start of 12:05 gives -5.
				Date previousLaborEndDate = null;
                double timeDifferenceFromPreviousEndDate = 0;
				if (previousLabor != null) {
					previousLaborEndDate = previousLabor.getDate("enddate");
					if(previousLaborEndDate != null) {
						timeDifferenceFromPreviousEndDate = this.findTimeDifferenceInMinutes(previousLaborEndDate, laborEffectiveDate);
					} else {
						timeDifferenceFromPreviousEndDate = 0;
					}
					// previous labor overlaps this one
					if (previousLaborEndDate == null || !previousLaborEndDate.before(labor.getDate("effectivedate"))) {
						// An open-ended previous record, or one ending at or after this start,
						// counts as an overlap, and its end is kept as the pre-overlap end.
						hasBeenDouble = true;
						preDoubleEndDate = previousLaborEndDate;

		        		// Tracks the latest end among overlapping records; a null end can replace
		        		// this only while it is still null.
		        		if(latestDoubleEndDate == null || (laborEndDate != null && latestDoubleEndDate.before(laborEndDate))) {
		        			latestDoubleEndDate = laborEndDate;
		        		}
                    }

					//labor ends before crewshiftend
					if(laborEndDate != null && laborEndDate.before(crewShiftEnd) && (latestDoubleEndDate == null || latestDoubleEndDate.before(crewShiftEnd))) {
                        // The shift end is not reached by this record or by any overlapping
                        // record.
                        status = notAssignedStatus;
                    }
					//labor does not continue into shift
					if(laborEndDate != null && previousLaborEndDate != null
							&& previousLaborEndDate.before(laborEffectiveDate) &&
							(MXMath.compareTo(timeDifferenceFromPreviousEndDate, -1) < 0 ||
                                (preDoubleEndDate != null && MXMath.compareTo(this.findTimeDifferenceInMinutes(preDoubleEndDate, laborEffectiveDate), 1) > 0)) )
                    {
						// A gap of more than one minute after the previous record ends the walk.
						// It is NOT ASSIGNED, or REQ NOT MET if an overlap was already seen.
						status = notAssignedStatus;
						if(hasBeenDouble) {
							status = notMeetStatus;
						}
						break;
					}

					// labor starts one minute after the earlier end and lasts through the shift end
					if(preDoubleEndDate != null) {
		        		// A difference of exactly -1 means this record starts one minute after the
		        		// earlier end. If it also runs through the shift end, it completes the
		        		// chain, clears the mismatch flag and becomes the new chain end.
		        		double previousGoodEndDifference = this.findTimeDifferenceInMinutes(preDoubleEndDate, laborEffectiveDate);
                    	if(preDoubleEndDate != null && MXMath.compareTo(previousGoodEndDifference, -1) == 0 && (laborEndDate == null || !laborEndDate.before(crewShiftEnd))) {
                    			foundDifferentLaborRequirement = false;
                    			preDoubleEndDate = laborEndDate;
                    	 }
					}

					} else {
					/*
					 * The first labor record must start no later than the shift start
					 */
                    if (laborEffectiveDate.after(crewShiftStart)) {
	                        // The first record starts after the shift start, so the start is
	                        // uncovered and the walk stops.
	                        status = notAssignedStatus;
	                        break;
	                    }
					
						if (laborEndDate != null && laborEndDate.before(crewShiftEnd)) {

							// The walk continues here, so a following record can set the status
							// back to OK at the top of the loop.
							status = notAssignedStatus;

						}

					}
				if(!hasBeenDouble) {
					// Until an overlap is seen, the pre-overlap end tracks the latest record's
					// end.
					preDoubleEndDate = laborEndDate;
				}
                previousLabor = labor;

				i++;
			}

			// Full coverage with any overlap is reported as MULTIPLE rather than OK.
			if (status.equalsIgnoreCase(okStatus) && hasBeenDouble) {
				status = multipleStatus;
			}
			// Mismatched fields turn OK into REQ NOT MET; NOT ASSIGNED and MULTIPLE are left as
			// they are.
			if (!status.equalsIgnoreCase(notAssignedStatus)
					&& !status.equalsIgnoreCase(multipleStatus)
					&& foundDifferentLaborRequirement) {
				status = notMeetStatus;
			}
			// Since && binds tighter than ||, the status becomes NOT AVAILABLE either for an
			// assigned status with a zero or short availability and no overlap, or whenever the
			// last record's person fails isLaborShiftFromCrew, even when NOT ASSIGNED.
			if (labor != null && (!status.equalsIgnoreCase(notAssignedStatus) &&
					(foundNotAvailable && !hasBeenDouble) ||
					!isLaborShiftFromCrew(labor, crewShiftStart, crewShiftEnd, crewDate))) {
				status = notAvailableStatus;
			}
			this.initrequirementstatus = false;
			// The internal status is stored as the external value of the CREWASSIGNSTA domain.
			setValue(
					"requirementstatus",
					getTranslator().toExternalDefaultValue("CREWASSIGNSTA",
							status, this), 11L);
			this.initrequirementstatus = true;
		}
	}

	/**
	 * Method isLaborShiftFromCrew
	 * Checks whether the labor's person works the crew's calendar and shift
	 * and has no non-work availability on the crew date outside the shift start.
	 *
	 * @param  crewLabor
	 * @param  crewShiftStart
	 * @param  crewShiftEnd
	 * @param  crewDate
	 *
	 * @throws RemoteException
	 * @throws MXException
	 */
	private boolean isLaborShiftFromCrew(Mbo crewLabor, Date crewShiftStart, Date crewShiftEnd, Date crewDate) throws RemoteException, MXException {

		String crewCal = this.getOwner().getString("calnum");
		String crewShift = this.getOwner().getString("shiftnum");
		// Takes the first person calendar record of the first labor record; the labor lookup must
		// return a record here.
		MboSet personSet = (MboSet)crewLabor.getMboSet("labor").getMbo(0).getMboSet("personcal");
		Mbo person = ((Mbo)personSet.getMbo(0));

		if(person != null) {

			String personCal = person.getString("calnum");
			String personShift = person.getString("shiftnum");

			// All four values must be non-empty, and calendar and shift must match the crew's,
			// ignoring case.
			if(personCal != null && personCal.length() > 0 && personShift != null && personShift.length() > 0
			   && crewCal != null && crewCal.length() > 0 && crewShift != null && crewShift.length() > 0 &&
				   crewCal.equalsIgnoreCase(personCal) && crewShift.equalsIgnoreCase(personShift)) {

				// Non-work availability rows for the person on the crew date whose time window
				// does not contain the shift start.
				SqlFormat sqlf = new SqlFormat(
				"personid=:1 and workdate=:2 and :3 not between starttime and endtime and reasoncode in (select value from synonymdomain where domainid='RSNCODE' and maxvalue='NON-WORK')");
				sqlf.setObject(1, "MODAVAIL", "PERSONID", person
						.getString("personid"));
				sqlf.setDate(2, crewDate);
				sqlf.setTime(3, crewShiftStart);

				MboSet modAvailSet = (MboSet) person.getMboSet(
						"$modavail" + person.getString("personid"), "MODAVAIL",
						sqlf.format());

				// True only when those rows add up to zero work hours.
				return (modAvailSet.sum("workhours") == 0);
			}
		}
		// No person calendar, or a calendar or shift that differs from the crew's, counts as not
		// working the crew's shift.
		return false;
	}

  /**
   * Returns date1 minus date2 in fractional minutes; the result is negative when date1 is earlier.
   */
  private double findTimeDifferenceInMinutes(Date date1, Date date2) {
    double milliSeconds = MXMath.subtract(date1.getTime(), date2.getTime());

    double seconds = MXMath.divide(milliSeconds, 1000);
    double minutes = MXMath.divide(seconds, 60);

    return minutes;
  }




	/**
	 * Walks the set in its current order and adds split copies around each non-work absence, plus
	 * the original unless an absence covers it. It then sorts everything by LaborStatusCompare's
	 * ordering.
	 */
	public ArrayList<LaborStatusCompare> sortLaborWithModAvail(MboSet laborSet, Date crewDate) throws RemoteException, MXException {
		ArrayList<LaborStatusCompare> returnList = new ArrayList<LaborStatusCompare>();
		int i = 0;
		Mbo labor = null;

		Calendar workCal = new GregorianCalendar();
		workCal.setTime(crewDate);

		while ((labor = (Mbo) laborSet.getMbo(i)) != null) {

			// create an empty MboSet to hold the modified labor copies
			SqlFormat sqlfLabor = new SqlFormat("1=2");

			// The 1=2 condition matches no rows, so the set holds only the copies added below.
			MboSet modifiedLaborSet = (MboSet) labor.getMboSet("$newLaborSet" + crewDate, "amcrewlabor", sqlfLabor.format());

			modifiedLaborSet.setFlag(8L, true);

			SqlFormat sqlf = new SqlFormat(
					"personid in (select personid from labor where laborcode = :1 and orgid = :2) and reasoncode in ( select value from synonymdomain where domainid='RSNCODE' and maxvalue='NON-WORK') and workdate=:3");

			sqlf.setObject(1, "labor", "laborcode", labor.getString("laborcode"));
			sqlf.setObject(2, "labor", "orgid", labor.getString("orgid"));
			// The absence rows are looked up on the labor's effective date, but their times are
			// placed on crewDate below.
			sqlf.setDate(3, labor.getDate("effectivedate"));

			MboSet modAvailSet = (MboSet) labor.getMboSet("$modavail_" + labor.getString("laborcode") + labor.getString("orgid") + labor.getDate("effectivedate"), "MODAVAIL", sqlf.format());

			modAvailSet.setOrderBy("starttime asc, endtime desc");

			Mbo modAvail = null;

			boolean addOrigLabor = true;
			int j = 0;

			modAvailSet.getCompleteWhere();

			while((modAvail = (Mbo)modAvailSet.getMbo(j)) != null) {

				MboRemote laborCopy = modifiedLaborSet.add();

				/*Need to copy amcrewlabor for modified labor*/
				String attr[] = {"laborcode", "orgid", "EFFECTIVEDATE", "enddate", "position", "craft", "skilllevel", "vendor", "contractnum", "amcrew"};
				laborCopy.copyValue(labor, attr, attr, 11L);

				Calendar effectiveCal = new GregorianCalendar();
				effectiveCal.setTime(crewDate);
				Calendar startCal = new GregorianCalendar();
				startCal.setTime(modAvail.getDate("starttime"));
				// Keeps the crewDate day and takes only the time of day from the absence start.
				effectiveCal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
				effectiveCal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
				effectiveCal.set(Calendar.SECOND, startCal.get(Calendar.SECOND));
				effectiveCal.set(Calendar.MILLISECOND, startCal.get(Calendar.MILLISECOND));

				Calendar endCal = new GregorianCalendar();
				endCal.setTime(crewDate);
				Calendar endTimeCal = new GregorianCalendar();
				endTimeCal.setTime(modAvail.getDate("endtime"));
				endCal.set(Calendar.HOUR_OF_DAY, endTimeCal.get(Calendar.HOUR_OF_DAY));
				endCal.set(Calendar.MINUTE, endTimeCal.get(Calendar.MINUTE));
				endCal.set(Calendar.SECOND, endTimeCal.get(Calendar.SECOND));
				endCal.set(Calendar.MILLISECOND, endTimeCal.get(Calendar.MILLISECOND));

				//if endcal before starcal add day
				if(endCal.getTime().before(effectiveCal.getTime())) {
					endCal.add(Calendar.DATE, 1);
				}

				Date absentStartTime = effectiveCal.getTime();
				Date absentEndTime = endCal.getTime();
				Calendar absentStartMM = new GregorianCalendar();
				absentStartMM.setTime(absentStartTime);
				// One-minute margins: an absence from 10:00 to 12:00 gives a copy end of 09:59 and
				// a new original start of 12:01.
				absentStartMM.add(Calendar.MINUTE, -1);
				Date absentStartMinusMinute = absentStartMM.getTime();

				Calendar absentEndPM = new GregorianCalendar();
				absentEndPM.setTime(absentEndTime);
				absentEndPM.add(Calendar.MINUTE, 1);
				Date absentEndPlusMinute = absentEndPM.getTime();

				// Read from the copy, which was copied from the original after any earlier absence
				// had already moved the original's start.
				Date laborEffectiveDate = laborCopy.getDate("effectiveDate");
				Date laborEndDate = laborCopy.getDate("enddate");

				/* If laborEffectiveDate starts before absentEndTime need to modify dates
				 * and put this AMCREWLABOR object into the table.
				 */
				if (laborEffectiveDate.before(absentEndTime)) {
					// Only labor that started before the absence gets a copy ending just before
					// it; otherwise the copy keeps the original's dates.
					if(laborEffectiveDate.before(absentStartTime)){
						laborCopy.setValue("enddate", absentStartMinusMinute, 11L);
					}

					// The original record itself is moved to start after the absence, so each
					// later absence works from the new start.
					labor.setValue("effectivedate", absentEndPlusMinute, 11L);
					returnList.add(new LaborStatusCompare(this, laborCopy));
				}

				// The labor record lies entirely within the absence, so the original is not kept
				if(!laborEffectiveDate.before(absentStartTime) && laborEndDate != null &&
						!laborEndDate.after(absentEndTime)) {
					addOrigLabor = false;
				}
				j++;
			}
			// An original that no absence fully covered is added after its copies.
			if(addOrigLabor) {
				returnList.add(new LaborStatusCompare(this, labor));
			}
			i++;
		}

		returnList.trimToSize();

		Collections.sort(returnList);

		// Logs each sorted record's position, craft, skill level, labor code and dates when debug
		// logging is on.
		if (logger.isDebugEnabled()) {
			logger.debug("AMCrewLabor ordered by effectivedate");
			Iterator iter = returnList.iterator();
			LaborStatusCompare statusCompare = null;
			while (iter.hasNext()) {
				statusCompare = ((LaborStatusCompare) iter.next());
				AMCrewLabor laborCompare = (AMCrewLabor) LaborStatusCompare.laborOf(statusCompare);
				logger.debug(laborCompare.getString("position") + "//" + laborCompare.getString("craft") + "//" + laborCompare.getString("skilllevel") + "//" + laborCompare.getString("laborcode") + "//" + laborCompare.getDate("effectivedate") + "//" + laborCompare.getDate("enddate"));
			}
		}
		return returnList;
	}

}
