package psdi.server;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Cron Task abstract class intended to be a 
 * base for crontask classes. Subclasses implement
 * cronAction(); parameters are read from the
 * PARAMETER set of the crontask instance.
 * 
 * @see MXServer, MXException, CronTask.
 */
public abstract class SimpleCronTask implements CronTask {

	/**
	 * Reflects the static list of parameter descriptors/definitions.
	 * @see CrontaskInstanceRemote
	 * @see CrontaskParamInfo
	 * @throws MXException
	 * @throws RemoteException
	 */
	@Override
	public CrontaskParamInfo[] getParameters() 
	throws MXException, RemoteException 
	{ 
		// Returns an empty array rather than null, so callers can iterate the result without a
		// null check.
		return new CrontaskParamInfo[0];
	}
	
	/**
	 * Default implementation returns null.
	 */
	@Override
	public MboRemote getParameterValidationMbo(CrontaskInstanceRemote crontask)
			throws MXException, RemoteException {
		return null; 
	}
	
	/**
	 * Default is to return true (always able to run).
	 * Override this method if a given implementation must
	 * look elsewhere for the state of some condition.
	 *@see MXServer 
	 */
	@Override
	public boolean isOKToRun(MXServerRemote mxserver) { 
		return true; 
	}

	/**
	 * Convenience overload that applies the two-argument form to the instance set through
	 * setCrontaskInstance; that instance may still be null.
	 */
	public MboRemote getParameterValidationMbo()
			throws MXException, RemoteException {
		return getParameterValidationMbo(crontaskInstance);
	}

	/**
	 * Returns the parameter MBO with the given name (case-insensitive).
	 * Throws an MXApplicationException if it is not available.
	 */
	public synchronized MboRemote getParameter(String pname) 
	throws MXException, RemoteException
	{
		// Parameters can only be read after setCrontaskInstance has supplied a non-null instance.
		if (crontaskInstance == null) {
				throw new MXApplicationException("system", "NotInitialized");
			}
			MboSetRemote set = crontaskInstance.getMboSet("PARAMETER");
			MboRemote mbo = null, found = null;
			// Walks the set until getMbo returns null. There is no early break, so when several
			// rows match the name ignoring case, the last one wins.
			for (int i = 0; (mbo = set.getMbo(i)) != null; i++)
			{
				if (mbo.getString("parameter").equalsIgnoreCase(pname)) {
					found = mbo;
				}
			}
			// The set is closed before the match is returned, so callers get an MBO whose owning
			// set has already been closed.
			set.close();
			// The name is read before the lookup result is checked, because it is needed as a
			// message argument in the not-found exception.
			String cn = getName();
			if (found != null) return found;
			else 
			throw new MXApplicationException("system", "ParamNotAvailable", 
					new String[]{cn, pname });
	}

	/**
	 * Gets string value from Parameter MBO.
	 * If param not found an MXApplicationException is thrown.
	 */
	public String getParamAsString(String pn) 
	throws MXException, RemoteException
	{
		// Throws if the parameter is missing; an existing row with an empty value is returned as
		// it stands.
		return getParameter(pn).getString("value");
	}
	
	/**
	 * The typed getters below convert the string value through MXFormat, so a missing parameter
	 * still raises ParamNotAvailable before any conversion runs.
	 */
	public boolean getParamAsBoolean(String pn) 
	throws MXException, RemoteException
	{
		String s = getParamAsString(pn);
		return MXFormat.stringToBoolean(s);
	}
	
	public int getParamAsInt(String pn) 
	throws MXException, RemoteException
	{
		String s = getParamAsString(pn);
		return MXFormat.stringToInt(s);
	}
	
	public double getParamAsDouble(String pn) 
	throws MXException, RemoteException
	{
		String s = getParamAsString(pn);
		return MXFormat.stringToDouble(s);
	}
	
	public java.util.Date getParamAsDate(String pn) 
	throws MXException, RemoteException
	{
		String s = getParamAsString(pn);
		return MXFormat.stringToDate(s);
	}

	private CrontaskInstanceRemote crontaskInstance = null;

	@Override
	public void setCrontaskInstance(CrontaskInstanceRemote crontask) {
		crontaskInstance = crontask;
	}

	/**
	 * A value of -1 means no interval has been set.
	 */
	protected long interval = -1L;
	protected long sleepTime = 0L;
	protected boolean intervalFlag = false;
	protected int seed = 0, dbSeed = 0;
	protected java.util.Date lastRunDate = null;
	/**
	 * A value of -1 means no run has been recorded.
	 */
	protected long lastRun = -1;
	protected boolean shutdown = false;
	/**
	 * Replaced wholesale by setEnteredValueVector rather than copied, so the caller and this task
	 * share the same Vector.
	 */
	protected Vector valV = new Vector();
	
	public long getInterval() {
		return interval;
	}

	public void setInterval(long time) {
		interval = time;
	}

	@Override
	public void setSleepTime(long time) {
		sleepTime = time;
	}

	@Override
	public long getSleepTime() {
		return sleepTime;
	}

	public void setIntervalFlag(boolean flag) {
		intervalFlag = flag;
	}

	public boolean getIntervalFlag() {
		return intervalFlag;
	}

	@Override
	public void setLastSeed(int seed) {
		this.seed = seed;
	}

	@Override
	public int getLastSeed() {
		return seed;
	}

	@Override
	public void setDBLastSeed(int dbseed) {
		dbSeed = dbseed;
	}

	@Override
	public int getDBLastSeed() {
		return dbSeed;
	}

	@Override
	public void setLastRunDate(java.util.Date d) {
		lastRunDate = d;
	}

	@Override
	public java.util.Date getLastRunDate() {
		return lastRunDate;
	}

	@Override
	public void setEnteredValueVector(Vector v) {
		valV = v;
	}

	@Override
	public Vector getEnteredValueVector() {
		return valV;
	}

	@Override
	public void init() throws MXException {
		// Clears any history message left from a previous run, so each run starts without stale
		// text.
		cronTaskHistoryMsg = null;
		/* Note that this overridden method should generally
		 * be capabable of evaluating any necessary runtime
		 * constraints, or resource availability conditions,
		 * and throw an MXException if not met.
		 * The proper exception here would be MXAccessException
		 * (in the psdi.util package).
		 */
	}

	@Override
	public abstract void cronAction() throws Exception;

	@Override
	public void beforeRemoval() throws MXException, RemoteException {
	}

	@Override
	public void shutdown() {
		shutdown = true;
	}

	@Override
	public boolean isShutdown() {
		return shutdown;
	}
	
	/**
	 * Returns the crontask name, or an empty string if it cannot be read.
	 */
	public String getName() { 
		// Any failure, including a null instance, is swallowed and yields an empty name.
		try {
			return getCrontaskInstance().getString("crontaskname"); 
		} catch (Exception e) { return ""; }
	}
	
	private String cronTaskHistoryMsg = null;

	@Override
	public void setCronTaskHistoryMsg(String val) {
		cronTaskHistoryMsg = val;
	}

	@Override
	public String getCronTaskHistoryMsg() {
		return cronTaskHistoryMsg;
	}

	private MXLogger cronTaskLogger = null;

	private MXLogger cronTaskSqlLogger = null;
	
	/**
	 * Returns the logger for this cron task, recreating it if it is
	 * no longer registered.
	 */
	public MXLogger getCronTaskLogger() {
		StringBuffer buf = new StringBuffer();
		buf.append("maximo.crontask");
		buf.append(".");
		try {
			// getName already catches its own exceptions, so an unreadable name makes the logger
			// "maximo.crontask." with an empty suffix rather than using the fallback below.
			buf.append(getName());
		} catch (Exception e) {
			buf.append("crontask");
		}
		// The logger is looked up again when the factory no longer knows the name, for example
		// after logging has been reconfigured, so a stale logger is not kept.
		if (cronTaskLogger == null
				|| !MXLoggerFactory.isLogger(buf.toString())) {
			cronTaskLogger = MXLoggerFactory.getLogger(buf.toString());
		}
		return cronTaskLogger;
	}

	/** Returns the SQL logger for this cron task instance. */
	public MXLogger getCronTaskSqlLogger() {
		if (cronTaskSqlLogger == null) {
			final String cronTaskLogName = "maximo.crontask";
			// Strips the first segment, giving "crontask", so the final name is
			// "maximo.sql.crontask.<id>".
			int index = cronTaskLogName.indexOf(".");
			String taskLogName = cronTaskLogName.substring(index + 1);
			StringBuffer buf = new StringBuffer();
			buf.append("maximo.sql");
			buf.append(".");
			buf.append(taskLogName);
			buf.append(".");
			try {
				buf.append(getCrontaskInstance().getId());
			} catch (Exception e) {
				buf.append("crontask");
			}
			// Cached after the first call; unlike the task logger, it is never re-fetched.
			cronTaskSqlLogger = MXLoggerFactory.getLogger(buf.toString());
		}
		return cronTaskSqlLogger;
	}

	@Override
	public CrontaskInstanceRemote getCrontaskInstance() {
		return crontaskInstance;
	}

	/**
	 * This method should be used to obtain userinfo for any task that needs
	 * to act as the "runas" user.
	 * @return the UserInfo object used to authenticate runAs user
	 */
	public final UserInfo getRunasUserInfo() {		
		// Any failure is logged and null is returned, so callers must handle a null UserInfo.
		try
		{
			MboRemote instance = null;
			instance = getCrontaskInstance();
			UserInfo ui = 
				((SecurityService) 
						MXServer.getMXServer().lookup("SECURITY")).authenticateUser(instance.getString("runasuserid"), true );
			// Marks the session as local to this server before it is handed to the task.
			ui.setLocalSession(true);
      return ui;
		}
		catch (Exception e)
		{
			getCronTaskLogger().error(e);
		}
		return null;
	}

	/*
	 * This method makes sure the security manager is authenticated under the
	 * runas user before the cronaction is activate.
	 */
	@Override
	public void start() {
		// The returned UserInfo is discarded. Only the authentication side effect matters, and a
		// failure is logged as invaliduser rather than thrown.
		try {
			((SecurityService) MXServer.getMXServer().lookup("SECURITY"))
					.authenticateUser( getCrontaskInstance().getString("runasuserid"), true );
		} catch (Exception re) {
			getCronTaskLogger().error(
					new MXAccessException("access", "invaliduser"));
		}		
	}

	@Override
	public void stop() {
	}

}
