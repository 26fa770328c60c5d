package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import java.util.Date;

/**
 * One working period of a shift: the shift's name and the period's start and end. Shifts order by
 * their start, then their end.
 */
public class Shift implements Comparable<Shift> {

	public String name;
	public Date shiftStartDate;
	public Date shiftEndDate;

	Shift(String name, Date shiftStartDate, Date shiftEndDate) {
		this.name = name;
		this.shiftStartDate = shiftStartDate;
		this.shiftEndDate = shiftEndDate;
	}

	public String getShiftName() {
		return name;
	}

	public Date getShiftStartDate() {
		return shiftStartDate;
	}

	public Date getShiftEndDate() {
		return shiftEndDate;
	}

	/**
	 * Orders by start, then end. The name is not compared, so two shifts over the same period
	 * compare equal. A null date throws.
	 */
	public int compareTo(Shift other) {
		int c = shiftStartDate.compareTo(other.shiftStartDate);
		return c != 0 ? c : shiftEndDate.compareTo(other.shiftEndDate);
	}
}
