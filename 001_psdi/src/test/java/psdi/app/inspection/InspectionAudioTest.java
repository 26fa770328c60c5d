/*
 * Checks text-to-speech for an audio-guided form from end to end. A throwaway HTTP server stands
 * in for the WATSONTTS end point, and the end point's rows in MAXENDPOINTDTL point at it. A form
 * with one question and one field is inserted by SQL and then made ACTIVE through the INSPECTION
 * service. The test then polls INSPECTIONAUDIO until one row per spoken text appears and checks
 * that each row carries its text.
 */
package psdi.app.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * Activating an audio-guided inspection form through the INSPECTION service has the text of its
 * question and field spoken by the WATSONTTS end point (a speech service on this machine) and kept
 * in INSPECTIONAUDIO.
 */
public class InspectionAudioTest
{
    @Test
    public void activatedAudioGuidedFormIsSpoken() throws Exception
    {
        MXServerFixture.start();
        // Port 0 lets the system pick a free port. The real port is read back from getAddress()
        // when the URL row is written, so no fixed port is needed.
        HttpServer tts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tts.createContext("/synthesize", ex -> {
            // The reply is the request body with RIFF in front of it. Whatever text is sent to be
            // spoken therefore ends up inside the stored audio, which is what the assertions
            // search for.
            byte[] audio = ("RIFF" + new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            ex.sendResponseHeaders(200, audio.length);
            OutputStream out = ex.getResponseBody();
            out.write(audio);
            out.close();
        });
        tts.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        try
        {
            // One multi-row insert gives WATSONTTS its URL, user, password, audio format and
            // English voice. The URL carries the port the server actually bound.
            s.execute("insert into maxendpointdtl (endpointname, property, value) values ('WATSONTTS', 'URL', 'http://127.0.0.1:"
                + tts.getAddress().getPort() + "/synthesize'), ('WATSONTTS', 'USERNAME', 'u'), ('WATSONTTS', 'PASSWORD', 'p'),"
                + " ('WATSONTTS', 'AUDIOFORMAT', 'audio/wav'), ('WATSONTTS', 'VOICE_EN', 'en-US_Voice')");
            // audioguided = 1 marks the form for speech, and DRAFT lets the change below move it
            // to ACTIVE.
            s.execute("insert into inspectionform (inspformnum, name, status, revision, audioguided, orgid, inspectionformid)"
                + " values ('AUD1', 'Pump round', 'DRAFT', 1, 1, 'INORG', inspectionformseq.nextval)");
            s.execute("insert into inspquestion (inspformnum, revision, inspquestionnum, sequence, description, orgid, inspquestionid)"
                + " values ('AUD1', 1, 'Q1', 1, 'Is the pump leaking?', 'INORG', inspquestionseq.nextval)");
            s.execute("insert into inspfield (inspformnum, revision, inspquestionnum, inspfieldnum, sequence, description, fieldtype, orgid,"
                + " inspfieldid) values ('AUD1', 1, 'Q1', 'F1', 1, 'Drops a minute', 'NUMERIC', 'INORG', inspfieldseq.nextval)");
            c.commit();

            // The form is loaded as a business object only after the SQL rows are committed. Its
            // status is changed through the service looked up from the server, and then the set is
            // saved.
            MboSetRemote forms = MXServer.getMXServer().getMboSet("INSPECTIONFORM", MXServerFixture.admin());
            forms.setWhere("inspformnum = 'AUD1'");
            InspectionFormRemote form = (InspectionFormRemote) forms.getMbo(0);
            ((InspectionService) MXServer.getMXServer().lookup("INSPECTION")).changeFormStatus(form, "ACTIVE");
            forms.save();
            // ACTIVE is read straight from the table, which shows the save reached the database
            // before the wait for audio starts.
            assertEquals("ACTIVE", DBManager.query("select status from inspectionform where inspformnum = 'AUD1'").get(0)[0]);

            // the audio is made in the background
            List<Object[]> audio = null;
            // Polls at most 300 times at 100 ms each, about 30 seconds. It stops early once two
            // rows exist, one for the question and one for the field.
            for (int i = 0; i < 300 && (audio == null || audio.size() < 2); i++)
            {
                Thread.sleep(100);
                // The audio is cast to bytes and read as UTF-8 so the echoed text can be searched.
                // Ordering by ownertable puts INSPFIELD before INSPQUESTION, which fixes the
                // indexes used below.
                audio = DBManager.query("select ownertable, utf8tostring(cast(audio as varbinary)) from inspectionaudio where inspformnum = 'AUD1' order by ownertable");
            }
            assertEquals(2, audio.size());
            assertEquals("INSPFIELD", audio.get(0)[0]);
            assertTrue(((String) audio.get(0)[1]).contains("Drops a minute"));
            assertEquals("INSPQUESTION", audio.get(1)[0]);
            assertTrue(((String) audio.get(1)[1]).contains("Is the pump leaking?"));
        }
        finally
        {
            // The server is stopped and the WATSONTTS rows are deleted even when an assertion
            // fails.
            tts.stop(0);
            s.execute("delete from maxendpointdtl where endpointname = 'WATSONTTS'");
            c.commit();
            c.close();
        }
    }
}
