/*
 * Tests the asset's itemnum field in a single pass. It seeds AIORG with item set AISET and site
 * AISITE, plus three items. AIPUMP is rotating with an ACTIVE organization record, AIBOLT is not
 * rotating, and AIFAN is rotating with an OBSOLETE organization record. A new asset is refused
 * AIBOLT and AIFAN, each with its own error key. It then takes AIPUMP and is saved, and the stored
 * row is checked for values copied from the item and its organization record.
 */
package psdi.app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * An asset's item is a rotating item whose organization record allows it; the asset takes
 * the item's type, description, group, accounts and tool rate.
 */
public class AssetItemTest
{
    @Test
    public void rotatingItemGivesItsValues() throws Exception
    {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description, itemsetid) values ('AIORG', 'Asset item organization', 'AISET')");
        s.execute("insert into site (siteid, orgid, description) values ('AISITE', 'AIORG', 'Asset item site')");
        s.execute("insert into item (itemnum, itemsetid, description, itemtype, rotating, groupname, itemid) values"
            + " ('AIPUMP', 'AISET', 'Pump 100', 'ITEM', 1, 'PUMPS', itemseq.nextval), ('AIBOLT', 'AISET', 'Bolt', 'ITEM', 0, null, itemseq.nextval),"
            + " ('AIFAN', 'AISET', 'Fan', 'ITEM', 1, null, itemseq.nextval)");
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, glaccount, controlacc, toolrate, itemorginfoid) values"
            + " ('AIPUMP', 'AISET', 'AIORG', 'ACTIVE', '6000', '1400', 5, itemorginfoseq.nextval),"
            + " ('AIFAN', 'AISET', 'AIORG', 'OBSOLETE', null, null, 0, itemorginfoseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", MXServerFixture.admin());
        MboRemote asset = assets.add();
        asset.setValue("assetnum", "AI1");
        asset.setValue("siteid", "AISITE");
        asset.setValue("itemsetid", "AISET");
        // Each pair is an item and the error key its refusal must carry: AIBOLT is not rotating,
        // and AIFAN's AIORG record is OBSOLETE.
        String[][] refused = { { "AIBOLT", "invalidRotAssetItem" }, { "AIFAN", "ActionNotAllowedInvalidStatus" } };
        for (String[] r : refused)
        {
            try
            {
                asset.setValue("itemnum", r[0]);
                fail(r[0] + " was taken");
            }
            catch (MXApplicationException e)
            {
                assertEquals(r[1], e.getErrorKey());
            }
        }
        // AIPUMP's record in AIORG supplies glaccount 6000, controlacc 1400 and toolrate 5; its
        // item row supplies type, description and group PUMPS.
        asset.setValue("itemnum", "AIPUMP");
        assets.save();
        Object[] row = DBManager.query("select itemtype, description, groupname, glaccount, toolcontrolaccount, toolrate from asset"
            + " where assetnum = 'AI1'").get(0);
        // controlacc must appear in toolcontrolaccount. toolrate goes through doubleValue so it
        // prints as 5.0 whatever numeric type the query returns.
        assertEquals("ITEM Pump 100 PUMPS 6000 1400 5.0", row[0] + " " + row[1] + " " + row[2] + " " + row[3] + " " + row[4] + " "
            + ((Number) row[5]).doubleValue());
    }
}
