/*
 * Schedules each active cron task instance on a shared two-thread daemon executor. It keeps one
 * task object per instance in a cache and one scheduled future per instance, both keyed by the
 * upper-cased "CRONTASKNAME.INSTANCENAME". start must come first, because reload only reschedules
 * while the executor exists, and stop clears everything for a later start. The public methods that
 * change state are synchronized. run is not, so scheduled runs and runNow can execute on different
 * threads at once.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.common.dateselector.DateSelectorUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Runs the active cron task instances (CRONTASKINSTANCE, of the CRONTASKDEF that names the
 * CronTask class), each on its schedule: the task gets its instance, its declared parameters
 * that the instance lacks (with their defaults), init, then at each run start, cronAction and
 * stop. A run is recorded in the instance's LASTRUN and in CRONTASKHISTORY. Instances named in
 * mxe.crontask.donotrun (CRONTASK or CRONTASK.INSTANCE, comma separated, or ALL) are not run.
 */
public class CronTaskManager
{
    /**
     * Supplies properties, mbo sets, the system user, the server date and the server name.
     */
    private MXServer server;
    /**
     * Null before start and after stop; reload checks it to decide whether to reschedule.
     */
    private ScheduledExecutorService executor = null;
    /**
     * Initialized tasks. For example, ("reorder", "r1") is stored under "REORDER.R1".
     */
    private HashMap<String, CronTask> tasks = new HashMap<String, CronTask>();
    /**
     * Futures returned by the executor, under the same keys as the tasks, so that reload can
     * cancel them.
     */
    private HashMap<String, ScheduledFuture<?>> schedules = new HashMap<String, ScheduledFuture<?>>();

    private static MXLogger logger()
    {
        return MXLoggerFactory.getLogger("maximo.crontask");
    }

    public CronTaskManager(MXServer server)
    {
        this.server = server;
    }

    private boolean doNotRun(String crontaskname, String instancename)
    {
        String dnr = server.getProperty("mxe.crontask.donotrun", "");
        for (String d : dnr.split(","))
        {
            // Entries are trimmed and compared case-insensitively. "ALL" blocks everything,
            // "REORDER" blocks each instance of that task, and "reorder.r1" blocks only that
            // instance.
            String t = d.trim();
            if (t.equalsIgnoreCase("ALL") || t.equalsIgnoreCase(crontaskname)
                || t.equalsIgnoreCase(crontaskname + "." + instancename))
                return true;
        }
        return false;
    }

    /**
     * Schedules every active instance.
     */
    public synchronized void start() throws MXException, RemoteException
    {
        // At most two runs execute at once. The threads are daemons, so they do not keep the JVM
        // alive.
        executor = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "CronTaskManager");
            t.setDaemon(true);
            return t;
        });
        MboSetRemote instances = server.getMboSet("CRONTASKINSTANCE", server.getSystemUserInfo());
        instances.setWhere("active = 1");
        // Rows are read until getMbo returns null past the end.
        for (int i = 0; instances.getMbo(i) != null; i++)
        {
            MboRemote inst = instances.getMbo(i);
            // schedule catches MXException and logs it, so one bad instance leaves the rest
            // scheduled.
            schedule(inst.getString("crontaskname"), inst.getString("instancename"), inst.getString("schedule"));
        }
    }

    private void schedule(String name, String instance, String schedule) throws RemoteException
    {
        // Checked before the task is made, so a blocked instance is never constructed or
        // initialized.
        if (doNotRun(name, instance))
            return;
        try
        {
            final CronTask task = getCronTask(name, instance);
            // The interval, computed from the schedule at the current server date, serves as the
            // first delay and as the gap between the end of one run and the start of the next.
            // With 300000 ms, the first run comes five minutes after scheduling and each later run
            // five minutes after the previous one ends.
            long ms = DateSelectorUtil.getSleepingTimeInObject(Locale.getDefault(), TimeZone.getDefault(),
                server.getDate(), schedule).getInterval();
            schedules.put((name + "." + instance).toUpperCase(),
                executor.scheduleWithFixedDelay(() -> run(task), ms, ms, TimeUnit.MILLISECONDS));
        }
        catch (MXException e)
        {
            // A failure to create the task or to read the schedule leaves this instance
            // unscheduled.
            logger().error("Cron task instance " + name + "." + instance + " not scheduled", e);
        }
    }

    /**
     * Takes a changed instance (its schedule, parameters or ACTIVE): its task is made again and
     * scheduled when the instance is active, and no longer runs otherwise.
     */
    public synchronized void reload(String crontaskname, String instancename) throws MXException, RemoteException
    {
        String key = (crontaskname + "." + instancename).toUpperCase();
        // cancel(false) lets a run already in progress finish. Cancelling before the shutdown
        // stops any new run from starting.
        ScheduledFuture<?> f = schedules.remove(key);
        if (f != null)
            f.cancel(false);
        CronTask old = tasks.remove(key);
        // Once shut down, the old task is skipped by run even if a copy is still queued.
        if (old != null)
            old.shutdown();
        // Before start or after stop, only the removal takes effect.
        if (executor == null)
            return;
        MboSetRemote instances = server.getMboSet("CRONTASKINSTANCE", server.getSystemUserInfo());
        instances.setWhere("active = 1");
        instances.setQbeExactMatch(true);
        instances.setQbe("crontaskname", crontaskname);
        instances.setQbe("instancename", instancename);
        MboRemote inst = instances.getMbo(0);
        // Because the task was dropped from the cache, schedule builds a fresh one with the
        // current parameters. An inactive or missing instance stays unscheduled.
        if (inst != null)
            schedule(crontaskname, instancename, inst.getString("schedule"));
    }

    /**
     * The task of an instance, made (and initialized) on first use.
     */
    public synchronized CronTask getCronTask(String crontaskname, String instancename) throws MXException, RemoteException
    {
        String key = (crontaskname + "." + instancename).toUpperCase();
        // A cached task is returned without re-reading the database.
        CronTask task = tasks.get(key);
        if (task != null)
            return task;
        MboSetRemote instances = server.getMboSet("CRONTASKINSTANCE", server.getSystemUserInfo());
        instances.setQbeExactMatch(true);
        instances.setQbe("crontaskname", crontaskname);
        instances.setQbe("instancename", instancename);
        // The instance mbo must implement CrontaskInstanceRemote for this cast.
        CrontaskInstanceRemote inst = (CrontaskInstanceRemote) instances.getMbo(0);
        if (inst == null)
            throw new MXApplicationException("crontask", "noinstance", new Object[] { key });
        MboSetRemote defs = server.getMboSet("CRONTASKDEF", server.getSystemUserInfo());
        defs.setQbeExactMatch(true);
        defs.setQbe("crontaskname", crontaskname);
        MboRemote def = defs.getMbo(0);
        if (def == null)
            throw new MXApplicationException("crontask", "nodefinition", new Object[] { crontaskname });
        try
        {
            // The class needs a public no-argument constructor. A blank-padded classname works
            // because it is trimmed.
            task = (CronTask) Class.forName(def.getString("classname").trim()).getConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new MXApplicationException("crontask", "noclass", new Object[] { def.getString("classname") }, e);
        }
        // The instance is set before the parameters are added and init is called. The task is
        // cached only after init returns, so a failed init is attempted again on the next call.
        task.setCrontaskInstance(inst);
        addMissingParameters(task, inst);
        task.init();
        tasks.put(key, task);
        return task;
    }

    private void addMissingParameters(CronTask task, CrontaskInstanceRemote inst) throws MXException, RemoteException
    {
        CrontaskParamInfo[] params = task.getParameters();
        // A task that declares no parameters leaves PARAMETER untouched.
        if (params == null || params.length == 0)
            return;
        MboSetRemote set = inst.getMboSet("PARAMETER");
        for (CrontaskParamInfo p : params)
        {
            boolean found = false;
            // Names match ignoring case. Each declared parameter scans the whole set until it
            // finds a match.
            for (int i = 0; set.getMbo(i) != null && !found; i++)
                found = set.getMbo(i).getString("parameter").equalsIgnoreCase(p.getName());
            if (!found)
            {
                MboRemote row = set.add();
                row.setValue("parameter", p.getName());
                // Only parameters that are missing get a row, holding the declared default. Values
                // already set on the instance are kept.
                row.setValue("value", p.getDefault());
            }
        }
        // The set is saved even when nothing was added.
        set.save();
        set.reset();
    }

    /**
     * Runs an instance now, as its schedule would.
     */
    public void runNow(String crontaskname, String instancename) throws MXException, RemoteException
    {
        // Runs on the caller's thread and can overlap a scheduled run of the same task.
        run(getCronTask(crontaskname, instancename));
    }

    private void run(CronTask task)
    {
        // A skipped run leaves no LASTRUN or history record.
        if (task.isShutdown() || !task.isOKToRun(server))
            return;
        Date start = new Date();
        String error = null;
        // Set before start, so the task sees this run's start time.
        task.setLastRunDate(start);
        try
        {
            task.start();
            task.cronAction();
        }
        catch (Throwable t)
        {
            // A failure in start or cronAction becomes the error text. String.valueOf turns a null
            // message into "null".
            error = String.valueOf(t.getMessage());
            logger().error("Cron task failed", t);
        }
        finally
        {
            // stop runs whether or not the action failed, and before the run is recorded.
            task.stop();
        }
        record(task, start, error);
    }

    /**
     * LASTRUN of the instance and a CRONTASKHISTORY row (ACTION, or ERROR with its text).
     */
    private void record(CronTask task, Date start, String error)
    {
        DBManager db = DBManager.server();
        // A key of its own gives this record a separate pooled connection that is not shared with
        // any session.
        psdi.security.ConnectionKey key = new psdi.security.ConnectionKey(null);
        try
        {
            CrontaskInstanceRemote inst = task.getCrontaskInstance();
            String name = inst.getString("crontaskname");
            String instance = inst.getString("instancename");
            Connection c = db.getConnection(key);
            PreparedStatement ps = c.prepareStatement("update crontaskinstance set lastrun = ? where crontaskname = ?"
                + " and instancename = ?");
            // LASTRUN is the start of the run, not its end.
            ps.setTimestamp(1, new Timestamp(start.getTime()));
            ps.setString(2, name);
            ps.setString(3, instance);
            ps.executeUpdate();
            ps.close();
            ps = c.prepareStatement("insert into crontaskhistory (crontaskname, instancename, activity, starttime,"
                + " endtime, servername, errortext, message) values (?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setString(1, name);
            ps.setString(2, instance);
            // A run with no error text is recorded as ACTION.
            ps.setString(3, error == null ? "ACTION" : "ERROR");
            ps.setTimestamp(4, new Timestamp(start.getTime()));
            // The end time is read now, after stop.
            ps.setTimestamp(5, new Timestamp(server.getDate().getTime()));
            ps.setString(6, server.getName());
            ps.setString(7, error);
            ps.setString(8, task.getCronTaskHistoryMsg());
            ps.executeUpdate();
            ps.close();
            // Needed because pooled connections have auto-commit off. Both statements commit
            // together.
            c.commit();
        }
        catch (SQLException | MXException | RemoteException e)
        {
            // A failed record is only logged; the run itself stays done.
            logger().error("Cron task run not recorded", e);
        }
        finally
        {
            // Returns the connection to the pool. A failed transaction is rolled back there unless
            // the key commits on free.
            db.freeConnection(key);
        }
    }

    /**
     * Stops the schedule and shuts the tasks down.
     */
    public synchronized void stop()
    {
        if (executor != null)
            executor.shutdownNow();
        executor = null;
        for (CronTask t : tasks.values())
            t.shutdown();
        // Clearing both maps means a later start builds and initializes every task again.
        tasks.clear();
        schedules.clear();
    }
}
