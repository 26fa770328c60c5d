package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import com.ibm.tivoli.maximo.util.DateRange;
import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.Range;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/**
 * The alternate availability of a project (SKDOVERRIDEAVAIL rows of the project's name): when it is
 * enabled, it replaces the availability of crafts and crew types by shift, and of tools, for the
 * dates its rows give (a row without dates holds always).
 */
public class AlternateAvailHashMap {

	private final String projectName;
	private boolean enabled;
	/** The rows by the resource they give (craft, crew type or tool). */
	private final HashMap<String, List<Object[]>> rows = new HashMap<String, List<Object[]>>();

	public AlternateAvailHashMap(String projectName) {
		this.projectName = projectName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Reads the project's rows: shift, quantity, start and end date by craft, crew type or tool. */
	public void populateFromDd(ConnectionKey connectionKey) throws MXApplicationException, SQLException, RemoteException {
		DBManager dbManager = MXServer.getMXServer().getDBManager();
		Connection connection = dbManager.getConnection(connectionKey);
		try {
			// coalesce takes the first non-null of itemnum, craft and amcrewtype, so each row is
			// keyed by whichever of them it gives. A resource's rows keep the order the query
			// returns them.
			PreparedStatement ps = connection.prepareStatement("select coalesce(itemnum, craft, amcrewtype), shiftnum, quantity, startdate, enddate "
					+ "from skdoverrideavail where projectname = ?");
			ps.setString(1, projectName);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Row layout is [0] shift, [1] quantity, [2] start, [3] end. getDouble gives 0 for
				// a null quantity, and the value is boxed to the Double the readers cast to.
				rows.computeIfAbsent(rs.getString(1), k -> new ArrayList<Object[]>())
						.add(new Object[] { rs.getString(2), rs.getDouble(3), rs.getTimestamp(4), rs.getTimestamp(5) });
			}
			ps.close();
		} finally {
			// The connection goes back to the pool even when the query fails.
			dbManager.freeConnection(connectionKey);
		}
	}

	/** The tool's quantity without dates and its quantities over the ranges that meet the range; null if it has no rows. */
	public AlternateAvailData getToolitemAlternateAvailValue(String itemnum, Range<Date> range) {
		List<Object[]> toolRows = rows.get(itemnum);
		if (toolRows == null) {
			return null;
		}
		AlternateAvailData data = new AlternateAvailData();
		for (Object[] row : toolRows) {
			Timestamp start = (Timestamp) row[2];
			Timestamp end = (Timestamp) row[3];
			// A row missing either date counts as undated, so its quantity becomes the default
			// whatever the range.
			if (start == null || end == null) {
				data.setDefaultValue((Double) row[1]);
			} else if (range.intersects(new DateRange(new Date(start.getTime()), new Date(end.getTime())))) {
				DateRangeWithValue dated = new DateRangeWithValue(start.getTime(), end.getTime());
				dated.setValue((Double) row[1]);
				data.getAvailLoadRangeList().add(dated);
			}
		}
		return data;
	}

	/** The quantity of the craft or crew type in the shift on the date; 0 when no row gives it. */
	public double getResourceAvailValue(String shift, String resource, Date date) {
		List<Object[]> resourceRows = rows.get(resource);
		if (resourceRows != null) {
			for (Object[] row : resourceRows) {
				Timestamp start = (Timestamp) row[2];
				Timestamp end = (Timestamp) row[3];
				// Both bounds are inclusive and a null bound is open. The first matching row in
				// read order wins, so overlapping rows do not add up.
				if (shift.equals(row[0]) && (start == null || !date.before(start)) && (end == null || !date.after(end))) {
					return (Double) row[1];
				}
			}
		}
		// When nothing matches, the result is the same as a row giving a quantity of 0.
		return 0;
	}
}
