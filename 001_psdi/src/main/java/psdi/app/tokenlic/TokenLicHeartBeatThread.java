/*
 * Background thread that sends a license heartbeat through LicenseControl every two minutes. After
 * a failed heartbeat, it switches to checking out all licenses again until that succeeds.
 * numberOfFailures acts as the mode: 0 means heartbeat, nonzero means reconnect.
 */
package psdi.app.tokenlic;

import com.ibm.rcl.ibmratl.LicenseControl;

import psdi.server.MaximoThread;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

class TokenLicHeartBeatThread extends MaximoThread
{
     private LicenseControl licenseControl;
     /**
      * 120,000 ms between attempts, in both heartbeat and reconnect mode.
      */
     private long sleepTime = 1000L * 60L *2L;
     int numberOfFailures =0;
     boolean checkOutAllLicenses =false;
     private  static MXLogger threadLogger = MXLoggerFactory.getLogger("maximo.tokenlic.cleanupandlist");
     public  TokenLicHeartBeatThread(LicenseControl licenseControlParam)
     {
              super("TokenLicHeartBeatThread");
              licenseControl = licenseControlParam;
      }

     public void run()
     {
             for (;;)
          {
                 try
                  {
                          Thread.sleep(sleepTime);

                         if(isMarkedForShutDown()){
                                  return;
                          }

                        threadLogger.debug("TokenLicHeartBeatThread Before licenseControl.doHeartbeat()");
                        if(numberOfFailures ==0){
                               int returnStatus = licenseControl.doHeartbeat();
                               threadLogger.debug("TokenLicHeartBeatThread just after licenseControl.doHeartbeat()");
                               // Only a positive status counts as a failure; zero or a negative
                               // status leaves the thread in heartbeat mode.
                               if(returnStatus>0)
                             {
                                     numberOfFailures = numberOfFailures +1;
                                     threadLogger.error("TokenLicHeartBeatThread licenseControl.doHeartbeat() returned non-zero");

                              }
                        }
                        else
                     {
                                  // Retried on each wake-up until it returns 0, which returns the
                                  // thread to heartbeats; no heartbeat is sent in the meantime.
                                  int returnValue = TokenLicenseUtil.checkOutAllLicensesAfterReconnect();
                                  if (returnValue == 0 )
                                    numberOfFailures = 0;

                        } // end of checkout block
                 }
                 catch (Exception e)
                 {
                              // Exceptions end the thread only when shutdown is pending; otherwise
                              // they are logged and the mode is left unchanged.
                              if (isMarkedForShutDown()) return;
                              threadLogger.error("TokenLicHeartBeatThread exception happened", e);
                  }
            }//end of for

      }//end of method    
}//end of class
