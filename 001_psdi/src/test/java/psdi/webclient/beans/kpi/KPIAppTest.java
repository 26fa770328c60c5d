package psdi.webclient.beans.kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * KPI app (KPIAppBean): a KPI is made in the app, its Update KPI button runs its SELECT statement
 * with its where clause, and the value comes back in the app and in the KPI's trend history; a
 * statement that is no query is refused.
 */
public class KPIAppTest
{
    @Test
    public void makeAndComputeKPI() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "kpi");
        browser.event("insert", null, null);
        browser.event("changetab", "maintabs", "main");
        browser.event("setvalue", "main_kpi_kpiname-tb", "TARGETSUM");
        browser.event("setvalue", "main_kpi_selectstmt-tb", "select sum(target) + 0.5 from kpimain");
        browser.event("setvalue", "main_kpi_clause-tb", "kpiname = 'TARGETSUM'");
        browser.event("setvalue", "main_kpi_target-tb", "42");
        browser.event("setvalue", "main_kpi_trendenabled-tb", "Y");
        browser.event("save", null, null);
        // The statement is changed after the save and is not saved again, so the refusal is of the
        // value on screen. The message shows it joined to the where clause with " where ".
        browser.event("setvalue", "main_kpi_selectstmt-tb", "delete from kpimain");
        String page = browser.event("updatekpis", "main_kpi_update", null);
        assertTrue(page, page.contains("The KPI query cannot be run: delete from kpimain where kpiname = 'TARGETSUM'"));
        browser.event("dialogclose", "messagebox1_ok", null);
        browser.event("setvalue", "main_kpi_selectstmt-tb", "select sum(target) + 0.5 from kpimain");
        page = browser.event("updatekpis", "main_kpi_update", null);
        // The where clause keeps only this KPI, so sum(target) is its target 42; 42 + 0.5 = 42.50,
        // shown with two decimals.
        assertTrue(page, page.contains("value=\"42.50\" readonly"));
        MboSetRemote kpis = MXServerFixture.start().getMboSet("KPIMAIN", MXServerFixture.admin());
        kpis.setWhere("kpiname = 'TARGETSUM'");
        MboRemote kpi = kpis.getMbo(0);
        assertEquals(42.5, kpi.getDouble("kpivalue"), 0.001);
        // Only the successful update sets the value, the time and the history row checked below.
        assertTrue(!kpi.isNull("lastupdated"));
        MboSetRemote history = kpi.getMboSet("KPIHIST");
        // Trend is enabled on the KPI. The refused update added no row, so exactly one is
        // expected.
        assertEquals(1, history.count());
        assertEquals(42.5, history.getMbo(0).getDouble("kpivalue"), 0.001);
    }
}
