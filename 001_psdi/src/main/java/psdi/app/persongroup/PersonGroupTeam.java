package psdi.app.persongroup;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A member of a person group (a PERSONGROUPTEAM row): the responsible person (RESPPARTY) for
 * an organization or site, with its sequence.
 */
public class PersonGroupTeam extends Mbo implements PersonGroupTeamRemote
{
    public PersonGroupTeam(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * A primary member (one with a RESPPARTYGROUPSEQ) heads its own line of alternates: its
     * RESPPARTYGROUP is its RESPPARTY where none is given. An alternate names the member it stands for.
     */
    public void validate() throws MXException, RemoteException
    {
        // Runs only on rows not marked for deletion, and only fills an empty RESPPARTYGROUP.
        if (!toBeDeleted() && isNull("resppartygroup") && !isNull("resppartygroupseq"))
            setValue("resppartygroup", getString("respparty"), NOACCESSCHECK);
        super.validate();
    }

    public boolean alreadyExists() throws MXException, RemoteException
    {
        // Counts stored rows only, so a saved record matches itself, and a pair only added in this
        // session is not found.
        return !query("select 1 from persongroupteam where persongroup = ? and respparty = ?",
            getString("persongroup"), getString("respparty")).isEmpty();
    }

    public boolean isAvailableByCalendar(Date date, String orgId, String siteId) throws MXException, RemoteException
    {
        // With no organization, the person's primary calendar is used; otherwise the calendar in
        // that organization. Only the first row found is used.
        List<Object[]> cal = orgId == null || orgId.length() == 0
            ? query("select orgid, calnum, shiftnum from personcal where personid = ? and isprimary = 1", getString("respparty"))
            : query("select orgid, calnum, shiftnum from personcal where personid = ? and orgid = ?", getString("respparty"), orgId);
        // A person with no matching calendar is never available.
        if (cal.isEmpty())
            return false;
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Milliseconds since local midnight of the date: for example, 14:30 gives 52,200,000.
        long ms = date.getTime() - day.getTimeInMillis();
        for (Object[] p : query("select starttime, endtime from workperiod where orgid = ? and calnum = ? and shiftnum = ? and workdate = ?",
            cal.get(0)[0], cal.get(0)[1], cal.get(0)[2], new Timestamp(day.getTimeInMillis())))
        {
            long start = millisOfDay((Date) p[0]);
            long end = millisOfDay((Date) p[1]);
            // A normal period covers start up to but excluding end. A period with end at or before
            // start covers from start to midnight. Start equal to end counts as crossing midnight.
            if (start < end ? ms >= start && ms < end : ms >= start)
                return true;
        }
        // A work period that ends at or before its start runs past midnight, so the day before's
        // one also covers the early hours of the date.
        day.add(Calendar.DATE, -1);
        for (Object[] p : query("select starttime, endtime from workperiod where orgid = ? and calnum = ? and shiftnum = ? and workdate = ?",
            cal.get(0)[0], cal.get(0)[1], cal.get(0)[2], new Timestamp(day.getTimeInMillis())))
        {
            // For example, 22:00 to 06:00 on the day before covers 03:00, because 03:00 is before
            // 06:00.
            if (millisOfDay((Date) p[1]) <= millisOfDay((Date) p[0]) && ms < millisOfDay((Date) p[1]))
                return true;
        }
        return false;
    }

    private static long millisOfDay(Date time)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        // Only the time of day counts: the date part is ignored and milliseconds are dropped.
        return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60L + c.get(Calendar.SECOND)) * 1000L;
    }

    private static List<Object[]> query(String sql, Object... values) throws MXException
    {
        try
        {
            return DBManager.query(sql, values);
        }
        catch (SQLException e)
        {
            // SQLException is rethrown as MXSystemException.
            throw new MXSystemException("system", "sql", e);
        }
    }
}
