package psdi.plusc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * The calibration objects and attributes that their field classes read: an asset's loop
 * location, the data sheets linked to assets, and the specifications, spare parts and meters of
 * asset templates.
 */
public class CalibrationObjectsTest
{
    /**
     * Set once in setUp and shared by all tests; rows saved by one test stay for the others.
     */
    private static MXServer mx;
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
        ui = MXServerFixture.admin();
        // These rows give each test one case that passes and one that fails. LOOP1 is a loop
        // (pluscloop 1) and ROOM1 is not. DS1 is approved and DS2 is a draft. MOTOR is rotating,
        // and SEAL is active as an item but obsolete in CALORG.
        String[] rows = {
            "insert into organization (orgid, itemsetid, description) values ('CALORG', 'CALSET', 'Org')",
            "insert into site (siteid, orgid, description) values ('CALSITE', 'CALORG', 'Site')",
            "insert into locations (location, siteid, orgid, type, status, pluscloop, locationsid) values ('LOOP1', 'CALSITE', 'CALORG', 'OPERATING', 'OPERATING', 1, locationsseq.nextval),"
                + " ('ROOM1', 'CALSITE', 'CALORG', 'OPERATING', 'OPERATING', 0, locationsseq.nextval)",
            "insert into plusdsplan (dsplannum, revisionnum, description, status, plusdsplanid) values ('DS1', 0, 'Pressure', 'APPR', plusdsplanseq.nextval),"
                + " ('DS2', 0, 'Draft sheet', 'DRAFT', plusdsplanseq.nextval)",
            "insert into item (itemnum, itemsetid, description, itemtype, status, rotating, itemid) values ('GASKET', 'CALSET', 'Gasket', 'ITEM', 'ACTIVE', 0, itemseq.nextval),"
                + " ('SEAL', 'CALSET', 'Seal', 'ITEM', 'ACTIVE', 0, itemseq.nextval), ('MOTOR', 'CALSET', 'Motor', 'ITEM', 'ACTIVE', 1, itemseq.nextval)",
            "insert into itemorginfo (itemnum, itemsetid, orgid, status, itemorginfoid) values ('GASKET', 'CALSET', 'CALORG', 'ACTIVE', itemorginfoseq.nextval),"
                + " ('SEAL', 'CALSET', 'CALORG', 'OBSOLETE', itemorginfoseq.nextval), ('MOTOR', 'CALSET', 'CALORG', 'ACTIVE', itemorginfoseq.nextval)",
            "insert into plusctemplate (templateid, description, orgid, plusctemplateid) values ('TP1', 'Transmitter', 'CALORG', plusctemplateseq.nextval)" };
        for (String r : rows)
            DBManager.server().update(r);
    }

    /**
     * Gives the error key of the MXException that setting the value throws; assertThrows fails the
     * test when nothing is thrown.
     */
    private static String error(MboRemote mbo, String attribute, String value)
    {
        return assertThrows(MXException.class, () -> mbo.setValue(attribute, value)).getErrorKey();
    }

    /**
     * PlusCFldAssetLoopLocation: a loop location is taken and kept, one that is no loop refused.
     */
    @Test
    public void assetTakesOnlyALoopLocation() throws Exception
    {
        MboSetRemote assets = mx.getMboSet("ASSET", ui);
        MboRemote asset = assets.add();
        asset.setValue("assetnum", "CALA1");
        asset.setValue("siteid", "CALSITE");
        assertEquals("NotValidLoc", error(asset, "plusclploc", "ROOM1"));
        asset.setValue("plusclploc", "LOOP1");
        assets.save();
        // Read again from a new set so the check sees what was saved, not the object in memory.
        asset = mx.getMboSet("ASSET", ui).getMboForUniqueId(asset.getUniqueIDValue());
        assertEquals("LOOP1", asset.getString("plusclploc"));
        assertEquals("LOOP1", asset.getString("pluscnewlploc"));
    }

    /**
     * PlusCFldDSPlanNum: an approved data sheet is linked to an asset, a draft one refused.
     */
    @Test
    public void assetLinksOnlyAnApprovedDataSheet() throws Exception
    {
        MboSetRemote links = mx.getMboSet("PLUSCDSASSETLINK", ui);
        MboRemote link = links.add();
        // CALA1 is the asset number that assetTakesOnlyALoopLocation saves.
        link.setValue("assetnum", "CALA1");
        link.setValue("revisionnum", 0);
        assertEquals("NotValidDS", error(link, "dsplannum", "DS2"));
        link.setValue("dsplannum", "DS1");
        links.save();
        // Each result row is an Object array, so get(0)[0] is the first column of the first row.
        assertEquals("DS1", DBManager.query("select dsplannum from pluscdsassetlink where assetnum = 'CALA1'").get(0)[0]);
    }

    /**
     * PlusCFldSparePartItemnum: a template's spare part is an item of its organization's active
     * items; a rotating item is refused, and one obsolete in the organization.
     */
    @Test
    public void templateSparePartIsAnActiveItem() throws Exception
    {
        MboSetRemote templates = mx.getMboSet("PLUSCTEMPLATE", ui);
        templates.setWhere("templateid = 'TP1'");
        MboSetRemote parts = templates.getMbo(0).getMboSet("PLUSCTPSPAREPART");
        MboRemote part = parts.add();
        part.setValue("templateid", "TP1");
        part.setValue("orgid", "CALORG");
        part.setValue("itemsetid", "CALSET");
        assertEquals("rotNotSpare", error(part, "itemnum", "MOTOR"));
        // SEAL is ACTIVE in ITEM, so the refusal comes from its OBSOLETE status in CALORG's
        // ITEMORGINFO.
        assertEquals("ActionNotAllowedInvalidStatus", error(part, "itemnum", "SEAL"));
        part.setValue("itemnum", "GASKET");
        parts.save();
        assertEquals("GASKET", DBManager.query("select itemnum from plusctpsparepart where templateid = 'TP1'").get(0)[0]);
    }

    /**
     * PlusCATSpec with PlusCFldSpecAlnValue and PlusCFldSpecNumValue: a template specification takes
     * a text value of a text attribute in the attribute's domain and a number of a numeric one in
     * the domain of its class specification; the value of the other type is locked, one out of the
     * domain refused.
     */
    @Test
    public void templateSpecValueIsOfItsTypeAndDomain() throws Exception
    {
        // FLUID carries its domain on the attribute. RANGE has none there and gets TPRANGES only
        // through TPCLASS's class specification, so each spec below sets classstructureid to
        // TPCLASS.
        String[] rows = {
            "insert into assetattribute (assetattrid, description, datatype, domainid, assetattributeid) values ('FLUID', 'Fluid', 'ALN', 'TPFLUIDS', assetattributeseq.nextval),"
                + " ('RANGE', 'Range', 'NUMERIC', null, assetattributeseq.nextval)",
            "insert into alndomain (domainid, value, alndomainid) values ('TPFLUIDS', 'WATER', alndomainseq.nextval)",
            "insert into numericdomain (domainid, value, numericdomainid) values ('TPRANGES', 10, numericdomainseq.nextval), ('TPRANGES', 20, numericdomainseq.nextval)",
            "insert into classspec (classstructureid, assetattrid, domainid, classspecid) values ('TPCLASS', 'RANGE', 'TPRANGES', classspecseq.nextval)" };
        for (String r : rows)
            DBManager.server().update(r);
        MboSetRemote templates = mx.getMboSet("PLUSCTEMPLATE", ui);
        templates.setWhere("templateid = 'TP1'");
        MboSetRemote specs = templates.getMbo(0).getMboSet("PLUSCATSPEC");
        for (String attribute : new String[] { "FLUID", "RANGE" })
        {
            MboRemote spec = specs.add();
            spec.setValue("templateid", "TP1");
            spec.setValue("classstructureid", "TPCLASS");
            spec.setValue("assetattrid", attribute);
        }
        specs.save();
        // read again, each spec opens the value of its attribute's data type
        specs = mx.getMboSet("PLUSCATSPEC", ui);
        specs.setWhere("templateid = 'TP1'");
        // Ordered by attribute, so FLUID is at index 0 and RANGE at index 1.
        specs.setOrderBy("assetattrid");
        MboRemote fluid = specs.getMbo(0);
        assertEquals("readonly", error(fluid, "numvalue", "5"));
        assertEquals("invalidValueForDomain", error(fluid, "alnvalue", "MUD"));
        fluid.setValue("alnvalue", "WATER");
        MboRemote range = specs.getMbo(1);
        // TPRANGES holds only 10 and 20, so 15 is refused.
        assertEquals("invalidValueForDomain", error(range, "numvalue", "15"));
        range.setValue("numvalue", "20");
        specs.save();
        // The column may come back as any Number type, so it is compared as a double within a
        // tolerance.
        assertEquals(20.0, ((Number) DBManager.query("select numvalue from pluscatspec where assetattrid = 'RANGE'").get(0)[0]).doubleValue(), 0.001);
    }

    /**
     * PlusCFldSpecNumValue: a number of a specification whose domain is a NUMRANGE domain fits one
     * of its ranges (NUMRANGEDOMAIN), or is refused.
     */
    @Test
    public void templateSpecNumberFitsARangeDomain() throws Exception
    {
        // Minimum 0, maximum 100 and no interval, so only 150, being above 100, is refused.
        MboSetRemote specs = templateSpecOfRange("X647SPAN", "Span", "0, 100, null");
        MboRemote spec = specs.getMbo(0);
        assertEquals("invalidValueForDomain", error(spec, "numvalue", "150"));
        spec.setValue("numvalue", "50");
        specs.save();
        assertEquals(50.0, ((Number) DBManager.query("select numvalue from pluscatspec where assetattrid = 'X647SPAN'").get(0)[0]).doubleValue(), 0.001);
    }

    /**
     * PlusCFldSpecNumValue: with an interval, a number a whole number of steps above the minimum
     * fits the range (0.3 is three steps of 0.1 from 0).
     */
    @Test
    public void templateSpecNumberOnAStepOfItsRange() throws Exception
    {
        MboSetRemote specs = templateSpecOfRange("X647STEP", "Step", "0, 1, 0.1");
        MboRemote spec = specs.getMbo(0);
        // 0.3 is 3 × 0.1 above the minimum 0. The check must allow for the decimal not being exact
        // in binary.
        spec.setValue("numvalue", "0.3");
        specs.save();
        assertEquals(0.3, ((Number) DBManager.query("select numvalue from pluscatspec where assetattrid = 'X647STEP'").get(0)[0]).doubleValue(), 0.0001);
    }

    /**
     * Template TP1's specification of a new numeric attribute whose NUMRANGE domain (both named
     * id) has one range: "minimum, maximum, interval"; the set holds the saved row alone.
     */
    private MboSetRemote templateSpecOfRange(String id, String description, String range) throws Exception
    {
        // range is pasted into the VALUES list as it is. It must be three SQL literals in column
        // order (minimum, maximum, interval), with null for no interval. id must differ between
        // callers, since each call inserts a domain and an attribute under it.
        String[] rows = {
            "insert into maxdomain (domainid, domaintype, maxtype, length) values ('" + id + "', 'NUMRANGE', 'DECIMAL', 15)",
            "insert into numrangedomain (domainid, rangeminimum, rangemaximum, rangeinterval, numrangedomainid) values ('" + id + "', " + range + ", numrangedomainseq.nextval)",
            "insert into assetattribute (assetattrid, description, datatype, domainid, assetattributeid) values ('" + id + "', '" + description + "', 'NUMERIC', '" + id + "', assetattributeseq.nextval)" };
        for (String r : rows)
            DBManager.server().update(r);
        MboSetRemote templates = mx.getMboSet("PLUSCTEMPLATE", ui);
        templates.setWhere("templateid = 'TP1'");
        MboSetRemote specs = templates.getMbo(0).getMboSet("PLUSCATSPEC");
        MboRemote spec = specs.add();
        spec.setValue("templateid", "TP1");
        // No class structure is set, so the number is checked against the attribute's own NUMRANGE
        // domain.
        spec.setValue("assetattrid", id);
        specs.save();
        // A new set filtered on id, so it holds only the row just saved.
        specs = mx.getMboSet("PLUSCATSPEC", ui);
        specs.setWhere("assetattrid = '" + id + "'");
        return specs;
    }
}
