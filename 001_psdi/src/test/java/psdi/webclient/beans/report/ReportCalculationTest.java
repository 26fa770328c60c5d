package psdi.webclient.beans.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Calculations of the Create Report dialog (CreateReportBean, the report expression parser): a
 * division by a literal zero and an unknown field are refused, a division by a field only warns,
 * and a valid calculation is typed by the database, added in its formatted form and saved with
 * the report.
 */
public class ReportCalculationTest
{
    @Test
    public void addCalculation() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "kpi");
        browser.event("createrept", null, null);
        browser.event("setvalue", "createrept_title-tb", "KPI gaps");
        browser.event("setvalue", "createrept_expression-tb", "kpivalue/0");
        String page = browser.event("testExpression", "createrept_testexp", null);
        // The position counts from 1 and points at the division sign: "kpivalue" is 8 characters,
        // so "/" is at 9.
        assertTrue(page, page.contains("divides by zero at position 9"));
        browser.event("setvalue", "createrept_expression-tb", "kpivalue / nosuchfield");
        page = browser.event("testExpression", "createrept_testexp", null);
        assertTrue(page, page.contains("nosuchfield is not a field or keyword of Key performance indicators"));
        // The unknown field is refused in a message box, which is closed before going on.
        browser.event("dialogclose", "messagebox1_ok", null);
        browser.event("setvalue", "createrept_expression-tb", "kpivalue/target");
        page = browser.event("testExpression", "createrept_testexp", null);
        // The same position 9 as above. A divisor that is a field only warns, and the dialog goes
        // on.
        assertTrue(page, page.contains("divides by KPIMAIN.target (position 9), which may be zero"));
        browser.event("setvalue", "createrept_expression-tb", "(target-kpivalue)*2");
        browser.event("setvalue", "createrept_expdesc-tb", "Gap");
        browser.event("setvalue", "createrept_datatype-tb", "DECIMAL");
        page = browser.event("addExpression", "createrept_addexp", null);
        // The calculation is added in its formatted form, with spaces around the operators.
        assertTrue(page, page.contains("(target - kpivalue) * 2"));
        browser.event("runAndSaveReport", "createrept_save", null);
        MboSetRemote reports = MXServerFixture.start().getMboSet("REPORTADHOC", MXServerFixture.admin());
        reports.setWhere("title = 'KPI gaps'");
        MboRemote calc = reports.getMbo(0).getMboSet("REPORTADHOCCALC").getMbo(0);
        // It is saved in that formatted form, not as typed.
        assertEquals("(target - kpivalue) * 2", calc.getString("expression"));
        assertEquals("DECIMAL", calc.getString("datatype"));
    }
}
