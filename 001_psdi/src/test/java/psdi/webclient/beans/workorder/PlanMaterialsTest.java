/*
 * Seeds an organization, a site, a storeroom, an active item with inventory in that storeroom, and
 * an approved work order. It then adds a planned material line through the work order planning app
 * and saves. The checks tie three places together: the invreserve row made for the line, the
 * requestnum stored on wpmaterial, and the table cell on the page returned by save.
 */
package psdi.webclient.beans.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Planned materials (app WOPLAN, db/73-beans.sql, table Planned Materials over
 * SHOWPLANMATERIAL): a material planned on an approved work order with New Row, item, storeroom
 * and quantity is reserved when saved, and the line shows the reservation's request number.
 */
public class PlanMaterialsTest
{
    @Test
    public void materialPlannedOnApprovedWorkOrderIsReserved() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('WPORG', 'WPSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('WPSITE', 'WPORG')");
            // The storeroom and its inventory row give the item a place to be reserved from; the
            // line's location field names WPSTORE.
            s.execute("insert into locations (location, siteid, orgid, type, status, locationsid) values ('WPSTORE', 'WPSITE', 'WPORG', 'STOREROOM', 'OPERATING', locationsseq.nextval)");
            s.execute("insert into item (itemnum, itemsetid, description, itemtype, status, lottype, itemid) values ('WPSEAL', 'WPSET', 'Seal', 'ITEM', 'ACTIVE', 'NOLOT', itemseq.nextval)");
            s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
                + " values ('WPSEAL', 'WPSET', 'WPSTORE', 'WPSITE', 'WPORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid)"
                + " values ('WPWO1', 'WPSITE', 'WPORG', 'Reseal pump', 'APPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "woplan");
        browser.event("filter", "results_showlist", null, "qbe_wonum=WPWO1");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("addrow", "main_materials_new", null);
        browser.event("setvalue", "main_materials_itemnumfld-tb", "WPSEAL");
        browser.event("setvalue", "main_materials_locationfld-tb", "WPSTORE");
        browser.event("setvalue", "main_materials_qty-tb", "4");
        String page = browser.event("save", null, null);
        // The reservation is found by work order, item and the quantity 4 entered; get(0) fails if
        // no such row was made.
        Object requestnum = DBManager.query("select requestnum from invreserve where wonum = 'WPWO1' and itemnum = 'WPSEAL' and reservedqty = 4").get(0)[0];
        assertEquals(requestnum, DBManager.query("select requestnum from wpmaterial where wonum = 'WPWO1'").get(0)[0]);
        // The quantity renders with two decimals, so 4 shows as 4.00, and the request number cell
        // follows it.
        assertTrue(page, page.contains("<td>4.00</td><td>" + requestnum + "</td>"));
    }
}
