/*
 * Exercises a business-object set whose object is defined only by rows inserted in setUp: tables
 * KTEST and KTESTLINE, their sequences, a service, MAXOBJECT and MAXATTRIBUTE rows, a synonym
 * domain KTSTATUS, and relationships LINES and HEAD that join the two tables on code. The tests
 * share that metadata, the tables and the static admin UserInfo. They add rows through
 * MXServer.getMboSet, save them, and read them back through query by example or where clauses.
 * Several tests delete what they saved, and addSaveReadDelete ends by asserting KTEST is empty.
 * The other tests cover related sets, caches, copies, subselects and removal, one per method.
 */
package psdi.mbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.tivoli.maximo.oslc.provider.DomainETagCache;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * A set of an object registered by metadata rows (served by the service its MAXOBJECT row
 * names) is read, added to, changed, validated through its synonym domain, required attribute
 * and key, saved and deleted.
 */
public class MboSetTest
{
    /**
     * The admin user info is set once in setUp and used by every set the tests open.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // STATUS and CODE form the key (primarykeycolseq 1 and 2), and hasld is the yes/no column
        // checked after a long description is saved.
        s.execute("create table ktest (ktestid bigint, code varchar2(10), status varchar2(10), qty integer, hasld smallint)");
        s.execute("create sequence ktestseq");
        s.execute("insert into maxservice (servicename, classname) values ('KTESTSVC', 'psdi.server.AppService')");
        s.execute("insert into maxobject (objectname, entityname, servicename) values ('KTEST', 'KTEST', 'KTESTSVC')");
        // CODE is UPPER, required and titled 'Test code'; the title is read back through
        // MaximoMLDD in a later test.
        s.execute("insert into maxattribute (objectname, attributename, maxtype, length, required, title, primarykeycolseq) values ('KTEST', 'CODE', 'UPPER', 10, 1, 'Test code', 2)");
        // The long description attribute is not persistent, so KTEST has no column for it.
        s.execute("insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('KTEST', 'CODE_LONGDESCRIPTION', 'LONGALN', 32000, 0)");
        s.execute("insert into maxattribute (objectname, attributename, maxtype, length, domainid, primarykeycolseq) values ('KTEST', 'STATUS', 'UPPER', 10, 'KTSTATUS', 1)");
        s.execute("insert into maxdomain (domainid, domaintype) values ('KTSTATUS', 'SYNONYM')");
        // OPEN is the only value in KTSTATUS, so any other status fails validation.
        s.execute("insert into synonymdomain (domainid, maxvalue, value, defaults, synonymdomainid) values ('KTSTATUS', 'OPEN', 'OPEN', 1, synonymdomainseq.nextval)");
        // The description is set separately and is read back through the synonym cache.
        s.execute("update synonymdomain set description = 'Open record' where domainid = 'KTSTATUS'");
        // ITEM is NOT NULL in the table, and a line saved without it is expected to fail with a
        // required message.
        s.execute("create table ktestline (ktestlineid bigint, code varchar2(10), item varchar2(10) not null)");
        s.execute("create sequence ktestlineseq");
        s.execute("insert into maxobject (objectname, entityname) values ('KTESTLINE', 'KTESTLINE')");
        // LINES binds the owner's code through :code, and HEAD goes back from a line to its owner
        // the same way.
        s.execute("insert into maxrelationship (name, parent, child, whereclause) values ('LINES', 'KTEST', 'KTESTLINE', 'code = :code')");
        s.execute("insert into maxrelationship (name, parent, child, whereclause) values ('HEAD', 'KTESTLINE', 'KTEST', 'code = :code')");
        c.commit();
        c.close();
    }

    @Test
    public void addSaveReadDelete() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("KTEST", ui);
        // The set is served by KTESTSVC because the KTEST MAXOBJECT row names that service.
        assertEquals("KTESTSVC", ((AppService) ((MboSet) set).getMboServer()).getName());
        MboRemote m = set.add();
        // The lower-case a1 is stored as A1 by the UPPER type, which is why =A1 finds it and a
        // second A1 collides.
        m.setValue("code", "a1");
        m.setValue("qty", 3);
        try
        {
            // NOSUCH is not in KTSTATUS, so setValue rejects it with the error key notvalid.
            m.setValue("status", "NOSUCH");
            fail("a value out of the domain was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        m.setValue("status", "OPEN");
        try
        {
            // hasld is yes/no, so a text like maybe is rejected with notyorn.
            m.setValue("hasld", "maybe");
            fail("a yes/no attribute took another value");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notyorn", e.getErrorKey());
        }
        // The unique id is already assigned when the object is added, before any save.
        assertTrue(m.getUniqueIDValue() > 0);
        set.save();

        MboSetRemote read = MXServer.getMXServer().getMboSet("KTEST", ui);
        // The leading = asks for an exact match instead of a pattern.
        read.setQbe("code", "=A1");
        assertEquals(1, read.count());
        read.close();
        MboRemote r = read.getMbo(0);
        assertEquals("OPEN", r.getString("status"));
        assertEquals(3, r.getInt("qty"));
        r.setValue("qty", 4);
        read.save();
        // The duplicate repeats the key STATUS=OPEN, CODE=A1, so the save must fail.
        MboRemote dup = read.add();
        dup.setValue("code", "A1");
        dup.setValue("status", "OPEN");
        try
        {
            read.save();
            fail("a second object of the same key was saved");
        }
        catch (MXApplicationException e)
        {
            // The message lists the key attributes in primarykeycolseq order: STATUS first, then
            // CODE.
            assertEquals("BMXAA0008E - The record STATUS=OPEN, CODE=A1 already exists.", e.getMessage());
        }
        // The rejected duplicate is deleted so later saves don't fail on it again, and reset
        // re-reads from the database, where qty is 4 from the earlier save.
        dup.delete();
        read.reset();
        assertEquals(4, read.getMbo(0).getInt("qty"));

        // The new object never gets a code, so the save fails with the error key null.
        MboRemote noCode = read.add();
        try
        {
            read.save();
            fail("an object without its required code was saved");
        }
        catch (MXApplicationException e)
        {
            assertEquals("null", e.getErrorKey());
        }
        noCode.delete();
        // The line is added through LINES of the saved A1 row and gets no item.
        MboRemote noItem = read.getMbo(0).getMboSet("LINES").add();
        try
        {
            read.save();
            fail("a line without the value of its NOT NULL column was saved");
        }
        catch (MXApplicationException e)
        {
            assertEquals("BMXAA0002E - KTESTLINE.ITEM is required.", e.getMessage());
        }
        noItem.delete();
        read.getMbo(1).delete();
        read.save();
        assertEquals(0, MXServer.getMXServer().getMboSet("KTEST", ui).count());
    }

    /**
     * Query by example on a related object's attribute selects the rows with a matching related
     * row; the related rows added through the relationship are saved with their owner and read
     * again when the owner's value in the relationship changes; an exact
     * value of an upper-case attribute matches in upper case; a new object of an application
     * gets the application's default values.
     */
    @Test
    public void qbeOnRelatedAttribute() throws Exception
    {
        // This default row gives QTY the value 5 for any new KTEST object of application KTAPP.
        DBManager.server().update("insert into appfielddefaults (app, objectname, attributename, defaultvalue)"
            + " values ('KTAPP', 'KTEST', 'QTY', '5')");
        MboSetRemote set = MXServer.getMXServer().getMboSet("KTEST", ui);
        // The default applies only because the set is tied to KTAPP; sets without setApp get no
        // QTY default.
        set.setApp("KTAPP");
        for (String code : new String[] { "R1", "R2" })
        {
            MboRemote m = set.add();
            assertEquals(5, m.getInt("qty"));
            m.setValue("code", code);
            // The owner's code is set before the line is added, and the later count through LINES
            // expects the line to carry R1 or R2.
            m.getMboSet("LINES").add().setValue("item", "I-" + code);
        }
        set.save();
        MboSetRemote exact = MXServer.getMXServer().getMboSet("KTEST", ui);
        // With an exact match, lower-case r1 still finds R1 because CODE is an upper-case
        // attribute.
        exact.setQbeExactMatch(true);
        exact.setQbe("code", "r1");
        assertEquals(1, exact.count());
        MboRemote r1 = exact.getMbo(0);
        assertEquals(1, r1.getMboSet("LINES").count());
        // Changing the owner's code re-queries LINES with code = R3, where no line exists; setting
        // it back to R1 finds the saved line again.
        r1.setValue("code", "R3");
        assertEquals(0, r1.getMboSet("LINES").count());
        r1.setValue("code", "R1");
        MboSetRemote read = MXServer.getMXServer().getMboSet("KTEST", ui);
        // The dotted path lines.item selects owners having a line whose item is I-R2, so only R2
        // qualifies.
        read.setQbe("lines.item", "=I-R2");
        assertEquals(1, read.count());
        assertEquals("R2", read.getMbo(0).getString("code"));
        // Lines are deleted together with their owner so that neither row is left behind.
        read.getMbo(0).getMboSet("LINES").deleteAll();
        read.getMbo(0).delete();
        read.save();
        read = MXServer.getMXServer().getMboSet("KTEST", ui);
        read.setQbe("code", "=R1");
        read.getMbo(0).getMboSet("LINES").deleteAll();
        read.getMbo(0).delete();
        read.save();
    }

    /**
     * The first-commit helpers of psdi.mbo on that object: MboLONGALNValue keeps a long
     * description in LONGDESCRIPTION, DBShortcut runs SQL on a pooled connection, the synonym
     * cache (SynonymDomainCacheImpl) and MaximoMLDD describe values and attributes; a domain's
     * save (MaxDomainSet.commit() after the commit) renews its lookup tag.
     */
    @Test
    public void longDescriptionShortcutAndCaches() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("KTEST", ui);
        MboRemote m = set.add();
        m.setValue("code", "LD1");
        // The text goes into the non-persistent long description attribute, and after the save
        // hasld reads as true.
        m.setValue("code_longdescription", "a long text");
        set.save();
        MboSetRemote read = MXServer.getMXServer().getMboSet("KTEST", ui);
        read.setQbe("code", "=LD1");
        assertEquals("a long text", read.getMbo(0).getString("code_longdescription"));
        assertTrue(read.getMbo(0).getBoolean("hasld"));

        DBShortcut db = new DBShortcut();
        db.connect(ui.getConnectionKey());
        // :1 and :2 are positional binds; setObject gives the object and attribute, so the value
        // is bound as CODE's type.
        SqlFormat sqf = new SqlFormat("update ktest set qty = :1 where code = :2");
        sqf.setInt(1, 7);
        sqf.setObject(2, "KTEST", "CODE", "LD1");
        // Exactly one KTEST row has code LD1, so one row is updated.
        assertEquals(1, db.executeUpdate(db.UPDATE, sqf));
        db.commit();
        db.close();
        // reset re-reads the row, so the qty of 7 written directly over SQL is seen.
        read.reset();
        assertEquals(7, read.getMbo(0).getInt("qty"));

        // The text comes from the description set on KTSTATUS's synonym row in setUp.
        assertEquals("Open record", SynonymDomainCache.getInstance().getDescForValue("KTSTATUS", null, null, "OPEN", ui));
        // the shipped lists have their texts, not their codes (a record's status_description)
        assertEquals("Waiting on approval", SynonymDomainCache.getInstance().getDescForValue("WOSTATUS", null, null, "WAPPR", ui));
        assertEquals("Entered", SynonymDomainCache.getInstance().getDescForValue("INVUSESTATUS", null, null, "ENTERED", ui));
        // a set's commit() follows its transaction's commit: a saved domain renews its lookup tag
        System.setProperty("mxe.oslc.cachedomainlookup", "1");
        String tag = DomainETagCache.getInstance().getDomainETag("KTSTATUS");
        MboSetRemote domain = MXServer.getMXServer().getMboSet("MAXDOMAIN", ui);
        domain.setWhere("domainid = 'KTSTATUS'");
        domain.getMbo(0).setValue("description", "Test statuses");
        domain.save();
        System.clearProperty("mxe.oslc.cachedomainlookup");
        assertNotEquals(tag, DomainETagCache.getInstance().getDomainETag("KTSTATUS"));
        assertEquals("Test statuses", DBManager.query("select description from maxdomain where domainid = 'KTSTATUS'").get(0)[0]);
        // The title is the one given to KTEST.CODE in its MAXATTRIBUTE row.
        assertEquals("Test code", MXServer.getMXServer().getMaximoMLDD().getMboValueInfoStatic(ui, "KTEST", "CODE").getTitle());
    }

    /**
     * Rows copied into another owner's related set keep the keys that set's relationship gave
     * them (not the copied owner's); a where clause set on a set binds :yes.
     */
    @Test
    public void copyIntoRelatedSetAndBoundWhere() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("KTEST", ui);
        MboRemote from = set.add();
        from.setValue("code", "C1");
        from.setValue("qty", 1);
        // C1 gets one line with item X through its LINES relationship.
        from.getMboSet("LINES").add().setValue("item", "X");
        MboRemote to = set.add();
        to.setValue("code", "C2");
        // The copied line lands in C2's LINES, so it is expected to take code C2 from that
        // relationship, not C1 from the row it was copied from.
        from.getMboSet("LINES").copy(to.getMboSet("LINES"));
        set.save();
        MboSetRemote lines = MXServer.getMXServer().getMboSet("KTESTLINE", ui);
        lines.setWhere("item = 'X'");
        // Two lines with item X exist after the save: C1's own line and its copy under C2.
        assertEquals(2, lines.count());
        assertEquals(1, to.getMboSet("LINES").count());
        assertEquals("C2", to.getMboSet("LINES").getMbo(0).getString("code"));
        MboSetRemote ones = MXServer.getMXServer().getMboSet("KTEST", ui);
        // Only C1 was given qty 1, so expecting C1 alone means :yes binds to a value equal to 1.
        ones.setWhere("qty = :yes and code like 'C%'");
        assertEquals(1, ones.count());
        assertEquals("C1", ones.getMbo(0).getString("code"));
        // Lines are deleted and saved before their owners.
        lines.deleteAll();
        lines.save();
        set.deleteAll();
        set.save();
    }

    /**
     * A path of two relationships and an attribute gives a subselect that yields the attribute's
     * value.
     */
    @Test
    public void subselectOverTwoRelationshipsYieldsTheValue() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("KTEST", ui);
        MboRemote m = set.add();
        m.setValue("code", "S1");
        m.setValue("qty", 6);
        m.getMboSet("LINES").add().setValue("item", "S");
        set.save();
        MboSetRemote read = MXServer.getMXServer().getMboSet("KTEST", ui);
        // The path LINES.HEAD.QTY goes from S1 to its line, back to the line's owner S1, and ends
        // at that owner's qty of 6; the zombie supplies the object the path starts from.
        String sub = new SqlFormatRelationship(read.getZombie(), read, "LINES.HEAD.QTY").getSubSelect("LINES.HEAD.QTY");
        read.setWhere("code = 'S1' and " + sub + " = 6");
        assertEquals(1, read.count());
        read.getMbo(0).getMboSet("LINES").deleteAll();
        read.getMbo(0).delete();
        read.save();
    }

    /**
     * A row taken out of the set below the current one leaves the current row the same.
     */
    @Test
    public void removeBelowCurrentKeepsTheCurrentRow() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("KTEST", ui);
        // The three objects are added but never saved, so the test leaves no rows behind.
        set.add().setValue("code", "M1");
        set.add().setValue("code", "M2");
        set.add().setValue("code", "M3");
        // moveTo(1) makes M2 the current object.
        assertEquals("M2", set.moveTo(1).getString("code"));
        // Removing M1, which is below the current row, shifts M2 to index 0, yet getMbo() must
        // still return M2.
        set.remove(0);
        assertEquals("M2", set.getMbo().getString("code"));
    }
}
