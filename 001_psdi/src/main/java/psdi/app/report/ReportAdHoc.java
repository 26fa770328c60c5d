package psdi.app.report;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaxSequence;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.HTML;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An ad hoc report (a REPORTADHOC row), built in the Create Report dialog over the records of an
 * app's object: its columns, calculations and summaries. The dialog edits copies of them (the
 * non-persistent REPORTADHOCFIELD_TEMP, _CALC_TEMP and _SUM_TEMP sets), which are copied back to
 * the saved rows when the report is saved. A saved report is registered as a REPORT of its app
 * with a number, and gets a dialog (reportdNUMBER) in the app's presentation to run it from.
 * In this form a report covers the app's object alone: its object id is 0.
 */
public class ReportAdHoc extends Mbo implements ReportAdHocRemote
{
    private static final String[][] CHILDREN = { { "REPORTADHOCFIELD", "REPORTADHOCFIELD_TEMP", "columnorder" },
            { "REPORTADHOCCALC", "REPORTADHOCCALC_TEMP", "exporder" }, { "REPORTADHOCSUM", "REPORTADHOCSUM_TEMP", "sumorder" } };

    /**
     * The run information of transient (unsaved) report runs, by their request key, for the viewer.
     */
    private static final Map<String, Object[]> TRANSIENT_RUNS = new ConcurrentHashMap<String, Object[]>();

    /**
     * The reports run unsaved (Preview, Run), by their app and name, for the viewer to run.
     */
    private static final Map<String, ReportAdHoc> PREVIEWS = new ConcurrentHashMap<String, ReportAdHoc>();

    private int selectedObjectID = 0;
    private int selectedObjectIDCalc = 0;
    private int selectedObjectIDSum = 0;
    private MboSetRemote availableAttributes;
    private MboSetRemote availableAttributesCalc;

    public ReportAdHoc(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    public void add() throws MXException, RemoteException
    {
        super.add();
        setValue("reportname", createReportName(), NOACCESSCHECK);
        setValue("userid", getUserInfo().getUserName(), NOACCESSCHECK);
        setValue("changedate", MXServer.getMXServer().getDate(), NOACCESSCHECK);
    }

    public void toggleAttribute(MboRemote attrMbo, boolean flag) throws MXException, RemoteException
    {
        toggleAttribute(attrMbo.getString("attributename"), flag);
    }

    /**
     * Adds the attribute of the selected object to the report's columns (flag true), labelled
     * with its title, or takes it out (false).
     */
    public void toggleAttribute(String attribute, boolean flag) throws MXException, RemoteException
    {
        setColumn(attribute, flag);
        updateAvailableAttributes();
    }

    private void setColumn(String attribute, boolean flag) throws MXException, RemoteException
    {
        MboSetRemote fields = getMboSet("REPORTADHOCFIELD_TEMP");
        MboRemote field = find(fields, "attributename", attribute);
        if (flag && field == null)
        {
            String objectName = getObjectName(selectedObjectID);
            // The attribute is upper-cased both for the metadata lookup and for the stored name.
            // find compares without case, so description and DESCRIPTION are the same column.
            MboValueInfo info = MXServer.getMXServer().getMboSetInfo(objectName).getMboValueInfo(attribute.toUpperCase());
            field = fields.addAtEnd();
            field.setValue("reportname", getString("reportname"), NOACCESSCHECK);
            field.setValue("attributename", attribute.toUpperCase(), NOACCESSCHECK);
            field.setValue("objectname", objectName, NOACCESSCHECK);
            // The label falls back to the upper-cased attribute name when the metadata has no
            // title.
            field.setValue("reportlabel", info != null && info.getTitle() != null ? info.getTitle() : attribute.toUpperCase(), NOACCESSCHECK);
            // The count is taken after the add, so the new column comes last.
            field.setValue("columnorder", fields.count(), NOACCESSCHECK);
        }
        else if (!flag && field != null)
        {
            fields.deleteAndRemove(field);
            // Closes the gap left by the removed column. For example, orders 1, 3, 4 become 1, 2,
            // 3.
            reorderColumns();
        }
    }

    /**
     * Adds the attribute to the calculation being written (flag: the calculation's object is the
     * one chosen for calculations).
     */
    public void addAttrToExpr(MboRemote attrMbo, boolean flag) throws MXException, RemoteException
    {
        // The attribute name is appended straight onto the expression, with no separator.
        setValue("expression_np", getString("expression_np") + attrMbo.getString("attributename"), NOACCESSCHECK);
        if (flag)
            setValue("objectid_np", selectedObjectIDCalc, NOACCESSCHECK);
    }

    /**
     * setColumn skips attributes that are already columns, so this adds only the missing ones and
     * never duplicates.
     */
    public void addAllAttributes() throws MXException, RemoteException
    {
        // the available list is filled once, after all the columns are added
        for (String attribute : getValidAttributes(selectedObjectID))
            setColumn(attribute, true);
        updateAvailableAttributes();
    }

    public void removeAllAttributes() throws MXException, RemoteException
    {
        getMboSet("REPORTADHOCFIELD_TEMP").deleteAndRemoveAll();
        updateAvailableAttributes();
    }

    /**
     * The available attributes: those of the selected object not yet columns of the report.
     */
    public void updateAvailableAttributes() throws MXException, RemoteException
    {
        // Until getAvailableAttributesSet has created the set, there is nothing to refresh.
        if (availableAttributes != null)
            fill(availableAttributes, selectedObjectID, getMboSet("REPORTADHOCFIELD_TEMP"));
    }

    public void reorderColumns() throws MXException, RemoteException
    {
        reorder(getMboSet("REPORTADHOCFIELD_TEMP"), "columnorder");
    }

    public void reorderCalculations() throws MXException, RemoteException
    {
        reorder(getMboSet("REPORTADHOCCALC_TEMP"), "exporder");
    }

    public void reorderSummaries() throws MXException, RemoteException
    {
        reorder(getMboSet("REPORTADHOCSUM_TEMP"), "sumorder");
    }

    /**
     * A report that is scheduled keeps its sharing: ISPUBLIC is read-only while the flag is set.
     */
    public void disableScheduleFields(boolean flag) throws MXException, RemoteException
    {
        setFieldFlag("ispublic", READONLY, flag);
    }

    /**
     * Registers a report being saved as a REPORT of its app, numbered on its first save; the
     * report's title is its description.
     */
    public void createReport() throws MXException, RemoteException
    {
        // A title is required before anything else, including an unsaved run.
        if (isNull("title"))
            throw new MXApplicationException("system", "null", new Object[] { getMboValueInfoStatic("title").getTitle() });
        setValue("changedate", MXServer.getMXServer().getDate(), NOACCESSCHECK);
        if (!getBoolean("savereport"))
        {
            // An unsaved run stops here, so it gets no report number and no REPORT row. It is kept
            // under app/name, with tempreportname preferred over reportname. A later run under the
            // same key replaces the earlier one.
            PREVIEWS.put(getString("appname") + "/" + getString(isNull("tempreportname") ? "reportname" : "tempreportname"), this);
            return;
        }
        // The number is given only on the first save. Later saves keep it, so the dialog id
        // reportdN stays the same.
        if (isNull("reportnum"))
            setValue("reportnum", nextNumber("REPORT", "REPORTNUM"), NOACCESSCHECK);
        MboSetRemote reports = getMboSet("REPORT");
        // Only the first related REPORT row is updated. Name and app are set only when a row has
        // to be added.
        MboRemote report = reports.getMbo(0);
        if (report == null)
        {
            report = reports.add();
            report.setValue("reportname", getString("reportname"), NOACCESSCHECK);
            report.setValue("appname", getString("appname"), NOACCESSCHECK);
        }
        report.setValue("reportnum", getInt("reportnum"), NOACCESSCHECK);
        report.setValue("description", getString("title"), NOACCESSCHECK);
        report.setValue("userid", getString("userid"), NOACCESSCHECK);
        report.setValue("ispublic", getBoolean("ispublic"), NOACCESSCHECK);
    }

    /**
     * The presentation of the report's app with the report's dialog in it (in place of an older
     * one of the same id).
     */
    public String getReportXML() throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(this, "app = :1");
        sqf.setObject(1, "MAXPRESENTATION", "APP", getString("appname"));
        MboSetRemote presentations = getMboSet("$APPPRESENTATION", "MAXPRESENTATION", sqf.format());
        MboRemote presentation = presentations.getMbo(0);
        if (presentation == null)
            throw new MXApplicationException("designer", "nopresentation", new Object[] { getString("appname") });
        String xml = presentation.getString("presentation");
        String id = "reportd" + getReportNum();
        // Cuts out an earlier dialog with this id, from its start to the first closing dialog tag
        // after it, so a re-save replaces the dialog instead of adding a second one.
        int old = xml.indexOf("<dialog id=\"" + id + "\"");
        if (old >= 0)
            xml = xml.substring(0, old) + xml.substring(xml.indexOf("</dialog>", old) + "</dialog>".length());
        int end = xml.lastIndexOf("</presentation>");
        // The new dialog goes just before the last closing presentation tag.
        return xml.substring(0, end) + getPresentationForThisDialog() + "\n" + xml.substring(end);
    }

    /**
     * The report's dialog: its title and the buttons that run it or close the dialog.
     */
    public String getPresentationForThisDialog() throws MXException, RemoteException
    {
        // Every id comes from the report number. For example, report 12 gives reportd12,
        // reportd12_buttons, reportd12_run and reportd12_cancel.
        String id = "reportd" + getReportNum();
        // The title is HTML-encoded because it sits inside an XML attribute.
        return "<dialog id=\"" + id + "\" label=\"" + HTML.encode(getString("title")) + "\">"
                + "<buttongroup id=\"" + id + "_buttons\">"
                + "<pushbutton id=\"" + id + "_run\" label=\"Run\" mxevent=\"requestreportrun\"/>"
                + "<pushbutton id=\"" + id + "_cancel\" label=\"Cancel\" mxevent=\"dialogcancel\"/>"
                + "</buttongroup></dialog>";
    }

    public void setSelectedObjectID(int objectID) throws MXException, RemoteException
    {
        selectedObjectID = objectID;
    }

    public int getSelectedObjectID() throws MXException, RemoteException
    {
        return selectedObjectID;
    }

    /**
     * Clears the report's grouping ("group"), sorting ("sort") or filter ("filter").
     */
    public void clearFields(String inputString) throws MXException, RemoteException
    {
        if ("filter".equalsIgnoreCase(inputString))
        {
            setValueNull("filterattributename1", NOACCESSCHECK);
            setValueNull("filtervalue1", NOACCESSCHECK);
            return;
        }
        // Any value other than filter or group clears sortorder, and so does null.
        String attribute = "group".equalsIgnoreCase(inputString) ? "grouplevel" : "sortorder";
        MboSetRemote fields = getMboSet("REPORTADHOCFIELD_TEMP");
        for (MboRemote field = fields.moveFirst(); field != null; field = fields.moveNext())
            field.setValueNull(attribute, NOACCESSCHECK);
    }

    public void clearCalcTempFields() throws MXException, RemoteException
    {
        for (String attribute : new String[] { "expression_np", "desc_np", "datatype_np", "exporder_np", "targetid_np", "objectid_np" })
            setValueNull(attribute, NOACCESSCHECK);
    }

    /**
     * How many columns have the attribute set (grouplevel: the levels of grouping in use).
     */
    public int getLevelCount(String attrName) throws MXException, RemoteException
    {
        int count = 0;
        MboSetRemote fields = getMboSet("REPORTADHOCFIELD_TEMP");
        for (MboRemote field = fields.moveFirst(); field != null; field = fields.moveNext())
            if (!field.isNull(attrName))
                count++;
        return count;
    }

    public boolean isGroupOrSortField(MboRemote attrMbo, String ascOrDesc) throws MXException, RemoteException
    {
        // ascOrDesc must not be null. A grouped column counts whatever the direction.
        return !attrMbo.isNull("grouplevel") || ascOrDesc.equalsIgnoreCase(attrMbo.getString("sortorder"));
    }

    public void setDefaultObjectID() throws MXException, RemoteException
    {
        selectedObjectID = 0;
        selectedObjectIDCalc = 0;
        selectedObjectIDSum = 0;
    }

    /**
     * Whether another user's report of the app has this title.
     */
    public boolean hasDuplicateReportTitle() throws MXException, RemoteException
    {
        // Only reports of the same app and title owned by a different user count.
        return !reportsTitled("$OTHERSREPORTTITLE", "userid != :3").isEmpty();
    }

    /**
     * The name of the user's own report of the app that has this title, or null.
     */
    public String getDuplicateReportName() throws MXException, RemoteException
    {
        MboRemote report = reportsTitled("$OWNREPORTTITLE", "userid = :3").getMbo(0);
        return report == null ? null : report.getString("reportname");
    }

    public int getReportNum() throws MXException, RemoteException
    {
        return getInt("reportnum");
    }

    /**
     * A report over an object structure starts on the structure's main object, as one over the
     * app's object does.
     */
    public void initializeObjectStructureInfo() throws MXException, RemoteException
    {
        setDefaultObjectID();
    }

    /**
     * The report of the app run unsaved under the name (its title, object and the columns the
     * dialog holds), or null.
     */
    public static ReportAdHoc getPreview(String appName, String reportName)
    {
        return PREVIEWS.get(appName + "/" + reportName);
    }

    /**
     * A new report name: QBR and a number.
     */
    public String createReportName() throws MXException, RemoteException
    {
        // For example, if the sequence gives 57, the name is QBR57. Each call uses up a number,
        // even for a report that is never saved.
        return "QBR" + nextNumber("REPORTADHOC", "REPORTNAME");
    }

    /**
     * The report's saved columns become the ones the dialog edits.
     */
    public void setSelectedAttributes() throws MXException, RemoteException
    {
        copyRows(getMboSet("REPORTADHOCFIELD"), getMboSet("REPORTADHOCFIELD_TEMP"));
    }

    public MboSetRemote getAvailableAttributesSet() throws MXException, RemoteException
    {
        if (availableAttributes == null)
            availableAttributes = MXServer.getMXServer().getMboSet("REPORTATTRIBUTE", getUserInfo());
        updateAvailableAttributes();
        return availableAttributes;
    }

    public MboSetRemote getAvailableAttributesSetCalc() throws MXException, RemoteException
    {
        if (availableAttributesCalc == null)
            availableAttributesCalc = MXServer.getMXServer().getMboSet("REPORTATTRIBUTE", getUserInfo());
        updateAvailableAttributesCalc();
        return availableAttributesCalc;
    }

    /**
     * Marks the report's dialog labels as stored with the app's presentation.
     */
    public void setLabelSyncFlag() throws MXException, RemoteException
    {
        setValue("labelsync", true, NOACCESSCHECK);
    }

    /**
     * Keeps what the viewer needs to run the unsaved report (its parameters and the request's
     * CSRF token) under the request key.
     */
    public void setTransientBROSInfo(String objName, Hashtable ht, String relString) throws MXException, RemoteException
    {
        // The table is copied, so later changes to the caller's table do not reach the stored run.
        // A second call with the same key replaces the first.
        TRANSIENT_RUNS.put(objName, new Object[] { new Hashtable(ht), relString });
    }

    public void updateAvailableAttributesCalc() throws MXException, RemoteException
    {
        if (availableAttributesCalc != null)
            fill(availableAttributesCalc, selectedObjectIDCalc, null);
    }

    /**
     * Summaries total the attributes of their own object: choosing it empties the attribute chosen.
     */
    public void updateAvailableAttributesSum() throws MXException, RemoteException
    {
        // A newly chosen summary object voids the attribute picked for the previous one.
        setValue("sumobjectid_np", selectedObjectIDSum, NOACCESSCHECK);
        setValueNull("sumattrname_np", NOACCESSCHECK);
    }

    /**
     * Adds the calculation being written to the report's calculations.
     */
    public void addToExpressionList() throws MXException, RemoteException
    {
        MboSetRemote calcs = getMboSet("REPORTADHOCCALC_TEMP");
        MboRemote calc = calcs.addAtEnd();
        calc.setValue("reportname", getString("reportname"), NOACCESSCHECK);
        calc.setValue("expression", getString("expression_np"), NOACCESSCHECK);
        calc.setValue("description", getString("desc_np"), NOACCESSCHECK);
        calc.setValue("datatype", getString("datatype_np"), NOACCESSCHECK);
        calc.setValue("objectname", getObjectName(isNull("objectid_np") ? selectedObjectIDCalc : getInt("objectid_np")), NOACCESSCHECK);
        // An order already given wins. Otherwise the count after the add puts the calculation
        // last, and the reorder then renumbers from 1.
        calc.setValue("exporder", isNull("exporder_np") ? calcs.count() : getInt("exporder_np"), NOACCESSCHECK);
        reorderCalculations();
    }

    /**
     * The object of an object id: the report's object (0).
     */
    public String getObjectName(int objectID) throws MXException, RemoteException
    {
        // Only object id 0 is accepted. Any other id throws ParentNotSelected, so every caller
        // that resolves a different selected id fails here.
        if (objectID != 0)
            throw new MXApplicationException("reports", "ParentNotSelected");
        return getString("objectname");
    }

    public void addAttrToSum(MboRemote attrMbo) throws MXException, RemoteException
    {
        setValue("sumattrname_np", attrMbo.getString("attributename"), NOACCESSCHECK);
        setValue("sumobjectid_np", selectedObjectIDSum, NOACCESSCHECK);
    }

    /**
     * Adds the summary being written (attribute, function, description) to the report's summaries.
     */
    public void addToSummaryList() throws MXException, RemoteException
    {
        // Both the attribute and the function are required. The message names the attribute field
        // when it is missing, and otherwise the function field.
        if (isNull("sumattrname_np") || isNull("internalfunction_np"))
            throw new MXApplicationException("reports", "repappreqfield",
                    new Object[] { getMboValueInfoStatic(isNull("sumattrname_np") ? "sumattrname_np" : "function_np").getTitle() });
        MboSetRemote sums = getMboSet("REPORTADHOCSUM_TEMP");
        MboRemote sum = sums.addAtEnd();
        sum.setValue("reportname", getString("reportname"), NOACCESSCHECK);
        sum.setValue("attributename", getString("sumattrname_np"), NOACCESSCHECK);
        sum.setValue("objectname", getObjectName(selectedObjectIDSum), NOACCESSCHECK);
        sum.setValue("sumfunction", getString("internalfunction_np"), NOACCESSCHECK);
        sum.setValue("description", getString("sumdesc_np"), NOACCESSCHECK);
        // The count is taken after the add, so the summary is last. Summaries are not renumbered
        // here.
        sum.setValue("sumorder", sums.count(), NOACCESSCHECK);
    }

    /**
     * The name under which the object's fields are offered: its description.
     */
    public String getCategory(int objectID) throws MXException, RemoteException
    {
        MboSetInfo info = MXServer.getMXServer().getMboSetInfo(getObjectName(objectID));
        return info.getDescription() != null ? info.getDescription() : info.getObjectName();
    }

    public void copyChildrenForInit() throws MXException, RemoteException
    {
        for (String[] child : CHILDREN)
            copyRows(getMboSet(child[0]), getMboSet(child[1]));
    }

    public void copyChildrenForSave() throws MXException, RemoteException
    {
        for (String[] child : CHILDREN)
        {
            MboSetRemote saved = getMboSet(child[0]);
            // The saved rows are all replaced by the dialog's copies. Rows removed in the dialog
            // are deleted, and every kept row is written again as a new row.
            saved.deleteAll(NOACCESSCHECK);
            MboSetRemote temp = getMboSet(child[1]);
            for (MboRemote row = temp.moveFirst(); row != null; row = temp.moveNext())
                copyRow(row, saved);
        }
    }

    /**
     * The persistent attributes of the object, by name.
     */
    public Set<String> getValidAttributes(int objectID) throws MXException, RemoteException
    {
        // Only persistent attributes are taken. The TreeSet sorts them by name, so both the
        // available list and the columns from addAllAttributes follow name order.
        Set<String> names = new TreeSet<String>();
        for (Iterator<MboValueInfo> i = MXServer.getMXServer().getMboSetInfo(getObjectName(objectID)).getAttributes(); i.hasNext();)
        {
            MboValueInfo info = i.next();
            if (info.isPersistent())
                names.add(info.getAttributeName());
        }
        return names;
    }

    public boolean isParentSelectedCalc(int objectID) throws MXException, RemoteException
    {
        return objectID == 0;
    }

    public boolean isParentSelected(int objectID) throws MXException, RemoteException
    {
        return objectID == 0;
    }

    public void setSelectedObjectIDCalc(int objectID) throws MXException, RemoteException
    {
        selectedObjectIDCalc = objectID;
    }

    public int getSelectedObjectIDCalc() throws MXException, RemoteException
    {
        return selectedObjectIDCalc;
    }

    public void setSelectedObjectIDSum(int objectID) throws MXException, RemoteException
    {
        selectedObjectIDSum = objectID;
    }

    public int getSelectedObjectIDSum() throws MXException, RemoteException
    {
        return selectedObjectIDSum;
    }

    /**
     * An object may be chosen only once the object it hangs from is.
     */
    public void objectDependencyCheck(int objectID) throws MXException, RemoteException
    {
        if (!isParentSelected(objectID))
            throw new MXApplicationException("reports", "ParentNotSelected");
    }

    /**
     * A report over the app's object alone: no object structure.
     */
    public void setObjectOnlyDefaults() throws MXException, RemoteException
    {
        setValueNull("reportobject", NOACCESSCHECK);
        setDefaultObjectID();
    }

    private MboSetRemote reportsTitled(String setName, String userCondition) throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(this, "appname = :1 and description = :2 and " + userCondition);
        sqf.setObject(1, "REPORT", "APPNAME", getString("appname"));
        sqf.setObject(2, "REPORT", "DESCRIPTION", getString("title"));
        sqf.setObject(3, "REPORT", "USERID", getString("userid"));
        return getMboSet(setName, "REPORT", sqf.format());
    }

    private long nextNumber(String table, String column) throws MXException, RemoteException
    {
        // The connection is freed in finally, even when key generation throws.
        Connection con = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
        try
        {
            return MaxSequence.generateKey(con, table, column);
        }
        finally
        {
            getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
        }
    }

    private void fill(MboSetRemote available, int objectID, MboSetRemote exclude) throws MXException, RemoteException
    {
        // The list is rebuilt from scratch each time, so entries never pile up.
        available.deleteAndRemoveAll();
        String objectName = getObjectName(objectID);
        MboSetInfo info = MXServer.getMXServer().getMboSetInfo(objectName);
        for (String name : getValidAttributes(objectID))
        {
            // With no exclusion set, as for calculations, every attribute is offered, even ones
            // already in use.
            if (exclude != null && find(exclude, "attributename", name) != null)
                continue;
            MboRemote attribute = available.addAtEnd();
            attribute.setValue("attributename", name, NOACCESSCHECK);
            attribute.setValue("objectname", objectName, NOACCESSCHECK);
            String title = info.getMboValueInfo(name).getTitle();
            attribute.setValue("title", title != null ? title : name, NOACCESSCHECK);
        }
    }

    private static MboRemote find(MboSetRemote set, String attribute, String value) throws MXException, RemoteException
    {
        for (int i = 0; set.getMbo(i) != null; i++)
            if (set.getMbo(i).getString(attribute).equalsIgnoreCase(value))
                return set.getMbo(i);
        return null;
    }

    /**
     * Renumbers the rows from 1 in their current order. Rows with no order sort after all numbered
     * ones. For example, orders 2, null, 5 become 1, 3, 2. The sort is stable, so equal orders
     * keep their set order.
     */
    private static void reorder(MboSetRemote rows, final String orderAttribute) throws MXException, RemoteException
    {
        List<MboRemote> list = new ArrayList<MboRemote>();
        // The order of every row is read before any row is renumbered, so the comparator never
        // sees a value this loop has rewritten.
        for (int i = 0; rows.getMbo(i) != null; i++)
            list.add(rows.getMbo(i));
        final Map<MboRemote, Integer> order = new java.util.HashMap<MboRemote, Integer>();
        for (MboRemote row : list)
            order.put(row, row.isNull(orderAttribute) ? Integer.MAX_VALUE : row.getInt(orderAttribute));
        Collections.sort(list, new Comparator<MboRemote>()
        {
            public int compare(MboRemote a, MboRemote b)
            {
                return order.get(a).compareTo(order.get(b));
            }
        });
        for (int i = 0; i < list.size(); i++)
            list.get(i).setValue(orderAttribute, i + 1, NOACCESSCHECK);
    }

    private static void copyRows(MboSetRemote from, MboSetRemote to) throws MXException, RemoteException
    {
        // The target is emptied first, so copying again never duplicates rows.
        to.deleteAndRemoveAll();
        for (MboRemote row = from.moveFirst(); row != null; row = from.moveNext())
            copyRow(row, to);
    }

    /**
     * Copies a row's values into a new row of the other set (a saved row and its temp copy share
     * their attribute names).
     */
    private static void copyRow(MboRemote row, MboSetRemote to) throws MXException, RemoteException
    {
        MboRemote copy = to.addAtEnd();
        MboSetInfo info = to.getMboSetInfo();
        for (Iterator<MboValueInfo> i = info.getAttributes(); i.hasNext();)
        {
            String name = i.next().getAttributeName();
            // The unique id is skipped so each copy keeps its own. Null values are skipped, so the
            // new row keeps its default. Values travel as strings.
            if (!name.equals(info.getUniqueIDName()) && !row.isNull(name))
                copy.setValue(name, row.getString(name), NOACCESSCHECK);
        }
    }
}
