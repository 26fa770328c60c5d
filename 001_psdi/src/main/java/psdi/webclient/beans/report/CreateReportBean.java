/*
 * Runs the dialog in which a user builds, previews, saves and edits an ad hoc report. initialize
 * either adds a new report record for the target app, or loads an existing one for editing after
 * owner, schedule, access and object-structure checks. The button handlers pass field, calculation
 * and summary changes to sibling table beans and the report record. createuserreport validates the
 * report and resolves save, rename and duplicate questions. It then computes a where clause from
 * the calling app's context, builds the report in a long operation, and afterwards runs a
 * transient preview or saves and runs the saved report. The instance fields carry edit state, and
 * the report and where clause, between these re-entrant passes.
 */
package psdi.webclient.beans.report;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;
import com.ibm.tivoli.maximo.report.expr.BooleanCollector;
import com.ibm.tivoli.maximo.report.expr.Collector;
import com.ibm.tivoli.maximo.report.expr.ColumnNameTransformer;
import com.ibm.tivoli.maximo.report.expr.DivideByZeroValidator;
import com.ibm.tivoli.maximo.report.expr.ExprParser;
import com.ibm.tivoli.maximo.report.expr.FieldPlaceholderParserHelper;
import com.ibm.tivoli.maximo.report.expr.MaximoMacroTransformer;
import com.ibm.tivoli.maximo.report.expr.MultiToStringTransformer;
import com.ibm.tivoli.maximo.report.expr.Node;
import com.ibm.tivoli.maximo.report.expr.SafeDivideValidator;
import com.ibm.tivoli.maximo.report.expr.ToStringVisitor;
import com.ibm.tivoli.maximo.report.expr.TypeCollector;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import psdi.app.report.ExpressionHelper;
import psdi.app.report.ReportAdHocRemote;
import psdi.app.report.ReportUtil;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetEnumeration;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.CombineWhereClauses;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.controls.Table;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PresentationLoader;
import psdi.webclient.system.controller.WebClientEvent;

@SuppressWarnings("serial")
public class CreateReportBean extends DataBean
{
	/**
	 * Page-stack dialog IDs start with this prefix followed by an app name. Adding TABLEID_SUFFIX
	 * gives the ID of that dialog's report list bean, for example "reportFiles" + "ASSET" +
	 * "_table".
	 */
	private static final String DIALOGID_PREFIX = "reportFiles";
	private static final String TABLEID_SUFFIX = "_table";
	private static final String ENCODING = "UTF-8";
	private static final MXLogger reportLogger = ReportUtil.REPORT_LOGGER;

	/**
	 * Turned off when the dialog serves an app other than the current one. The saved-query option
	 * is then forced off and locked, and setWhereValues returns 1=1 instead of reading the current
	 * app's records.
	 */
	private boolean inReportApp = true;
	/**
	 * Set only by initialize for the editadhocreport event. It controls the rename check,
	 * temp-name previews, how the where clause is stored and how the preview limit is counted.
	 */
	private boolean inEditMode = false;
	/**
	 * Baseline title used to detect a rename during an edit. It is refreshed after each save that
	 * keeps the dialog open.
	 */
	private String originalTitle = "";
	/**
	 * When true, createuserreport saves a new copy instead of updating the loaded report, and
	 * previews use a temp name. It is set by a confirmed rename, and after a new report is saved
	 * with the dialog left open.
	 */
	private boolean spawnNewReport = false;
	/**
	 * Report record for the current run. It is set in the first pass of createuserreport and read
	 * again after the long operation. It is replaced by the copy when a new report is spawned.
	 */
	private ReportAdHocRemote reportAdHoc = null;
	/**
	 * Where clause computed before the long operation. It is reused afterwards for the
	 * preview-limit checks and by both run paths.
	 */
	private String dynamicWhere = "";

	/**
	 * JDBC type code of the last expression evaluated by evaluateExpression, with -1 when none.
	 * addExpression checks it against the chosen data type, and clearCalculateTabFields resets it.
	 */
	private int expression_datatype = -1;

	/**
	 * Formatted text of the last evaluated expression. When addExpression evaluates the same text
	 * again, the divide-by-attribute warning already shown by Test is not repeated.
	 */
	String last_evaluated_expression = "";

	public void initialize() throws MXException, RemoteException
	{
		String reportApp = clientSession.getCurrentAppId().toUpperCase();
		// The app name comes from a reportFiles dialog on the page stack when one is open, because
		// that dialog may belong to another app.
		String dialogApp = getAppNameFromDialog();
		if (dialogApp != null)
		{
			reportApp = dialogApp;
		}

		if (!reportApp.equalsIgnoreCase(clientSession.getCurrentAppId().toUpperCase()))
		{
			// For a different app, a preview limit in the user's profile blocks creation with
			// qbrCannotCreate. Otherwise creation goes on with inReportApp off.
			if (getPreviewLimit() != null)
			{
				String[] params = { clientSession.getAppDesc(reportApp) };
				throw new MXApplicationException("reports", "qbrCannotCreate", params);
			}
			inReportApp = false;
		}

		String eventType = clientSession.getCurrentEvent().getType();

		if (eventType.equalsIgnoreCase("editadhocreport"))
		{
			inEditMode = true;
			// The report to edit is the current row of that app's report list bean. A missing bean
			// or an empty row both raise cannotEditQbrNoReport.
			DataBean reportBean = app.getDataBean(DIALOGID_PREFIX + reportApp + TABLEID_SUFFIX);
			if (reportBean == null)
			{
				throw new MXApplicationException("reports", "cannotEditQbrNoReport");
			}
			MboRemote report = reportBean.getMbo();
			if (report == null)
			{
				throw new MXApplicationException("reports", "cannotEditQbrNoReport");
			}

			// An exact-match QBE on name and app loads only that report into this bean's set. A
			// count of zero means no ad hoc record matches.
			setQbeExactMatch(true);
			setQbe("reportname", report.getString("reportname"));
			setQbe("appname", reportApp);
			reset();
			if (count() == 0)
			{
				Object params[] = { report.getString("reportname"), reportApp };
				throw new MXApplicationException("reports", "adHocReportNotFound", params);
			}

			// The checks run before super.initialize, so a refused edit throws before the bean is
			// set up. validateEdit reads getMbo(0), the record just loaded by the QBE.
			validateEdit(report);

			super.initialize();
			((ReportAdHocRemote) getMbo()).copyChildrenForInit();
			// The saved-query option cannot change while editing. setWhereValues relies on this,
			// because an edited report keeps the where clause it was saved with.
			getMbo().setFieldFlag("savequery", MboConstants.READONLY, true);
			originalTitle = getString("title");
			// The checkpoint is taken once the record is prepared. When a save spawns a copy,
			// createuserreport calls rollbackToCheckpoint, which returns the edited original to
			// this state.
			getMbo().startCheckpoint();
			getMbo().setValue("ineditmode", true, MboConstants.NOACCESSCHECK);
			return;
		}

		// A new report starts as a fresh record in this bean's set, stamped with the target app
		// without an access check.
		MboRemote newAdHoc = getMboSet().add();
		if (!inReportApp)
		{
			newAdHoc.setValue("savequery", false);
			newAdHoc.setFieldFlag("savequery", MboConstants.READONLY, true);
		}
		newAdHoc.setValue("appname", reportApp, MboConstants.NOACCESSCHECK);
		super.initialize();
	}

	/**
	 * Adds every attribute through the report record, then redraws the selected-fields table. It
	 * clears the available table's QBE filter before refreshing it, so the full list shows again.
	 */
	public int addAll() throws MXException, RemoteException
	{
		ReportAdHocRemote reportAdHoc = (ReportAdHocRemote) getMbo();
		reportAdHoc.addAllAttributes();

		this.app.getDataBean("selected_field_table").refreshTable();
		this.app.getDataBean("available_field_table").resetQbe();
		this.app.getDataBean("available_field_table").refreshTable();
		refreshTable();
		return EVENT_HANDLED;
	}

	public int addSelectedAttributesSum() throws RemoteException, MXException
	{
		// Each row checked in the summary attribute table is passed to that bean's
		// addAttributeSum, one at a time.
		Vector<MboRemote> selected = this.app.getDataBean("available_field_sum_table").getSelection();
		ReportAttributesAvailableSumBean bean = (ReportAttributesAvailableSumBean) this.app
				.getDataBean("available_field_sum_table");

		for (MboRemote attribute : selected)
		{
			bean.addAttributeSum(attribute);

		}

		return EVENT_HANDLED;
	}
	
	
	
	public int addSelectedAttributes() throws RemoteException, MXException
	{
		// Each row checked in the available-fields table is passed to that bean's addAttribute.
		Vector<MboRemote> selected = this.app.getDataBean("available_field_table").getSelection();
		ReportAttributesAvailableBean bean = (ReportAttributesAvailableBean) this.app
				.getDataBean("available_field_table");

		for (MboRemote attribute : selected)
			bean.addAttribute(attribute);

		return EVENT_HANDLED;
	}

	public int removeSelectedAttributes() throws RemoteException, MXException
	{
		// Before removing anything, the selected table is paged back so its page start stays
		// inside the rows that will remain.
		Vector<MboRemote> selected = this.app.getDataBean("selected_field_table").getSelection();
		ReportAttributesSelectedBean bean = (ReportAttributesSelectedBean) this.app.getDataBean("selected_field_table");

		int mboCount = bean.getMboSet().count();
		int selectionSize = selected.size();
		int startIndex = bean.getPageStartIndex();
		int numRowsAfterDelete = mboCount - selectionSize;

		// Example with 10 rows per page: 25 rows, start index 20 and 6 selected leave 19 rows,
		// which is at most 20. additionalRows is 1 and pagesToGoBack is 1/10+1 = 1, so the table
		// moves to start 10. With 5 rows left, additionalRows is 15 and 15/10+1 = 2 pages back, to
		// start 0.
		if (numRowsAfterDelete <= startIndex)
		{
			int additionalRows = startIndex - numRowsAfterDelete;
			Table table = (Table) bean.getCreator();
			// displayrowsperpage must parse as an integer; a value of zero would divide by zero on
			// the next line.
			int rowsPerPage = Integer.parseInt(table.getProperty("displayrowsperpage"));
			int pagesToGoBack = (additionalRows / rowsPerPage) + 1;

			for (int i = 0; i < pagesToGoBack; i++)
				table.previouspage();
		}

		for (MboRemote attribute : selected)
			bean.removeAttribute(attribute);

		return EVENT_HANDLED;
	}

	public int refresh() throws MXException, RemoteException
	{
		// Re-sorts the selected columns on the report record, then redraws the table that shows
		// them.
		ReportAdHocRemote reportAdHoc = (ReportAdHocRemote) getMbo();
		reportAdHoc.reorderColumns();
		this.app.getDataBean("selected_field_table").refreshTable();

		return EVENT_HANDLED;

	}

	public int refreshCalc() throws MXException, RemoteException
	{
		// Same as refresh, but for the calculation rows shown in expressions_table.
		ReportAdHocRemote reportAdHoc = (ReportAdHocRemote) getMbo();
		reportAdHoc.reorderCalculations();
		this.app.getDataBean("expressions_table").refreshTable();

		return EVENT_HANDLED;

	}

	/**
	 * Mirror of addAll. It clears the available table's filter after the removal, so every
	 * attribute is listed again.
	 */
	public int removeAll() throws MXException, RemoteException
	{
		ReportAdHocRemote reportAdHoc = (ReportAdHocRemote) getMbo();
		reportAdHoc.removeAllAttributes();

		this.app.getDataBean("selected_field_table").refreshTable();
		this.app.getDataBean("available_field_table").resetQbe();
		this.app.getDataBean("available_field_table").refreshTable();
		refreshTable();
		return EVENT_HANDLED;
	}

	public int removeGroupFields() throws MXException, RemoteException
	{
		// Clears all group-by fields on the report record. removeSortFields and removeFilterFields
		// follow the same pattern for sort and filter.
		ReportAdHocRemote reportAdHoc = (ReportAdHocRemote) getMbo();
		reportAdHoc.clearFields("group");
		refreshTable();
		return EVENT_HANDLED;
	}

	public int removeSortFields() throws MXException, RemoteException
	{
		ReportAdHocRemote reportAdHoc = (ReportAdHocRemote) getMbo();
		reportAdHoc.clearFields("sort");
		refreshTable();
		return EVENT_HANDLED;
	}

	public int removeFilterFields() throws MXException, RemoteException
	{
		ReportAdHocRemote reportAdHoc = (ReportAdHocRemote) getMbo();
		reportAdHoc.clearFields("filter");
		refreshTable();
		return EVENT_HANDLED;
	}

	public int runAndSaveReport() throws RemoteException, MXException
	{
		// Run-and-save sets both flags before the shared path. createuserreport reads them again
		// after the long operation, to decide between saving and previewing and whether to close
		// the dialog.
		MboRemote adHoc = (ReportAdHocRemote) getMbo();
		adHoc.setValue("savereport", true);
		adHoc.setValue("closewindow", true);

		return createuserreport();
	}

	public int previewReport() throws RemoteException, MXException
	{
		MboRemote adHoc = (ReportAdHocRemote) getMbo();
		// A preview neither saves nor closes the dialog. ispublic is captured first so it can be
		// put back once createuserreport returns.
		boolean isPublic_PreservedOnPreview = adHoc.getBoolean("ispublic");
		adHoc.setValue("savereport", false);
		adHoc.setValue("closewindow", false);
		int retVal = createuserreport();

		// restore the "public" value as it was before executing the preview
		adHoc.setValue("ispublic", isPublic_PreservedOnPreview, 66L);

		return retVal;
	}

	public int createuserreport() throws MXException, RemoteException
	{
		// The method is re-entered around a long operation. This block runs only before the
		// operation starts, the runLongOp branch does the build, and the final block runs once it
		// completes. reportAdHoc and dynamicWhere carry values between the passes.
		if (!clientSession.hasLongOpStarted())
		{
			// see if there is a filter and if dynamic query is checked.
			// dynamic query doesn't support filter currently.
			// the user should be notified in this case.
			reportAdHoc = (ReportAdHocRemote) getMbo();

			// A filter in the first filter slot together with the dynamic-query option stops the
			// run before any validation.
			if (!reportAdHoc.isNull("filterattributename1") && reportAdHoc.getBoolean("adddynamicquery"))
			{
				throw new MXApplicationException("reports", "adHocFiltersWithDynamicQuery");
			}

			// before running the report, validate it,
			// with placeholder values in the calculation fields,
			// which are cleared again after the validation.
			reportAdHoc.setValue("expression_np", "expression");
			// The placeholders give the calculation fields values so that validate does not stop
			// on them being empty.
			reportAdHoc.setValue("datatype_np", "INTEGER");
			reportAdHoc.setValue("desc_np", "description");
			reportAdHoc.validate();
			reportAdHoc.setValue("expression_np", "");
			reportAdHoc.setValue("datatype_np", "");
			reportAdHoc.setValue("desc_np", "");
			
			ReportAdminServiceRemote reportAdminServiceRemote = (ReportAdminServiceRemote) getMXSession()
					.lookup("BIRTREPORT");
			// Engine states 2, 1 and 3 each show a message box (overloadQBR, zeroConcurrentRun or
			// adminDisabled) and return without running. Any other state goes on.
			int engineState = reportAdminServiceRemote.getReportEngineState();
			if (engineState == 2)
			{
				clientSession.showMessageBox(clientSession.getCurrentEvent(), "Reports Overloaded",
						clientSession.getMaxMessage("reports", "overloadQBR").getMessage(), 2);
				return EVENT_HANDLED;
			}
			if (engineState == 1)
			{
				clientSession.showMessageBox(clientSession.getCurrentEvent(), "Zero Concurrent Run", clientSession
						.getMaxMessage("reports", "zeroConcurrentRun").getMessage(), 2);
				return EVENT_HANDLED;
			}
			if (engineState == 3)
			{
				clientSession.showMessageBox(clientSession.getCurrentEvent(), "Reporting Disabled", clientSession
						.getMaxMessage("reports", "adminDisabled").getMessage(), 2);
				return EVENT_HANDLED;
			}
			// At least one selected column or one calculation is required. The expressions table
			// bean may be absent, which counts as no calculations.
			if (app.getDataBean("selected_field_table").count() == 0
					&& (app.getDataBean("expressions_table") == null || app.getDataBean("expressions_table").count() == 0))
			{
				throw new MXApplicationException("reports", "zeroColumnCount");
			}

			// if there is a column without a label, ask the
			// user to add one then come back

			MboSetRemote fieldSet = reportAdHoc.getMboSet("REPORTADHOCFIELD_TEMP");
			// The first temp field with no report label stops the run. The label attribute's title
			// is passed as the message parameter.
			MboSetEnumeration mse = new MboSetEnumeration(fieldSet);
			while (mse.hasMoreElements())
			{
				MboRemote field = mse.nextMbo();
				if (field.isNull("reportlabel"))
				{
					String attrTitle = (field.getMboValueInfoStatic("reportlabel")).getTitle();
					Object params[] = { attrTitle };
					throw new MXApplicationException("system", "null", params);
				}
			}

			// when saving, check for title changes and duplicates
			if (reportAdHoc.getBoolean("savereport"))
			{
				if (inEditMode && !spawnNewReport)
				{
					// Titles are compared trimmed, so a change in surrounding spaces alone is not
					// a rename.
					if (!getString("title").trim().equals(originalTitle.trim()))
					{
						// A negative return means the user has not been asked yet, so the
						// yes/no/cancel exception raises the question and the event comes back
						// with the answer. Only Yes goes on; any other answer puts the
						// original title back and stops.
						int msgRet = clientSession.getCurrentEvent().getMessageReturn();
						if (msgRet < 0)
						{
							throw new MXApplicationYesNoCancelException("QBREditSaveAs", "reports", "QBREditSaveAs");
						}
						if (msgRet != MXApplicationYesNoCancelException.YES)
						{
							setValue("title", originalTitle, MboConstants.NOACCESSCHECK);
							return EVENT_HANDLED;
						}
						spawnNewReport = true;
						// The answer is reset, so the duplicate-name check below asks its own
						// question instead of reading this Yes.
						clientSession.getCurrentEvent().setMessageReturn(-1);
					}
				}
				// New reports and spawned copies are checked for an existing report of the same
				// name, which the user may replace. Failing that, a matching title is refused
				// outright.
				if (!inEditMode || spawnNewReport)
				{
					String duplicateReportName = reportAdHoc.getDuplicateReportName();
					if (duplicateReportName != null)
					{

						int msgRet = clientSession.getCurrentEvent().getMessageReturn();
						if (msgRet < 0)
						{
							throw new MXApplicationYesNoCancelException("QBRTitleExists", "reports", "QBRTitleExists");
						}
						// User chose no option. So return without doing anything.
						if (msgRet != MXApplicationYesNoCancelException.YES)
							return EVENT_HANDLED;

						// Replace last saved dup QBR with the new QBR
						if (duplicateReportName.equals(this.getString("reportname")))
							spawnNewReport = false;
						else
						{
							// Name and app are bound as typed parameters against REPORT columns,
							// not pasted into the SQL text.
							SqlFormat sqf = new SqlFormat("reportname = :1 and appname = :2");
							sqf.setObject(1, "REPORT", "REPORTNAME", duplicateReportName);
							sqf.setObject(2, "REPORT", "APPNAME", this.getString("appname"));
							MboSetRemote dupSet = reportAdHoc.getMboSet("$DUPREPORT", "REPORT", sqf.format());
							dupSet.deleteAll(MboConstants.NOACCESSCHECK);
						}

					}
					// Checking for title duplication
					else if (reportAdHoc.hasDuplicateReportTitle())
					{
						throw new MXApplicationException("reports", "BIRTTitleExists");
					}
				}
			}
			if (spawnNewReport)
			{

				// The copy gets a new generated name. Object-only defaults are set when it has no
				// report object; otherwise object structure info is set up.
				ReportAdHocRemote newAdHoc = (ReportAdHocRemote) reportAdHoc.copy(getMboSet(),
						MboConstants.NOACCESSCHECK);
				newAdHoc.setValue("reportname", reportAdHoc.createReportName(), MboConstants.NOACCESSCHECK);
				if (newAdHoc.isNull("reportobject"))
				{
					newAdHoc.setObjectOnlyDefaults();
				}
				else
				{
					newAdHoc.initializeObjectStructureInfo();
				}
				// Each temp field, calculation and summary row is renamed to the copy's report
				// name and copied into the copy's saved child set.
				MboSetRemote tempFieldSet = reportAdHoc.getMboSet("REPORTADHOCFIELD_TEMP");
				MboSetRemote savedFieldSet = newAdHoc.getMboSet("REPORTADHOCFIELD");
				mse = new MboSetEnumeration(tempFieldSet);
				while (mse.hasMoreElements())
				{
					MboRemote field = mse.nextMbo();
					field.setValue("reportname", newAdHoc.getString("reportname"), MboConstants.NOACCESSCHECK);
					field.copy(savedFieldSet, MboConstants.NOACCESSCHECK);
				}

				MboSetRemote tempCalcSet = reportAdHoc.getMboSet("REPORTADHOCCALC_TEMP");
				MboSetRemote savedCalcSet = newAdHoc.getMboSet("REPORTADHOCCALC");
				mse = new MboSetEnumeration(tempCalcSet);
				while (mse.hasMoreElements())
				{
					MboRemote calc = mse.nextMbo();
					calc.setValue("reportname", newAdHoc.getString("reportname"), MboConstants.NOACCESSCHECK);
					calc.copy(savedCalcSet, MboConstants.NOACCESSCHECK);
				}

				MboSetRemote tempSumSet = reportAdHoc.getMboSet("REPORTADHOCSUM_TEMP");
				MboSetRemote savedSumSet = newAdHoc.getMboSet("REPORTADHOCSUM");
				mse = new MboSetEnumeration(tempSumSet);
				while (mse.hasMoreElements())
				{
					MboRemote calc = mse.nextMbo();
					calc.setValue("reportname", newAdHoc.getString("reportname"), MboConstants.NOACCESSCHECK);
					calc.copy(savedSumSet, MboConstants.NOACCESSCHECK);
				}

				newAdHoc.copyChildrenForInit();
				// The original is rolled back to its checkpoint, dropping the unsaved edits. Later
				// steps then work on the copy through reportAdHoc.
				reportAdHoc.rollbackToCheckpoint();
				reportAdHoc = newAdHoc;
			}
			// a temporary report name is only used for previews
			// of a report that is being edited or copied.
			// if there was a temp value assigned, and the user is
			// saving the report, we want it to be removed
			boolean useTempReportName = !reportAdHoc.getBoolean("savereport")
					&& (inEditMode || spawnNewReport);
			// A new temp name is generated on every preview of an edited or copied report.
			if (useTempReportName)
			{
				reportAdHoc.setValue("tempreportname", reportAdHoc.createReportName(), 11L);
			}
			else
			{
				reportAdHoc.setValueNull("tempreportname", 11L);
			}

			// this is our chance to pre-calculate the where clause and send a WHERE value.
			dynamicWhere = setWhereValues(reportAdHoc);

			// A preview over the profile limit is refused here. A save goes ahead, and the limit
			// is checked again after the long operation.
			if (!reportAdHoc.getBoolean("savereport") && exceedsPreviewLimit(reportAdHoc, dynamicWhere))
			{
				String[] params = { getPreviewLimit().toString() };
				throw new MXApplicationException("reports", "qbrPreviewLimit", params);
			}
		}// (!clientSession.hasLongOpStarted())
		// The build runs inside the long operation. For a saved report, the report's dialog
		// presentation is also imported, so runSavedReport can load it by its reportd page name.
		if (clientSession.runLongOp(this, "createuserreport"))
		{
			// runs the business logic.
			reportAdHoc.createReport();

			// import the dialog of the saved report
			if (reportAdHoc.getBoolean("savereport"))
			{
				String presentationXML = reportAdHoc.getReportXML();
				String justDialogPresentation = reportAdHoc.getPresentationForThisDialog();
				PresentationLoader loader = new PresentationLoader();
				try
				{
					loader.importAdhocReportDialog(clientSession, presentationXML, justDialogPresentation);
					// mark the object syncronized
					reportAdHoc.setLabelSyncFlag();
				}
				catch (Exception e)
				{
					// An import failure is printed, and the label sync flag is then not set. The
					// rest of the save still continues.
					e.printStackTrace();
				}
			}
		}

		if (clientSession.hasLongOpCompleted())
		{
			// Nothing is run, saved or closed when the pass raised warnings.
			if (!clientSession.hasWarnings())
			{
				boolean closeWindow = reportAdHoc.getBoolean("closewindow");
				// Preview path: run transiently, then optionally fire dialogcancel on CREATEREPT
				// to close the dialog.
				if (!reportAdHoc.getBoolean("savereport"))
				{
					runTransientReport(dynamicWhere);
					if (closeWindow)
					{
						clientSession.handleEvent(new WebClientEvent("dialogcancel", "CREATEREPT", null, clientSession)); // fire
						// dialogcancel
					}
					return EVENT_HANDLED;
				}
				String beanID = DIALOGID_PREFIX + reportAdHoc.getString("appname") + TABLEID_SUFFIX;
				// The report list of the report's app is reset and redrawn so the saved report
				// appears in it.
				DataBean reportListBean = app.getDataBean(beanID);
				if (reportListBean != null)
				{
					reportListBean.reset();
					reportListBean.refreshTable();
				}
				// The saved report runs only within the limit. When over it, the save still
				// happens and qbrPreviewLimitSave is raised at the end, so the report is kept but
				// not run.
				if (!exceedsPreviewLimit(reportAdHoc, dynamicWhere))
				{
					runSavedReport();
				}
				long uniqueID = 0;
				// A spawned copy is located later by its own unique ID. Otherwise the current
				// record's ID is used, and its temp children are first copied for saving.
				if (spawnNewReport)
				{
					uniqueID = reportAdHoc.getUniqueIDValue();
				}
				else
				{
					uniqueID = getUniqueIdValue();
					reportAdHoc.copyChildrenForSave();
				}
				save();
				if (closeWindow)
				{
					clientSession.handleEvent(new WebClientEvent("dialogcancel", "CREATEREPT", null, clientSession)); // fire
					// dialogcancel
				}
				else
				{
					// With the dialog kept open, an edit takes the saved title as its new
					// baseline. A new report sets spawnNewReport, so the next save in this dialog
					// goes through the copy path.
					if (inEditMode)
					{
						originalTitle = reportAdHoc.getString("title");
					}
					else
					{
						spawnNewReport = true;
					}
					getMboForUniqueId(uniqueID);
					getMbo().setValue("ineditmode", inEditMode, MboConstants.NOACCESSCHECK);
					((ReportAdHocRemote) getMbo()).copyChildrenForInit();
					// The bean moves to the saved record and prepares its children again. A fresh
					// checkpoint becomes the baseline for the next rollback.
					getMbo().startCheckpoint();
				}
				if (exceedsPreviewLimit(reportAdHoc, dynamicWhere))
				{
					String[] params = { getPreviewLimit().toString() };
					throw new MXApplicationException("reports", "qbrPreviewLimitSave", params);
				}
			} // !clientSession.hasWarnings()
		}
		return EVENT_HANDLED;
	}

	private void runSavedReport() throws MXException, RemoteException
	{

		// The page reportd<number> is the dialog imported during the long operation. Loading it
		// first lets requestreportrun find its page.
		int reportNum = reportAdHoc.getReportNum();

		// here's where we trigger the run after saving the report.
		// we do this by creating a new dialog.
		String pageName = "reportd" + reportNum;
		clientSession.loadDialog(pageName);

		// setup the arguments
		Hashtable<String, Object> reportInfo = new Hashtable<String, Object>();
		reportInfo.put("reportnumber", reportNum);
		// The where clause is formatted for the report's object and user. excludedynamicquery is a
		// key that counts by presence, so its value stays empty.
		reportInfo.put("whereclause", ReportUtil
				.formatWhere(dynamicWhere, reportAdHoc.getString("objectname"), clientSession.getUserInfo()));
		reportInfo.put("quickprinttype", "");
		reportInfo.put("command", "createreport");
		if (ReportUtil.excludeDynamicQuery(reportAdHoc))
		{
			reportInfo.put("excludedynamicquery", "");
		}

		// request that the report mini-client be started
		clientSession.handleEvent(new psdi.webclient.system.controller.WebClientEvent("requestreportrun", pageName,
				reportInfo, clientSession));
	}

	/**
	 * Run a transient report. This method uses the transient bros mechanism. An instance of maxReport is not saved to database. Instead,
	 * parameters to be passed to BIRT are passed to the setTransientBROSInfo method of the ad hoc report.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void runTransientReport(String dynamicWhere) throws MXException, RemoteException
	{

		// The preview runs without a saved report. Its parameters go into the HTTP session under a
		// key made from report name, app and the current milliseconds. The clause is handed to
		// ReportUtil.addToReportWhere, and only the returned key goes into the parameters. Finally
		// the viewer URL is stored in app state under spawnreport.
		Hashtable<String, String> reportParams = new Hashtable<String, String>();
		String appName = reportAdHoc.getString("appname");
		String reportName = reportAdHoc.getString("reportname");
		// A temp name set by createuserreport for edits and copies takes precedence over the real
		// report name.
		if (!reportAdHoc.isNull("tempreportname"))
		{
			reportName = reportAdHoc.getString("tempreportname");
		}
		dynamicWhere = ReportUtil.formatWhere(dynamicWhere,
				reportAdHoc.getString("objectname"), clientSession.getUserInfo());

		String displayWhere = null;
		// The shown where is a message when dynamic query is excluded, or an empty string when the
		// clause is just 1=1. Otherwise it is the clause itself.
		if (ReportUtil.excludeDynamicQuery(reportAdHoc))
		{
			displayWhere = clientSession.getMaxMessage("reports", "dynamicWhereNotEnabled").getMessage();
		}
		else
		{
			displayWhere = dynamicWhere.equals("1=1") ? "" : dynamicWhere;
		}

		// setup the arguments for BROS
		reportParams.put("paramdelimiter", "||");

		// get the user credentials and send them with the params
		UserInfo user = clientSession.getUserInfo();

		boolean encryptReportName = false;

		// Only "1" or "true" (any case) enables this. When enabled, the report name is registered
		// with the where clause, and a random string replaces it in the URL.
		String encryptReportNameString = MXServer.getMXServer().getProperty("mxe.report.adhoc.passEncryptedReportName");        
        if (encryptReportNameString != null && (encryptReportNameString.equals("1") || encryptReportNameString.equalsIgnoreCase("true")))
        	encryptReportName = true;

        String key = null;
        if (encryptReportName)
              key = ReportUtil.addToReportWhere(user.getUserName(), dynamicWhere, displayWhere,
                                           reportName);
        else
              key = ReportUtil.addToReportWhere(user.getUserName(), dynamicWhere, displayWhere,
                                           null);
		reportParams.put("where", "dummyWhere");
		reportParams.put("__where__ibm__key", key);
		reportParams.put("appname", appName);
		
		// __newrun tells the viewer to forget all prior session parameters and request data fresh from the database.
		reportParams.put("__newrun", "true");
		
		// mark the qbr as transient.
		reportParams.put("__tempQbr", "true");
		
		String requestId = System.currentTimeMillis() + "";
		String reportRunRequestKey = "reportRequestId" + reportName + "_" + appName + "_" + requestId;
		// The session receives a separate HashMap filled at this point. Later additions to
		// reportParams (__brosid, redir, reportType) are not in the session copy.
		HashMap requestParams = new HashMap();
		for (Iterator repParamIterator = reportParams.keySet().iterator(); repParamIterator.hasNext();)
		{
			String repParamKey = (String) repParamIterator.next();
			Object repParamValue = reportParams.get(repParamKey);
			requestParams.put(repParamKey, repParamValue);
		}
		clientSession.getRequest().getSession().setAttribute(reportRunRequestKey, requestParams);
		
		String contextPath = clientSession.getRequest().getContextPath();
		UserInfo userInfo = getMXSession().getUserInfo();
		String sessionId = clientSession.getRequest().getSession().getId();

		String viewerURL = ReportUtil.getViewerURL(contextPath, sessionId, userInfo, reportParams);

		// if a separate report viewer URL is configured, register the transient BROS information
		ReportAdminServiceRemote reportAdminServiceRemote = (ReportAdminServiceRemote) MXServer.getMXServer()
				.lookup("BIRTREPORT");
		// When a report viewer URL is configured, the parameters gain __brosid. They are also
		// registered on the report with the CSRF token.
		String tempURL = reportAdminServiceRemote.getReportViewerURL();
		if (tempURL != null)
		{
			reportParams.put("__brosid", reportRunRequestKey);
			reportAdHoc.setTransientBROSInfo(reportRunRequestKey, reportParams, clientSession.getCSRFToken());
		}

		String encodedRptName = "";
		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch is a fallback that
			// logs and raises unsuppencoding.
			encodedRptName = URLEncoder.encode(reportName, ENCODING);
		}
		catch (UnsupportedEncodingException e)
		{
			// this shouldn't happen, but if it does don't lose it.
			if (reportLogger.isErrorEnabled())
			{
				reportLogger.error("Could not generate URL for transient QBR", e);
			}

			String[] params = { reportName };
			throw new MXApplicationException("reports", "unsuppencoding", params, e);
		}

		String randomReportName = ReportUtil.getRandomString();
		String redir = null;
		// Both forms build
		// viewer?__report=<name>&appname=<app>&__transient=true&__requestid=<millis>&, then the UI
		// session and CSRF parameters. Only the name differs: random, or URL-encoded. appname is
		// appended without encoding.
		if (encryptReportName)
		{
			redir = viewerURL + "?" + "__report" + "=" + randomReportName
					+ "&" + "appname" + "=" + appName + "&"
					+ "__transient" + "=true&" + "__requestid"
					+ "=" + requestId + "&" + clientSession.getUISessionUrlParameter()
					+ clientSession.getCSRFTokenParameter();
		}
		else
		{
			redir = viewerURL + "?" + "__report" + "=" + encodedRptName
					+ "&" + "appname" + "=" + appName + "&" + "__transient"
					+ "=true&" + "__requestid" + "=" + requestId + "&"
					+ clientSession.getUISessionUrlParameter() + clientSession.getCSRFTokenParameter();
		}
		reportParams.put("redir", redir);

		if (reportLogger.isDebugEnabled())
		{
			// Debug logging lists every parameter, with redir masked.
			Object[] pKeys = reportParams.keySet().toArray();
			for (int i = 0; i < pKeys.length; i++)
			{
				// the redirect URL carries the session and CSRF token, so it is not logged
				String pValue = "redir".equals(pKeys[i].toString()) ? "****" : reportParams.get(pKeys[i].toString());
				reportLogger.debug("--- " + pKeys[i].toString() + ": " + pValue);
			}
		}

		// reportType is added after the debug dump, so it is not logged.
		reportParams.put("reportType", "BIRT");
		// put the parameters in the session so the requestreportrun handler can find them
		app.put("spawnreport", reportParams);

	}

	/**
	 * The old report engine always allowed the user to put a where clause in the <i>adhoc</i> report. We no longer want to allow a user to
	 * trick the system into put more than what a user can display. Anyway, now that the user makes a selection or put her own where, it gets
	 * set to a value of 1=1 and the application section will show what is being run.
	 * 
	 * @returns the <i>where</i> value.
	 * @throws RemoteException
	 */
	private String setWhereValues(MboRemote report) throws MXException, RemoteException
	{
		// The clause is chosen from the calling app's context in this order: the current record on
		// a detail tab, then the selected rows, then the results list's user and QBE where. A
		// report saved with its query stores the clause instead and returns 1=1.
		String appWhere = "1=1";
		if (!inReportApp)
		{
			// we don't want to violate security or any security that we can't control
			return appWhere;
		}
		boolean hasSavedQuery = report.getBoolean("savequery");
		MboRemote curMbo = null;
		// An app with no results bean is treated as single-page, and its current record is not
		// used even off the list tab.
		boolean singlePageApp = (clientSession.getCurrentApp().getResultsBean() == null);
		
		if ((!clientSession.getCurrentApp().onListTab()) && !singlePageApp)
		{
			// if we are on a detail tab (relationship), the current mbo should be used
			DataBean currBean = clientSession.getCurrentApp().getAppBean();
			curMbo = currBean.getMbo();
		}
		if (curMbo != null)
		{
			// Detail-tab example: a unique ID field workorderid with value 42 gives "(workorderid
			// = 42)".
			appWhere = "(" + curMbo.getUniqueIDName() + " = " + curMbo.getUniqueIDValue() + ")";
		}
		else
		{
			// Get selected records if available, otherwise use QBE clause
			Vector selectedRecords = new Vector();
			DataBean selectionBean = app.getResultsBean();
			if (selectionBean != null)
			{
				// Selected results rows count only when the table state has flag 32768 set.
				// Without a results bean, the app bean's selection is always used.
				if (selectionBean.getTableStateFlags().isFlagSet(32768L))
					selectedRecords = selectionBean.getSelection();
			}
			else
			{
				selectionBean = app.getAppBean();
				selectedRecords = selectionBean.getSelection();
			}
			if (selectedRecords.size() > 0)
			{
				StringBuffer sql = new StringBuffer();
				Iterator itr = selectedRecords.iterator();
				while (itr.hasNext())
				{
					MboRemote selectedMbo = (MboRemote) itr.next();
					if (sql.length() == 0)
					{
						// Two selected records with IDs 5 and 9 give "workorderid in (5,9)".
						sql.append(selectedMbo.getUniqueIDName() + " in (" + selectedMbo.getUniqueIDValue());
					}
					else
					{
						sql.append("," + selectedMbo.getUniqueIDValue());
					}
				}
				sql.append(")");
				appWhere = sql.toString();
			}
			else
			{
				DataBean whereBean = clientSession.getCurrentApp().getResultsBean();
				if (whereBean == null) // List explorer or Single page app style
				{
					whereBean = clientSession.getCurrentApp().getAppBean();
				}
				CombineWhereClauses cwc = new CombineWhereClauses();

				String displayWhere = whereBean.getUserAndQbeWhere();
				// Any trailing order by is cut off before the clause is combined with the
				// relationship and app where. Only the lowercase text "order by" is matched.
				int orderByPos = displayWhere.indexOf("order by");
			if (orderByPos > -1)
			{
				displayWhere = displayWhere.substring(0, orderByPos);
			}
			cwc.addWhere(displayWhere);
			cwc.addWhere(whereBean.getMboSet().getRelationship());
			cwc.addWhere(whereBean.getMboSet().getAppWhere());
			appWhere = cwc.getWhereClause();

		}
		}

		if (hasSavedQuery)
		{
			// A new report with a saved query stores the clause in whereclause and runs on 1=1. An
			// edited one returns 1=1 when dynamic query is excluded, and otherwise returns the
			// clause.
			if (!inEditMode)
			{
				report.setValue("whereclause", appWhere);
				return "1=1";
			}
			if (ReportUtil.excludeDynamicQuery(reportAdHoc))
			{
				return "1=1";
			}
		}
	return appWhere;
}

private void validateEdit(MboRemote report) throws MXException, RemoteException
{
	// Only the owner may edit, compared case-insensitively with the session user.
	if (!report.getString("userid").equalsIgnoreCase(clientSession.getUserInfo().getUserName()))
	{
		throw new MXApplicationException("reports", "cannotEditQbrUnlessOwner");
	}
	MboSetRemote testSet = report.getMboSet("REPORTSCHED");
	testSet.reset();
	// A report with any REPORTSCHED row cannot be edited.
	if (!testSet.isEmpty())
	{
		throw new MXApplicationException("reports", "cannotEditScheduledQbr");
	}
	// When the property is "0", any REPORTAUTH row blocks editing.
	if (MXServer.getMXServer().getProperty("mxe.report.adhoc.editWithGroupAccess").equals("0"))
	{
		testSet = report.getMboSet("REPORTAUTH");
		if (!testSet.isEmpty())
		{
			throw new MXApplicationException("reports", "cannotEditPublicQbr");
		}
	}

	MboRemote thisMbo = getMbo(0);

	// A report built on an object structure needs that structure to exist. It must not have
	// changed after the report's own changedate.
	if (!thisMbo.isNull("reportobject"))
	{
		testSet = thisMbo.getMboSet("MAXINTOBJECT");
		if (testSet.isEmpty())
		{
			Object[] params = { thisMbo.getString("reportobject") };
			throw new MXApplicationException("reports", "cannotEditQbrROSNotFound", params);
		}

		MboRemote reportOS = testSet.getMbo(0);
		if (thisMbo.getDate("changedate").before(reportOS.getDate("changedate")))
		{
			throw new MXApplicationException("reports", "cannotEditQbrWithChangedOS");
		}
	}
}

private String getAppNameFromDialog()
{
	AppInstance currentApp = clientSession.getCurrentApp();
	// Returns the rest of the first page-stack ID that starts with reportFiles, for example
	// "reportFilesASSET" gives "ASSET". It returns null when no such page is open.
	Iterator i = currentApp.getPageStack().iterator();
	while (i.hasNext())
	{
		ControlInstance pi = (ControlInstance) i.next();
		if (pi.getId().startsWith(DIALOGID_PREFIX))
		{
			return pi.getId().substring(DIALOGID_PREFIX.length());
		}
	}
	return null;
}

private Integer getPreviewLimit() throws MXException, RemoteException
{
	// Null means the profile sets no adhoccreatelimit, which the callers treat as no limit.
	return getMXSession().getProfile().getReportLimit("adhoccreatelimit");
}

private boolean exceedsPreviewLimit(MboRemote report, String where) throws MXException, RemoteException
{
	// if there's no limit, we can't exceed it
	if (getPreviewLimit() == null)
	{
		return false;
	}
	// under certain conditions we don't care
	if (inEditMode && ReportUtil.excludeDynamicQuery(report))
	{
		return false;
	}
	// Counts the report object's records under the passed clause, plus the saved whereclause for
	// new reports only, plus the complete where for the app. Example: with a limit of 500, a count
	// of 501 exceeds it and 500 does not.
	CombineWhereClauses cwc = new CombineWhereClauses();
	cwc.addWhere(where);
	if (!inEditMode)
	// for edit, the previous where clause is no longer
	// dynamic
	{
		cwc.addWhere(report.getString("whereclause"));
	}
	MboSetRemote mboset = MXServer.getMXServer().getMboSet(report.getString("objectname"), getMbo().getUserInfo());
	mboset.setApp(getString("appname"));
	cwc.addWhere(mboset.getCompleteWhere());
	mboset.setWhere(cwc.getWhereClause());
	if (getPreviewLimit().intValue() < mboset.count())
	{
		return true;
	}
	return false;
}

public boolean evaluateExpression(boolean suppressValidate) throws MXException, RemoteException, ParseException
{
	// Parses the calculation text and validates it, wrapping a bare condition into a case
	// expression. It records its SQL data type in expression_datatype. Recoverable problems add a
	// warning and return false; other problems throw. With suppressValidate true (addExpression),
	// the success box and most of the divide-by-attribute check are skipped.
	ReportAdHocRemote adHoc = (ReportAdHocRemote) getMbo();

	int selectedObject;
	// The object comes from objectid_np when set, and otherwise from the object selected in the
	// calculation tree.
	if (!adHoc.isNull("objectid_np"))
	{
		selectedObject = adHoc.getInt("objectid_np");
	}
	else
	{
		selectedObject = adHoc.getSelectedObjectIDCalc();
	}
	String objectName = adHoc.getObjectName(selectedObject);
	// An object other than the main one needs its parent selected, either in the calculation tree
	// or among the selected fields.
	if (!objectName.equalsIgnoreCase(getString("objectname")) && (!adHoc.isParentSelectedCalc(selectedObject))
			&& (!adHoc.isParentSelected(selectedObject)))
	{
		throw new MXApplicationException("reports", "ParentNotSelectedCalc");
	}

	String expression = getString("expression_np");
	// The expression is parsed with the user's ICU locale.
	Node parsedExpr = ReportUtil.parseExpression(expression, adHoc.getUserInfo().getICULocale());

	// ensure it is free of divide by 0 errors
	DivideByZeroValidator divZeroVal = new DivideByZeroValidator();
	parsedExpr.accept(divZeroVal);
	if (divZeroVal.getNodes().size() > 0)
	{
		// The warning reports the start offset of the first division found by
		// DivideByZeroValidator.
		clientSession.addWarning(new MXApplicationException("reports", "birtmsgTestExpDivideByZero", new Object[] { Integer
				.valueOf(((Node) divZeroVal.getNodes().get(0)).start) }));
		return false;
	}

	// first verify that all the fields are valid
	Set<String> validAttributes = adHoc.getValidAttributes(selectedObject);
	ReportUtil.validateExpression(parsedExpr, objectName, validAttributes, adHoc.getCategory(selectedObject));

	// verify special field placeholders
	TypeCollector fieldCollector = new TypeCollector(FieldPlaceholderParserHelper.Node_Type_FieldPlaceholder);
	// Field placeholder nodes remaining after validation mean an unknown field or keyword. The
	// first one is reported with its value and the object's category.
	if (parsedExpr.find(fieldCollector).getNodes().size() > 0)
	{
		Node attr = (Node) fieldCollector.getNodes().get(0);
		clientSession.addWarning(new MXApplicationException("reports", "invalid_field_or_keyword", new Object[] {
				attr.value, adHoc.getCategory(selectedObject) }));
		return false;
	}

	// An expression is wrapped only if it has at least two top-level children and does not already
	// start with "case when". It must also contain a node found by BooleanCollector.
	if (!((parsedExpr.children.size() < 2)
			|| ("case".equalsIgnoreCase(((Node) parsedExpr.children.get(0)).value)) && (("when")
					.equalsIgnoreCase(((Node) parsedExpr.children.get(1)).value))))
	{

		// here we will turn an expression like "1 != 2" into "case when  
		// (1 != 2) then 1 else 0 end"

		BooleanCollector booleanCollector = new BooleanCollector();
		parsedExpr.accept(booleanCollector);
		if (booleanCollector.getNodes().size() > 0)
		{
			Node caseWhen = ExprParser.parse("case when () then 1 else 0 end");
			// The first node of collector type 5 in the template receives the original top-level
			// children, and the template then becomes the expression.
			Node group = caseWhen.find(new TypeCollector(5, Collector.Mode.First)).first();
			group.addChildren(parsedExpr.children);
			parsedExpr = caseWhen;
		}
	}

	// now has to be valid for this db to be inserted
	ColumnNameTransformer columnTrans = new ColumnNameTransformer(objectName, validAttributes, null);
	MaximoMacroTransformer dateTrans = new MaximoMacroTransformer("DATE", ReportUtil.getCurrentDateFunction());
	MaximoMacroTransformer dateTimeTrans = new MaximoMacroTransformer("DATETIME", ReportUtil.getCurrentDateFunction());
	// DATE and DATETIME macros become the current-date function and columns are transformed for
	// the object. ExpressionHelper can then determine the SQL type; any failure there raises
	// cannotValidateExp.
	String sqlExpr = parsedExpr.toFormattedString(new MultiToStringTransformer(
			new ToStringVisitor.Transformer[] { dateTrans, dateTimeTrans, columnTrans }));

	try
	{
		expression_datatype = ExpressionHelper.getExpressionDataType(sqlExpr, objectName);
	}
	catch (Exception e)
	{
		String[] params = { expression };
		throw new MXApplicationException("reports", "cannotValidateExp", params);
	}

	if (!suppressValidate)
	{
		// On Test, the text is recorded before the divide-by-attribute check, so a later add of
		// the same text does not warn again. A warning here returns false, before the success
		// message.
		last_evaluated_expression = parsedExpr.toFormattedString();
		SafeDivideValidator divAttrVal = new SafeDivideValidator(objectName);
		parsedExpr.accept(divAttrVal);
		if (divAttrVal.getNodes().size() > 0)
		{
			Node denominator = divAttrVal.getDenominatorNode((Node) divAttrVal.getNodes().get(0));
			clientSession.addWarning(new MXApplicationException("reports", "birtmsgTestExpDivideWarn", new Object[] {
					denominator.value, Integer.valueOf(denominator.start) }));
			return false;
		}
		clientSession.showMessageBox("reports", "birtmsgTestExpSuccess", null);
	}

	// store the value in its formatted form
	setValue("expression_np", parsedExpr.toFormattedString());

	// On add, the warning is repeated only for text changed since the last evaluation, and it does
	// not stop the add.
	if (!parsedExpr.toFormattedString().equals(last_evaluated_expression) && suppressValidate)
	{
		SafeDivideValidator divAttrVal = new SafeDivideValidator(objectName);
		parsedExpr.accept(divAttrVal);
		if (divAttrVal.getNodes().size() > 0)
		{
			Node denominator = divAttrVal.getDenominatorNode((Node) divAttrVal.getNodes().get(0));
			clientSession.addWarning(new MXApplicationException("reports", "birtmsgTestExpDivideWarn", new Object[] {
					denominator.value, Integer.valueOf(denominator.start) }));
		}

	}
	last_evaluated_expression = parsedExpr.toFormattedString();
	return true;
}

public int testExpression() throws MXException, RemoteException, ParseException
{
	// The boolean result is not used here; warnings and the success box reach the user through the
	// session.
	evaluateExpression(false);
	return EVENT_HANDLED;
}

public int mathEvent() throws MXException, RemoteException
{
	// Each button value appends its operator text to the current expression; not-equal is written
	// as <>. Date buttons append &DATE& or &DATETIME&. Any other value leaves the expression
	// unchanged.
	WebClientEvent event = getCreator().getWebClientSession().getCurrentEvent();

	String currExpr = getString("expression_np");
	String currevent = event.getValueString();

	if (currevent.equalsIgnoreCase("add"))
	{
		setValue("expression_np", currExpr + "+");
	}
	else
		if (currevent.equalsIgnoreCase("subtract"))
		{
			setValue("expression_np", currExpr + "-");
		}
		else
			if (currevent.equalsIgnoreCase("multiply"))
			{
				setValue("expression_np", currExpr + "*");
			}
			else
				if (currevent.equalsIgnoreCase("divide"))
				{
					setValue("expression_np", currExpr + "/");
				}
				else
					if (currevent.equalsIgnoreCase("open_parenthesis"))
					{
						setValue("expression_np", currExpr + "(");
					}
					else
						if (currevent.equalsIgnoreCase("close_parenthesis"))
						{
							setValue("expression_np", currExpr + ")");
						}
						else
							if (currevent.equalsIgnoreCase("equal"))
							{
								setValue("expression_np", currExpr + "=");
							}
							else
								if (currevent.equalsIgnoreCase("not_equal"))
								{
									setValue("expression_np", currExpr + "<>");
								}
								else
									if (currevent.equalsIgnoreCase("less_equal"))
									{
										setValue("expression_np", currExpr + "<=");
									}
									else
										if (currevent.equalsIgnoreCase("greater_equal"))
										{
											setValue("expression_np", currExpr + ">=");
										}
										else
											if (currevent.equalsIgnoreCase("curr_date"))
											{
												setValue("expression_np", currExpr + "&DATE&");
											}
											else
												if (currevent.equalsIgnoreCase("curr_datetime"))
												{
													setValue("expression_np", currExpr + "&DATETIME&");
												}

	return EVENT_HANDLED;
}

// handles a click on one of the summary function buttons
public int sumEvent() throws MXException, RemoteException
{
	// Matches the button value case-insensitively. internalfunction_np gets the fixed English name
	// and function_np the localized label from the reports message catalog. If anything in the try
	// fails, both fields fall back to the English name.
	MXLogger repLogger = MXLoggerFactory.getLogger("maximo.report.birt");
	String totalB = "Total";
	String totalButton = "Total";
	String countB = "Count";
	String countButton = "Count";
	String averageB = "Average";
	String averageButton = "Average";
	String minimumB = "Minimum";
	String minimumButton = "Minimum";
	String maximumB = "Maximum";
	String maximumButton = "Maximum";
	String medianB = "Median";
	String medianButton = "Median";
	String modeB = "Mode";
	String modeButton = "Mode";

	// The set is used only to read message catalog text.
	MboSetRemote mboset = getReportAdHocMboSet();

	String currevent = getCurrentEventValueString();
	if (repLogger.isDebugEnabled())
		repLogger.debug("==>> currevent: " + currevent);

	if (currevent.equalsIgnoreCase("Total"))
	{
		try
		{
			setValue("internalfunction_np", totalButton);
			totalButton = mboset.getMessage("reports", "totalbutton");
			setValue("function_np", totalButton);
		}
		catch (Exception e)
		{
			repLogger.error("Could not retrieve message from the message catalog.", e);
			setValue("function_np", totalB);
			setValue("internalfunction_np", totalB);
		}
	}
	else
		if (currevent.equalsIgnoreCase("Count"))
		{
			try
			{
				setValue("internalfunction_np", countButton);
				countButton = mboset.getMessage("reports", "countbutton");
				setValue("function_np", countButton);
			}
			catch (Exception e)
			{
				repLogger.error("Could not retrieve message from the message catalog.", e);
				setValue("function_np", countB);
				setValue("internalfunction_np", countB);
			}
		}
		else
			if (currevent.equalsIgnoreCase("Average"))
			{
				try
				{
					setValue("internalfunction_np", averageButton);
					averageButton = mboset.getMessage("reports", "averagebutton");
					setValue("function_np", averageButton);
				}
				catch (Exception e)
				{
					repLogger.error("Could not retrieve message from the message catalog.", e);
					setValue("function_np", averageB);
					setValue("internalfunction_np", averageB);
				}
			}
			else
				if (currevent.equalsIgnoreCase("Minimum"))
				{
					try
					{
						setValue("internalfunction_np", minimumButton);
						minimumButton = mboset.getMessage("reports", "minimumbutton");
						setValue("function_np", minimumButton);
					}
					catch (Exception e)
					{
						repLogger.error("Could not retrieve message from the message catalog.", e);
						setValue("function_np", minimumB);
						setValue("internalfunction_np", minimumB);
					}
				}
				else
					if (currevent.equalsIgnoreCase("Maximum"))
					{
						try
						{
							setValue("internalfunction_np", maximumButton);
							maximumButton = mboset.getMessage("reports", "maximumbutton");
							setValue("function_np", maximumButton);
						}
						catch (Exception e)
						{
							repLogger.error("Could not retrieve message from the message catalog.", e);
							setValue("function_np", maximumB);
							setValue("internalfunction_np", maximumB);
						}
					}
					else
						if (currevent.equalsIgnoreCase("Median"))
						{
							try
							{
								setValue("internalfunction_np", medianButton);
								medianButton = mboset.getMessage("reports", "medianbutton");
								setValue("function_np", medianButton);
							}
							catch (Exception e)
							{
								repLogger.error("Could not retrieve message from the message catalog.", e);
								setValue("function_np", medianB);
								setValue("internalfunction_np", medianB);
							}
						}
						else
							if (currevent.equalsIgnoreCase("Mode"))
							{
								try
								{
									setValue("internalfunction_np", modeButton);
									modeButton = mboset.getMessage("reports", "modebutton");
									setValue("function_np", modeButton);
								}
								catch (Exception e)
								{
									repLogger.error("Could not retrieve message from the message catalog.", e);
									setValue("function_np", modeB);
									setValue("internalfunction_np", modeB);
								}
							}

	return EVENT_HANDLED;
}

MboSetRemote getReportAdHocMboSet() throws RemoteException, MXException
{
	// A new REPORTADHOCSUM set is opened with the session user on each call.
	return MXServer.getMXServer().getMboSet("REPORTADHOCSUM", clientSession.getUserInfo());
}

String getCurrentEventValueString()
{
	// Value string of the event being handled, for example "Total" from a summary button.
	return getCreator().getWebClientSession().getCurrentEvent().getValueString();
}

CategoryTreeBean getObjectTreeSumDataBean()
{
	return (CategoryTreeBean) this.app.getDataBean("objecttree_sum");
}

public int addSelectedAttributesCalc() throws MXException, RemoteException
{
	// Each checked row is unselected before it is added, so it does not stay checked once the
	// table is redrawn.
	ReportAttributesAvailableCalcBean bean = (ReportAttributesAvailableCalcBean) this.app
			.getDataBean("available_field_calc_table");

	Vector<MboRemote> selected = bean.getSelection();
	for (MboRemote mbo : selected)
	{
		mbo.unselect();
		bean.addAttributeCalc(mbo);
	}
	bean.refreshTable();

	return EVENT_HANDLED;
}

public int addExpression() throws MXException, RemoteException, ParseException
{
	ReportAdHocRemote adhoc = (ReportAdHocRemote) getMbo();

	String desc_np = getString("desc_np");
	String expression_np = getString("expression_np");
	String datatype_np = getString("datatype_np");

	// The first empty field, checked in the order expression, description, data type, is named in
	// repappreqfield.
	if (desc_np.isEmpty() || expression_np.isEmpty() || datatype_np.isEmpty())
	{
		Object[] params = new Object[1];

		if (expression_np.isEmpty())
		{
			String attrTitle = getTitle("expression_np");
			params[0] = attrTitle;
		}
		else
			if (desc_np.isEmpty())
			{
				String attrTitle = getTitle("desc_np");
				params[0] = attrTitle;
			}
			else
				if (datatype_np.isEmpty())
				{
					String attrTitle = getTitle("datatype_np");
					params[0] = attrTitle;
				}
		throw new MXApplicationException("reports", "repappreqfield", params);
	}

	ReportExpressionsBean expressionsBean = (ReportExpressionsBean) this.app.getDataBean("expressions_table");

	// verify the expression so that also the param expression_datatype is set.
	if (evaluateExpression(true))
	{

		// With no target yet, the calculation tree's current target ID is used.
		if (adhoc.getString("targetid_np").isEmpty())
		{
			CategoryTreeBeanCalc treeBean = (CategoryTreeBeanCalc) this.app.getDataBean("objecttree_calc");

			String objectName = treeBean.getobjectname();
			String targetId = treeBean.getCurrentTargetId();
			if (objectName.equals(""))
			{ objectName = adhoc.getObjectName(adhoc.getSelectedObjectID());}

			if ((adhoc.isNull("targetid_np")))
			{
				adhoc.setValue("targetid_np", targetId);
			}
		}

		// An incompatible data type stops the add. A loss of numeric precision only warns, naming
		// the chosen type and the expression's JDBC type name.
		if (!ExpressionHelper.isCompatibleDataType(getString("datatype_np"),
				expression_datatype))
		{
			new MXApplicationException("reports", "incorrectDataType").printStackTrace();
			throw new MXApplicationException("reports", "incorrectDataType");
		}

		if (!ExpressionHelper.isCompatiblePrecision(getString("datatype_np"),
				expression_datatype)) // It means that there is a possible loss of precision in the result in numeric datatypes
		{

			clientSession.addWarning(new MXApplicationException("reports", "incompatiblePrecision", new Object[] {
					getString("datatype_np"), getJdbcTypeName(expression_datatype) }));

		}

		// Outside edit mode the expression is appended as a new row. In edit mode the row being
		// edited is updated with the current fields.
		if (!expressionsBean.isEditMode())
		{
			adhoc.addToExpressionList();

			expressionsBean.refreshTable();
		}
		else
		{
			expressionsBean.updateExpression(getString("expression_np"), getString("desc_np"), getString("exporder_np"),
					getString("datatype_np"));
		}

		clearCalculateTabFields();
	}

	return EVENT_HANDLED;
}

public static String getJdbcTypeName(int jdbcType)
{
	// Builds a code-to-name map from java.sql.Types constants by reflection on each call. For
	// example, 4 gives "INTEGER" and 12 gives "VARCHAR"; a code with no constant gives null.
	Map<Integer, String> map = new HashMap<Integer, String>();
	Field[] fields = Types.class.getFields();
	for (int i = 0; i < fields.length; i++)
	{
		try
		{
			String name = fields[i].getName();
			Integer value = (Integer) fields[i].get(null);
			map.put(value, name);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}
	return map.get(jdbcType);
}

public int addSummary() throws MXException, RemoteException, ParseException
{
	ReportAdHocRemote adhoc = (ReportAdHocRemote) getMbo();

	// Appends the summary built from the temp fields, redraws the summary listing and clears the
	// fields.
	adhoc.addToSummaryList();
	getSumListingTableDataBean().refreshTable();

	clearSummaryTabFields();

	return EVENT_HANDLED;
}

ReportExpressionsSumBean getSumListingTableDataBean()
{
	return (ReportExpressionsSumBean) this.app.getDataBean("sum_listing_table");
}

public int cancelExpression() throws MXException, RemoteException
{
	clearCalculateTabFields();

	ReportExpressionsBean expressionsBean = (ReportExpressionsBean) this.app.getDataBean("expressions_table");
	// Leaving edit mode makes the next add insert a new expression instead of updating one.
	expressionsBean.setEditMode(false);

	return EVENT_HANDLED;
}

public int cancelSummary() throws MXException, RemoteException
{
	clearSummaryTabFields();
	return EVENT_HANDLED;
}

public void clearCalculateTabFields() throws MXException, RemoteException
{
	((ReportAdHocRemote) getMbo()).clearCalcTempFields();
	// The datatype is reset after clearing, so a stale type from an earlier evaluation cannot pass
	// the next compatibility check.
	refreshTable();

	expression_datatype = -1;

}

public void clearSummaryTabFields() throws MXException, RemoteException
{

	// All five summary temp fields are set to empty, including the English internal function name
	// set by sumEvent.
	setValue("sumattrname_np", "");
	setValue("sumdesc_np", "");
	setValue("function_np", "");
	setValue("internalfunction_np", "");
	setValue("sumobjectid_np", "");
}

}
