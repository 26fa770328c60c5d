package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * A crew (object AMCREW): labor that works together on the calendar and shift of the crew.
 * Its shift on a day is the work period of its calendar and shift for that day.
 */
public class AMCrew extends Mbo implements AMCrewRemote
{
	public AMCrew(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The work period of the crew's calendar and shift on the day of the given date, or null.
	 */
	protected MboRemote getWorkPeriod(Date date) throws MXException, RemoteException
	{
		// The where clause keeps only this date's work period, and reset re-reads the set so that
		// clause takes effect.
		MboSetRemote wpSet = getMboSet("WORKPERIOD");
		SqlFormat sqf = new SqlFormat("workdate = :1");
		sqf.setDate(1, date);
		wpSet.setWhere(sqf.format());
		wpSet.reset();
		// Null when the calendar and shift have no work period on that day.
		return wpSet.getMbo(0);
	}

	/**
	 * The day of the given date at the time of day of the given time.
	 */
	private Date onDay(Date day, Date time)
	{
		// Uses the default time zone. Example: a day at 00:00 and a time of 07:30:45 give that day
		// at 07:30:00.
		GregorianCalendar g = new GregorianCalendar();
		GregorianCalendar t = new GregorianCalendar();
		g.setTime(day);
		t.setTime(time);
		g.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
		g.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
		g.set(Calendar.SECOND, 0);
		g.set(Calendar.MILLISECOND, 0);
		return g.getTime();
	}

	/**
	 * The start of the crew's shift on the day of the given date; the date itself when the crew
	 * does not work that day.
	 */
	public Date getCurrentShiftStartDate(Date date) throws MXException, RemoteException
	{
		MboRemote workPeriod = getWorkPeriod(date);
		if (workPeriod == null)
			return date;
		return onDay(date, workPeriod.getDate("starttime"));
	}

	/**
	 * The end of the crew's shift that starts on the day of the given date; a shift whose end
	 * time is not after its start time ends on the next day. The date itself when the crew does
	 * not work that day.
	 */
	public Date getCurrentShiftEndDate(Date date) throws MXException, RemoteException
	{
		MboRemote workPeriod = getWorkPeriod(date);
		if (workPeriod == null)
			return date;
		Date start = onDay(date, workPeriod.getDate("starttime"));
		Date end = onDay(date, workPeriod.getDate("endtime"));
		// Night shift: start 22:00 and end 06:00 give an end of 06:00 on the next day. Equal times
		// make a 24-hour shift.
		if (!end.after(start))
		{
			GregorianCalendar g = new GregorianCalendar();
			g.setTime(end);
			g.add(Calendar.DATE, 1);
			end = g.getTime();
		}
		return end;
	}

	/**
	 * The work hours of the crew's shift on the day of the given date, 0 when it does not work.
	 */
	public double getCurrentShiftHours(Date date) throws MXException, RemoteException
	{
		MboRemote workPeriod = getWorkPeriod(date);
		if (workPeriod == null)
			return 0;
		return workPeriod.getDouble("workhours");
	}

	/**
	 * The crew's contract (CONTRACTNUM) when it is in force on the given date, else null.
	 */
	public MboRemote getValidContract(Date date) throws MXException, RemoteException
	{
		// A null start or end date leaves the contract open on that side. Both bounds include the
		// date itself.
		SqlFormat sqf = new SqlFormat(this, "contractnum = :contractnum and orgid = :orgid"
				+ " and (startdate is null or startdate <= :1) and (enddate is null or enddate >= :1)");
		sqf.setDate(1, date);
		return getMboSet("$VALIDCONTRACT", "CONTRACT", sqf.format()).getMbo(0);
	}
}
