/*
 * Turns the descriptions of an inspection form's questions and their fields into audio through the
 * WATSONTTS router handler, and stores each clip as an INSPECTIONAUDIO row keyed by owner table
 * and unique id. convertToAudio walks the questions and, under each, its fields. For each record,
 * speak makes one clip and replaces any earlier row for that record.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import psdi.iface.router.Router;
import psdi.iface.router.RouterHandler;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The spoken form of an audio-guided inspection form: the text of each question and field is
 * turned into audio by the WATSONTTS end point and kept in INSPECTIONAUDIO.
 */
public class InspectionAudioUtil
{
    public static void convertToAudio(InspectionFormRemote form) throws MXException, RemoteException
    {
        RouterHandler tts = Router.getHandler("WATSONTTS");
        String lang = form.getUserInfo().getLangCode();
        MboSetRemote questions = form.getMboSet("INSPQUESTION");
        MboRemote question;
        // Loops until getMbo returns null past the end, so an empty set does nothing.
        for (int i = 0; (question = questions.getMbo(i)) != null; i++)
        {
            speak(tts, lang, form, "INSPQUESTION", question);
            MboSetRemote fields = question.getMboSet("INSPFIELD");
            MboRemote field;
            for (int j = 0; (field = fields.getMbo(j)) != null; j++)
                speak(tts, lang, form, "INSPFIELD", field);
        }
    }

    private static void speak(RouterHandler tts, String lang, InspectionFormRemote form, String owner, MboRemote mbo)
        throws MXException, RemoteException
    {
        String text = mbo.getString("description");
        // A record with an empty description gets no audio and keeps any earlier row.
        if (text.length() == 0)
            return;
        Map<String, Object> data = new HashMap<String, Object>();
        // A null language code for the user falls back to EN.
        data.put("langcode", lang == null ? "EN" : lang);
        data.put("text", text);
        byte[] audio = tts.invoke(data, null);
        // If the handler returns no bytes, nothing is written and an older clip stays.
        if (audio == null)
            return;
        try
        {
            // Deleting first keeps one row per owner table and id when a form is converted again.
            DBManager.server().update("delete from inspectionaudio where ownertable = ? and ownerid = ?", owner,
                Long.valueOf(mbo.getUniqueIDValue()));
            DBManager.server().update("insert into inspectionaudio (inspformnum, revision, ownertable, ownerid, audio, inspectionaudioid)"
                + " values (?, ?, ?, ?, ?, inspectionaudioseq.nextval)", form.getString("inspformnum"), Integer.valueOf(form.getInt("revision")),
                owner, Long.valueOf(mbo.getUniqueIDValue()), audio);
        }
        catch (SQLException e)
        {
            // SQL failures from either statement surface as an MXSystemException.
            throw new MXSystemException("system", "sql", e);
        }
    }
}
