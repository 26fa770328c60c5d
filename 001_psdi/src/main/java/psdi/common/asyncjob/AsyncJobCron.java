/*
 * Runs a scheduled task that claims one waiting asynchronous job from the maxasyncjob table and
 * runs it. cronAction first calls pickupOneJob. That method queries submitted jobs, or retryable
 * in-progress jobs whose server session has gone quiet, filtered by isImmediate, the optional
 * jobnames list and the optional condition. It then claims one job with an update that only
 * matches if the status and server still equal what was read. cronAction reloads that job, creates
 * its handler class by reflection, rebuilds typed parameters, calls asyncProcess as the job's
 * user, and records the final status and messages.
 */
package psdi.common.asyncjob;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.app.system.MaxAsyncJobRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.MaxType;

public abstract class AsyncJobCron extends SimpleCronTask {
    /**
     * Bound to the runimmediately column in the pickup query, so each subclass sees only jobs
     * whose flag equals its return value.
     */
    public abstract boolean isImmediate();

	/**
	 * Handles at most one job per call. Each failure path writes an ERROR message and an INFO
	 * message, sets the job status to ERROR and saves before returning; exceptions outside those
	 * paths are only logged.
	 */
	public void cronAction() {
		UserInfo ui = getRunasUserInfo();
		try {
			String jobNum = pickupOneJob();
			if (jobNum == null)
				return;
			
            //get the job mbo
			MboSetRemote theJobSet = MXServer.getMXServer().getMboSet("maxasyncjob", ui);
			// The job number comes from pickupOneJob, which has already committed this row as
			// INPROG for this server, so this reload reads the claimed job.
			theJobSet.setWhere("jobnum='" + SqlFormat.getSQLString(jobNum) + "'");
			MboRemote job = theJobSet.getMbo(0);
			String jobName = job.getString("jobName");
			String userId = job.getString("userid");
			String localeStr = job.getString("locale");

			//get the async job handler
			AsyncJobHandler ajh = null;
			Exception caughtError = null;
			if (job == null) {
				return;
			}
			try {
				String className = job.getString("classname");
				// The handler class name is stored per job; newInstance needs a public no-argument
				// constructor, and any failure is kept in caughtError instead of being thrown.
				Class<?> handlerClass = Class.forName(className);
				ajh = (AsyncJobHandler) handlerClass.newInstance();
			} catch (Exception e) {
				caughtError = e;
			}
			if (caughtError != null || ajh == null) {

                // The first message carries the exception and is never emailed; the second is the
                // notice that is emailed when the job's email flag is set.
                AsyncJobHandler.writeAsyncJobMsg(MXServer.getMXServer(), false, null, ui, job.getString("jobName"), jobNum, "ERROR", new MXSystemException("system", "AsyncHandlerClassError", caughtError));
            	AsyncJobHandler.writeAsyncJobMsg(MXServer.getMXServer(), job.getBoolean("email"), job.getString("emailaddress"), ui, jobName, jobNum, "INFO", "system", "AsyncJobProcessNotStarted", null);
            	((MaxAsyncJobRemote) job).changeStatus("ERROR");
				theJobSet.save();
				return;
			}
			
            //get user info
			UserInfo jobUserInfo = getJobUserInfo(userId, localeStr);

            //get params
			HashMap<String, MaxType> params = new HashMap<String, MaxType>();
			try {
				MboSetRemote paramSet = job.getMboSet("MAXASYNCJOBPARAM");
				MboRemote param = null;
				// Loops until getMbo returns null, so a job with no parameter rows passes an empty
				// map.
				for (int i = 0; (param = paramSet.getMbo(i)) != null; i++) {
					String type = param.getString("maxtype");
					// Each value is stored as a string; maxtype picks the MaxType that setValue
					// parses it into, and a repeated name overwrites the earlier entry in the map.
					MaxType mxt = MaxType.createMaxType(jobUserInfo.getLocale(), jobUserInfo.getTimeZone(), MXFormat.getMaxTypeAsInt(type));
					mxt.setValue(param.getString("value"));
					params.put(param.getString("name"), mxt);
				}
			} catch (Exception e) {
				AsyncJobHandler.writeAsyncJobMsg(MXServer.getMXServer(), false, null, ui, job.getString("jobName"), jobNum, "ERROR", new MXSystemException("system", "AsyncJobParamError", e));
            	AsyncJobHandler.writeAsyncJobMsg(MXServer.getMXServer(), job.getBoolean("email"), job.getString("emailaddress"), ui, jobName, jobNum, "INFO", "system", "AsyncProcessNotStarted", null);
            	((MaxAsyncJobRemote) job).changeStatus("ERROR");
				theJobSet.save();
				return;
			}

            //run the job
			try {
                // The start message is written before asyncProcess, so the record shows the job
                // began even when the handler then fails.
                AsyncJobHandler.writeAsyncJobMsg(MXServer.getMXServer(), false, null, ui, jobName, jobNum, "INFO", "system", "AsyncJobProcessStarted", null);
				// The handler gets the job's object name, where clause and typed parameters, and
				// runs under the job's user info rather than the cron run-as user.
				ajh.asyncProcess(MXServer.getMXServer(), jobName, jobNum, job.getString("objectname"), jobUserInfo, job.getString("whereClause"), params);
            	
                //if successful, mark the status as COMPLETE
                AsyncJobHandler.writeAsyncJobMsg(MXServer.getMXServer(), job.getBoolean("email"), job.getString("emailaddress"), ui, jobName, jobNum, "INFO", "system", "AsyncJobComplete", null);
            	((MaxAsyncJobRemote) job).changeStatus("COMPLETE");
				theJobSet.save();
                return;
            } catch (Exception e) {
                // Any handler exception ends here; the job is saved as ERROR, which the pickup
                // query never selects, so it is not run again automatically.
                if (getCronTaskLogger().isWarnEnabled())
                    getCronTaskLogger().warn(e);
                
                AsyncJobHandler.writeAsyncJobMsg(MXServer.getMXServer(), false, null, ui, job.getString("jobName"), jobNum, "ERROR", new MXSystemException("system", "AsyncJobProcessError", e));
            	AsyncJobHandler.writeAsyncJobMsg(MXServer.getMXServer(), job.getBoolean("email"), job.getString("emailaddress"), ui, jobName, jobNum, "INFO", "system", "AsyncJobProcessFailed", null);
            	//if there is any exception, mark the job as ERROR
            	((MaxAsyncJobRemote) job).changeStatus("ERROR");
				theJobSet.save();
            }
			
		} catch (Exception e) {
			getCronTaskLogger().error(e);
		}
	}

	/**
	 * Returns the user info of the job's user, or the run-as user if no user is given.
	 */
	public UserInfo getJobUserInfo(String userID, String locale) {
		try {
			// A null or blank userID falls back to the run-as user, and the locale argument is
			// then ignored.
			if (userID == null || userID.equals(""))
				return getRunasUserInfo();
			// Authenticates by user ID alone through the SECURITY service; a blank locale keeps
			// the user's own locale, otherwise the job's stored locale replaces it.
			UserInfo ui = ((SecurityService) MXServer.getMXServer().lookup("SECURITY")).authenticateUser(userID, true);
			if (locale == null || locale.equals(""))
				;
			else
				ui.setLocale(locale);
			return ui;
		} catch (Exception e) {
			getCronTaskLogger().error(e);
		}
		// Reached only after an exception has been logged, so callers then receive null instead of
		// user info.
		return null;
	}

	/**
	 * Returns the job number this server claimed, or null when no row qualifies, every candidate
	 * was taken by another process, or an error occurred.
	 */
	public String pickupOneJob() throws MXException, RemoteException{
        UserInfo ui = getRunasUserInfo();
		Connection con = null;
		PreparedStatement ps = null;
		DBManager dbm = MXServer.getMXServer().getDBManager();
		ConnectionKey sKey = dbm.getSystemConnectionKey();
		try {
			String where = "";
			// jobnames is comma separated; entries are SQL-escaped, trimmed and upper-cased, and
			// empty entries are skipped. Example: " a,,b " becomes 'A','B', giving the prefix
			// a.jobname in ('A','B') and.
			String jobNames = getParamAsString("jobnames");
			if(jobNames != null && !jobNames.trim().equals("")) { //there are job names specified
				StringBuffer sbJobs = new StringBuffer("");
				String[] jobs = jobNames.split(",");
				for(int i = 0; i<jobs.length; i++) {
					if(jobs[i] == null || jobs[i].equals(""))
						continue;
					if(sbJobs.length() > 0)
						sbJobs.append(',');
					sbJobs.append('\'');
					String jobNamesToken = SqlFormat.getSQLString(jobs[i]);
					jobNamesToken = jobNamesToken.trim().toUpperCase();
					sbJobs.append(jobNamesToken);
					sbJobs.append('\'');
				}
				StringBuffer sbSQL = new StringBuffer("a.jobname in (");
				sbSQL.append(sbJobs);
				sbSQL.append(") and ");
				where = sbSQL.toString();
			}
			con = dbm.getConnection(sKey);			
			// Statuses are matched through the ASYNCJOBSTATUS synonym domain, so synonyms of
			// SUBMIT or INPROG also qualify. Scheduled jobs wait until scheduletime has passed,
			// and the oldest submissions come first.
			String query = "select a.jobnum, a.status, a.serverhost, a.servername, a.jobname from maxasyncjob a,serversession s where " + where + " a.runimmediately=:3 and " +
			"((a.scheduletime is null or a.scheduletime <= :1) and " +
			"((a.status in (select value from synonymdomain where domainid='ASYNCJOBSTATUS' and maxvalue='SUBMIT')) or " +	
			"(a.retry=1 and s.serverhost=a.serverhost and s.servername=a.servername and s.servertimestamp < :2 and a.status in " + 
				"(select value from synonymdomain where domainid='ASYNCJOBSTATUS' and maxvalue='INPROG')))) " + 
			"order by a.submittime";
			SqlFormat sqf = new SqlFormat(ui, query);
			final long nowTime = MXServer.getMXServer().getDate().getTime();
			// set bindings; in-progress jobs on servers silent for 15 minutes are retried
			sqf.setTimestamp(1, new Timestamp(nowTime));
			// Example: with the server clock at 10:00:00, :2 is bound to 09:45:00, so an INPROG
			// job whose server last stamped its session at 09:44 can be reclaimed.
			sqf.setTimestamp(2, new Timestamp(nowTime - 900000L));
			sqf.setBoolean(3, isImmediate());
			String clause = sqf.format();

			ps = con.prepareStatement(clause);
			ResultSet rs = ps.executeQuery();
			while (rs.next()){
				String jobNum = rs.getString(1);
				String jobStatus = rs.getString(2);
				String oldServerHost = rs.getString(3);
				String oldServerName = rs.getString(4);
				String jobName = rs.getString(5);
				// Each row is reloaded as an Mbo so the optional condition parameter can be
				// evaluated on it; a row that no longer loads is skipped.
				MboSetRemote jobs = MXServer.getMXServer().getMboSet("maxasyncjob", ui);
				jobs.setWhere("jobNum='" + SqlFormat.getSQLString(jobNum) + "'");
				MboRemote mr = jobs.getMbo(0);
				if(mr != null) {
					boolean candidate = true;
					String condition = getParamAsString("condition");
					if(condition != null && !condition.trim().equals(""))
						candidate = mr.evaluateCondition(getParamAsString("condition"));
					if(candidate) {
						PreparedStatement ps2 = null;
						try {
							// The update checks again the status and server values read by the
							// query, acting as an optimistic lock; a job with no previous server
							// needs IS NULL, because equality with null never matches in SQL.
							if(oldServerHost != null && !oldServerHost.trim().equals("")) {
								//need to check both server host and name since those are a unique combination.
								String updateQry = "update maxasyncjob set status=(select value from synonymdomain where domainid='ASYNCJOBSTATUS' and value='INPROG'), " +
				            	"serverhost=:1, servername=:2 where jobnum=:3 and status=:4 and serverhost=:5 and servername=:6";
								SqlFormat sqf1 = new SqlFormat(ui, updateQry);
								sqf1.setObject(1,"MAXASYNCJOB","SERVERHOST", MXServer.getMXServer().getServerHost()); 
								sqf1.setObject(2,"MAXASYNCJOB","SERVERNAME", MXServer.getMXServer().getName()); 
								sqf1.setObject(3,"MAXASYNCJOB","JOBNUM", jobNum); 
								sqf1.setObject(4,"MAXASYNCJOB","STATUS", jobStatus); 
								sqf1.setObject(5,"MAXASYNCJOB","SERVERHOST", oldServerHost); 
								sqf1.setObject(6,"MAXASYNCJOB","SERVERNAME", oldServerName); 
								String updclause = sqf1.format();
								ps2 = con.prepareStatement(updclause); 
							}
							else {
								String updateQry = "update maxasyncjob set status=(select value from synonymdomain where domainid='ASYNCJOBSTATUS' and value='INPROG'), " +
			            		"serverhost=:1, servername=:2 where jobnum=:3 and status=:4 and serverhost is null and servername is null";
			
								SqlFormat sqf1 = new SqlFormat(ui, updateQry);
								sqf1.setObject(1,"MAXASYNCJOB","SERVERHOST", MXServer.getMXServer().getServerHost()); 
								sqf1.setObject(2,"MAXASYNCJOB","SERVERNAME", MXServer.getMXServer().getName()); 
								sqf1.setObject(3,"MAXASYNCJOB","JOBNUM", jobNum); 
								sqf1.setObject(4,"MAXASYNCJOB","STATUS", jobStatus); 
								String updclause = sqf1.format();
			
								ps2 = con.prepareStatement(updclause); 
							}
							// Zero updated rows means another process changed the row after it was
							// read, so the loop tries the next row; the finally block still closes
							// ps2.
							int updatedRow = ps2.executeUpdate();
							//if another process got this one, find the next eligible
							if(updatedRow == 0) {
								continue;
							}
							//commit otherwise we will query this one again
							con.commit();
							//for audit purposes, write the pick up msg to msg table.
							AsyncJobHandler.writeAsyncJobMsg(MXServer.getMXServer(), false, null, ui, jobName, jobNum, "INFO", "system", "AsyncJobPickedUp", null);
							//the job is now owned by this server
							return jobNum;
						}
						finally {
							if(ps2 != null)
								ps2.close();
						}	
					} //end of candidate success
				}//end of job retrieved
			}//end of while loop
		}	
		catch (SQLException e) {
			// On an SQL error, any uncommitted claim on the connection is rolled back; errors
			// during this cleanup are ignored.
			try {
				getCronTaskLogger().error(e);
				if (ps != null)
					ps.close();
				if (con != null)
					con.rollback();
			} catch (Exception e1) {
			}
		}	
		catch (Exception e) {
			getCronTaskLogger().error(e);
		}
		finally {
			// The connection is released through its system key with the DB manager rather than
			// closed directly.
			try {
				if (ps != null)
					ps.close();
				if (con != null)
					MXServer.getMXServer().getDBManager().freeConnection(sKey);
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	 /**
	  * Created on the first request from this task object and reused for every later parameter
	  * validation.
	  */
	 MboRemote parameterValidationMbo=null;
	    @Override
	    public MboRemote getParameterValidationMbo(CrontaskInstanceRemote cti)
	            throws MXException, RemoteException {
	        if (parameterValidationMbo==null){
	            parameterValidationMbo=MXServer.getMXServer().getMboSet("asyncjobcronparam",cti.getUserInfo()).add();
	        }
	        return parameterValidationMbo;
	    }
	    public CrontaskParamInfo[] getParameters()
	    throws MXException, RemoteException
	{
	try
	        {
	            // Declares the two parameters that pickupOneJob reads. Both default to empty,
	            // which means no job-name filter and no condition.
	            String[] names = {"jobnames", "condition"};
	            String[] defs = {"", ""};

	            String[][] descriptions = {	
	            					{"asyncjob", "jobnamesremark"}, 
	            					{"asyncjob", "conditionremark"}
	            				};

	            // Builds one CrontaskParamInfo per name, with its default and a description taken
	            // from the matching pair in descriptions.
	            CrontaskParamInfo ret[] = new CrontaskParamInfo[names.length];
	            for(int i=0;i<names.length;i++)
	            {
	                ret[i] = new CrontaskParamInfo();
	                ret[i].setName(names[i]);
	                ret[i].setDefault(defs[i]);
	                ret[i].setDescription(descriptions[i][0], descriptions[i][1]);
	            }
	            return ret;
	        }
	        catch(Exception e)
	        {
	            // On any failure the error is logged and null is returned instead of a parameter
	            // list.
	            if(getCronTaskLogger().isErrorEnabled())
	                getCronTaskLogger().error(e);
	        }
	        return null;
	    }
}
