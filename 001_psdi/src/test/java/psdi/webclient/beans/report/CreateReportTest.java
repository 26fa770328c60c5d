package psdi.webclient.beans.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Create Report dialog (CreateReportBean) of the KPI app: a report titled in the dialog, with all
 * the fields of the app's object as columns, is saved as a report of the app with its columns, and
 * its dialog, with its labels, is added to the app's presentation and opened in place of the Create
 * Report dialog, which closes; the app's Open Report (KPIAppBean) finds it again.
 */
public class CreateReportTest
{
    @Test
    public void createAndSaveReport() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "kpi");
        String page = browser.event("createrept", null, null);
        assertTrue(page, page.contains("<div id=\"createrept\" class=\"dialog\">") && page.contains("KPIVALUE"));
        browser.event("setvalue", "createrept_title-tb", "KPI values");
        browser.event("addAll", "createrept_addall", null);
        page = browser.event("runAndSaveReport", "createrept_save", null);
        assertTrue(page, !page.contains("id=\"createrept\"") && page.contains("class=\"dialog\"><span class=\"label\">KPI values</span>"));
        MboSetRemote reports = MXServerFixture.start().getMboSet("REPORTADHOC", MXServerFixture.admin());
        reports.setWhere("title = 'KPI values'");
        MboRemote report = reports.getMbo(0);
        assertEquals("KPIMAIN", report.getString("objectname"));
        MboRemote registered = report.getMboSet("REPORT").getMbo(0);
        assertEquals("KPI values", registered.getString("description"));
        MboSetRemote columns = report.getMboSet("REPORTADHOCFIELD");
        assertTrue(columns.count() > 5);
        MboSetRemote presentation = MXServerFixture.start().getMboSet("MAXPRESENTATION", MXServerFixture.admin());
        presentation.setWhere("app = 'KPI'");
        assertTrue(presentation.getMbo(0).getString("presentation").contains("<dialog id=\"reportd" + registered.getInt("reportnum") + "\""));
        assertTrue(page, page.contains("<div id=\"reportd" + registered.getInt("reportnum") + "\" class=\"dialog\">"));
        browser.event("dialogcancel", "reportd" + registered.getInt("reportnum") + "_cancel", null);
        // the app, opened again from its presentation as saved with the report's dialog, keeps its own labels
        page = browser.event("loadapp", null, "kpi");
        assertTrue(page, page.contains("value=results&amp;uisessionid=1\">List</a>") && page.contains("value=main&amp;uisessionid=1\">KPI</a>"));
        page = browser.event("openreport", null, String.valueOf(registered.getInt("reportnum")));
        assertTrue(page, page.contains("<div id=\"reportd" + registered.getInt("reportnum") + "\" class=\"dialog\">"));
    }

    /**
     * Preview runs the report unsaved over the app's list as filtered; Run and Save runs the saved
     * report so, and so does its dialog's Run: each offers its document (a PDF of the report's
     * columns) for download, holding just the records listed; so does its button on the app's
     * quick-print toolbar (DynamicToolbar over QUICKPRINT), there once the report is marked for it
     * and a group of the user may run it.
     */
    @Test
    public void runIntoADocument() throws Exception
    {
        MboSetRemote kpis = MXServerFixture.start().getMboSet("KPIMAIN", MXServerFixture.admin());
        for (String name : new String[] { "RUNREP1", "RUNREP2", "OTHERREP" })
        {
            MboRemote kpi = kpis.add();
            kpi.setValue("kpiname", name);
            kpi.setValue("selectstmt", "select 1 from dual");
        }
        kpis.save();
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "kpi");
        browser.event("filter", "results_showlist", null, "qbe_kpiname=RUNREP%25");
        browser.event("createrept", null, null);
        browser.event("setvalue", "createrept_title-tb", "Run KPIs");
        browser.event("addAll", "createrept_addall", null);
        // Preview runs it unsaved: the page offers its document at the report viewer's address
        assertEquals("[RUNREP1, RUNREP2]", listed(browser, browser.event("previewReport", "createrept_preview", null)));
        String page = browser.event("runAndSaveReport", "createrept_save", null);
        assertEquals("[RUNREP1, RUNREP2]", listed(browser, page));
        Matcher run = Pattern.compile("id=\"(reportd\\d+_run)\"").matcher(page);
        assertTrue(page, run.find());
        assertEquals("[RUNREP1, RUNREP2]", listed(browser, browser.event("requestreportrun", run.group(1), null)));

        // on the app's quick-print toolbar once marked on the KPI tab (a direct print, a group that
        // may run it), saved: its button runs it as the dialog's Run does
        browser.event("dialogcancel", run.group(1).replace("_run", "_cancel"), null);
        page = browser.event("selectrecord", "results_showlist", null, "row=0");
        Matcher row = Pattern.compile("row=(\\d+)\">(\\d+)</a></td><td>Run KPIs<").matcher(page);
        assertTrue(page, row.find());
        browser.event("selectrecord", "main_kpi_reports", null, "row=" + row.group(1));
        browser.event("setvalue", "main_kpi_qp_sequence-tb", "1");
        browser.event("setvalue", "main_kpi_qp_dp-cb", "true");
        browser.event("addrow", "main_kpi_qp_groups_new", null);
        browser.event("setvalue", "main_kpi_qp_groupname-tb", "MAXADMIN");
        browser.event("save", null, null);
        page = browser.event("loadapp", null, "kpi");
        String button = ":requestreportrun_" + row.group(2) + "__DP:";
        assertTrue(page, page.contains("id=\"" + button + "\"") && page.contains(">Direct Print: Run KPIs</a>") && !page.contains("Quick Link: Run KPIs"));
        page = browser.event("filter", "results_showlist", null, "qbe_kpiname=RUNREP%25");
        assertTrue(page, page.contains(">Direct Print: Run KPIs</a>"));
        assertEquals("[RUNREP1, RUNREP2]", listed(browser, browser.event("requestreportrun", button, row.group(2) + "_DP")));
        // a record opened from the list, then the List again: the list's records, not the record
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("changetab", "maintabs", "results");
        assertEquals("[RUNREP1, RUNREP2]", listed(browser, browser.event("requestreportrun", button, row.group(2) + "_DP")));
    }

    /**
     * Run and Save of a title the user has a report of already asks whether to replace it; Yes
     * saves the new report in its place and shows its dialog.
     */
    @Test
    public void replacesTheReportOfItsTitleOnYes() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "kpi");
        String page = null;
        for (int i = 0; i < 2; i++)
        {
            if (page != null)
                browser.event("dialogcancel", Pattern.compile("id=\"(reportd\\d+_cancel)\"").matcher(page).results().findFirst().get().group(1), null);
            browser.event("createrept", null, null);
            browser.event("setvalue", "createrept_title-tb", "Titled twice");
            browser.event("addAll", "createrept_addall", null);
            page = browser.event("runAndSaveReport", "createrept_save", null);
        }
        Matcher box = Pattern.compile("id=\"(messagebox\\d+)_yes\"").matcher(page);
        assertTrue(page, page.contains("Replace it?") && box.find());
        page = browser.event("dialogyes", box.group(1) + "_yes", null);
        MboSetRemote reports = MXServerFixture.start().getMboSet("REPORT", MXServerFixture.admin());
        reports.setWhere("description = 'Titled twice'");
        assertEquals(1, reports.count());
        assertTrue(page, !page.contains("id=\"createrept\"") && page.contains("<div id=\"reportd" + reports.getMbo(0).getInt("reportnum") + "\" class=\"dialog\">"));
    }

    /**
     * A report saved with its query (Save Query, a checkbox Application Designer adds to the
     * dialog) from a record's tab keeps that record's where clause.
     */
    @Test
    public void savesTheQueryOfARecordsTab() throws Exception
    {
        MboSetRemote kpis = MXServerFixture.start().getMboSet("KPIMAIN", MXServerFixture.admin());
        MboRemote kpi = kpis.add();
        kpi.setValue("kpiname", "SAVEDQUERY");
        kpi.setValue("selectstmt", "select 1 from dual");
        kpis.save();
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "designer");
        browser.event("filter", "results_showlist", null, "qbe_app=KPI");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String xml = browser.get("/ui/?event=exportxml&targetid=designer&requesttype=NORENDER&responsetype=text/xml&uisessionid=1");
        browser.event("showmenu", "designer_actions", null);
        browser.event("click", "mainrec_menus", "IMPORTAPP_OPTION");
        browser.upload("importapp", "importapp_file", "kpi.xml", xml.replace("id=\"createrept_title\"/>",
                "id=\"createrept_title\"/><checkbox dataattribute=\"savequery\" id=\"createrept_savequery\"/>"));
        browser.event("loadapp", null, "kpi");
        browser.event("filter", "results_showlist", null, "qbe_kpiname=SAVEDQUERY");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("createrept", null, null);
        browser.event("setvalue", "createrept_title-tb", "Saved query");
        browser.event("setvalue", "createrept_savequery-cb", "true");
        browser.event("addAll", "createrept_addall", null);
        browser.event("runAndSaveReport", "createrept_save", null);
        browser.event("loadapp", null, "designer");
        browser.event("showmenu", "designer_actions", null);
        browser.event("click", "mainrec_menus", "IMPORTAPP_OPTION");
        browser.upload("importapp", "importapp_file", "kpi.xml", xml);
        MboSetRemote reports = MXServerFixture.start().getMboSet("REPORTADHOC", MXServerFixture.admin());
        reports.setWhere("title = 'Saved query'");
        assertEquals("(KPIMAINID = " + kpi.getUniqueIDValue() + ")", reports.getMbo(0).getString("whereclause"));
    }

    /**
     * The KPIs named in the document the page offers for download.
     */
    private static String listed(UIClient browser, String page) throws Exception
    {
        Matcher link = Pattern.compile("<a class=\"openurl\" href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        byte[] pdf = browser.send(link.group(1).replace("&amp;", "&"), null).body();
        String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
        assertTrue(text, text.startsWith("Run KPIs") && text.contains("KPINAME"));
        java.util.TreeSet<String> names = new java.util.TreeSet<String>();
        for (Matcher m = Pattern.compile("RUNREP\\d|OTHERREP").matcher(text); m.find();)
            names.add(m.group());
        return names.toString();
    }
}
