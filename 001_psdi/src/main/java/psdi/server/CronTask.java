package psdi.server;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Contract between the cron framework and a scheduled task implementation.
 */
public interface CronTask {
	public long getSleepTime();
	public void setSleepTime(long sleepTime);
	/**
	 * The last seed used on this run
	 * @param lastSeed
	 */
	public void setLastSeed(int lastSeed);
	/**
	 * Seed for this run; compare getDBLastSeed for the previous run's value.
	 */
	public int getLastSeed();
	/**
	 * The last seed used on the last run
	 * @param lastSeed
	 */
	public void setDBLastSeed(int lastSeed);
	public int getDBLastSeed();
	/**
	 * The time the task was last run
	 * @param lastRunDate
	 */
	public void setLastRunDate(java.util.Date lastRunDate);
	public java.util.Date getLastRunDate();
	
	/**
	 * Holds a Vector of entered values for the framework; this interface places no rule on its
	 * contents.
	 */
	public void setEnteredValueVector(Vector vector);
	public Vector getEnteredValueVector();
	
	/**
	 * This string will be stored in the crontask history for this run of the crontask if not null
	 * @param historyMsg
	 */
	public void setCronTaskHistoryMsg(String historyMsg);
	/**
	 * Null means no message is stored in the history for this run.
	 */
	public String getCronTaskHistoryMsg();
	
	/**
	 * Marks the task as running
	 *
	 */
	public void start();
	/**
	 * For any initialization that must happen before any tasks can be run.
	 *
	 */
	public void init() throws MXException;
	/**
	 * Shuts down the crontask instance vm
	 *
	 */
	public void stop();
	/**
	 * Execute the work that must be done.
	 */
	public void cronAction() throws Exception;
	/**
	 * Shuts down the crontask instance vm - permanent
	 *
	 */
	public void shutdown();
	/**
	 * Determines if the crontask is going to be shutdown
	 */
	public boolean isShutdown();
	/**
	 * Callback from the class allowing the developer to send back information
	 * to the class about the mbo 
	 * @param crontaskInstance
	 */
	public MboRemote getParameterValidationMbo(CrontaskInstanceRemote crontaskInstance) throws MXException, RemoteException;
	/**
	 * Returns the names and default values for parameters to this cron task - used to populate metadata.
	 */
	public CrontaskParamInfo [] getParameters() throws MXException, RemoteException;
	/**
	 * Determines if this crontask can be run. Normally a check for whether the server is
	 * master and available or not should be done.
	 * @param mxServer
	 */
	public boolean isOKToRun(MXServerRemote mxServer);
	/**
	 * Called by the the cron framework 
	 * @param crontaskInstance
	 */
	public void setCrontaskInstance(CrontaskInstanceRemote crontaskInstance);
	/**
	 * May be called by classes scheduled by the cron framework
	 */
	public CrontaskInstanceRemote getCrontaskInstance();
	/**
	 * A callback for when a crontask instance is removed.
	 * @throws RemoteException
	 */
	public void beforeRemoval() throws MXException, RemoteException;
}
