/*
 * Checks the revision rules of inspection forms through the server's business objects. Each test
 * inserts its rows by SQL and commits them. It then loads the form as the admin user, acts on it
 * through the INSPECTION service or on the form itself, and reads the outcome back by SQL. The
 * tests cover four cases: copying questions and fields into a new revision, the required-question
 * flag of each revision, a revision taking over from the active form, and the revision a new form
 * starts at.
 */
package psdi.app.inspection;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * A new revision of an inspection form (INSPECTION service getRevision) carries its own revision
 * number on the questions and fields copied into it.
 */
public class InspectionRevisionTest
{
    @Test
    public void revisionCopiesQuestionsUnderItsNumber() throws Exception
    {
        // The class has no shared setup, so every test starts the server fixture itself before it
        // touches the database.
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // Revision 1, ACTIVE, with question Q1 and field F1 under it, each row keyed by
        // inspformnum and revision.
        s.execute("insert into inspectionform (inspformnum, name, status, revision, orgid, siteid, inspectionformid)"
            + " values ('REV1', 'Valve round', 'ACTIVE', 1, 'INORG', 'INSITE', inspectionformseq.nextval)");
        s.execute("insert into inspquestion (inspformnum, revision, inspquestionnum, sequence, description, orgid, inspquestionid)"
            + " values ('REV1', 1, 'Q1', 1, 'Is the valve shut?', 'INORG', inspquestionseq.nextval)");
        s.execute("insert into inspfield (inspformnum, revision, inspquestionnum, inspfieldnum, sequence, description, fieldtype, orgid,"
            + " inspfieldid) values ('REV1', 1, 'Q1', 'F1', 1, 'Turns to shut', 'NUMERIC', 'INORG', inspfieldseq.nextval)");
        // The commit comes before the business objects read the rows, because they are read
        // through the server and not through this connection.
        c.commit();
        c.close();

        // The new revision is made from the loaded form, and the form set is saved before the
        // tables are checked.
        MboSetRemote forms = MXServer.getMXServer().getMboSet("INSPECTIONFORM", MXServerFixture.admin());
        forms.setWhere("inspformnum = 'REV1'");
        InspectionFormRemote form = (InspectionFormRemote) forms.getMbo(0);
        ((InspectionService) MXServer.getMXServer().lookup("INSPECTION")).getRevision(form);
        forms.save();

        // A count of two means the revision 1 question kept its row and the copy added one. The
        // next two queries fetch the copy's question and field by revision 2, which proves they
        // carry the new number.
        assertEquals(2, ((Number) DBManager.query("select count(*) from inspquestion where inspformnum = 'REV1'").get(0)[0]).intValue());
        assertEquals("Is the valve shut?", DBManager.query("select description from inspquestion where inspformnum = 'REV1' and revision = 2").get(0)[0]);
        assertEquals("Turns to shut", DBManager.query("select description from inspfield where inspformnum = 'REV1' and revision = 2").get(0)[0]);
    }

    /** A form has a required question when a field of its own revision is required. */
    @Test
    public void requiredFieldOfItsOwnRevision() throws Exception
    {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        for (int rev = 1; rev <= 2; rev++)
        {
            s.execute("insert into inspectionform (inspformnum, name, status, revision, orgid, inspectionformid)"
                + " values ('REQ1', 'Fan round', 'DRAFT', " + rev + ", 'INORG', inspectionformseq.nextval)");
            // required is set to rev - 1. Revision 1 gets 0 and revision 2 gets 1, so only the
            // second revision has a required field.
            s.execute("insert into inspfield (inspformnum, revision, inspquestionnum, inspfieldnum, description, required, orgid,"
                + " inspfieldid) values ('REQ1', " + rev + ", 'Q1', 'F1', 'Noise', " + (rev - 1) + ", 'INORG', inspfieldseq.nextval)");
        }
        c.commit();
        c.close();
        MboSetRemote forms = MXServer.getMXServer().getMboSet("INSPECTIONFORM", MXServerFixture.admin());
        forms.setWhere("inspformnum = 'REQ1'");
        // Ordering by revision makes getMbo(0) revision 1 and getMbo(1) revision 2. The flag must
        // therefore follow each form's own revision and not any field under the same form number.
        forms.setOrderBy("revision");
        assertEquals(false, forms.getMbo(0).getBoolean("hasrequiredquestion"));
        assertEquals(true, forms.getMbo(1).getBoolean("hasrequiredquestion"));
    }

    /** A stored revision made active moves the active form it revises to REVISED. */
    @Test
    public void activatedRevisionRevisesTheActiveForm() throws Exception
    {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // Revision 0 is the ACTIVE form. Revision 1 is marked as its pending revision: PNDREV,
        // isrevision 1, and originalformnum pointing at ACT1.
        s.execute("insert into inspectionform (inspformnum, name, status, revision, orgid, siteid, inspectionformid)"
            + " values ('ACT1', 'Pump round', 'ACTIVE', 0, 'INORG', 'INSITE', inspectionformseq.nextval)");
        s.execute("insert into inspectionform (inspformnum, name, status, revision, orgid, siteid, isrevision, originalformnum,"
            + " inspectionformid) values ('ACT1', 'Pump round', 'PNDREV', 1, 'INORG', 'INSITE', 1, 'ACT1', inspectionformseq.nextval)");
        c.commit();
        c.close();

        MboSetRemote forms = MXServer.getMXServer().getMboSet("INSPECTIONFORM", MXServerFixture.admin());
        // Only revision 1 is loaded, and it is made ACTIVE on the form object itself rather than
        // through the service. Revision 0 is then checked by SQL.
        forms.setWhere("inspformnum = 'ACT1' and revision = 1");
        ((InspectionFormRemote) forms.getMbo(0)).changeFormStatus("ACTIVE");
        forms.save();

        assertEquals("REVISED", DBManager.query("select status from inspectionform where inspformnum = 'ACT1' and revision = 0").get(0)[0]);
    }

    /** A form made as a record starts at revision 0 (REVISION is part of its key). */
    @Test
    public void newFormStartsAtRevisionZero() throws Exception
    {
        MXServerFixture.start();
        MboSetRemote forms = MXServer.getMXServer().getMboSet("INSPECTIONFORM", MXServerFixture.admin());
        // Only the form number is set here, so the 0 read back below is the revision a new form
        // starts with.
        forms.add().setValue("inspformnum", "NEW1");
        forms.save();
        assertEquals(0, ((Number) DBManager.query("select revision from inspectionform where inspformnum = 'NEW1'").get(0)[0]).intValue());
    }
}
