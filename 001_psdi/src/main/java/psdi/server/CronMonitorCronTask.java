/*
 * Checks every active cron task instance and flags those that never ran or whose last run is too
 * far in the past for their schedule. Instances marked for autoremoval are skipped. The overdue
 * names are logged as an info message. When the emailaddr parameter is set, they are also mailed,
 * using message-cache text or built-in English when the cache has none.
 */
package psdi.server;

import java.util.Locale;
import java.util.TimeZone;

import psdi.common.dateselector.DateSelectorUtil;
import psdi.mbo.MaxMessageCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.logging.FixedLoggers;

public class CronMonitorCronTask extends SimpleCronTask{

	public void cronAction(){
		MboSetRemote cronInstanceSet = null;
		try{
			cronInstanceSet = MXServer.getMXServer().getMboSet("crontaskinstance", getRunasUserInfo());
			cronInstanceSet.setWhere("active=1");
			cronInstanceSet.reset();
			StringBuffer overdueInstances = new StringBuffer();
			
			int xx = 0;
			MboRemote cronInstance= null;
			// getMbo returns null past the last row, which ends the loop.
			while ((cronInstance =cronInstanceSet.getMbo(xx++)) != null) {
				java.util.Date lastRun = cronInstance.getDate("lastrun");
				boolean runOnce = cronInstance.getBoolean("autoremoval");
				if (runOnce) {
					continue;
				}
				if(lastRun == null && !runOnce){ //lastRun will never be null if the cron task has already run. If lastRun is null,
												 //the task should have run but it didn't.
					if(overdueInstances.length() > 0){
						// Entries read like "TASKA.INST1, \nTASKB.INST2", using
						// crontaskname.instancename for each.
						overdueInstances.append(", \n");
					}
					overdueInstances.append(cronInstance.getString("crontaskname")+"."+cronInstance.getString("instancename"));
				}else{
					// The expected interval is the gap between the last run and the next time the
					// schedule would fire after it.
					DateSelectorUtil scheduleObj = DateSelectorUtil.getSleepingTimeInObject(Locale.getDefault(), TimeZone.getDefault(), MXServer.getMXServer().getDate(), cronInstance.getString("schedule"));
					java.util.Date nextScheduled = DateSelectorUtil.getNextPreviewDate(
							Locale.getDefault(), TimeZone.getDefault(), lastRun, scheduleObj);
					long diff = nextScheduled.getTime()-lastRun.getTime();
					// For a 60-second schedule the allowance becomes 90 s; a 10-minute schedule
					// allows 660 s, so an instance last run 12 minutes ago is overdue.
					if(diff <= (60*1000)){ //if the frequency of running this cron task is at most a minute, it will apply 50% as an offset
						diff = (long)(diff * 1.5);
					}else{	//otherwise, it will apply a 10% offset
						diff = (long)(diff * 1.1);
					}
					if(MXServer.getMXServer().getDate().getTime()-lastRun.getTime() > diff){
						if(overdueInstances.length() > 0){
							overdueInstances.append(", \n");
						}
						overdueInstances.append(cronInstance.getString("crontaskname")+"."+cronInstance.getString("instancename"));
					}
				}
			}
			
			if(overdueInstances.length() > 0){
				Object[] params = new Object[]{overdueInstances.toString()};
				String msg = null;
				String taggedMsg = null;
				String subject = null;
				MaxMessageCache maxMsgCache = MXServer.getMXServer().getMaxMessageCache();
				if(maxMsgCache != null){
					msg = maxMsgCache.getMessage("system", "overdueCrons").getMessage(params);
					taggedMsg = maxMsgCache.getTaggedMessage("system", "overdueCrons").getMessage(params);
					subject = maxMsgCache.getMessage("system", "cronMonitorNotif").getMessage();
				}
				
				// Built-in text is used when the cache is unavailable or returns no message.
				if(msg == null){
					msg = "The following cron tasks are overdue: \n" + overdueInstances.toString();
				}
				
				if(taggedMsg == null){
					taggedMsg = "BMXAA9560I The following cron tasks are overdue: \n" + overdueInstances.toString();
				}
				
				if(subject == null){
					subject = "Cron Task Monitor Notification";
				}
				FixedLoggers.MAXIMOLOGGER.info(taggedMsg);
				String emailAddr = getParamAsString("emailaddr");
				// The info log entry is written either way; mail goes out only when an address is
				// configured.
				if(emailAddr != null && emailAddr.length()>0){
					MXServer.sendEMail(emailAddr, "CronMonitor", subject, msg);
				}
			
			}
		}catch(Throwable t){
			// Any failure is logged and ends the run, so instances not yet checked go unreported.
			getCronTaskLogger().error(t);
		}finally{
			// Closing sits in its own try, so a close error is logged and never escapes
			// cronAction.
			try{
				if(cronInstanceSet != null){
					cronInstanceSet.close();
				}
			}catch(Throwable t){
				getCronTaskLogger().error(t);
			}
		}
	}
}
