/*
 * The caller sets the user and logger first and then calls performTask. performTask loads the
 * instance's active escalations and passes each one to runEscalation. runEscalation builds one SQL
 * filter per reference point, acts on and mails each matching record, and records it in
 * ESCREPEATTRACK. The escalations are saved at the end, which stores each escalation's new
 * LASTRUN.
 */
package psdi.app.escalation.engine;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.common.action.Action;
import psdi.common.commtmplt.CommTemplate;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Runs the escalation of a cron task instance (ESCALATION.INSTANCENAME): for each of its reference
 * points, the records of the escalation's object that meet the escalation's condition and the
 * point's condition, and whose EVENTATTRIBUTE lies ELAPSEDINTERVAL (in INTERVALUOM, hours when not
 * given) or more in the past, get the point's action and the mail of each of its notifications
 * (ESCNOTIFICATION: the communication template TEMPLATEID sent about the record). Each record is
 * handled once per point (ESCREPEATTRACK); a point with REPEAT handles it again each time the
 * interval has passed since the last time.
 */
public class EscalationTask
{
    /**
     * Every set and SqlFormat below is opened as this user, so it must be set before performTask.
     */
    private UserInfo userInfo = null;
    /**
     * This is optional; when it is null, nothing is logged.
     */
    private MXLogger logger = null;

    public void setUserInfo(UserInfo userInfo)
    {
        this.userInfo = userInfo;
    }

    public void setLogger(MXLogger logger)
    {
        this.logger = logger;
    }

    /**
     * Any exception is only logged. It also skips the save and close that follow the loop, so no
     * escalation's LASTRUN from this run is stored.
     */
    public void performTask(String cronTaskName, String instanceName)
    {
        try
        {
            MboSetRemote escalations = MXServer.getMXServer().getMboSet("ESCALATION", userInfo);
            SqlFormat sqf = new SqlFormat(userInfo, "instancename = :1 and active = :yes");
            sqf.setObject(1, "ESCALATION", "INSTANCENAME", instanceName);
            escalations.setWhere(sqf.format());
            MboRemote escalation = null;
            for (int i = 0; (escalation = escalations.getMbo(i)) != null; i++)
                runEscalation(escalation);
            // This stores the LASTRUN that runEscalation set on each escalation.
            escalations.save(MboConstants.NOACCESSCHECK);
            escalations.close();
        }
        catch (Exception e)
        {
            if (logger != null && logger.isErrorEnabled())
                logger.error("Escalation " + cronTaskName + "." + instanceName + " failed", e);
        }
    }

    private void runEscalation(MboRemote escalation) throws MXException, RemoteException
    {
        MXServer server = MXServer.getMXServer();
        Date now = server.getDate();
        String objectName = escalation.getString("objectname");
        // The record's unique-id column is matched against ESCREPEATTRACK.OWNERID to exclude
        // records already handled.
        String idName = server.getMboSetInfo(objectName).getUniqueIDName();
        MboSetRemote points = escalation.getMboSet("ESCREFPOINT");
        MboSetRemote track = escalation.getMboSet("ESCREPEATTRACK");
        MboRemote point = null;
        for (int i = 0; (point = points.getMbo(i)) != null; i++)
        {
            // For example, ELAPSEDINTERVAL 2 with DAYS is 2 × 86,400,000 = 172,800,000 ms, so the
            // cutoff is two days before now. 1.5 HOURS is 5,400,000 ms. The cast drops fractions
            // of a millisecond.
            Date cutoff = new Date(now.getTime() - (long) (point.getDouble("elapsedinterval") * unitMillis(point.getString("intervaluom"))));
            // Without REPEAT, any tracking row excludes the record from then on. With REPEAT, only
            // a row run after the cutoff excludes it, so the record qualifies again once the
            // interval has passed since its last run.
            String where = idName + " not in (select ownerid from escrepeattrack where escalation = :1 and refpointnum = :2"
                + (point.getBoolean("repeat") ? " and lastrun > :3)" : ")");
            // The record's event time must be at or before the cutoff. When EVENTATTRIBUTE is
            // null, :3 is used only by the repeat subquery.
            if (!point.isNull("eventattribute"))
                where += " and " + point.getString("eventattribute") + " <= :3";
            // Each condition is wrapped in parentheses so that an OR inside it cannot escape the
            // preceding ANDs.
            if (!escalation.isNull("condition"))
                where += " and (" + escalation.getString("condition") + ")";
            if (!point.isNull("eventcondition"))
                where += " and (" + point.getString("eventcondition") + ")";
            SqlFormat sqf = new SqlFormat(userInfo, where);
            sqf.setObject(1, "ESCREPEATTRACK", "ESCALATION", escalation.getString("escalation"));
            sqf.setInt(2, point.getInt("refpointnum"));
            sqf.setTimestamp(3, cutoff);
            MboSetRemote records = server.getMboSet(objectName, userInfo);
            records.setWhere(sqf.format());
            MboSetRemote actions = point.getMboSet("ESCACTION");
            // Only a point's first action is run, and it is assumed to be an Action.
            Action action = actions.isEmpty() ? null : (Action) actions.getMbo(0);
            MboSetRemote notifications = point.getMboSet("ESCNOTIFICATION");
            MboRemote record = null;
            int count = 0;
            for (int j = 0; (record = records.getMbo(j)) != null; j++)
            {
                if (action != null)
                    action.executeAction(record, escalation);
                MboRemote n = null;
                for (int k = 0; (n = notifications.getMbo(k)) != null; k++)
                {
                    // Only the first communication template of each notification is sent.
                    CommTemplate template = (CommTemplate) n.getMboSet("COMMTEMPLATE").getMbo(0);
                    if (template != null)
                        template.sendMessage(record);
                }
                // A new tracking row is written for every handled record. Its LASTRUN of now is
                // what the repeat test compares at the next run.
                MboRemote t = track.add(MboConstants.NOACCESSCHECK);
                t.setValue("escalation", escalation.getString("escalation"), MboConstants.NOACCESSCHECK);
                t.setValue("refpointnum", point.getInt("refpointnum"), MboConstants.NOACCESSCHECK);
                t.setValue("objectname", objectName, MboConstants.NOACCESSCHECK);
                t.setValue("ownerid", record.getUniqueIDValue(), MboConstants.NOACCESSCHECK);
                t.setValue("lastrun", now, MboConstants.NOACCESSCHECK);
                count++;
            }
            // This saves whatever changes the action made to the records.
            records.save(MboConstants.NOACCESSCHECK);
            records.close();
            if (logger != null && logger.isDebugEnabled())
                logger.debug("Escalation " + escalation.getString("escalation") + " point " + point.getInt("refpointnum")
                    + ": " + count + " record(s)");
        }
        // All tracking rows are saved once, after every point. The escalation's LASTRUN is saved
        // by performTask.
        track.save(MboConstants.NOACCESSCHECK);
        escalation.setValue("lastrun", now, MboConstants.NOACCESSCHECK);
    }

    /**
     * The length of one unit of an interval (MINUTES, HOURS, DAYS, WEEKS; hours otherwise).
     */
    private static long unitMillis(String uom)
    {
        // Units match by prefix, ignoring case: "min" and "MINUTES" both mean minutes. A null or
        // unknown unit, such as "MONTHS", falls through to hours.
        String u = uom == null ? "" : uom.toUpperCase();
        if (u.startsWith("MIN"))
            return 60000L;
        if (u.startsWith("DAY"))
            return 24L * 3600000L;
        if (u.startsWith("WEEK"))
            return 7L * 24L * 3600000L;
        return 3600000L;
    }
}
