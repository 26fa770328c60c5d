package psdi.webclient.beans.startcntr;

import java.util.Vector;

import psdi.webclient.system.session.WebClientSession;

/**
 * A KPI's graph, from the KPI's information (KPIRemote.kpiInfo(): name, description, value,
 * target, caution minimum and maximum, time of the value, format), in the KPI app or in a start
 * center portlet (the session is the user's; the graph reads nothing more from it).
 */
public class KPIGraph
{
	private Vector kpiInfo;
	private boolean inPortlet;

	public KPIGraph(Vector kpiInfo, boolean inPortlet, WebClientSession clientSession)
	{
		this.kpiInfo = kpiInfo;
		this.inPortlet = inPortlet;
	}

	/**
	 * The KPI's description (its name where it has none); in the KPI app the name comes first.
	 */
	public String getTitle()
	{
		String name = (String) kpiInfo.get(0);
		String description = (String) kpiInfo.get(1);
		// An empty description counts as none.
		if (description == null || description.length() == 0)
			return name;
		// e.g. name K1 with description Backlog shows "Backlog" in a portlet and "K1: Backlog" in
		// the KPI app.
		return inPortlet ? description : name + ": " + description;
	}

	/**
	 * The dial of the KPI's value, null while the KPI has no value.
	 */
	public DialChartData makeDialChartData()
	{
		// Indexes follow kpiInfo's order: 2 value, 3 target, 4 and 5 caution minimum and maximum.
		Double value = (Double) kpiInfo.get(2);
		if (value == null)
			return null;
		return new DialChartData(value.doubleValue(), (Double) kpiInfo.get(3), (Double) kpiInfo.get(4),
				(Double) kpiInfo.get(5));
	}
}
