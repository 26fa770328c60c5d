package com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.model.Column;
import com.ibm.tivoli.maximo.util.Supplier;

import java.util.List;

/**
 * The rows of the work assignment schedule view: each activity (an assignment of a work order) of
 * the schedule with its properties, its date columns written in the user's time zone.
 */
public class ModelSerializer extends com.ibm.tivoli.maximo.miniapps.scheduler.max.ModelSerializer {

	private final GWASerializationHelper helper;

	public ModelSerializer(Supplier<UIOptions> optionsSupplier, GWASerializationHelper helper) {
		super(optionsSupplier, helper);
		// Kept under its own type for the time zone, although the superclass also receives it.
		this.helper = helper;
	}

	public JSONObject serializeSchedule(GWASchedule schedule) {
		DataBuilder data = new DataBuilder();
		// Every activity becomes an item of a single body row; this view sends no pages.
		DataRow main = new DataRow();
		data.Body().add(main);
		// Only columns of max types 3 and 4 are rewritten in the user's time zone.
		List<Column> dateCols = schedule.getTableConfig().getColumnsForMaxType(new int[] { 3, 4 });
		for (Activity activity : schedule.getActivities()) {
			JSONObject row = new JSONObject();
			// The row is a new map holding the activity's entries, so writing the date columns
			// replaces the row's entries and leaves the activity's as they were.
			row.putAll(activity);
			GWAGanttUtil.setDateColumns(dateCols, row, helper.getUserTimeZone());
			main.Items().add(row);
		}
		return data;
	}
}
