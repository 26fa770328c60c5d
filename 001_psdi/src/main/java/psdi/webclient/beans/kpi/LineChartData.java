package psdi.webclient.beans.kpi;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a KPI's trend chart: for each KPI drawn, its recorded values in time order.
 */
public class LineChartData
{
	/**
	 * Insertion-ordered, so lines keep the order their KPIs were first added in. Points keep the
	 * order they are added in, so callers add them by date.
	 */
	private Map<String, List<Object[]>> lines = new LinkedHashMap<String, List<Object[]>>();

	/**
	 * Adds a point (date, value) to the line of a KPI.
	 */
	public void addPoint(String kpiName, Date date, double value)
	{
		List<Object[]> line = lines.get(kpiName);
		if (line == null)
		{
			line = new ArrayList<Object[]>();
			lines.put(kpiName, line);
		}
		line.add(new Object[] { date, Double.valueOf(value) });
	}

	/**
	 * The lines by KPI name; each point is { Date, Double }.
	 */
	public Map<String, List<Object[]>> getLines()
	{
		return lines;
	}
}
