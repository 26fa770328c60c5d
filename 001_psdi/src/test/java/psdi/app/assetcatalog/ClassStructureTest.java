package psdi.app.assetcatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * The ASSETCATALOG service finds a class structure by its hierarchy path, which describes
 * itself by the classifications of its hierarchy, top first; a class structure that an asset uses
 * cannot be deleted; a specification attribute's data type is one of its domain.
 */
public class ClassStructureTest
{
    private static MXServer mx;
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into classification (classificationid, description, classificationuid) values"
                + " ('PUMP', 'Pump', classificationseq.nextval), ('CENTRIF', 'Centrifugal', classificationseq.nextval)");
        // The doubled backslash in the Java literal is one backslash in the stored path. CS2 sits
        // below CS1.
        s.execute("insert into classstructure (classstructureid, classificationid, parent, hierarchypath, haschildren, genassetdesc, useclassindesc, classstructureuid)"
                + " values ('CS1', 'PUMP', null, 'PUMP', 1, 1, 1, classstructureseq.nextval),"
                + " ('CS2', 'CENTRIF', 'CS1', 'PUMP \\ CENTRIF', 0, 1, 1, classstructureseq.nextval)");
        // CS2 is usable with ASSET and PUMP9 uses it, which is what blocks its delete below.
        s.execute("insert into classusewith (classstructureid, objectname, classusewithid) values ('CS2', 'ASSET', classusewithseq.nextval)");
        s.execute("insert into organization (orgid, description) values ('CSORG', 'Class organization')");
        s.execute("insert into site (siteid, orgid, description) values ('CSSITE', 'CSORG', 'Class site')");
        s.execute("insert into asset (assetnum, siteid, orgid, description, classstructureid, assetid)"
                + " values ('PUMP9', 'CSSITE', 'CSORG', 'Feed pump', 'CS2', assetseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void pathFindsStructureThatDescribesItselfAndCannotGoWhileUsed() throws Exception
    {
        AssetCatalogServiceRemote catalog = (AssetCatalogServiceRemote) mx.lookup("ASSETCATALOG");
        MboRemote cs = catalog.getClassStructureFromPath(ui, "PUMP \\ CENTRIF");
        assertEquals("CS2", cs.getString("classstructureid"));
        // Classification descriptions from the top down, joined by '/'.
        assertEquals("Pump/Centrifugal", ((ClassStructureRemote) cs).genClassstructureDesc());

        try
        {
            ((ClassStructure) cs).canDelete();
            fail("a class structure in use was deletable");
        }
        catch (MXApplicationException e)
        {
            assertEquals("classStructureIsUsed", e.getErrorKey());
        }
    }

    @Test
    public void newStructureGetsItsAncestorRows() throws Exception
    {
        MboSetRemote set = mx.getMboSet("CLASSSTRUCTURE", ui);
        MboRemote cs = set.add();
        cs.setValue("classstructureid", "CS3");
        cs.setValue("classificationid", "CENTRIF");
        // CS2's own parent is CS1, so the new structure has three levels of ancestors.
        cs.setValue("parent", "CS2");
        set.save();
        // itself at level 0, its parent at 1, the top at 2: each a row of the new structure
        String rows = "";
        for (Object[] r : DBManager.query("select ancestor, hierarchylevels from classancestor where classstructureid = 'CS3'"
                + " order by hierarchylevels"))
            rows += r[0] + " " + r[1] + ", ";
        assertEquals("CS3 0, CS2 1, CS1 2, ", rows);
    }

    /**
     * A specification attribute's data type is one of DATATYPE (ALN, NUMERIC).
     */
    @Test
    public void attributeTakesADataTypeOfItsDomain() throws Exception
    {
        MboRemote attribute = mx.getMboSet("ASSETATTRIBUTE", ui).add();
        try
        {
            // NUMBR is not a value of DATATYPE.
            attribute.setValue("datatype", "NUMBR");
            fail("a data type outside DATATYPE was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        attribute.setValue("datatype", "NUMERIC");
    }

    /**
     * A class structure holds one spec (CLASSSPEC) of an attribute in a section (assetcatalog#duplicateKey);
     * a PO line's specification of that class spec takes a text value of the spec's value list only
     * (FldSpecificationAlnValue: assetcatalog#invalidValueForDomain).
     */
    @Test
    public void classSpecGivesItsValueList() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into assetattribute (assetattrid, datatype, orgid, assetattributeid) values ('COLOR', 'ALN', 'CSORG', assetattributeseq.nextval)");
        s.execute("insert into maxdomain (domainid, domaintype, maxtype, length) values ('COLORS', 'ALN', 'ALN', 20)");
        s.execute("insert into alndomain (domainid, value, alndomainid) values ('COLORS', 'RED', alndomainseq.nextval), ('COLORS', 'BLUE', alndomainseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote structures = mx.getMboSet("CLASSSTRUCTURE", ui);
        structures.setWhere("classstructureid = 'CS1'");
        MboSetRemote specs = structures.getMbo(0).getMboSet("CLASSSPEC");
        MboRemote spec = specs.add();
        spec.setValue("assetattrid", "COLOR");
        spec.setValue("domainid", "COLORS");
        // The first spec is saved, so the second one below clashes with a stored row.
        structures.save();
        // A second spec of COLOR with no section set on either one.
        specs.add().setValue("assetattrid", "COLOR");
        try
        {
            structures.save();
            fail("a class structure took a second spec of an attribute");
        }
        catch (MXApplicationException e)
        {
            assertEquals("duplicateKey", e.getErrorKey());
        }

        MboSetRemote pos = mx.getMboSet("PO", ui);
        MboRemote po = pos.add();
        po.setValue("ponum", "CS100");
        po.setValue("siteid", "CSSITE");
        MboRemote value = po.getMboSet("POLINE").add().getMboSet("PDSPEC").add();
        value.setValue("assetattrid", "COLOR");
        // The PO line's spec is tied to the class spec by its id, and so to its value list COLORS.
        value.setValue("classspecid", spec.getLong("classspecid"));
        try
        {
            // GREEN is not in COLORS; RED below is.
            value.setValue("alnvalue", "GREEN");
            fail("a value of no value list was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("invalidValueForDomain", e.getErrorKey());
        }
        value.setValue("alnvalue", "RED");
        assertEquals("RED", value.getString("alnvalue"));
    }

    /**
     * A class structure's path is made of its classifications from the top; a new one is refused a
     * path (read-only on a class structure of its own), and saved it is found by its own.
     */
    @Test
    public void pathIsMadeOfTheClassifications() throws Exception
    {
        // a user at the screen
        UserInfo user = mx.getUserInfo("MAXADMIN");
        user.setInteractive(true);
        MboSetRemote set = mx.getMboSet("CLASSSTRUCTURE", user);
        MboRemote cs = set.add();
        cs.setValue("classstructureid", "CS4");
        cs.setValue("classificationid", "CENTRIF");
        cs.setValue("parent", "CS1");
        try
        {
            // The path of a new structure is read-only here; the error is readonly, not an unknown
            // path.
            cs.setValue("hierarchypath", "PUMP \\ CENTRIFX");
            fail("a path of no class structure was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("readonly", e.getErrorKey());
        }
        // A separate set: CS5 gets its path from its classifications, PUMP \ CENTRIF \ PUMP, so a
        // classification may repeat in a path.
        MboSetRemote owns = mx.getMboSet("CLASSSTRUCTURE", user);
        MboRemote own = owns.add();
        own.setValue("classstructureid", "CS5");
        own.setValue("classificationid", "PUMP");
        own.setValue("parent", "CS2");
        owns.save();
        AssetCatalogServiceRemote catalog = (AssetCatalogServiceRemote) mx.lookup("ASSETCATALOG");
        // Looked up as ui, not as the interactive user.
        assertEquals("CS5", catalog.getClassStructureFromPath(ui, "PUMP \\ CENTRIF \\ PUMP").getString("classstructureid"));
    }

    /**
     * A class structure that has a child, given another parent, is saved, and the child's ancestor
     * rows take the new parent above the moved structure.
     */
    @Test(timeout = 60000)
    public void structureWithAChildMovesUnderAnotherParent() throws Exception
    {
        MboSetRemote set = mx.getMboSet("CLASSSTRUCTURE", ui);
        // CS6 is added before CS7, its child, in the same set; CS8 is a separate top.
        String[][] rows = { { "CS6", null }, { "CS7", "CS6" }, { "CS8", null } };
        for (String[] row : rows)
        {
            MboRemote cs = set.add();
            cs.setValue("classstructureid", row[0]);
            cs.setValue("classificationid", "PUMP");
            if (row[1] != null)
                cs.setValue("parent", row[1]);
        }
        set.save();
        // A fresh set, so the move starts from the saved rows.
        set = mx.getMboSet("CLASSSTRUCTURE", ui);
        set.setWhere("classstructureid = 'CS6'");
        set.getMbo(0).setValue("parent", "CS8");
        set.save();
        String ancestors = "";
        for (Object[] r : DBManager.query("select ancestor, hierarchylevels from classancestor where classstructureid = 'CS7'"
                + " order by hierarchylevels"))
            ancestors += r[0] + " " + r[1] + ", ";
        // CS7 keeps itself at 0 and CS6 at 1, and CS8 now sits at 2 above the moved CS6.
        assertEquals("CS7 0, CS6 1, CS8 2, ", ancestors);
    }
}
