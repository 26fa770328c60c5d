package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;
import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * The bean of an app: the records of the app's object (the presentation's "mboname", else the
 * app's main table in MAXAPPS), the current record, and the app's toolbar events (save, new,
 * delete, refresh, next and previous record).
 */
public class AppBean extends DataBean
{
	private boolean refresh;

	/**
	 * The app's object.
	 */
	public String getMboName() throws MXException, RemoteException
	{
		// Read from MAXAPPS as the app's maintbname. A missing app or an empty name leaves null,
		// and the next call reads it again.
		if (mboName == null)
		{
			MboSetRemote apps = getMXSession().getMboSet("MAXAPPS");
			SqlFormat sqf = new SqlFormat(apps.getUserInfo(), "app = :1");
			sqf.setObject(1, "MAXAPPS", "APP", app.getApp());
			apps.setWhere(sqf.format());
			MboRemote a = apps.getMbo(0);
			mboName = a == null || WebClientRuntime.isNull(a.getString("maintbname")) ? null : a.getString("maintbname");
			apps.close();
		}
		return mboName;
	}

	/**
	 * The app's set; an app bean class that serves a dialog of the app (it has a parent bean)
	 * works on the app's set.
	 */
	@Override
	public MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		// A bean with a parent does not look up the name.
		if (parent == null)
		{
			getMboName();
		}
		return super.getMboSetRemote();
	}

	/**
	 * A new current record joins the navigation history.
	 */
	@Override
	public boolean setCurrentRow(int row) throws MXException, RemoteException
	{
		boolean exists = super.setCurrentRow(row);
		try
		{
			MboRemote mbo = getMbo();
			// New records do not join the history.
			if (mbo != null && !mbo.isNew())
			{
				app.getNavigationHistory().visit(mbo.getUniqueIDValue(), mbo.getRecordIdentifer());
			}
		}
		catch (Exception e)
		{
			// not recorded
		}
		return exists;
	}

	/**
	 * Before the app leaves its record: with unsaved changes the user is asked whether to save
	 * them; Yes saves, No drops them. True to go on.
	 */
	public boolean saveYesNoCheck() throws MXException
	{
		psdi.webclient.system.controller.WebClientEvent event = clientSession.getCurrentEvent();
		// No event counts as no answer yet.
		int answer = event == null ? psdi.util.MXApplicationYesNoCancelException.NULL : event.getMessageReturn();
		if (answer == psdi.util.MXApplicationYesNoCancelException.NULL)
		{
			// With no answer yet, the question is thrown only when the user can save and there are
			// unsaved changes; otherwise the caller goes on.
			if (app.hasSaveAccess() && toBeSaved())
			{
				throw new psdi.util.MXApplicationYesNoCancelException("savecontinueid", "jspmessages", "savecontinue");
			}
		}
		else if (answer == psdi.util.MXApplicationYesNoCancelException.YES)
		{
			save();
		}
		else if (answer == psdi.util.MXApplicationYesNoCancelException.NO)
		{
			reset();
		}
		else
		{
			// Cancel, or any other answer, stops the caller.
			return false;
		}
		return true;
	}

	/**
	 * The id of the app the bean serves (such as "searchsol").
	 */
	protected String appName;

	@Override
	public void setupBean(psdi.webclient.system.session.WebClientSession wcs, psdi.webclient.system.controller.AppInstance app,
			psdi.webclient.system.controller.DatasrcInstance control, DataBean parent)
	{
		super.setupBean(wcs, app, control, parent);
		// appName is null when the bean has no app.
		appName = app == null ? null : app.getId();
	}

	/**
	 * The bean of the app's list; null until the app is initialized, or when the app sets none.
	 */
	protected ResultsBean resultsBean;

	/**
	 * Called once the app's pages and beans are made: the app's list is found.
	 */
	public void initializeApp() throws MXException, RemoteException
	{
		if (resultsBean == null)
		{
			// Once found, the list's bean is kept; until then, getResultsBean asks the app each
			// time.
			resultsBean = app.getResultsBean();
		}
	}

	public psdi.webclient.system.beans.ResultsBean getResultsBean()
	{
		return resultsBean != null ? resultsBean : app.getResultsBean();
	}

	/**
	 * Shows the app's main tab of the id or type (such as "insert", the record's tab).
	 */
	public void gotoTab(psdi.webclient.system.session.WebClientSession wcs, String idOrType)
	{
		psdi.webclient.controls.TabGroup tabs = wcs.getCurrentApp().getMainTabGroup();
		if (tabs != null)
		{
			tabs.setCurrentTab(idOrType);
		}
	}

	public boolean isRefresh()
	{
		return refresh;
	}

	/**
	 * Saves the app's records (a new record, once saved, is the record opened, as one chosen from
	 * the list); saved from a dialog's button (as Save Anyway of the dialog a save opened), the
	 * dialog is done and closes.
	 */
	public int SAVE() throws MXException, RemoteException
	{
		// Read before save(), so the flag reflects the record as it was when Save was pressed.
		boolean added = getMbo() != null && getMbo().toBeAdded();
		save();
		if (added && getResultsBean() != null)
		{
			getResultsBean().openSaved();
		}
		psdi.webclient.system.controller.PageInstance page = app.getCurrentPage();
		psdi.webclient.system.controller.ControlInstance source = clientSession.getCurrentEvent() == null ? null
				: clientSession.getControlInstance(clientSession.getCurrentEvent().getTargetId());
		// The current page, a dialog, is closed only when it is not the app page and the event's
		// control sits on it.
		if (page != app.getApplicationPage() && source != null && source.getPage() == page)
		{
			psdi.webclient.system.runtime.WebClientRuntime.sendEvent(clientSession, page.getId(), "dialogclose", null);
		}
		return EVENT_HANDLED;
	}

	/**
	 * New record: once unsaved changes are saved or dropped (saveYesNoCheck), added to the app's
	 * set and shown on the main tab.
	 */
	public int INSERT() throws MXException, RemoteException
	{
		if (!saveYesNoCheck())
		{
			return EVENT_HANDLED;
		}
		insert();
		// The tab change is queued, so it runs after this event; it targets the main tab group
		// with the value "main".
		clientSession.queueEvent(new WebClientEvent("changetab", app.getApplicationPage().getMainTabId(), "main", clientSession));
		return EVENT_HANDLED;
	}

	public int DELETE() throws MXException, RemoteException
	{
		// The delete is saved at once.
		delete();
		save();
		reset();
		return EVENT_HANDLED;
	}

	public int REFRESH() throws MXException, RemoteException
	{
		refresh = true;
		// The current record's id is kept across the reset; a negative id reopens nothing. refresh
		// is true only while this runs.
		long id = getUniqueIdValue();
		reset();
		if (id >= 0)
		{
			getMboForUniqueId(id);
		}
		refresh = false;
		return EVENT_HANDLED;
	}

	/**
	 * Discards the unsaved changes of the app's set: a saved record is read again, a new one is
	 * replaced by a new empty record.
	 */
	public int CLEAR() throws MXException, RemoteException
	{
		MboRemote current = getMbo();
		boolean wasNew = current != null && current.isNew();
		// A new record has no stored id to read again, so -1 is used and a new empty record is
		// inserted instead.
		long id = current == null || wasNew ? -1 : getUniqueIdValue();
		reset();
		if (wasNew)
		{
			insert();
		}
		else if (id >= 0)
		{
			getMboForUniqueId(id);
		}
		return EVENT_HANDLED;
	}

	/**
	 * The event "changetab" sent to the main record's page ("mainrec", as a record picked from the
	 * list opens): the main tab group shows the tab its value names.
	 */
	public int changetab()
	{
		psdi.webclient.controls.TabGroup tabs = app.getMainTabGroup();
		return tabs == null ? EVENT_HANDLED : tabs.changetab();
	}

	/**
	 * A copy of the current record (its duplicate) becomes the current record, shown on the
	 * main tab.
	 */
	public int DUPLICATE() throws MXException, RemoteException
	{
		MboRemote current = getMbo();
		if (current == null)
		{
			return EVENT_HANDLED;
		}
		current.duplicate();
		MboSetRemote set = getMboSet();
		// The bean's current row moves to the set's current position, where the copy stands.
		setCurrentRow(set.getCurrentPosition());
		clientSession.queueEvent(new WebClientEvent("changetab", app.getApplicationPage().getMainTabId(), "main", clientSession));
		return EVENT_HANDLED;
	}

	/**
	 * After the user's input to the workflow director, shows where the workflow left the
	 * record: the record it controls is read again.
	 */
	public void getWorkflowDirections(psdi.workflow.WorkflowDirector director) throws MXException, RemoteException
	{
		if (director != null && director.getInstance() != null)
		{
			REFRESH();
		}
	}

	/**
	 * The app's records are not fetched again: they show as they now stand, their unsaved changes
	 * kept (a dialog's work done on the record, as a simulation's Update Work Order, is saved by
	 * the app's Save).
	 */
	public int reloadTable() throws MXException, RemoteException
	{
		// Only the listeners are told; no records are fetched or reset.
		fireStructureChangedEvent();
		return EVENT_HANDLED;
	}

	public int nextrecord() throws MXException, RemoteException
	{
		next();
		return EVENT_HANDLED;
	}

	public int previousrecord() throws MXException, RemoteException
	{
		// At the first row, nothing happens.
		if (getCurrentRow() > 0)
		{
			setCurrentRow(getCurrentRow() - 1);
		}
		return EVENT_HANDLED;
	}

	/**
	 * Opens a record of the navigation history (the event's value is its unique id).
	 */
	public int movetorecordbyid() throws MXException, RemoteException
	{
		// The value must be a number; any other value throws NumberFormatException.
		getMboForUniqueId(Long.parseLong(clientSession.getCurrentEvent().getValueString()));
		return EVENT_HANDLED;
	}

	/**
	 * Saves the attachments added to the current record.
	 */
	public void saveattachment() throws MXException, RemoteException
	{
		save();
	}

	/**
	 * Route Workflow: the current record, saved, starts the active workflow process of the app's
	 * object.
	 */
	public int ROUTEWF() throws MXException, RemoteException
	{
		// The record is saved before the process is looked up, so it stays saved even when no
		// process is found.
		save();
		MboRemote mbo = getMbo();
		MboSetRemote processes = getMXSession().getMboSet("WFPROCESS");
		// The first active, enabled process for the record's object name is used.
		SqlFormat sqf = new SqlFormat(processes.getUserInfo(), "objectname = :1 and active = :yes and enabled = :yes");
		sqf.setObject(1, "WFPROCESS", "OBJECTNAME", mbo.getName());
		processes.setWhere(sqf.format());
		MboRemote process = processes.getMbo(0);
		if (process == null)
		{
			throw new psdi.util.MXApplicationException("workflow", "noactiveprocess", new Object[] { mbo.getName() });
		}
		((psdi.workflow.WorkFlowServiceRemote) psdi.server.MXServer.getMXServer().lookup("WORKFLOW"))
				.initiateWorkflow(process.getString("processname"), mbo);
		return EVENT_HANDLED;
	}

	private Object queuedReportRun;

	/**
	 * Runs a report of the app through the report service (BIRTREPORT) and offers its document
	 * for download: from the Run of the report's dialog (reportdNUMBER) over the app's records, the
	 * list as queried or, on a record's tab, the current record; from Create Report's Run and Save
	 * with the report number and where clause of the event's value; from a button of the app's
	 * quick-print toolbar (DynamicToolbar over QUICKPRINT: value NUMBER_TYPE), as the dialog's Run,
	 * where a quick link (QL) opens the report's dialog and the direct prints (DP, PAD) run it.
	 */
	public int requestreportrun() throws MXException, RemoteException
	{
		WebClientEvent event = clientSession.getCurrentEvent();
		Object value = event.getValue();
		String number;
		String where;
		if (value instanceof java.util.Map && value != queuedReportRun)
		{
			// Run and Save asks for the run before it saves the report: it runs once that is done
			queuedReportRun = value;
			clientSession.queueEvent(new WebClientEvent(event.getType(), event.getTargetId(), value, clientSession));
			return EVENT_HANDLED;
		}
		// On the second pass of the same map, the report number and where clause come from it.
		if (value instanceof java.util.Map)
		{
			number = String.valueOf(((java.util.Map<?, ?>) value).get("reportnumber"));
			where = (String) ((java.util.Map<?, ?>) value).get("whereclause");
		}
		else
		{
			String quickPrint = event.getValueString();
			// A toolbar value looks like NUMBER_TYPE, such as 12_DP: digits, an underscore, then
			// word characters; 12 is the report number.
			boolean toolbar = quickPrint != null && quickPrint.matches("\\d+_\\w+");
			// From the dialog, the number is the page id after "reportd", so reportd12 gives 12.
			number = toolbar ? quickPrint.substring(0, quickPrint.indexOf('_')) : app.getCurrentPageId().substring("reportd".length());
			// A quick link opens the report's dialog instead of running the report.
			if (toolbar && quickPrint.endsWith("_QL"))
			{
				clientSession.loadDialog("reportd" + number);
				return EVENT_HANDLED;
			}
			MboRemote current = getMbo();
			// On the list tab, or without a current record, the where is the list's whole query.
			// On a record's tab, it picks the current record by unique id, as in (ID = 42).
			DataBean list = app.onListTab() && getResultsBean() != null ? getResultsBean() : this;
			where = app.onListTab() || current == null ? list.getMboSet().getCompleteWhere()
					: "(" + current.getUniqueIDName() + " = " + current.getUniqueIDValue() + ")";
			where = psdi.app.report.ReportUtil.formatWhere(where, getMboName(), clientSession.getUserInfo());
		}
		String appName = app.getApp();
		MboSetRemote reports = getMXSession().getMboSet("REPORT");
		SqlFormat sqf = new SqlFormat(reports.getUserInfo(), "appname = :1 and reportnum = :2");
		sqf.setObject(1, "REPORT", "APPNAME", appName);
		sqf.setObject(2, "REPORT", "REPORTNUM", number);
		reports.setWhere(sqf.format());
		MboRemote report = reports.getMbo(0);
		if (report == null)
		{
			throw new psdi.util.MXApplicationException("reports", "adHocReportNotFound", new Object[] { number, appName });
		}
		ReportParameterData parameters = new ReportParameterData();
		// An empty where becomes 1=1, so every record qualifies.
		parameters.addParameter("where", WebClientRuntime.isNull(where) ? "1=1" : where);
		String name = report.getString("reportname");
		// The file name joins the report name and the run's time in milliseconds, so runs of the
		// same report get distinct names unless they fall in the same millisecond.
		String file = ((ReportAdminServiceRemote) psdi.server.MXServer.getMXServer().lookup("BIRTREPORT")).runReportWithAttachments(
				clientSession.getUserInfo(), name, appName, parameters, name + "_" + System.currentTimeMillis() + ".pdf", "pdf");
		// The document opens through the secured attachment URL.
		app.openURL(clientSession.getSecuredAttachmentURL(psdi.util.LinkedDocumentInfo.getDocumentURL(file)), true);
		return EVENT_HANDLED;
	}

	private MboSetRemote quickFindSet;

	/**
	 * The set that the app's quick find searches: the app's object, opened once for the bean.
	 */
	public MboSetRemote getQuickFindRemote() throws MXException, RemoteException
	{
		if (quickFindSet == null)
		{
			// Opened on first use and kept for the life of the bean.
			quickFindSet = getMXSession().getMboSet(getMboName());
		}
		return quickFindSet;
	}
}
