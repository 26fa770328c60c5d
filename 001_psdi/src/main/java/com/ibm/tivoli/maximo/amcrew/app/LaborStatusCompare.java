package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A crew labor record (or a piece of it around an absence) as its position's requirement
 * status reads it: ordered by effective date, then by end date, an open end last.
 */
public class LaborStatusCompare implements Comparable<LaborStatusCompare>
{
	private final AMCrewLabPos position;
	private final MboRemote labor;

	public LaborStatusCompare(AMCrewLabPos position, MboRemote labor)
	{
		this.position = position;
		this.labor = labor;
	}

	/**
	 * The labor record of the given entry.
	 */
	static MboRemote laborOf(LaborStatusCompare compare)
	{
		return compare.labor;
	}

	public int compareTo(LaborStatusCompare other)
	{
		// compareTo cannot throw checked exceptions, so a failure to read a date ends the sort
		// with an unchecked one.
		try
		{
			int c = compareDates(labor.getDate("effectivedate"), other.labor.getDate("effectivedate"));
			// Equal effective dates fall back to the end dates; records with both dates equal
			// compare as 0.
			return c != 0 ? c : compareDates(labor.getDate("enddate"), other.labor.getDate("enddate"));
		}
		catch (MXException e)
		{
			throw new IllegalStateException(e);
		}
		catch (RemoteException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A null date (an open end) comes after every other. */
	private static int compareDates(Date a, Date b)
	{
		// compareDates(null, d) is 1 and compareDates(d, null) is -1, so an open end sorts after
		// any set one; two open ends tie.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : 1) : -1;
		return a.compareTo(b);
	}
}
