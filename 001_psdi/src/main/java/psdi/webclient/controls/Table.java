package psdi.webclient.controls;

import java.io.PrintWriter;
import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A table: the rows of its data bean (the app's list on a list tab, else the relationship or
 * object it names), one column per "tablecol" of its body. A row's link chooses the row; the
 * filter row queries the list; the table can be downloaded.
 */
public class Table extends DatasrcInstance
{
	/**
	 * Stays -1 until a row is selected.
	 */
	private int oldCurrentRow = -1;

	/**
	 * A table has a bean of its own, unless it names another's data source (as a lookup's list
	 * shows the lookup's bean).
	 */
	@Override
	public boolean isDataSource()
	{
		// Without a datasrc property, the table is its own data source.
		return WebClientRuntime.isNull(getProperty("datasrc"));
	}

	/**
	 * A table of a list tab shows the app's list; others a data bean of their own.
	 */
	@Override
	protected DataBean newDefaultBean()
	{
		// An enclosing Tab of type "list", at any depth, makes the bean a ResultsBean.
		for (BaseInstance b = getParentInstance(); b != null; b = b.getParentInstance())
		{
			if (b instanceof Tab && "list".equals(b.getProperty("type")))
			{
				return new ResultsBean();
			}
		}
		return new DataBean();
	}

	public TableBody getBody()
	{
		for (BaseInstance child : getChildren())
		{
			if (child instanceof TableBody)
			{
				return (TableBody) child;
			}
		}
		return null;
	}

	/**
	 * The id of the table's column at the index.
	 */
	public String getColumnId(int index)
	{
		// The table must have a body; the index counts all of the body's children, starting at 0.
		return getBody().getChildren().get(index).getId();
	}

	public int getCurrentRow()
	{
		DataBean bean = getDataBean();
		return bean == null ? -1 : bean.getCurrentRow();
	}

	public int getOldCurrentRow()
	{
		return oldCurrentRow;
	}

	public Object isFilterOpen()
	{
		// Answers the string "true" or "false", taken from the filterable property.
		return getBoolean("filterable") ? "true" : "false";
	}

	/**
	 * Whether the table's records are not stored (its set is of a non-persistent object).
	 */
	public boolean useNPMbo()
	{
		try
		{
			MboSetRemote set = getDataBean().getMboSet();
			// A set that can't be read counts as stored (false).
			return set != null && !set.getMboSetInfo().isPersistent();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public String getTableDownloadSheetName()
	{
		String label = getProperty("label");
		return WebClientRuntime.isNull(label) ? getId() : label;
	}

	/**
	 * The event "filter": the values of the filter row ("qbe_" and the attribute) query the
	 * table's records (its bean's filterrows).
	 */
	public int filter() throws MXException, RemoteException
	{
		DataBean bean = getDataBean();
		for (BaseInstance col : getBody().getChildren())
		{
			String attribute = col.getProperty("dataattribute");
			// A column whose parameter is absent keeps its query value; an empty parameter is
			// still set.
			String qbe = webClientSession.getRequestParameter("qbe_" + attribute);
			if (!WebClientRuntime.isNull(attribute) && qbe != null)
			{
				bean.setQbe(attribute, qbe);
			}
		}
		// filterrows runs once, after the values of all columns are set.
		bean.filterrows();
		return 1;
	}

	public int previouspage()
	{
		return 1;
	}

	/**
	 * Turns the selection of rows on or off.
	 */
	public int toggleselectrecords()
	{
		DataBean bean = getDataBean();
		// Turns the select mode flag over.
		bean.setTableFlag(DataBean.TABLE_SELECT_MODE, !bean.isTableStateFlagSet(DataBean.TABLE_SELECT_MODE));
		return 1;
	}

	/**
	 * The event "selectrecord" of a row (its "row" parameter).
	 */
	public int selectrecord() throws MXException, RemoteException
	{
		// The row current before the selection is kept for getOldCurrentRow.
		oldCurrentRow = getCurrentRow();
		return getDataBean().selectrecord();
	}

	@Override
	protected void renderContent(PrintWriter out)
	{
		DataBean bean = getDataBean();
		TableBody body = getBody();
		String title = getProperty("label");
		// The caption and download link are written even when the table has no body or bean.
		out.print("<table><caption>" + WebClientRuntime.makesafevalue(title) + " <a class=\"download\" href=\"download?_tbldnld="
				+ WebClientRuntime.makesafevalue(getId()) + "&" + webClientSession.getUISessionUrlParameter() + "\">download</a></caption><tr>");
		if (body == null || bean == null)
		{
			out.println("</tr></table>");
			return;
		}
		for (BaseInstance col : body.getChildren())
		{
			String label = col.getProperty("label");
			String attribute = col.getProperty("dataattribute");
			// A column without a label takes its attribute's title; one with neither shows an
			// empty heading.
			out.print("<th>" + WebClientRuntime.makesafevalue(WebClientRuntime.isNull(label) && !WebClientRuntime.isNull(attribute) ? bean.getTitle(attribute) : label) + "</th>");
		}
		out.println("</tr>");
		if (getBoolean("filterable"))
		{
			// The form posts the event "filter" to this table, and its qbe_ fields are the
			// parameters filter() reads.
			out.print("<tr class=\"filter\"><td colspan=\"" + body.getChildren().size() + "\"><form method=\"post\" action=\"?"
					+ webClientSession.getUISessionUrlParameter() + "\"><input type=\"hidden\" name=\"event\" value=\"filter\">"
					+ "<input type=\"hidden\" name=\"targetid\" value=\"" + WebClientRuntime.makesafevalue(getId()) + "\">");
			for (BaseInstance col : body.getChildren())
			{
				String attribute = col.getProperty("dataattribute");
				if (!WebClientRuntime.isNull(attribute))
				{
					out.print("<input name=\"qbe_" + attribute + "\" value=\"" + WebClientRuntime.makesafevalue(bean.getQbe(attribute)) + "\">");
				}
			}
			out.println("<input type=\"submit\" value=\"filter\"></form></td></tr>");
		}
		// a table of selectmode "multiple" selects its rows by their links, as its buttons act on the selected rows
		// (or one whose selection was turned on, toggleselectrecords)
		if ("multiple".equals(getProperty("selectmode")))
		{
			// This sets the bean's flag, which stays set after rendering.
			bean.setTableFlag(DataBean.TABLE_SELECT_MODE, true);
		}
		boolean selecting = bean.isTableStateFlagSet(DataBean.TABLE_SELECT_MODE);
		// At most webclient.maxselectrows rows are written, 200 by default; a value that is not a
		// number throws NumberFormatException.
		int max = Integer.parseInt(WebClientRuntime.getWebClientProperty("webclient.maxselectrows", "200"));
		try
		{
			for (int row = 0; row < max; row++)
			{
				MboRemote mbo = bean.getMbo(row);
				// The first missing row ends the list.
				if (mbo == null)
				{
					break;
				}
				// a row marked for deletion shows so until the save removes it
				boolean deleted = mbo.toBeDeleted();
				// The current row has class "current", or "current deleted"; other deleted rows
				// have "deleted".
				out.print("<tr" + (row == bean.getCurrentRow() ? " class=\"current" + (deleted ? " deleted" : "") + "\">" : deleted ? " class=\"deleted\">" : ">"));
				boolean first = true;
				for (BaseInstance col : body.getChildren())
				{
					String attribute = col.getProperty("dataattribute");
					// Values are escaped here; the links built below wrap the escaped text.
					String value = WebClientRuntime.isNull(attribute) ? "" : WebClientRuntime.makesafevalue(mbo.getString(attribute));
					String url = "attachment".equals(col.getProperty("type")) ? psdi.util.LinkedDocumentInfo.getDocumentURL(mbo.getString(attribute)) : null;
					if (url != null)
					{
						// a document a doclink folder serves (not one only named, as an upload not yet
						// saved): the link downloads it through the secured attachment servlet
						value = "<a class=\"attachment\" href=\"" + WebClientRuntime.makesafevalue(webClientSession.getSecuredAttachmentURL(url))
								+ "\">" + value + "</a>";
					}
					String colEvent = col.getProperty("mxevent");
					if (!WebClientRuntime.isNull(colEvent))
					{
						// a column of an event (its label, as a row's delete): a link that sends it for the row
						value = "<a href=\"" + WebClientRuntime.makesafevalue(eventLink(colEvent, getId(), null) + "&row=" + row) + "\">"
								+ WebClientRuntime.makesafevalue(col.getProperty("label")) + "</a>";
					}
					else if (first)
					{
						// The first column without an event carries the row's select link. An
						// empty value shows "&gt;" so the link can still be clicked.
						value = "<a href=\"" + WebClientRuntime.makesafevalue(eventLink("selectrecord", getId(), null) + "&row=" + row) + "\">"
								+ (selecting ? (mbo.isSelected() ? "[x] " : "[ ] ") : "") + (deleted ? "(deleted) " : "") + (value.length() == 0 ? "&gt;" : value) + "</a>";
						first = false;
					}
					out.print("<td>" + value + "</td>");
				}
				out.println("</tr>");
			}
		}
		catch (Exception e)
		{
			// An error ends the rows written so far with its message in a row of its own, and the
			// table is still closed.
			out.println("<tr><td>" + WebClientRuntime.makesafevalue(e.getMessage()) + "</td></tr>");
		}
		out.println("</table>");
	}

	/**
	 * The body and columns are written by the table itself.
	 */
	@Override
	public void renderChildren()
	{
	}
}
