package psdi.webclient.beans.kpi;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * A KPI's trend graph: the values recorded in the history (KPIHIST) of the KPI and of those it is
 * compared with, between the custom dates where they are set, else over the trend range (days up
 * to now; all the history when the range is not set). The KPI's id names the KPI the graph was
 * opened on, whose name comes first among the names.
 */
public class KPITrendGraph
{
	/**
	 * Milliseconds in a day. As a long it keeps trendRange * ONE_DAY in long arithmetic: 30 days
	 * is 2,592,000,000 ms, which is past Integer.MAX_VALUE.
	 */
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	private Vector kpiNames;
	private Date start;
	private Date end;
	private int trendRange;
	private WebClientSession clientSession;

	public KPITrendGraph(Vector kpiNames, Date start, Date end, int trendRange, long kpiId,
			WebClientSession clientSession)
	{
		this.kpiNames = kpiNames;
		this.start = start;
		this.end = end;
		this.trendRange = trendRange;
		this.clientSession = clientSession;
	}

	/**
	 * The chart's lines, one for each KPI with history in the period; null when none has any.
	 */
	public LineChartData makeChartData() throws MXException, RemoteException
	{
		Date to = end != null ? end : MXServer.getMXServer().getDate();
		// With no start, the period goes trendRange days back from the end, e.g. 7 days before
		// "to". A range of 0 or less starts at the epoch and takes the whole history.
		Date from = start != null ? start : trendRange > 0 ? new Date(to.getTime() - trendRange * ONE_DAY) : new Date(0);
		LineChartData data = new LineChartData();
		boolean empty = true;
		for (Object name : kpiNames)
		{
			// A fresh set for each KPI, closed in finally even when the query throws.
			MboSetRemote history = MXServer.getMXServer().getMboSet("KPIHIST", clientSession.getUserInfo());
			try
			{
				SqlFormat where = new SqlFormat(clientSession.getUserInfo(), "kpiname = :1 and recorddate >= :2 and recorddate <= :3");
				where.setString(1, (String) name);
				where.setTimestamp(2, from);
				where.setTimestamp(3, to);
				history.setWhere(where.format());
				history.setOrderBy("recorddate");
				for (MboRemote point = history.moveFirst(); point != null; point = history.moveNext())
				{
					data.addPoint((String) name, point.getDate("recorddate"), point.getDouble("kpivalue"));
					empty = false;
				}
			}
			finally
			{
				history.close();
			}
		}
		// Null rather than an empty chart when no KPI had a point in the period.
		return empty ? null : data;
	}
}
