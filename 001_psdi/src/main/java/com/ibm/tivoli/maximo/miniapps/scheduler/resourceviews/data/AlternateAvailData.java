package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import com.ibm.tivoli.maximo.util.DateRangeWithValue;

import java.util.ArrayList;
import java.util.List;

/** The alternate availability of a tool: its quantity without dates, and its quantities by date range. */
public class AlternateAvailData {

	/**
	 * Stays 0 unless an undated row sets it. With several undated rows, the last one read wins.
	 */
	private double defaultValue;
	private final List<DateRangeWithValue> availLoadRangeList = new ArrayList<DateRangeWithValue>();

	public double getDefaultValue() {
		return defaultValue;
	}

	void setDefaultValue(double defaultValue) {
		this.defaultValue = defaultValue;
	}

	public List<DateRangeWithValue> getAvailLoadRangeList() {
		return availLoadRangeList;
	}
}
