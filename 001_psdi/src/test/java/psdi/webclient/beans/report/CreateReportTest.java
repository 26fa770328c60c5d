package psdi.webclient.beans.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
        page = browser.event("openreport", null, String.valueOf(registered.getInt("reportnum")));
        assertTrue(page, page.contains("<div id=\"reportd" + registered.getInt("reportnum") + "\" class=\"dialog\">"));
    }
}
