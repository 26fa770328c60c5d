/*
 * Background thread that wakes every minute and, at a configurable interval, checks in the
 * licenses of HTTP sessions that have been idle past the timeout. It walks
 * TokenLicenseUtil.lastActiveTimeList, a map from user id to that user's map of session id to
 * TimeOutInfo, which it shares with TokenLicenseUtil. Expired sessions are checked in and dropped,
 * empty user entries are removed, and TokenLicenseUtil.cleanUpLicenses runs after each pass. While
 * debug logging is on, it also dumps all checked-out licenses every tenth wake-up.
 */
package psdi.app.tokenlic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import psdi.server.MXServer;
import psdi.server.MaximoThread;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

class TokenCleanUpThread extends MaximoThread
{

     /**
      * Fixed wake-up period of 60,000 ms; the configured cleanup interval is measured against
      * lastRun, not against this value.
      */
     private long sleepTime = 1000L * 60L;
     /**
      * Millisecond time of the last cleanup pass; starting at 0 makes the first wake-up always
      * clean up.
      */
     private long  lastRun = 0;
     /**
      * Starts above 9 so that the first wake-up with debug on logs the license list at once.
      */
     private  int  debugmessageCount  = 20;
     private static MXLogger threadLogger = MXLoggerFactory.getLogger("maximo.tokenlic.cleanupandlist");
  public  TokenCleanUpThread()
  {
      super("TokenCleanUpThread");
  }

  public void run()
  {

         for (;;)
         {
                   try
                   {
                             // Sleeping first means nothing runs at startup; an interrupt during
                             // shutdown lands in the catch, which returns.
                             Thread.sleep(sleepTime);
                              
                             if(isMarkedForShutDown()){
                                    return;
                              }
                               // Default of one minute, kept if the property is unset or is not a
                               // whole number.
                               int intervalInMinutes  = 1;
                               String intervalString =  MXServer.getMXServer().getProperty("mxe.tokenlic.cleanupinterval");
                               threadLogger.debug("TokenCleanUpThread this runs every minute but it will clean up every " + intervalString + " minutes.");
                               if (intervalString != null )
                              {
                                     try {
                                             intervalInMinutes = Integer.parseInt(intervalString);
                                     }
                                     catch (NumberFormatException e)
                                    {
                                             threadLogger.debug("TokenCleanUpThread property mxe.tokenlic.cleanupintervalthis is not an integer",e);
                                    }
                               }
                                // Zero or negative settings are raised to one minute, so cleanup
                                // never runs more often than the thread wakes.
                                if (intervalInMinutes < 1) intervalInMinutes = 1;
                                // Example: with the property set to 5 the limit is 300,000 ms, so
                                // a pass runs on the first wake-up after more than 300,000 ms have
                                // passed since lastRun.
                                if (( System.currentTimeMillis() - lastRun ) > (intervalInMinutes*60*1000))
                                {
                                           // Stamped before the work, so the interval is measured
                                           // from the start of each pass and does not grow by the
                                           // pass's own duration.
                                           lastRun = System.currentTimeMillis();
                                           threadLogger.debug("TokenCleanUpThread: Strated clean-up process");
                                            // Removing a user entry while iterating the key set
                                            // would break that iterator. The scan therefore stops
                                            // and starts over from the first user after each
                                            // removal. The pass ends only after a full scan
                                            // removes no user.
                                            boolean loopnexttime = true;
                                         while(loopnexttime)
                                          {
                                                    loopnexttime = false;
                                                    Iterator iterator_localized_for_iterating  = TokenLicenseUtil.lastActiveTimeList.keySet().iterator();
                                                    while(iterator_localized_for_iterating.hasNext())
                                                  {
                                                            String logininguserid = (String)iterator_localized_for_iterating.next();
                                                            threadLogger.debug("TokenCleanUpThread running for User="+logininguserid );
                                                            HashMap<String,TimeOutInfo> listForCurrUser = TokenLicenseUtil.lastActiveTimeList.get(logininguserid);
                                                            // A user map emptied by earlier session removals is
                                                            // dropped when a later scan reaches it.
                                                            if (listForCurrUser.size() == 0)
                                                          {
                                                                   TokenLicenseUtil.lastActiveTimeList.remove(logininguserid);
                                                                   loopnexttime = true;
                                                                   break;
                                                           }

                                                           // Expired ids are gathered here and removed after
                                                           // the scan, because removing from listForCurrUser
                                                           // while its key iterator is open would break that
                                                           // iterator.
                                                           HashSet<String> sessionIdToDelete = new HashSet<String>();
                                                          Iterator httpSessionItr =  listForCurrUser.keySet().iterator();
                                                          while(httpSessionItr.hasNext())
                                                        {
                                                                   String httpSessionId = (String)httpSessionItr.next();
                                                                    threadLogger.debug("TokenCleanUpThread running httpsession:"+httpSessionId);
                                                                   TimeOutInfo timeOutInfo = listForCurrUser.get(httpSessionId);
                                                                     threadLogger.debug("TokenCleanUpThread  timeOutInfo.lastactiveTime:"+timeOutInfo.lastactiveTime);
                                                                     threadLogger.debug("TokenCleanUpThread TokenLicenseUtil.timeOutIntervalInSeconds:"+TokenLicenseUtil.timeOutIntervalInSeconds);
                                                                     threadLogger.debug("TokenCleanUpThread System.currentTimeMillis():"+System.currentTimeMillis());

                                                                   // A session expires once its idle time exceeds the
                                                                   // timeout plus a 120-second grace period; with
                                                                   // timeOutIntervalInSeconds 1800 the limit is (1800 +
                                                                   // 120) * 1000 = 1,920,000 ms.
                                                                   if ( ( ( System.currentTimeMillis() - timeOutInfo.lastactiveTime ) > ( ( TokenLicenseUtil.timeOutIntervalInSeconds+120L )*1000L ) ) )
                                                                   {
                                                                             // The licenses are checked in before the entry is
                                                                             // dropped, using the user id, the stored
                                                                             // maxSessionId and the HTTP session id.
                                                                             TokenLicenseUtil.checkInAllAddonLicensesOfThisHttpSessionId(logininguserid, timeOutInfo.maxSessionId,httpSessionId);
                                                                             sessionIdToDelete.add(httpSessionId);
                                                                   }
                                                           }// end of inner while loop
                                                          if (sessionIdToDelete.size() > 0)
                                                         {
                                                                  Iterator sitd = sessionIdToDelete.iterator();
                                                                  while(sitd.hasNext())
                                                                  {
                                                                             String thisSessionId = (String) sitd.next();
                                                                             listForCurrUser.remove(thisSessionId);

                                                                   }
                                                          }//end of if

                                                           } // end of outer while loop
                                                } // end of while(loopnexttime)
                                              // Runs once per pass, after every user has been
                                              // scanned.
                                              TokenLicenseUtil.cleanUpLicenses();
                              } // end of cleanup

                              // With debug on, the counter rises each wake-up and the list is
                              // logged whenever it passes 9, which is every tenth wake-up after
                              // the first dump.
                              if (threadLogger.isDebugEnabled())
                             {
                                     debugmessageCount= debugmessageCount+1;
                                     if(debugmessageCount> 9)
                                     {
                                             TokenLicenseUtil.logAllCheckedOutLicenses();
                                              debugmessageCount = 0;
                                      }
                               } else{
                                              // Reset above the threshold so that turning debug on
                                              // again logs the list on the next wake-up.
                                              debugmessageCount= 20;
                               }
                    }//end of main try
                    catch(Exception ex)
                    {
                                    // Any failure, including an interrupted sleep, ends the thread
                                    // if shutdown is pending; otherwise it is logged and the loop
                                    // keeps running.
                                    if (isMarkedForShutDown()) return;
                                    threadLogger.debug("TokenCleanUpThread exception happned:", ex);
                     }
               }//end of main for
    }//end of method Run
}//end of class
