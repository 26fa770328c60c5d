/*
 * Polls one mailbox described by an INBOUNDCOMMCFG record, stores each new email as an INBOUNDCOMM
 * record with its attachments as DOCLINKS and DOCINFO rows, and then pushes each record through
 * parsing and processing. performTask loads the configuration for a cron task instance and may set
 * up a JMS queue session. It then calls readMessagesFromMailServer and afterwards
 * processNEWStatusFromInboundComm, which retries records still in NEW status. For each message,
 * getMailData and getMultipartPart pull out addresses, body and body parts; writeIntoInboundComm
 * and writeToDocInfoAndDocLinks persist them; processNewStatusMail moves the record through
 * INPROCESS, format detection and a security app lookup to a JMS send or LSNRUtil.processMessage.
 * Instance fields carry JMS state, the cached OAuth token and the nested-message depth between
 * these calls.
 */
package psdi.common.emailstner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.tivoli.maximo.oslc.FileExtensionCache;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.AttachmentStorage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FlagTerm;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.CommonUtil;
import psdi.util.MXException;
import psdi.util.Resolver;
import psdi.util.logging.MXLogger;

public class EmailListnerTask
{
   /**
    * Static, so setLogger on any instance replaces the logger for every instance. It starts as
    * null and almost every method calls getLogger() without a null check, so setLogger has to run
    * before performTask.
    */
   private static MXLogger logger = null;
   /**
    * Owner of every MBO set opened through getMboSet, and the fallback identity. Its person id is
    * written to mail from unknown senders, and it owns records whose sender has no active user.
    * performTask needs it set first, because getPersonId() is called on it directly.
    */
   private UserInfo runAsUserInfo = null;
   /**
    * Also read by processNewStatusMail: while it is true a record is handed to the queue instead
    * of LSNRUtil.processMessage. A failed send sets it back to false, so the rest of the run is
    * processed synchronously.
    */
   private boolean isJMS = false; //set this to true after the first JMS setup
   /**
    * Queue sender returned in the map from EmailJMSUtil.emailJMS and passed back to its
    * sendMessage together with qSession. Both are held as plain Object and are only used through
    * those reflective calls.
    */
   private Object qSender = null;
   private Object qSession = null;
   /**
    * Counts runs in which JMS setup failed on both attempts. When it reaches 3, the next run skips
    * JMS, resets it to 0 and works synchronously. After three failing runs, one run goes without
    * JMS and the following run tries setup again.
    */
   int jmsFailCount = 0;
   /**
    * Overwritten by writeIntoInboundComm from mxe.listener.rfc822depth whenever that property is
    * non-empty, and the new value stays for later messages. writeToDocInfoAndDocLinks handles
    * levels 0 through depth, so a value of 3 allows four levels.
    */
   int depth = 3; //number of nested message/rfc822 to process, default 3
   /**
    * Created on first use with Class.forName and newInstance, then reused for both the emailJMS
    * and sendMessage calls.
    */
   private Object emailJMSUtil = null;
   /**
    * OAuth access token and its early expiry. Both are loaded from the configuration record on
    * each OAuth connect and replaced when a new token is fetched.
    */
   private String accessToken = null;
   private Date accessTokenExpiryDate = null;

   public EmailListnerTask()
   {
   }

   /**
    * One scheduled run. It stops with an error log when no configuration row matches the task and
    * instance, or when the row is inactive. A missing connection factory or queue is logged and
    * emailed, but the method carries on; the JMS setup below then fails and the mail is read
    * synchronously. Any exception from these steps reaches the single catch at the end, which only
    * logs it.
    */
   public void performTask(String taskName, String instanceName)
   {
      MboRemote inboundCommCfgMbo = null;

      try
      {
         inboundCommCfgMbo = getInboundCommCfg(taskName, instanceName);
         if (inboundCommCfgMbo == null)
         {
            Object[] params ={ taskName, instanceName };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "cfgnotfound").getMessage(params));
            return;
         }

         // LSNRUtil is handed the same logger on each run, so its messages go to this task's log.
         LSNRUtil.setLogger(getLogger());

         InboundCommCfgData cfgData = getInboundCommCfgData(inboundCommCfgMbo);

         if (!cfgData.isActive())
         {
            Object[] params ={ taskName, instanceName };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "cfgnotactive").getMessage(params));
            return;
         }
         // The asynchronous path only decides whether a queue is available. Mail is read and
         // stored in the same way either way; isJMS only changes how processNewStatusMail hands
         // each record on.
         if (cfgData.getAsyncFlag())
         {
            if (cfgData.getConnFactory() == null)
            {
               if (getLogger().isErrorEnabled())
               {
                  Object[] params = { taskName, instanceName };
                  getLogger().error(Resolver.getResolver().getMessage("emaillstner", "jmsfactory").getMessage(params));
               }
               LSNRUtil.sendEmail(inboundCommCfgMbo, null, "LSNRJMSCF", null);
            }
            if (cfgData.getJMSQueue() == null)
            {
               if (getLogger().isErrorEnabled())
               {
                  Object[] params = { taskName, instanceName };
                  getLogger().error(Resolver.getResolver().getMessage("emaillstner", "jmsqueue").getMessage(params));
               }
               LSNRUtil.sendEmail(inboundCommCfgMbo, null, "LSNRJMSQ", null);
            }

            // Example: the first three runs fail setup twice each, so jmsFailCount goes 1, 2, 3.
            // The fourth run takes the else branch, sets the count back to 0 and stays
            // synchronous. The fifth run tries JMS again.
            if (jmsFailCount< 3)
            {
               //initialize at first time
               //retry once if JMS connection failed.
               for (int i=0; i<2; i++)
               {
                  try
                  {
                     // Setup is attempted only while isJMS is false; once it is true, the next
                     // pass breaks out. The first failure waits up to 30 seconds and retries. A
                     // second failure adds one to jmsFailCount and emails the LSNRJMSF notice with
                     // the exception.
                     if (!isJMS)
                     {
                        qSession = JMSConfig.getQSession(cfgData.getConnFactory(), getLogger());
                        isJMS = true;
                     } else
                        break;
                  } catch(Exception ee)
                  {
                     if (i==0)
                     {
                        synchronized (this)
                        {
                           // wait needs this object's monitor, which the synchronized block
                           // provides. An interrupt here throws out of the catch block and ends
                           // the run in the outer handler.
                           this.wait(30000);
                        }
                     } else
                     {
                        isJMS = false;
                        jmsFailCount++;
                        LSNRUtil.sendEmail(inboundCommCfgMbo, null, "LSNRJMSF", ee);
                     }
                  }
               }

               if (isJMS)
               {
                  // isJMS is cleared before the call, so emailJMS receives false. The map it
                  // returns then sets isJMS, jmsFailCount and qSender for the rest of the run. The
                  // map must hold a Boolean under isJMS and an Integer under jmsFailCount, or the
                  // casts and unboxing throw.
                  isJMS = false;
                  if (emailJMSUtil == null)
                     emailJMSUtil = Class.forName("psdi.common.emailstner.EmailJMSUtil").newInstance();

                  // The method is found by its exact parameter list. If EmailJMSUtil does not
                  // offer that signature, getMethod throws NoSuchMethodException and the outer
                  // catch logs the run as failed.
                  Method emailJMS = emailJMSUtil.getClass().getMethod("emailJMS", new Class[] { boolean.class, Object.class, InboundCommCfgData.class, MboRemote.class, MXLogger.class, int.class });
                  Map map = (Map) emailJMS.invoke(emailJMSUtil, new Object[] { isJMS, qSession, cfgData, inboundCommCfgMbo, getLogger(), jmsFailCount });
                  isJMS = ((Boolean)map.get("isJMS")).booleanValue();
                  jmsFailCount = ((Integer)map.get("jmsFailCount")).intValue();
                  qSender = map.get("qSender");
               }
            } else
            {
               isJMS = false;
               jmsFailCount = 0;
            }
         }


         // Asynchronous processing was requested but no queue is in place. The administrator is
         // notified, and the same calls below then process the mail synchronously.
         if (cfgData.getAsyncFlag() && !isJMS)
         {
            LSNRUtil.sendEmail(null, inboundCommCfgMbo, null, "LSNRJMSSYN");
         }

         // New mail is read and stored first. After that, processNEWStatusFromInboundComm picks up
         // any record for this mailbox that is still in NEW status.
         readMessagesFromMailServer(cfgData, inboundCommCfgMbo);

         processNEWStatusFromInboundComm(inboundCommCfgMbo);
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            Object[] params ={ taskName, instanceName };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "lsnrcronfail").getMessage(params), e);
         }
      }
   }

   /**
    * Maps a sender address to an active PERSON. It first looks up EMAIL by address, then loads
    * that person only if its status is one of the external values of ACTIVE. It returns null when
    * the address has no EMAIL row, the row has no person, or the person is not active. Errors are
    * logged with the mailbox's server and address and then rethrown.
    */
   private MboRemote getPersonMbo(String senderEmail, MboRemote cfgRemote) throws Exception
   {
      MboRemote personMbo = null;
      String where = null;

      try
      {
         MboSetRemote emailSet = getMboSet("EMAIL");

         InternetAddress add = null;
         // An address containing a comma but no quote is wrapped in quotes, so InternetAddress
         // reads it as one address instead of failing on what looks like a list.
         if (senderEmail != null && senderEmail.indexOf("\"") < 0 && senderEmail.indexOf(",") > -1)
         {
            add = new InternetAddress("\"" + senderEmail + "\"");
         }
         else
         {
            add = new InternetAddress(senderEmail);
         }

         String regularAddress = add.getAddress();
         if (regularAddress != null)
         {

            if (regularAddress.startsWith("\"") && (regularAddress.indexOf("\"@") > 0))
            {
               regularAddress = regularAddress.substring(1);
               regularAddress = regularAddress.replaceFirst("\"@", "@");
            }

            String upperAddress = SqlFormat.getUpperFunction("emailaddress");
            where = upperAddress + "=:1";
            SqlFormat sqlFormat = new SqlFormat(where);
            sqlFormat.setObject(1, "EMAIL", "EMAILADDRESS", regularAddress.toUpperCase());
            where = sqlFormat.format();
            emailSet.setWhere(where);
            emailSet.reset();
            MboRemote emailMbo = emailSet.getMbo(0);

            if (emailMbo != null)
            {
               String personId = emailMbo.getString("personid");
               if (personId != null)
               {
                  MboSetRemote personSet = getMboSet("PERSON");

                  // The status test uses the whole list of external values that translate to
                  // ACTIVE, so a site-defined synonym of ACTIVE also counts.
                  String statusStr = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalList("PERSONSTATUS","ACTIVE");

                  where = "personid=:1 and status in (" + statusStr + ") ";
                  SqlFormat personFormat = new SqlFormat(where);
                  personFormat.setObject(1, "PERSON", "PERSONID", personId);
                  where = personFormat.format();
                  personSet.setWhere(where);
                  personSet.reset();
                  personMbo = personSet.getMbo(0);
               }
            }
         }
         return personMbo;
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            Object[] params ={ senderEmail, cfgRemote.getString("mailserver"), cfgRemote.getString("emailaddress") };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "personerror").getMessage(params), e);
         }
         throw e;
      }
   }


   /**
    * Returns the UserInfo of the first MAXUSER row for the person whose status is one of the
    * external values of ACTIVE, or null when there is none. Callers then fall back to
    * runAsUserInfo. Errors are logged with the person id and rethrown.
    */
   private UserInfo getUserInfoForPersonIfUserExist(String personId) throws Exception
   {
      UserInfo realUI = null; //default to null

      try
      {
         MboSetRemote userSet = getMboSet("MAXUSER");

         String statusStr = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalList("MAXUSERSTATUS","ACTIVE");

         String where = "personid=:1 and status in (" + statusStr + ")";
         SqlFormat sqlFormat = new SqlFormat(where);
         sqlFormat.setObject(1, "MAXUSER", "PERSONID", personId);
         where = sqlFormat.format();
         userSet.setWhere(where);
         userSet.reset();
         MboRemote userMbo = userSet.getMbo(0);
         if (userMbo != null)
         {
            String userId = userMbo.getString("userid");
            realUI = MXServer.getMXServer().getUserInfo(userId);
         }
         return realUI;
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            Object[] params ={ personId };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "usererror").getMessage(params), e);
         }
         throw e;
      }
   }

   /**
    * Returns the first INBOUNDCOMMCFG row whose cron task name and instance match, or null.
    * performTask treats null as a missing configuration and ends the run.
    */
   private MboRemote getInboundCommCfg(String taskName, String instanceName) throws Exception
   {
      try
      {
         MboSetRemote inboundCommCfgSet = getMboSet("INBOUNDCOMMCFG");

         String where = "crontaskname=:1 and crontaskinstance=:2";
         SqlFormat sqlFormat = new SqlFormat(where);
         sqlFormat.setObject(1, "INBOUNDCOMMCFG", "CRONTASKNAME", taskName);
         sqlFormat.setObject(2, "INBOUNDCOMMCFG", "CRONTASKINSTANCE", instanceName);
         where = sqlFormat.format();
         inboundCommCfgSet.setWhere(where);
         inboundCommCfgSet.reset();
         return inboundCommCfgSet.getMbo(0);
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            Object[] params ={ taskName, instanceName };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "getcfgfail").getMessage(params), e);
         }
         throw e;
      }
   }

   /**
    * Copies the configuration attributes into a plain InboundCommCfgData, so later steps read
    * values without touching the MBO. The login user name is the mailbox address itself. On any
    * failure, the LSNRCFGERR notice is emailed and the exception is rethrown, which ends the run
    * in performTask.
    */
   private InboundCommCfgData getInboundCommCfgData(MboRemote inboundCommCfgMbo) throws Exception
   {
      InboundCommCfgData inboundCommCfgData = null;
      try
      {
         inboundCommCfgData = new InboundCommCfgData();
         String emailAddress = inboundCommCfgMbo.getString("EMAILADDRESS");
         inboundCommCfgData.setEmailAddress(emailAddress);
         inboundCommCfgData.setUserName(emailAddress);
         inboundCommCfgData.setActive(inboundCommCfgMbo.getBoolean("ACTIVE"));
         inboundCommCfgData.setMailServerName(inboundCommCfgMbo.getString("MAILSERVER"));
         inboundCommCfgData.setPort(inboundCommCfgMbo.getInt("PORT"));
         inboundCommCfgData.setStartTls(inboundCommCfgMbo.getBoolean("STARTTLS"));
         inboundCommCfgData.setEmailPassword(inboundCommCfgMbo.getString("EMAILPASSWORD"));
         // Lower-cased here because readMessagesFromMailServer compares it with "oauth" using a
         // case-sensitive equals. The pop3 checks ignore case anyway.
         inboundCommCfgData.setProtocol(inboundCommCfgMbo.getString("PROTOCOL").toLowerCase());
         inboundCommCfgData.setEmailDeletion(inboundCommCfgMbo.getBoolean("EMAILDELETION"));
         inboundCommCfgData.setFolder(inboundCommCfgMbo.getString("EMAILFOLDER"));
         inboundCommCfgData.setObjectKeyDel(inboundCommCfgMbo.getString("OBJKEYDELIMITER"));
         inboundCommCfgData.setConnFactory(inboundCommCfgMbo.getString("CONNFACTORY"));
         inboundCommCfgData.setJMSQueue(inboundCommCfgMbo.getString("QUEUE"));
         inboundCommCfgData.setAdminEmail(inboundCommCfgMbo.getString("ADMINEMAIL"));
         inboundCommCfgData.setAgeThreshold(inboundCommCfgMbo.getInt("AGETHRESHOLD"));

         // The stored unit is translated to its internal EMAILAGETYPE value.
         // deleteMailAfterAgeThreshold compares that value with minutes, hours, days and months,
         // ignoring case. A blank unit is kept as it is and turns off age-based deletion for any
         // age other than 0.
         String ageUOM = inboundCommCfgMbo.getString("AGEUOM");
         if (ageUOM != null && ageUOM.trim().length() > 0)
         {
            ageUOM = ((Mbo)inboundCommCfgMbo).getTranslator().toInternalString("EMAILAGETYPE", ageUOM);
         }


         inboundCommCfgData.setAgeUOM(ageUOM);

         String wfProcess = inboundCommCfgMbo.getString("WFPROCESS");
         inboundCommCfgData.setWFProcess(wfProcess);
         inboundCommCfgData.setAsyncFlag(inboundCommCfgMbo.getBoolean("ASYNC"));

         inboundCommCfgData.setOAuthClientId(inboundCommCfgMbo.getString("oauthclientid"));
         inboundCommCfgData.setOAuthClientSecret(inboundCommCfgMbo.getString("oauthclientsecret"));
         inboundCommCfgData.setOAuthRefreshToken(inboundCommCfgMbo.getString("oauthrefreshtoken"));
         inboundCommCfgData.setOAuthTokenUrl(inboundCommCfgMbo.getString("oauthtokenurl"));
         inboundCommCfgData.setOAuthAccessToken(inboundCommCfgMbo.getString("oauthaccesstoken"));
         inboundCommCfgData.setOAuthAccessTokenExpDate(inboundCommCfgMbo.getDate("oauthaccesstokendexpdate"));

         return inboundCommCfgData;
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "getcfgfail").getMessage(), e);
         }
         LSNRUtil.sendEmail(inboundCommCfgMbo, null, "LSNRCFGERR", e);
         throw e;
      }
   }


   /**
    * Static accessor that returns the shared logger field; it may return null until setLogger has
    * run.
    */
   public static MXLogger getLogger()
   {
      return logger;
   }

   /**
    * Writes the static field, so the change affects every instance of this class.
    */
   public void setLogger(MXLogger logger)
   {
      EmailListnerTask.logger = logger;
   }

   public UserInfo getRunAsUserInfo()
   {
      return runAsUserInfo;
   }

   public void setRunAsUserInfo(UserInfo userInfo)
   {
      this.runAsUserInfo = userInfo;
   }

   /**
    * Every set opened here is owned by runAsUserInfo. Records are written instead in sets owned by
    * the sender's user, and processNEWStatusFromInboundComm re-fetches records into such sets.
    */
   private MboSetRemote getMboSet(String name) throws MXException, RemoteException
   {
      return MXServer.getMXServer().getMboSet(name, getRunAsUserInfo());
   }


   /**
    * This method is to read the messages in the mail server and create record in INBOUNDCOMM object
    * from the mail messages. The mails handled are in MIME format.
    * @param InboundCommCfgData, the mode and connection parameters to input mail server
    * @param MboRemote object for INBOUNDCOMMCFG
    */
   public void readMessagesFromMailServer(InboundCommCfgData cfgData, MboRemote inboundCommCfgMbo)
   {
      // Connects to the mailbox, gathers candidate messages and handles each one in its own try
      // block. A failing message is reported through LSNRUtil.handleErrorException and the loop
      // goes on. When the loop ends, the folder is closed with expunge and the store is closed. A
      // failure outside the loop cleans up, and emails LSNRCONNF only when no folder was reached.
      Folder folder = null;
      Store store = null;
      Session session = null;

      try
      {
         // Both connect and read timeouts are 300000 ms, five minutes, for POP3, IMAP and SMTP.
         // The keys are put into the Properties object returned by getConfig.
         Properties props = MXServer.getMXServer().getConfig();

         props.put("mail.pop3.connectiontimeout", "300000");
         props.put("mail.pop3.timeout", "300000");

         props.put("mail.imap.connectiontimeout", "300000");
         props.put("mail.imap.timeout", "300000");

         props.put("mail.smtp.connectiontimeout", "300000");
         props.put("mail.smtp.timeout", "300000");


         if (cfgData.isStartTls())
         {
            // The key depends on the protocol. For imap it is mail.imap.starttls.enable, and the
            // stored value is the Boolean true.
            props.put("mail." + cfgData.getProtocol() + ".starttls.enable", cfgData.isStartTls());
         }

         // Lists every property whose name starts with "mail", including the timeouts and STARTTLS
         // setting just added.
         if (getLogger().isDebugEnabled())
         {
            Enumeration dbe = props.propertyNames();
            while (dbe.hasMoreElements())
            {
               String propName = (String) dbe.nextElement();
               if (propName.startsWith("mail"))
               {
                  getLogger().debug("prop: " + propName + " = " + props.get(propName));
               }
            }
         }

         // The protocol value oauth selects IMAP over SSL with the XOAUTH2 SASL mechanism, using
         // the access token in place of a password.
         if((cfgData.getProtocol().toString()).equals("oauth")) {

            boolean fetchAccessToken = false;
            int fetchThreshHoldSeconds = 60; // the stored expiry is set this many seconds before the real one
            accessToken = cfgData.getOAuthAccessToken();
            accessTokenExpiryDate = cfgData.getOAuthAccessTokenExpDate();

            // A stored token needs a stored expiry date, because compareTo is called on it
            // directly below.
            if (accessToken == null || (accessToken.length() == 0 || accessToken.equals(""))) { // not generated yet
               fetchAccessToken = true;
            } else {
               Date now = new Date();
               // A token is renewed when the current time is at or after the stored expiry.
               // Because that expiry is saved 60 seconds early, renewal happens a minute before
               // the token server's own expiry.
               if (now.compareTo(accessTokenExpiryDate) > 0 || now.compareTo(accessTokenExpiryDate) == 0) { // current time after expiry date - need new token
                  fetchAccessToken = true;
               } else { // before expiry time so should be OK
                  getLogger().debug("############# " + now.toString() + " is before " + accessTokenExpiryDate);
                  long diff = accessTokenExpiryDate.getTime() - now.getTime();
                  getLogger().debug("#############  token expires in " + diff / 1000 + " seconds.");
               }
            }

            if (fetchAccessToken) {
               getLogger().debug("########## Fetching new access token");
               // Uses the refresh-token grant. getAccessToken returns an empty map on any failure;
               // then next() throws NoSuchElementException, folder is still null, and the outer
               // catch sends LSNRCONNF.
               HashMap<String, Integer> accessTokenHashMap = getAccessToken(cfgData.getOAuthTokenUrl(), cfgData.getOAuthClientId(), cfgData.getOAuthClientSecret(), cfgData.getOAuthRefreshToken(), "refresh_token");
               Map.Entry<String, Integer> accessTokenEntry = accessTokenHashMap.entrySet().iterator().next();
               accessToken = accessTokenEntry.getKey();
               int accessTokenExpiresIn = accessTokenEntry.getValue();

               Calendar cal = Calendar.getInstance();
               cal.setTime(new Date());
               // Example: a token fetched at 10:00:00 with expires_in 3600 gets a stored expiry of
               // 10:59:00, which is 3600 minus 60 seconds later.
               cal.add(Calendar.SECOND, accessTokenExpiresIn - fetchThreshHoldSeconds);
               accessTokenExpiryDate = cal.getTime();

               ((InboundCommCfgRemote)inboundCommCfgMbo).setOAuthAccessToken(accessToken);
               ((InboundCommCfgRemote)inboundCommCfgMbo).setOAuthAccessTokenExpDate(accessTokenExpiryDate);
               // Saving the configuration set stores the token and expiry on the record. The next
               // run reads them in getInboundCommCfgData and reuses the token instead of
               // refreshing it.
               inboundCommCfgMbo.getThisMboSet().save();
            }

            // Port and SSL come from the configuration. LOGIN and PLAIN are disabled, so only
            // XOAUTH2 can authenticate.
            props.put("mail.imap.port",cfgData.getPort());
            props.put("mail.imap.ssl.enable","true");
            props.put("mail.imap.sasl.enable","true");
            props.put("mail.imap.sasl.mechanisms","XOAUTH2");
            props.put("mail.imap.auth.login.disable","true");
            props.put("mail.imap.auth.plain.disable", "true");

            session = Session.getInstance(props);
            store = session.getStore("imap"); 
            // The mailbox address is the user, and the access token is passed where a password
            // would go.
            store.connect(cfgData.getMailServerName(), cfgData.getEmailAddress(), accessToken);

         } else {
            session = Session.getInstance(props);
            // INBOX is only the URL's file part; store.connect() takes the host, port, user and
            // password from this URL. The folder opened below is the configured one.
            URLName url = new URLName(cfgData.getProtocol(), cfgData.getMailServerName(), cfgData.getPort(),
                  "INBOX", cfgData.getUserName(), cfgData.getEmailPassword());
            store = session.getStore(url);
            store.connect();
         }

         folder = store.getFolder(cfgData.getFolder());
         // READ_WRITE is needed because SEEN and DELETED flags are set on messages later in this
         // method and in writeIntoInboundComm.
         folder.open(Folder.READ_WRITE);
         {
            Object[] paramConn = { cfgData.getMailServerName(), cfgData.getEmailAddress() };
            getLogger().info(Resolver.getResolver().getMessage("emaillstner", "connectionok").getMessage(paramConn));
         }

         //a set so that each message is handled only once
         LinkedHashSet<Message> messageSet = new LinkedHashSet<Message>();

         //IMAP: only the messages not flagged as seen are fetched
         if (!(cfgData.getProtocol().equalsIgnoreCase("pop3")) && !(cfgData.getProtocol().equalsIgnoreCase("pop3s")))
         {
            // Fetch unseen messages from folder
            Message unreadMessages[] = null;

            // Returns only messages without the SEEN flag. Stored mail is then marked SEEN, unless
            // deletion is configured, so the next search does not return it.
            unreadMessages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));

            if (unreadMessages != null)
            {
               for (int i = 0; i < unreadMessages.length; i++)
               {
                  Message m = unreadMessages[i];
                  if (m != null)
                     messageSet.add(m);
               }
               if (getLogger().isDebugEnabled())
               {
                  getLogger().debug("EmailListenerTask: email address "  + cfgData.getEmailAddress() + " number of mails for IMAP " + unreadMessages.length );
               }
            }
         }
         else
         {
            // POP3 returns every message in the folder on each run. Message numbers run from 1 to
            // the count, and whether each message is new is decided below by its UID.
            int totalMessages = folder.getMessageCount();
            for (int i = 1; i <= totalMessages; i++)
            {
               //getMessage is 1 based
               Message m = folder.getMessage(i);
               if (m != null)
                  messageSet.add(m);
            }

            if (getLogger().isDebugEnabled())
            {
               getLogger().debug("EmailListenerTask: email address "  + cfgData.getEmailAddress() + " number of mails for POP3 " + totalMessages );
            }
         }

         Iterator<Message> itr = messageSet.iterator();
         while(itr.hasNext())
         {
            MboRemote inboundComm = null;
            try {
               Message m = itr.next();

               boolean newMail = false;
               // For POP3, getUID is looked up by reflection on the folder's runtime class.
               // isNewMail then checks INBOUNDCOMM for that mail id and mailbox address. A folder
               // class without getUID(Message) throws here, and that is handled per message.
               if(!cfgData.getProtocol().equalsIgnoreCase("pop3") && !cfgData.getProtocol().equalsIgnoreCase("pop3s")) {
                  //If the mail is imap connection(unseen), it is a new mail.
                  newMail = true;
               } else {
                  Method getUIDMethod = folder.getClass().getMethod("getUID", Message.class);
                  String mailId = (String) getUIDMethod.invoke(folder, m);
                  newMail = isNewMail(mailId, cfgData.getEmailAddress(), inboundCommCfgMbo.getUserInfo());
               }

               if (newMail)
               {
                  if (getLogger().isDebugEnabled())
                  {
                     getLogger().debug("EmailListenerTask: email address "  + cfgData.getEmailAddress() + " new mail with subject " + m.getSubject() );
                  }

                  // The header loop runs on every new MIME message, but it prints only when debug
                  // logging is on.
                  if (m instanceof MimeMessage)
                  {
                     MimeMessage mimeMsg = (MimeMessage) m;
                     Enumeration e = mimeMsg.getAllHeaderLines();
                     while (e.hasMoreElements())
                     {
                        String header = (String) e.nextElement();
                        if (getLogger().isDebugEnabled())
                        {
                           getLogger().debug("*********readMessagesFromMailServer  header: " + header );
                        }
                     }
                  }

                  // getMailData falls back to Reply-To when there is no From. If both give an
                  // empty sender, nothing is stored and the message is only flagged and logged in
                  // the else branch.
                  MailData md = getMailData(m, cfgData, inboundCommCfgMbo);
                  if (md.getFrom() != null && md.getFrom().trim().length() != 0)
                  {

                     MboRemote personMbo = getPersonMbo(md.getFrom(), inboundCommCfgMbo);
                     UserInfo realUserInfo = null;
                     UserInfo inbcommUserInfo = null;


                     // An unknown sender gets the run-as user's person id. realUserInfo stays
                     // null, so the run-as user also owns the record.
                     if (personMbo == null)
                     {
                        md.setPersonId(this.runAsUserInfo.getPersonId());

                     }
                     else
                     {
                        md.setPersonId(personMbo.getString("personid"));
                        realUserInfo = getUserInfoForPersonIfUserExist(personMbo.getString("personid"));
                     }

                     if (realUserInfo == null)
                     {
                        inbcommUserInfo = this.runAsUserInfo; //if no user, use the automation processing user
                     }
                     else
                     {
                        inbcommUserInfo = realUserInfo;
                     }

                     md.setInbCommUserInfo(inbcommUserInfo);

                     // The record is written before the message is flagged. A failure inside
                     // writeIntoInboundComm flags the message itself before rethrowing.
                     inboundComm = writeIntoInboundComm(md, cfgData, inboundCommCfgMbo, m);

                     // With deletion on, the message is flagged DELETED only once it is older than
                     // the threshold, or at once when the threshold is 0. It is not explicitly
                     // marked SEEN in that case.
                     if (cfgData.isEmailDeletion())
                     {
                        deleteMailAfterAgeThreshold(m, cfgData.getAgeThreshold(), cfgData.getAgeUOM(), cfgData.getEmailAddress());
                     }
                     else
                     {
                        m.setFlag(Flags.Flag.SEEN, true);
                     }

                     //person check: when mxe.lsnr.validateperson is on, a sender without a person record is an error
                     boolean personValidate = true;
                     // When the property is unset or blank, validation stays on. Once the property
                     // has a value, only "1" keeps it on, so "0" turns it off.
                     String personValidateStr = MXServer.getMXServer().getProperty("mxe.lsnr.validateperson");
                     if (personValidateStr!= null && personValidateStr.trim().length() > 0)
                        personValidate = MXServer.getMXServer().getProperty("mxe.lsnr.validateperson").equals("1");

                     // With validation on, mail from an unknown sender is set to ERROR and
                     // reported with LSNRNOPER instead of being processed.
                     if ((personValidate && personMbo == null))
                     {
                        Object[] params ={ md.getFrom(), cfgData.getEmailAddress(), cfgData.getMailServerName() };
                        String errorStr = Resolver.getResolver().getMessage("emaillstner", "personerror").getMessage(params);
                        String[] attrArray ={ "status", "error" };
                        String[] keyArray ={ "ERROR", errorStr };
                        inboundComm = LSNRUtil.updateInboundComm(attrArray, keyArray, inboundComm);
                        if (getLogger().isErrorEnabled())
                        {
                           getLogger().error(errorStr);
                        }
                        LSNRUtil.sendEmail(inboundComm, null, "LSNRNOPER", null);
                        //this sends email if failed.
                     }
                     else
                     {
                        //check overall status. 
                        String invalidStatus = ((Mbo) inboundComm).getTranslator().toInternalString("EMAILSTATUS", inboundComm.getString("STATUS"));
                        // INVALID at this point comes from writeIntoInboundComm when the subject
                        // is longer than a field allows. Such a record is reported with LSNRINVM
                        // and left unprocessed, and continue moves on to the next message.
                        if(invalidStatus.equalsIgnoreCase("INVALID")){ 
                           LSNRUtil.sendEmail(inboundComm, null, "LSNRINVM", null);
                           continue;
                        }

                        try
                        {
                           // A processing failure is reported to the administrator address, and
                           // the loop continues with the next message.
                           inboundComm = processNewStatusMail(inboundComm);
                        }
                        catch (Exception ce)
                        {
                           LSNRUtil.handleErrorException(ce, cfgData.getAdminEmail(), inboundComm);
                        }
                     }

                  }
                  else
                  {
                     //mark this email as seen (or delete it), so it is not shown as un-read
                     if (cfgData.isEmailDeletion())
                     {
                        deleteMailAfterAgeThreshold(m, cfgData.getAgeThreshold(), cfgData.getAgeUOM(), cfgData.getEmailAddress());
                     }
                     else
                     {
                        m.setFlag(Flags.Flag.SEEN, true);
                     }
                     if (getLogger().isErrorEnabled())
                     {
                        Object[] params ={ md.getSubject(), cfgData.getEmailAddress(), cfgData.getMailServerName() };
                        getLogger().error(Resolver.getResolver().getMessage("emaillstner", "getfromnull").getMessage(params));
                     }
                  }
               }
               else if (cfgData.isEmailDeletion())
               {
                  //already read mail is deleted once it is older than the age threshold
                  deleteMailAfterAgeThreshold(m, cfgData.getAgeThreshold(), cfgData.getAgeUOM(), cfgData.getEmailAddress());
               }
            } catch (Exception ee)
            {
               // inboundComm is still null when the failure happened before the record was
               // written, for example in getMailData or the person lookup.
               LSNRUtil.handleErrorException(ee, cfgData.getAdminEmail(), inboundComm);
            }
         }
         // Closing with true expunges the messages flagged DELETED, so age-based deletions take
         // effect at this point.
         if (folder.isOpen())
         {
            folder.close(true);
         }

         if (store != null)
         {
            store.close();
         }
      }
      catch (Exception e)
      {
         try
         {
            if (folder != null && folder.isOpen())
            {
               folder.close(true);
            }
            if (store != null)
            {
               store.close();
            }
            if (session != null) {
               session = null;
            }
            // A null folder means the failure came before the folder was reached, in the connect,
            // the token fetch or the folder lookup. Only that case is emailed as LSNRCONNF; later
            // failures are only logged.
            if (folder == null) //no message is processed
               LSNRUtil.sendEmail(inboundCommCfgMbo, null, "LSNRCONNF", e);
         }
         catch (Exception ex)
         {
            if (getLogger().isErrorEnabled())
            {
               getLogger().error(Resolver.getResolver().getMessage("emaillstner", "closemailserver").getMessage(), ex);
            }
         }
         if (getLogger().isErrorEnabled())
         {
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "processfail").getMessage(), e);
         }
      }

   }

   /**
    * Retries INBOUNDCOMM records for this configuration's address and mail server whose status is
    * among the external values of NEW. Each record gets its own try block, so one failure is
    * reported and the rest continue. Errors outside the loop are only logged.
    */
   public void processNEWStatusFromInboundComm(MboRemote inboundCommCfgMbo)
   {
      try
      {
         InboundCommSetRemote inboundCommSet = (InboundCommSetRemote) getMboSet("INBOUNDCOMM");

         String statusStr = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalList("EMAILSTATUS","NEW");

         String where = "emailaddress = :1 and mailserver = :2 and status in ("+ statusStr +") ";
         SqlFormat fmt = new SqlFormat(where);
         fmt.setObject(1, "INBOUNDCOMM", "EMAILADDRESS", inboundCommCfgMbo.getString("EMAILADDRESS"));
         fmt.setObject(2, "INBOUNDCOMM", "MAILSERVER", inboundCommCfgMbo.getString("MAILSERVER"));

         where = fmt.format();
         inboundCommSet.setWhere(where);
         inboundCommSet.reset();
         if (!inboundCommSet.isEmpty())
         {
            MboRemote inboundComm = null;
            MboSetRemote newInboundCommSet = null;

            // count() is evaluated again on each pass, and records are handled in the set's order.
            for (int i = 0; i < inboundCommSet.count(); i++)
            {
               inboundComm = inboundCommSet.getMbo(i);
               try {
                  MboRemote personMbo = getPersonMbo(inboundComm.getString("sendfrom"), inboundCommCfgMbo);
                  //check whether a person exists in the system for the sender
                  boolean personValidate = true;
                  String personValidateStr = MXServer.getMXServer().getProperty("mxe.lsnr.validateperson");
                  if (personValidateStr!= null && personValidateStr.trim().length() > 0)
                     personValidate = MXServer.getMXServer().getProperty("mxe.lsnr.validateperson").equals("1");

                  // Unlike readMessagesFromMailServer, this branch sends the notice to the sender
                  // address and does not change the record's status. The record stays NEW and
                  // comes up again on the next run.
                  if (personValidate && personMbo == null)
                  {
                     Object[] params ={ inboundComm.getString("sendfrom"), inboundCommCfgMbo.getString("ADMINEMAIL"), inboundCommCfgMbo.getString("mailserver") };
                     String msgStr = Resolver.getResolver().getMessage("emaillstner", "personerror").getMessage(params);
                     if (getLogger().isErrorEnabled())
                     {
                        getLogger().error(msgStr);
                     }

                     //Error condition should be sent to email from
                     String emailRecipient = inboundComm.getString("sendfrom");


                     LSNRUtil.sendEmail(msgStr,inboundComm, emailRecipient, "LSNRNOPER");
                  }
                  else
                  {
                     UserInfo realUserInfo = null;
                     // No person means the run-as user processes the record. A person without an
                     // active user gives null, so the record stays in the run-as user's set.
                     if (personMbo == null)
                     {
                        realUserInfo = runAsUserInfo;
                     }
                     else
                     {
                        realUserInfo = getUserInfoForPersonIfUserExist(personMbo.getString("personid"));
                     }
                     //now we get inbCommSet back which is belong to a user
                     if (realUserInfo != null)
                     {
                        // The record is re-fetched by unique id in a set owned by the sender's
                        // user, so processing runs with that user's rights.
                        newInboundCommSet = LSNRUtil.getMboSet("INBOUNDCOMM", realUserInfo);
                        inboundComm = newInboundCommSet.getMboForUniqueId(inboundComm.getUniqueIDValue());
                     }

                     //if the sender has a user, the record is processed as that user
                     inboundComm = processNewStatusMail(inboundComm); //process with the real userInfo
                  }
               }
               catch (Exception ce)
               {
                  LSNRUtil.handleErrorException(ce, inboundCommCfgMbo.getString("adminemail"), inboundComm);
               }
            }
         }
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "newprocessfail").getMessage(), e);
         }
      }
   }

   /**
    * This method takes the inbound communication record, identifies the format mode of
    * the incoming mail and passes the object action on for processing.
    * @param MboRemote, inboundComm
    * @throws MXException, RemoteException, Exception
    *
    */
   public MboRemote processNewStatusMail(MboRemote inboundComm) throws Exception
   {
      try
      {
         String[] statusArray ={ "status" };
         String[] valueArray ={ "INPROCESS" };

         // INPROCESS is set first, so a record that fails in the steps below is no longer picked
         // up as NEW.
         inboundComm = LSNRUtil.updateInboundComm(statusArray, valueArray, inboundComm);

         LSNRParser parser = new LSNRParser();
         // emailFormatMode returns 3 for an unrecognised format and 0 for free form. Any other
         // value is a formatted mode that is passed on to the parser.
         int mode = parser.emailFormatMode(inboundComm);
         if (mode == 3) //format not recognised
         {
            Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
            String errorStr = Resolver.getResolver().getMessage("emaillstner", "invalidfmt").getMessage(params);
            String[] attrArray ={ "status", "error" };
            String[] keyArray ={ "ERROR", errorStr };
            inboundComm = LSNRUtil.updateInboundComm(attrArray, keyArray, inboundComm);
            //this sets the status to ERROR
            if (getLogger().isErrorEnabled())
            {
               getLogger().error(errorStr);
            }
            LSNRUtil.sendEmail(inboundComm, null, "LSNRWFMT", null);
            //this sends email if failed.
            return inboundComm;
         }
         ((InboundCommRemote)inboundComm).setFormatMode(mode);
         // Free-form mail needs a subject, because processMailForFreeformMode reads the ticket key
         // and the new-or-existing decision from it. A blank subject sets INVALID and sends
         // LSNRINVM.
         if (mode == 0) //free form mode
         {
            String subject = inboundComm.getString("subject");
            if (subject == null || subject.trim().length() == 0)
            {
               Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
               String errorStr = Resolver.getResolver().getMessage("emaillstner", "invsubject").getMessage(params);
               String[] attrArray ={ "status", "error" };
               String[] keyArray ={ "INVALID", errorStr };
               inboundComm = LSNRUtil.updateInboundComm(attrArray, keyArray, inboundComm);
               //this sets the status to INVALID
               if (getLogger().isErrorEnabled())
               {
                  getLogger().error(errorStr);
               }
               LSNRUtil.sendEmail(inboundComm, null, "LSNRINVM", null);
               //this sends email if failed.
               return inboundComm;
            }
            inboundComm = processMailForFreeformMode(inboundComm);
         }
         else
         {
            inboundComm = getObjectActionForFormattedMode(inboundComm, parser, mode);
         }

         //check overall status. 
         String status = ((Mbo) inboundComm).getTranslator().toInternalString("EMAILSTATUS", inboundComm.getString("STATUS"));
         // Stops when the free-form or object/action step set INVALID or ERROR. The status is
         // translated to its internal value first, so synonyms compare correctly.
         if(status.equalsIgnoreCase("INVALID") || status.equalsIgnoreCase("ERROR"))
            return inboundComm;

         if(mode != 0) //formatted mode
         {
            parseFormattedMessage(inboundComm, parser, mode);
         }

         // Sets the application name on the record, or sets ERROR when no application is found.
         // The next status check picks that up.
         appExistForSecurityCheck(inboundComm, mode);

         //check overall status. 
         String newStatus = ((Mbo) inboundComm).getTranslator().toInternalString("EMAILSTATUS", inboundComm.getString("STATUS"));
         if(newStatus.equalsIgnoreCase("INVALID") || newStatus.equalsIgnoreCase("ERROR"))
            return inboundComm;

         if (isJMS)
         {
            try
            {
               // The map carries everything a queue consumer needs to continue: record id, owner,
               // format mode, sender security type, free-form action, query where clause, result
               // columns, attribute hash and application name.
               HashMap<String, Object> msgMap = new HashMap<String, Object>();
               msgMap.put(new String("inbuid"), new Long(inboundComm.getUniqueIDValue()));
               msgMap.put(new String("inbuser"), inboundComm.getUserInfo().getUserName());
               msgMap.put(new String("inbfmtmode"), new Integer(((InboundCommRemote)inboundComm).getFormatMode()));
               msgMap.put(new String("inbsectype"), new Integer(((InboundCommRemote)inboundComm).getSenderSecurityType()));
               msgMap.put(new String("inbfreeacn"), ((InboundCommRemote)inboundComm).getFreeFormAction());
               msgMap.put(new String("inbqrywhere"), ((InboundCommRemote)inboundComm).getQueryWhereClause());
               msgMap.put(new String("inbrescols"), ((InboundCommRemote)inboundComm).getResultColumn());
               msgMap.put(new String("inbattrhash"), ((InboundCommRemote)inboundComm).getAttrHash());
               msgMap.put(new String("inbappname"), ((InboundCommRemote)inboundComm).getAppName());

               if (emailJMSUtil == null)
                  emailJMSUtil = Class.forName("psdi.common.emailstner.EmailJMSUtil").newInstance();
               Method emailJMS = emailJMSUtil.getClass().getMethod("sendMessage", new Class[] { HashMap.class, Object.class, Object.class });
               emailJMS.invoke(emailJMSUtil, new Object[] { msgMap, qSession, qSender });
               isJMS = true; //move on
            }catch (Exception e){
               ByteArrayOutputStream stackOut = new ByteArrayOutputStream();
               e.printStackTrace(new PrintWriter(stackOut, true));
               String statckStr = stackOut.toString();
               if (getLogger().isErrorEnabled())
                  getLogger().error(statckStr);
               // A failed send switches this record and every later record in this run to
               // synchronous processing. The next performTask tries JMS setup again.
               isJMS = false;
               LSNRUtil.sendEmail(inboundComm, null, "LSNRBPQERR", e);
            }
         }
         if (!isJMS)
         {
            LSNRUtil.processMessage(inboundComm);
         }

         return inboundComm;
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "newstatusmailfail").getMessage(params), e);
         }
         throw e;
      }
   }

   /**
    * Returns the app configured in INBCOMMSECURITY for this object name and for the record's
    * mailbox address and mail server, or null when no row matches. If several rows match, the
    * first one wins.
    */
   public String getAppFromInbCommSecurity(MboRemote inboundComm, String objectName) throws Exception
   {
      String app = null;
      MboSetRemote secSet = inboundComm.getMboSet("INBCOMMSEC");

      String where = "objectname=:1 and emailaddress = :2 and mailserver =:3";
      SqlFormat sqlFormat = new SqlFormat(where);
      sqlFormat.setObject(1, "INBCOMMSECURITY", "OBJECTNAME", objectName);
      sqlFormat.setObject(2, "INBCOMMSECURITY", "EMAILADDRESS", inboundComm.getString("EMAILADDRESS"));
      sqlFormat.setObject(3, "INBCOMMSECURITY", "MAILSERVER", inboundComm.getString("MAILSERVER"));

      where = sqlFormat.format();
      secSet.setWhere(where);
      secSet.reset();

      MboRemote inbCommSec = secSet.getMbo(0);
      if (inbCommSec != null)
      {
         app = inbCommSec.getString("app");
      }
      return app;
   }

   /**
    * Free-form mail is always checked against the SR object; formatted mail uses the object name
    * stored earlier. The security table is tried first, then MAXAPPS. If neither yields an app,
    * the record is set to ERROR and LSNRSECAPP is sent. Only a thrown exception is logged and
    * rethrown.
    */
   public void appExistForSecurityCheck(MboRemote inboundComm, int formatMode) throws Exception
   {
      String objectName = null;
      try
      {
         if (formatMode == 0) //free form mode
            objectName = "SR";
         else
            objectName = inboundComm.getString("objectname");

         String app = getAppFromInbCommSecurity(inboundComm, objectName);

         if (app == null || app.trim().length() == 0)
         {
            app = getAppFromMaxApps(objectName);
         }

         if (app != null && app.trim().length() != 0)
         {
            ((InboundCommRemote) inboundComm).setAppName(app);
         }
         else
         {
            Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
            String errorStr = Resolver.getResolver().getMessage("emaillstner", "nosecapp").getMessage(params);
            String[] attrArray ={ "status", "error" };
            String[] keyArray ={ "ERROR", errorStr };
            inboundComm = LSNRUtil.updateInboundComm(attrArray, keyArray, inboundComm);
            //this sets the status to ERROR
            if (getLogger().isErrorEnabled())
            {
               getLogger().error(errorStr);
            }
            LSNRUtil.sendEmail(inboundComm, null, "LSNRSECAPP", null);
         }
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "nosecapp").getMessage(params), e);
         }
         throw e;
      }

   }

   /**
    * Returns the app whose main table is the object name, only when exactly one app has it.
    * Example: two apps on the same table give null, and no app at all also gives null.
    */
   public String getAppFromMaxApps(String objectName) throws Exception
   {
      String app = null;
      MboSetRemote appsSet = getMboSet("MAXAPPS");
      String where = "maintbname=:1";
      SqlFormat sqlFormat = new SqlFormat(where);
      sqlFormat.setObject(1, "MAXAPPS", "MAINTBNAME", objectName);
      where = sqlFormat.format();
      appsSet.setWhere(where);
      appsSet.reset();

      int count = appsSet.count();
      if (count > 1)
      {
         return null;
      }
      MboRemote appMbo = appsSet.getMbo(0);
      if (appMbo != null)
      {
         app = appMbo.getString("app");
      }
      return app;
   }

   /**
    * Stores the parser's attribute table, query where clause and result columns on the record
    * through InboundCommRemote. processNewStatusMail later copies them into the JMS message. A
    * parser failure is logged and rethrown.
    */
   public void parseFormattedMessage(MboRemote inboundComm, LSNRParser parser, int mode) throws Exception
   {
      try
      {
         Hashtable attrTable = parser.getAttributeValues(inboundComm, mode);
         ((InboundCommRemote)inboundComm).setAttrHash(attrTable);
         String whereClause = parser.getWhereClauseForQuery(inboundComm, mode);
         ((InboundCommRemote)inboundComm).setQueryWhereClause(whereClause);
         String resultColStr = parser.getResultColumnsForQuery(inboundComm, mode);
         ((InboundCommRemote)inboundComm).setResultColumn(resultColStr);
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "parsecallfail").getMessage(params), e);
         }
         throw e;
      }
   }

   /**
    * Decides whether free-form mail opens a new ticket or updates an existing one. It uses the
    * LSNRCFG relation to find the delimiter and the preprocessor class. When that relation is
    * empty, the record is returned with no free-form action set.
    */
   public MboRemote processMailForFreeformMode(MboRemote inboundComm) throws Exception
   {
      MboRemote retInboundComm = inboundComm;

      //get lsnrcfg mbo
      MboSetRemote cfgSetRemote = inboundComm.getMboSet("LSNRCFG");
      if (!cfgSetRemote.isEmpty())
      {
         MboRemote inboundCommCfg = cfgSetRemote.getMbo(0);

         if (inboundCommCfg != null)
         {
            String del = inboundCommCfg.getString("objkeydelimiter");
            String preprocessorClassName = inboundCommCfg.getString("preprocessor");
            LSNRPreprocessor preprocessor = null;
            //getPreProcessor class
            preprocessor = (LSNRPreprocessor) Class.forName(preprocessorClassName).newInstance();

            // The preprocessor decides from the subject and delimiter whether the mail refers to
            // an existing ticket. If it does, getObjectKey extracts the key and it is stored as
            // the record's objectkey.
            boolean isNew = preprocessor.isNewEmail(del, inboundComm.getString("subject"));
            String key = null;
            if (!isNew)
            {
               //Get ticketnumber and set the objectkey in INBOUNDCOMM
               key = preprocessor.getObjectKey(del, inboundComm.getString("subject"));
               String[] attrs ={ "objectkey" };
               String[] keys ={ key };
               retInboundComm = LSNRUtil.updateInboundComm(attrs, keys, inboundComm);

               MboSetRemote SRSet = null;
               if (retInboundComm != null)
               {
                  //check the SRset based on ticket
                  SRSet = retInboundComm.getMboSet("LSNRSR");
               }
               // The LSNRSR set is read after objectkey is stored. An empty set means no SR
               // matches the key, so the record becomes INVALID and LSNRBPINV is sent.
               if (SRSet != null && SRSet.isEmpty())
               {
                  //invalid ticketnumber: set status = INVALID
                  Object[] params ={ "SR", new Long(retInboundComm.getUniqueIDValue()) };
                  String errorStr = Resolver.getResolver().getMessage("emaillstner", "invalidticket").getMessage(params);
                  String[] newAttr ={ "status", "error" };
                  String[] newKey ={ "INVALID", errorStr };
                  retInboundComm = LSNRUtil.updateInboundComm(newAttr, newKey, retInboundComm);
                  //this sets the status to INVALID
                  if (getLogger().isErrorEnabled())
                  {
                     getLogger().error(errorStr);
                  }
                  LSNRUtil.sendEmail(retInboundComm, null, "LSNRBPINV", null);
                  //this sends email if failed.
               }
               else
                  if (SRSet != null)
                  {
                     MboRemote sr = SRSet.getMbo(0);
                     if (sr != null)
                     {
                        String srStatus = sr.getString("STATUS");
                        if (srStatus != null && srStatus.trim().length() > 0)
                        {
                           // Translated to its internal value, so a site synonym of CLOSED is also
                           // rejected and reported with LSNROBJCLS.
                           srStatus = ((Mbo) sr).getTranslator().toInternalString("SRSTATUS", srStatus);
                        }

                        if (srStatus != null && srStatus.equalsIgnoreCase("CLOSED"))
                        {
                           //closed ticket: set the status to INVALID
                           Object[] params ={ "SR", key, "SR" };
                           String errorStr = Resolver.getResolver().getMessage("emaillstner", "closedticket").getMessage(params);
                           String[] newAttr ={ "status", "error" };
                           String[] newKey ={ "INVALID", errorStr };
                           retInboundComm = LSNRUtil.updateInboundComm(newAttr, newKey, retInboundComm);
                           //this sets the status to INVALID
                           if (getLogger().isErrorEnabled())
                           {
                              getLogger().error(errorStr);
                           }
                           LSNRUtil.sendEmail(errorStr, retInboundComm, null, "LSNROBJCLS");
                           //this sends email if failed.
                        }
                        else
                        {
                           //open ticket: set action to update
                           ((InboundCommRemote) retInboundComm).setFreeFormAction("UPDATE");
                        }
                     }
                  }
            }
            else
            {
               //new ticket: set action to insert
               ((InboundCommRemote) retInboundComm).setFreeFormAction("INSERT");
            }
         }
      }

      // Returns the record as updated by the last updateInboundComm call, or the original record
      // when no update was made.
      return retInboundComm;

   }

   /**
    * Reads the object and action names from a formatted message through the parser. If either is
    * blank, the record is set to ERROR and LSNRWFMT is sent. Otherwise both are written to the
    * record's objectname and action attributes.
    */
   public MboRemote getObjectActionForFormattedMode(MboRemote inboundComm, LSNRParser parser, int mode) throws Exception
   {
      try
      {

         String objectName = parser.getObjectName(inboundComm, mode);

         if (objectName == null || objectName.trim().length() == 0)
         {
            Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
            String errorStr = Resolver.getResolver().getMessage("emaillstner", "invalidfmt").getMessage(params);
            String[] attrArray ={ "status", "error" };
            String[] keyArray ={ "ERROR", errorStr };
            inboundComm = LSNRUtil.updateInboundComm(attrArray, keyArray, inboundComm);
            //this sets the status to ERROR
            if (getLogger().isErrorEnabled())
            {
               getLogger().error(errorStr);
            }
            LSNRUtil.sendEmail(inboundComm, null, "LSNRWFMT", null);
            //this sends email if failed.
            return inboundComm;
         }

         String actionName = parser.getActionName(inboundComm, mode);
         if (actionName == null || actionName.trim().length() == 0)
         {
            Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
            String errorStr = Resolver.getResolver().getMessage("emaillstner", "invalidfmt").getMessage(params);
            String[] attrArray ={ "status", "error" };
            String[] keyArray ={ "ERROR", errorStr };
            inboundComm = LSNRUtil.updateInboundComm(attrArray, keyArray, inboundComm);
            //this sets the status to ERROR
            if (getLogger().isErrorEnabled())
            {
               getLogger().error(errorStr);
            }
            LSNRUtil.sendEmail(inboundComm, null, "LSNRWFMT", null);
            //this sends email if failed.
            return inboundComm;
         }

         // Both values are non-null here because of the earlier returns, so this branch runs on
         // every successful path.
         if (!(objectName == null || actionName == null))
         {
            String[] attrArray ={ "objectname", "action" };
            String[] keyArray ={ objectName, actionName };
            inboundComm = LSNRUtil.updateInboundComm(attrArray, keyArray, inboundComm);

         }

         return inboundComm;
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "getobjactionfail").getMessage(params), e);
         }
         throw e;
      }
   }

   /**
    * This method is to extract mail message content and attachments.
    * It returns a MailData object.
    * @param MimeMessage, m
    * @return Object MailData
    */
   private MailData getMailData(Message m, InboundCommCfgData cfgData, MboRemote inboundCommCfgMbo) throws Exception
   {
      // CID image handling is switched on for every message read here. getMultipartPart combines
      // it with HTML detection.
      MailData mailData = new MailData();
      mailData.setHandleCidImages();
      
      try
      {
         mailData.setReceiveDate(m.getReceivedDate());
         mailData.setSubject(m.getSubject());
         Address[] from = m.getFrom();
         //for incoming message from 
         StringBuffer fromStr = new StringBuffer();
         if (from != null && from.length > 0)
         {
            if (from[0] != null)
            {
               String tmpFrom = from[0].toString();
               if (tmpFrom != null)
               {
                  // The address is decoded only when none of the three charset markers appear in
                  // it. With a marker present, the text is kept as toString returned it.
                  if (tmpFrom.toLowerCase().indexOf("?utf-8?") == -1 && tmpFrom.toLowerCase().indexOf("?iso-8859-1?") == -1 && tmpFrom.toLowerCase().indexOf("?windows-1252?") == -1)
                  {
                     tmpFrom = MimeUtility.decodeText(tmpFrom);
                  }


                  InternetAddress add = null;

                  if (tmpFrom != null && tmpFrom.indexOf("\"") < 0 && tmpFrom.indexOf(",") > -1)
                  {
                     add = new InternetAddress("\"" + tmpFrom + "\"");
                  }
                  else
                  {
                     add = new InternetAddress(tmpFrom);
                  }

                  String regularAddress = add.getAddress();
                  fromStr.append(regularAddress);
               }
            }
         }


         Address[] reply = m.getReplyTo();
         StringBuffer replyTo = new StringBuffer();
         int i = 0;
         if (reply != null)
         {
            for (i = 0; i < reply.length; i++)
            {
               if (i != 0)
               {
                  replyTo.append(',');
               }

               if (reply[i] != null)
               {
                  String tmpReply = reply[i].toString();
                  if (tmpReply != null)
                  {
                     tmpReply = MimeUtility.decodeText(tmpReply);
                     InternetAddress add = null;
                     if (tmpReply != null && tmpReply.indexOf("\"") < 0 && tmpReply.indexOf(",") > -1)
                     {
                        add = new InternetAddress("\"" + tmpReply + "\"");
                     }
                     else
                     {
                        add = new InternetAddress(tmpReply);
                     }

                     String regularAddress = add.getAddress();
                     replyTo.append(regularAddress);
                  }
               }
            }
         }

         // Each field falls back to the other: no From uses the Reply-To string, and no Reply-To
         // uses the From address.
         if (from == null)
         {
            mailData.setFrom(replyTo.toString());
         }
         else
         {
            mailData.setFrom(fromStr.toString());
         }

         if (reply == null)
         {
            mailData.setReplyTo(fromStr.toString());
         }
         else
         {
            mailData.setReplyTo(replyTo.toString());
         }

         Address[] to = null;
         Address[] cc = null;

         boolean toProcessed = false;
         boolean ccProcessed = false;
         // A malformed To or CC header gives an empty array and so an empty string, instead of
         // failing the whole message. The exception is only printed to standard error.
         try
         {
            to = m.getRecipients(Message.RecipientType.TO);
            toProcessed = true;
         }
         catch (AddressException ae)
         {
            ae.printStackTrace();
         }
         finally
         {
            if (!toProcessed)
               to = new Address[0];
         }

         try
         {
            cc = m.getRecipients(Message.RecipientType.CC);
            ccProcessed = true;
         }
         catch (AddressException ae)
         {
            ae.printStackTrace();
         }
         finally
         {
            if (!ccProcessed)
               cc = new Address[0];
         }


         mailData.setTo(processRecipients(to));
         mailData.setCC(processRecipients(cc));

         String[] mailer = m.getHeader("X-Mailer");
         if (mailer != null && mailer.length > 0)
         {
            mailData.setMailer(mailer[0]);
         }

         String[] priority = m.getHeader("X-Priority");
         if (priority != null && priority.length > 0)
         {
            mailData.setPriority(priority[0]);

         }

         mailData.setSentDate(m.getSentDate());


         // Only POP3 mail gets a mail id, its UID. isNewMail uses it on later runs; for other
         // protocols MAILID is left empty.
         if (cfgData.getProtocol().equalsIgnoreCase("pop3") || cfgData.getProtocol().equalsIgnoreCase("pop3s"))
         {

            Method getUIDMethod = m.getFolder().getClass().getMethod("getUID", Message.class);
            String mailId = (String) getUIDMethod.invoke(m.getFolder(), m);


            mailData.setMailId(mailId);
         }

         Object content = m.getContent();

         if (getLogger().isDebugEnabled() && (m instanceof MimeMessage))
         {
            getLogger().debug("##Content type = " + m.getContentType() + " Encoding= " + ((MimeMessage)m).getEncoding());
         }

         if (m.isMimeType("text/*"))
         {
            if (getLogger().isErrorEnabled())
               getLogger().error("##isMimeType = text: " + m.isMimeType("text/*"));

            // The cast relies on text parts being returned as String by getContent.
            String msg = (String) content;

            if (getLogger().isDebugEnabled()) {
               getLogger().debug((new StringBuilder("##isMimeType =text/*: ,msg before ")).append(msg).append(" subject: ").append(mailData.getSubject()).toString());
            }
            if (m.isMimeType("text/html") && getLogger().isDebugEnabled()) {
               getLogger().debug((new StringBuilder("##isMimeType =text/html ")).append(" subject: ").append(mailData.getSubject()).toString());
            }
            if (getLogger().isDebugEnabled()) {
               getLogger().debug((new StringBuilder("##isMimeType =text/*: ,msg ")).append(msg).append(" subject: ").append(mailData.getSubject()).toString());
            }

            mailData.setMessageBody(msg);
         }
         else
            if (m.isMimeType("multipart/*"))
            {
               if (getLogger().isErrorEnabled())
                  getLogger().error("##isMimeType = multipart: " + m.isMimeType("multipart/*"));

               // The new vector collects attachments from all nesting levels, and getMultipartPart
               // returns the same MailData filled in.
               MimeMultipart mp = (MimeMultipart) content;

               Vector<Object> attchmentVector = new Vector<Object>();
               mailData = getMultipartPart(mp, mailData, attchmentVector);

            }
            else
               {
                  // Any other top-level type leaves the body and attachments empty, but the record
                  // is still written.
                  getLogger().error("Message body not written because MIME not supported");
                  getLogger().error("##CONTENT_TYPE: " + m.getContentType());
                  getLogger().error("##isMimeType = text: " + m.isMimeType("text/*"));
                  getLogger().error("##isMimeType = multipart: " + m.isMimeType("multipart/*"));
               }
         return mailData;
      }
      catch (Exception e)
      {
         // The LSNRMAILER notice goes to the administrator with whatever From, subject and date
         // were read before the failure. The exception is then rethrown to the per-message
         // handler.
         if (getLogger().isErrorEnabled())
         {
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "maildatafail").getMessage(), e);
         }

         String adminEmail = inboundCommCfgMbo.getString("adminemail");
         LSNRUtil.sendEmail(inboundCommCfgMbo, adminEmail, "LSNRMAILER", mailData.getFrom(), mailData.getSubject(), mailData.getReceiveDate(), e);

         throw e;
      }
   }

   /**
    * This method extracts the multipart content: the message body and the body parts to attach
    * @param mp, object MimeMultipart
    * @param md, MailData
    * @return MailData, md
    */
   public MailData getMultipartPart(MimeMultipart mp, MailData md, Vector<Object> vector) throws Exception
   {
      // Walks the parts of one multipart. Parts that count as attachments go into vector, text
      // parts fill the body, and nested multiparts are walked with the same md and vector. It
      // finally stores vector on md and marks HTML bodies with cid: image references. Failures are
      // logged and rethrown.
      try {
         int count;
         MimeBodyPart mbp;

         count = mp.getCount();

         if (getLogger().isDebugEnabled())
            getLogger().debug("##getMultipartPart mp count = " + count);

         // Iterate through MIME body parts for message text
         for (int i = 0; i < count; i++)
         {
            mbp = (MimeBodyPart) mp.getBodyPart(i);

            // with mxe.listener.multipart.alternative.html=1 an inline part of a multipart/alternative is read as body
            boolean getMpAltHtml = MXServer.getMXServer().getProperty("mxe.listener.multipart.alternative.html").equals("1");

            boolean contentIsInline = false;
            String disposition = null;
            disposition = mbp.getDisposition();
            if (disposition != null)
               contentIsInline = disposition.equalsIgnoreCase(Part.INLINE);

            boolean parentIsMpAlt = false;
            // For a top-level multipart the parent is the message itself; for a nested one it is
            // the enclosing body part.
            parentIsMpAlt = mp.getParent().isMimeType("multipart/alternative");

            if (getLogger().isDebugEnabled())
               getLogger().debug("##getMultipartPart contentIsInline = " + contentIsInline);

            if (getLogger().isDebugEnabled())
               getLogger().debug("##getMultipartPart parentIsMpAlt   = " + parentIsMpAlt);

            if (getLogger().isDebugEnabled())
               getLogger().debug("##getMultipartPart getMpAltHtml   = " + getMpAltHtml);


            // A part with a disposition takes the attachment path, unless the flag is on, the part
            // is inline and its parent is multipart/alternative. Only when all three hold does
            // such a part go through the body path below.
            if (mbp.getDisposition() != null && (!getMpAltHtml || !contentIsInline || !parentIsMpAlt))
            {
               // A disposition that is neither attachment nor inline drops the part entirely.
               if (mbp.getDisposition() != null &&
                   (mbp.getDisposition().equalsIgnoreCase(Part.ATTACHMENT) ||
                    mbp.getDisposition().equalsIgnoreCase(Part.INLINE)))
               {

                  if (getLogger().isDebugEnabled())
                     getLogger().debug((new StringBuilder("getMultipartPart ATTACHMENT,INLINE")).append(" subject: ").append(md.getSubject()).toString());

                  String msg;
                  String fileName = mbp.getFileName();

                  // a text part without file name is used as message body if there is none yet
                  if (fileName == null || fileName.trim().length() == 0)
                  {
                     if ((mbp.isMimeType("text/*")))
                     {
                        msg = (String) mbp.getContent();
                        if (md.getMessageBody() == null)
                           md.setMessageBody(msg);
                     }
                  }
                  // A nameless text part is also added to the vector. writeToDocInfoAndDocLinks
                  // skips it later, because it has no file name and is neither an image nor a
                  // message.
                  vector.add(mbp);
               }
            }
            else
            {

               if (getLogger().isDebugEnabled())
                  getLogger().debug("##getMultipartPart Content type = " + mbp.getContentType() + " Encoding= " + mbp.getEncoding());

               if (mbp.isMimeType("text/*"))
               {
                  String msg = "";
                  if (mbp.getContent() instanceof String) {
                     msg = (String) mbp.getContent();
                  }

                  if (getLogger().isDebugEnabled())
                     getLogger().debug((new StringBuilder("getMultipartPart ##isMimeType =text/*: ,msg before ")).append(msg).append(" subject: ").append(md.getSubject()).toString());

                  // Example: multipart/alternative with text/plain, then text/html. With the flag
                  // on, each part overwrites the body, so the HTML part wins. With the flag off,
                  // only the first text part is used, so the plain one wins.
                  if (md.getMessageBody() == null || (parentIsMpAlt && getMpAltHtml))
                  {
                     if (mbp.isMimeType("text/html") && getLogger().isDebugEnabled())
                        getLogger().debug((new StringBuilder("getMultipartPart ##isMimeType =text/html ")).append(" subject: ").append(md.getSubject()).toString());

                     if (getLogger().isDebugEnabled())
                        getLogger().debug((new StringBuilder("getMultipartPart ##isMimeType =text/*: ,msg after ")).append(msg).append(" subject: ").append(md.getSubject()).toString());

                     md.setMessageBody(msg);

                  }

               }
               else if (mbp.isMimeType("Multipart/*"))
               {
                  if (getLogger().isDebugEnabled())
                     getLogger().debug((new StringBuilder("getMultipartPart ##isMimeType =Multipart:")).append(" subject: ").append(md.getSubject()).toString());

                  // The recursive call shares md and vector, so nested parts end up in the same
                  // list. Its own setBodyParts stores that same vector.
                  MimeMultipart innerMP = (MimeMultipart) mbp.getContent();
                  getMultipartPart(innerMP, md, vector);

               }
               else if (mbp.isMimeType("image/*"))
               {
                  if (getLogger().isDebugEnabled())
                     getLogger().debug((new StringBuilder("getMultipartPart ##isMimeType =image:")).append(" subject: ").append(md.getSubject()).toString());

                  vector.add(mbp);
               }
               else if (mbp.isMimeType("message/*"))
               {
                  vector.add(mbp);
               }
            }

         }
         md.setBodyParts(vector);
         
         // inline images: HTML message bodies with CID image URIs in img src attributes
         if (MailDataMsgBodyUtility.messageBodyContainsHtml(md.getMessageBody()))
         {
             md.setMsgBodyContainsHtml();
         }

         if (getLogger().isDebugEnabled()) {
             getLogger().debug ("##### msgBody contains CidUris = " + md.handleCidImages);
             getLogger().debug( "##### msgBody contains HTML = " + md.msgBodyContainsHtml);
         }

         if (md.handleCidImages && md.msgBodyContainsHtml) {
             List<String> imgSrcCidUris = MailDataMsgBodyUtility.getImgSrcCidUris(md.getMessageBody());

             if (!imgSrcCidUris.isEmpty()) {
                 md.setImgSrcCidUris(imgSrcCidUris);
                 md.setMsgBodyContainsCidUris();
             }

             if (getLogger().isDebugEnabled()) {
                 getLogger().debug("##### msgBody contains CID URIs = " + md.msgBodyContainsCidUris);
                 getLogger().debug("##### CID URIs list is empty = " + md.getImgSrcCidUris().isEmpty());
             }
         }
         
         
         return md;
      }
      catch (Exception ex) {
         if (getLogger().isErrorEnabled())
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "multipartfail").getMessage(), ex);
         throw ex;
      }
   }

   /**
    * This method is called get text message body from multipart
    */
   public String getTextPart(MimeBodyPart mbp, String text) throws Exception
   {
      // Returns the text of the first text part found directly inside a multipart body part
      // without a disposition. Otherwise it returns the text argument unchanged. Nested multiparts
      // are visited, but their result does not change what is returned.
      try
      {
         if (mbp.getDisposition() == null && mbp.isMimeType("Multipart/*"))
         {
            MimeMultipart mp = (MimeMultipart) mbp.getContent();

            for (int i = 0; i < mp.getCount(); i++)
            {
               MimeBodyPart mbp1 = (MimeBodyPart) mp.getBodyPart(i);
               if (mbp1.isMimeType("Multipart/*"))
               {
                  getTextPart(mbp1, text);
               }
               else
                  if (mbp1.isMimeType("text/*"))
                  {
                     text = (String) mbp1.getContent();
                     return text;
                  }
            }
         }

         return text;
      }
      catch (Exception e)
      {
         throw e;
      }

   }

   /**
    * This method is to write email content to INBOUNDCOMM object.
    * @param MailData, md
    * @return MboRemote
    * @see: writeToDocInfoAndDocLinks
    */
   public MboRemote writeIntoInboundComm(MailData md, InboundCommCfgData cfgData, MboRemote inboundCommCfgMbo) throws Exception
   {
      // Passes a null message, so a failure while writing attachments cannot flag or delete any
      // mail.
      return writeIntoInboundComm(md, cfgData, inboundCommCfgMbo, null);
   }

   /**
    * This method performs two Functions 1. writes MailData to INBOUNDCOMM object. 2. writes attachment Mime part to
    * DOCLINKS and DOCINFO object
    *
    */
   public MboRemote writeIntoInboundComm(MailData md, InboundCommCfgData cfgData, MboRemote inboundCommCfgMbo, Message m) throws Exception
   {
      // Adds an INBOUNDCOMM row owned by the sender's user from the collected MailData. The status
      // is NEW or INVALID depending on subject length. Attachments are written next, then the
      // body, then the set is saved and the record is returned through
      // LSNRUtil.getInboundCommRecord. Failures send LSNRINBF and are rethrown.
      try {
         MboSetRemote inboundCommSet = MXServer.getMXServer().getMboSet("INBOUNDCOMM", md.getInbCommUserInfo());
         MboRemote inboundComm = inboundCommSet.add();

         inboundComm.setValue("SENDFROM", md.getFrom());

         // If "TO" address is null, set the row value to LSNR address of the config record
         String sendTo = md.getTo();
         // Mail without a To header is recorded as sent to the listener mailbox itself.
         if (sendTo == null)
            sendTo = cfgData.getEmailAddress();
         inboundComm.setValue("SENDTO", sendTo);
         inboundComm.setValue("CC", md.getCC());
         inboundComm.setValue("BCC", md.getBCC());
         inboundComm.setValue("PRIORITY", md.getPriority());
         inboundComm.setValue("RECEIVEDATE", md.getReceiveDate());
         inboundComm.setValue("SENDDATE", md.getSentDate());
         inboundComm.setValue("REPLYTO", md.getReplyTo());
         inboundComm.setValue("MAILID", md.getMailId());
         inboundComm.setValue("PERSONID", md.getPersonId());
         inboundComm.setValue("ACTION", md.getAction());
         inboundComm.setValue("OBJECTNAME", md.getObjectName());


         Date currentDate = MXServer.getMXServer().getDate();
         inboundComm.setValue("CREATEDATE", currentDate);
         inboundComm.setValue("CHANGEDATE", currentDate);
         inboundComm.setValue("STATUSDATE", currentDate);

         inboundComm.setValue("CHANGEBY", md.getInbCommUserInfo().getUserName());

         String status = null;

         // The subject must fit both the INBOUNDCOMM subject column and the SR description.
         // Free-form mail turns the subject into an SR description later.
         int srDescLength = 0;
         MboSetInfo msInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo("SR");
         if (msInfo != null) {
            MboValueInfo mvi = msInfo.getMboValueInfo("description");
            if (mvi != null) {
               srDescLength = mvi.getLength();
            }
         }

         int length = 0;
         MboSetInfo msInbInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo("INBOUNDCOMM");
         if (msInbInfo != null) {
            MboValueInfo mvin = msInbInfo.getMboValueInfo("subject");
            if (mvin != null) {
               length = mvin.getLength();
            }
         }

         // Example: with both lengths at 100, a 120-character subject makes the record INVALID
         // with the invsubject error, and 99 characters are stored. If a length could not be read
         // it stays 0, so any non-empty subject is marked INVALID.
         if (md.getSubject() != null && (md.getSubject().length() > length || md.getSubject().length() > srDescLength)) {
            status = ((Mbo)inboundComm).getTranslator().toExternalDefaultValue("EMAILSTATUS", "INVALID", inboundComm);
            String truncatedSubject = md.getSubject();

            //If subject's length is greater than permissible length of field in inbound comm then truncate subject to inbound comm's max length
            if (md.getSubject().length() > length) {
               truncatedSubject = md.getSubject().substring(0, length - 1);
            }
            inboundComm.setValue("SUBJECT", truncatedSubject);
            Object[] params ={ new Long(inboundComm.getUniqueIDValue()) };
            String errorStr = Resolver.getResolver().getMessage("emaillstner", "invsubject").getMessage(params);
            inboundComm.setValue("error", errorStr);
         } else {
            inboundComm.setValue("SUBJECT", md.getSubject());
            status = ((Mbo)inboundComm).getTranslator().toExternalDefaultValue("EMAILSTATUS", "NEW", inboundComm);
         }

         inboundComm.setValue("STATUS", status);
         inboundComm.setValue("EMAILADDRESS", cfgData.getEmailAddress());
         inboundComm.setValue("MAILSERVER", cfgData.getMailServerName());


         {
            // A non-numeric value throws NumberFormatException, which the outer catch reports as
            // LSNRINBF.
            String depthStr = MXServer.getMXServer().getProperty("mxe.listener.rfc822depth");
            if (depthStr != null && !depthStr.equals("")) {
               depth = new Integer(depthStr).intValue();
            }
         }
         try
         {
            // Top-level call: generated file names start with LSNR and document names with LS, at
            // nesting level 0.
            writeToDocInfoAndDocLinks(md, md.getInbCommUserInfo().getUserName(), inboundComm, "LSNR", "LS", true, 0);
         } catch(Exception e) {
            //change the status to ERROR, update the error column and attach the normal text message body
            String[] attrArray ={ "status", "error" };
            String[] keyArray ={ "ERROR", e.getMessage() };
            inboundComm = LSNRUtil.updateInboundComm(attrArray, keyArray, inboundComm);
            inboundComm.setValue("MSGBODY", md.getMessageBody());
            // The record is saved with ERROR and the plain body before the message is flagged, so
            // the failure is kept even though the exception is rethrown.
            inboundCommSet.save();

            if (cfgData.isEmailDeletion() && m!=null) {
               deleteMailAfterAgeThreshold(m, cfgData.getAgeThreshold(), cfgData.getAgeUOM(), cfgData.getEmailAddress());
            } else {
               if (m!=null)
                  m.setFlag(Flags.Flag.SEEN, true);
            }

            throw e;
         }
         // The body is set after the attachments because writeToDocInfoAndDocLinks appends
         // attachment markers to md's body and replaces cid: URIs in it.
         inboundComm.setValue("MSGBODY", md.getMessageBody());
         inboundCommSet.save();
         return LSNRUtil.getInboundCommRecord(inboundComm);

      } catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "inboundcommfail").getMessage(), e);
         }
         LSNRUtil.sendEmail(inboundCommCfgMbo, null, "LSNRINBF", md.getFrom(), md.getSubject(), md.getReceiveDate(), e);
         throw e;
      }

   }

   /**
    * Stores each qualifying body part as a DOCLINKS row with a DOCINFO row under the INBOUNDCOMM
    * record. Each stored part appends a bracketed marker to md's body. Nested messages that are
    * multipart are walked again at the next level, up to the instance depth. Files go either to
    * the default doc path or to the custom attachment storage. Failures are logged and rethrown.
    */
   public void writeToDocInfoAndDocLinks(MailData md, String inbCommUser, MboRemote inboundComm, String attFileName, String doclinkName, boolean msgFirstLevel, int msgLevel) throws Exception
   {
      try
      {
         Vector mbpVector = md.getBodyParts(); //for attachment

         // A null docStore means the file system under mxe.doclink.doctypes.defpath. Otherwise
         // bytes are buffered in memory and handed to createAttachment.
         AttachmentStorage docStore = OslcUtils.getCustomStorage();

         if (mbpVector != null)
         {
            // get doctype.defpath property from Maximo.properties
            String defaultPath = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.defpath");

            int length = mbpVector.size();

            String fileName;
            MboSetRemote docLinkSet = inboundComm.getMboSet("DOCLINKS");
            MboRemote docLink;

            int screenShotCount = 0;

            // msgLevel does not change inside the loop, so a call whose level is already above
            // depth writes nothing.
            for (int i = 0; i < length && msgLevel <= depth; i++)
            {
               String text = null;


               MimeBodyPart mbp = (MimeBodyPart) mbpVector.elementAt(i);

               //decode an encoded file name
               fileName = mbp.getFileName();
               if (fileName != null && fileName.trim().length() > 0) {
                  fileName = MimeUtility.decodeText(fileName);
               }
               // Spaces are removed and any directory part is cut off. For example, C:\tmp\my
               // file.pdf becomes myfile.pdf.
               fileName = CommonUtil.removeSpaces(fileName);
               if (fileName != null)
               {
                  int sepIndex = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
                  if (sepIndex >= 0)
                  {
                     fileName = fileName.substring(sepIndex + 1);
                  }
               }

               // an image part whose CID may be referenced from the HTML message body
               boolean isThisIsAnCidImage = mbp.isMimeType("image/*") && md.msgBodyContainsCidUris && md.handleCidImages;

               // Only images, message parts and named parts are stored; anything else in the
               // vector is skipped.
               if (mbp.isMimeType("image/*") || mbp.isMimeType("message/*") || (fileName != null && fileName.trim().length() != 0) )
               {
                  if (getLogger().isDebugEnabled())
                  {
                     getLogger().debug((new StringBuilder("writeToDocInfo ")).append(" subject: ").append(md.getSubject()).toString());
                  }
                  StringBuffer msg = new StringBuffer();

                  // Each stored part appends one marker to the body built so far, so two
                  // attachments give body, a newline with the first marker, then a newline with
                  // the second.
                  if (md.getMessageBody() != null)
                  {
                     msg.append((md.getMessageBody()));
                  }

                  boolean msgAtt = false;
                  String mailerStr = md.getMailer();
                  if (mbp.isMimeType("image/*"))
                  {
                     // Images and message parts share this counter, which numbers them in the
                     // imgattached marker text.
                     screenShotCount++;
                     if (fileName != null && fileName.trim().length() != 0)
                     {
                        //check file exists
                        if (docStore == null) {
                           fileName = getUniqueFileName(defaultPath, fileName);
                        } else {
                           fileName = docStore.getAttachmentQualifiedName(null, fileName.replaceAll("\\s", ""));
                        }
                     }
                     else
                     {
                        ContentType ct = new ContentType(mbp.getContentType());
                        String subType = ct.getSubType();
                        // Example: an unnamed PNG as part 0 of record 1234 becomes LSNR12340.png.
                        // With file-system storage, getUniqueFileName then adds the current
                        // milliseconds before the extension.
                        fileName = attFileName + inboundComm.getUniqueIDValue() + i + "." + subType;
                        //check file exists
                        if (docStore == null) {
                           fileName = getUniqueFileName(defaultPath, fileName);
                        } else {
                        fileName = docStore.getAttachmentQualifiedName(null, fileName.replaceAll("\\s", ""));
                        }
                     }
                     Object[] params ={ (new Integer(screenShotCount)).toString(), fileName };
                     text = Resolver.getResolver().getMessage("emaillstner", "imgattached").getMessage(params);

                  }
                  else if (mbp.isMimeType("message/*"))
                  {
                     msgAtt = true;

                     screenShotCount++;
                     if (fileName == null || fileName.trim().length() == 0)
                     {
                        String mailExt = null;
                        // Example: with the property set to eml, the unnamed part 2 at level 0 of
                        // record 1234 becomes LSNR123420.eml. Without the property there is no
                        // extension.
                        String subType = MXServer.getMXServer().getProperty("mxe.listener.rfc822extension");

                        if (subType != null && subType.trim().length() > 0)
                        {
                           mailExt = "." + subType;
                           fileName = attFileName + inboundComm.getUniqueIDValue() + i + msgLevel + mailExt;
                        }
                        else
                        {
                           fileName = attFileName + inboundComm.getUniqueIDValue() + i + msgLevel;
                        }

                        //check file exists
                        if (docStore == null) {
                           fileName = getUniqueFileName(defaultPath, fileName);
                        } else {
                           fileName = docStore.getAttachmentQualifiedName(null, fileName.replaceAll("\\s", ""));
                        }
                     }
                     else
                     {
                        //check file exists
                        if (docStore == null) {
                           fileName = getUniqueFileName(defaultPath, fileName);
                        } else {
                           fileName = docStore.getAttachmentQualifiedName(null, fileName.replaceAll("\\s", ""));
                        }
                     }
                     Object[] params ={ (new Integer(screenShotCount)).toString(), fileName };
                     text = Resolver.getResolver().getMessage("emaillstner", "imgattached").getMessage(params);

                  }
                  else
                  {
                     if (fileName != null)
                     {
                        int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
                        if (index >= 0)
                        {
                           fileName = fileName.substring(index + 1);
                        }
                     }

                     if (docStore == null) {
                     fileName = getUniqueFileName(defaultPath, fileName);
                     } else {
                        fileName = docStore.getAttachmentQualifiedName(null, fileName.replaceAll("\\s", ""));
                     }

                     Object[] params ={ fileName };
                     text = Resolver.getResolver().getMessage("emaillstner", "filetext").getMessage(params);
                  }

                  msg.append("\n[" + text + "]");
                  md.setMessageBody(msg.toString());

                  Object o = mbp.getContent();
                  // A part whose content is a parsed message and whose content type is not exactly
                  // message/rfc822 is handled here, and no doclink is made for the part itself.
                  // All other parts are streamed into a doclink below.
                  if (o != null && (o instanceof MimeMessage) && !(mbp.getContentType().equalsIgnoreCase("message/rfc822")))
                  {

                     MimeMessage mm = (MimeMessage) o;
                     // Only at the first level with file-system storage is the raw part written to
                     // a file. With custom storage, this branch stores nothing for the part
                     // itself.
                     if (msgFirstLevel)
                     {
                        if (docStore == null) {
                        OutputStream os = new BufferedOutputStream(new FileOutputStream(defaultPath + File.separator + fileName));
                        InputStream is = mbp.getInputStream();
                        int c;

                        while ((c = is.read()) != -1)
                           os.write(c);
                        os.close();
                     }

                     }
                     if (mm.isMimeType("multipart/*"))
                     {
                        Object mmcontent = mm.getContent();
                        MimeMultipart mp = (MimeMultipart) mmcontent;

                        Vector<Object> attchmentVector = new Vector<Object>();
                        MailData mmd = new MailData();
                        mmd = getMultipartPart(mp, mmd, attchmentVector);
                        // The nested message's parts go into a separate MailData, with LMSG and L
                        // name prefixes, one level deeper. Their markers go into that MailData,
                        // not this record's body.
                        writeToDocInfoAndDocLinks(mmd, inbCommUser, inboundComm, "LMSG", "L", false, msgLevel + 1);
                     }
                  }
                  else
                  {
						// The JVM-wide flag lets JavaMail read corrupt base64 without failing. The
						// old value is put back only after a successful write and only when there
						// was one; otherwise the flag stays true.
						String oldFlag = System.getProperty("mail.mime.base64.ignoreerrors");
						System.setProperty("mail.mime.base64.ignoreerrors", "true");

						if (getLogger().isDebugEnabled()) {
							getLogger().debug("*********writeToDocInfoAndDocLinks, base64 ignoreerrors was " + oldFlag);
							getLogger().debug("*********writeToDocInfoAndDocLinks, getContentType " + mbp.getContentType() + " encoding " + mbp.getEncoding());
                        }


                     boolean writeDocToFileSystem = false;

                     // With virus checking on, an infected part is not stored and gets no doclink,
                     // though its marker text is already in the body.
                     if (VirusChecker.isVirusCheckEnabled())
                        writeDocToFileSystem = !VirusChecker.isVirusFound(mbp);
                     else
                        writeDocToFileSystem = true;

                     if (writeDocToFileSystem) {

                              OutputStream os = null;
                              if (docStore==null) {
                              os = new BufferedOutputStream(new FileOutputStream(
                                 defaultPath + File.separator + fileName));
                              } else
                                 os = new ByteArrayOutputStream();

                         InputStream is = mbp.getInputStream();
                         int c;

                         while ((c = is.read()) != -1)
                            os.write(c);
                         os.close();

							if (oldFlag != null) {
								System.setProperty("mail.mime.base64.ignoreerrors", oldFlag);
							}

                        String document = "";
                        // Example: part 2 of record 1234 at level 0 gives LS1234X2; in a nested
                        // message at level 1 it gives L1234X21.
                        if (msgLevel == 0)
                           document = doclinkName + inboundComm.getUniqueIDValue() + "X" + i;
                        else
                           document = doclinkName + inboundComm.getUniqueIDValue() + "X" + i + msgLevel;

                        Date currentDate = MXServer.getMXServer().getDate();

                        docLink = docLinkSet.add();
                           if (docStore!=null) {
                              // The attachment is created in custom storage before the doclink
                              // row, with a content type guessed from the file extension.
                              docStore.createAttachment(fileName, ((ByteArrayOutputStream)os).toByteArray(), getContentTypeFrom(fileName));
                           }
                        // A missing property gives false, because Boolean.valueOf treats null as
                        // false.
                        boolean printAttachments = Boolean.valueOf(MXServer.getMXServer().getProperty("mxe.doclink.defaultPrintDocWithReport"));
                        docLink.setValue("DOCUMENT", document, 11L);
                        docLink.setValue("OWNERTABLE", "INBOUNDCOMM", 11L);
                        docLink.setValue("OWNERID", inboundComm.getUniqueIDValue(), 11L);
                        docLink.setValue("DOCTYPE", "Attachments", 11L);
                        docLink.setValue("GETLATESTVERSION", 1, 11L);
                        docLink.setValue("PRINTTHRULINK", printAttachments, 11L);
                        docLink.setValue("COPYLINKTOWO", 0, 11L);
                        docLink.setValue("CREATEDATE", currentDate, 11L);
                        docLink.setValue("CREATEBY", inbCommUser, 11L);
                        String urlType = ((Mbo)inboundComm).getTranslator().toExternalDefaultValue("URLTYPE", "FILE", docLink);
                        docLink.setValue("URLTYPE", urlType, 11L);
                        // For the file system the full path is stored; for custom storage, the
                        // qualified name that storage returned.
                        docLink.setValue("URLNAME", docStore == null ? defaultPath + File.separator + fileName : fileName, 11L);

                           // replace the CID URI in the message body with the web url of the attached image
                           if (isThisIsAnCidImage)
                           {
                              // Only images referenced by cid: from an HTML body get here. The
                              // body's cid: URI matching this part's Content-ID is replaced with
                              // the doclink's web URL.
                              String imageContentId = null;
                              String tmp = mbp.getContentID();
                              String dlImageUrl = CommonUtil.calcWebUrl(docLink);

                              if (getLogger().isDebugEnabled()) {
                                 getLogger().debug("############# dlImageUrl = " + dlImageUrl);
                              }
                              if (tmp!=null) {
                                 // Drops the first and last characters, so a Content-ID of <abc@x>
                                 // gives abc@x.
                                 imageContentId = tmp.substring(1, tmp.length()-1); //we want just the value between the <>
                                 if (getLogger().isDebugEnabled()) {
                                    getLogger().debug("##### imageContentId = "+imageContentId);
                                 }
                                 List<String> imgSrcCidUris = md.getImgSrcCidUris();
                                 if (dlImageUrl != null && MailDataMsgBodyUtility.imgSrcCidUriContainsBodyCid(imgSrcCidUris, imageContentId)) {
                                    md.setMessageBody(MailDataMsgBodyUtility.replaceSrcCidUriWithWebUrl(md.getMessageBody(), imageContentId, dlImageUrl));
                                 }
                              }
                           }


                        // The DOCINFO row is added through the doclink's relation, and its id is
                        // written back to the doclink's DOCINFOID.
                        MboSetRemote docInfoSet = docLink.getMboSet("DOCINFO");
                        MboRemote docInfo = docInfoSet.add();
                        docLink.setValue("DOCINFOID", docInfo.getUniqueIDValue(), 11L);

                        docInfo.setValue("DOCUMENT", document, 11L);
                        String description = Resolver.getResolver().getMessage("emaillstner", "emaildoc").getMessage();

                        // For attached messages, the sending mailer from X-Mailer is appended to
                        // the description after a dash.
                        if (msgAtt && (mailerStr != null && mailerStr.trim().length() > 0))
                           description = description + "-" + mailerStr;
                        docInfo.setValue("DESCRIPTION", description, 11L);

                        docInfo.setValue("CREATEDATE", currentDate, 11L);
                        docInfo.setValue("CREATEBY", inbCommUser, 11L);
                        docInfo.setValue("DOCTYPE", "Attachments", 11L);
                        docInfo.setValue("PRINTTHRULINKDFLT", printAttachments, 11L);
                        docInfo.setValue("USEDEFAULTFILEPATH", 1, 11L);
                        docInfo.setValue("SHOW", 1, 11L);
                        docInfo.setValue("URLTYPE", urlType, 11L); // use the value from doclink
                        docInfo.setValue("URLNAME", docStore == null ? defaultPath + File.separator + fileName : fileName, 11L);
                     }
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "docinfofail").getMessage(), e);
         }
         throw e;
      }
   }
   
   /**
    * Returns the cache's content type for the file name's extension, which is the cache default
    * when the extension is unknown.
    */
   public static String getContentTypeFrom(String fileName)
           throws RemoteException, MXException {
         FileExtensionCache feCache = FileExtensionCache.getInstance();
         String contentTypeOnUrlName = feCache.forFileName(fileName);
         if (!feCache.getDefaultContentType().equals(contentTypeOnUrlName)) {
           return contentTypeOnUrlName;
         }
         return feCache.getDefaultContentType();
       }

   /**
    * Splits off the extension at the last dot, unless the dot is the first character, then inserts
    * the current milliseconds before it. Example: report.pdf becomes report plus milliseconds plus
    * .pdf. It retries while a file with that name exists; it does not create the file.
    */
   String getUniqueFileName(String directory, String fileName) throws Exception
   {
      String extension = "";
      if (fileName != null)
      {
         int index = fileName.lastIndexOf(".");
         if (index > 0)
         {
            extension = fileName.substring(index);
            fileName = fileName.substring(0, index);
         }
      }

      String uniqueFile = "";
      String uniqueFileName = "";
      File f;
      do
      {
         long timeInMillis = (new Date()).getTime();
         uniqueFileName = fileName + timeInMillis + extension;
         uniqueFile = directory + File.separator + uniqueFileName;
         f = new File(uniqueFile);
      }
      while (f.exists());

      return uniqueFileName;
   }

   /**
    * This method checks whether the mail is a new one and returns
    * boolean accordingly.
    * @param mailId, emailAddress, ui
    * @return boolean isNew
    */
   public boolean isNewMail(String mailId, String emailAddress, UserInfo ui) throws Exception
   {
      // A message is new when no INBOUNDCOMM row has this mail id and mailbox address. The check
      // uses a JDBC connection from the given user's connection key, and the connection is freed
      // in finally.
      boolean isNew = false;

      Connection txncon = null;
      PreparedStatement stmt = null;
      String select = "select inboundcommid from inboundcomm where mailid= ? and emailaddress=?";

      PreparedStatement stmtGetCollation = null;
      String sqlServerCollation = "";
      String selectMailIdCollation = "select collation_name from information_schema.columns where table_name = 'inboundcomm' and column_name='mailid'";

      try {
         txncon = MXServer.getMXServer().getDBManager().getConnection(ui.getConnectionKey());
         // When the database product name contains MICROSOFT, the mail id is compared with a
         // case-sensitive collation. For example, SQL_Latin1_General_CP1_CI_AS becomes COLLATE
         // SQL_Latin1_General_CP1_CS_AS, so UIDs that differ only in case are told apart.
         if(txncon.getMetaData().getDatabaseProductName().indexOf("MICROSOFT") >=0) {
            stmtGetCollation = txncon.prepareStatement(selectMailIdCollation);
            stmtGetCollation.executeQuery();

            ResultSet rs = stmtGetCollation.getResultSet();

            // use the case sensitive collation for the mailid comparison
            while (rs.next())
            {
               String currentCollation = rs.getString("collation_name");

               if (currentCollation.contains("_CI_")) {
                  sqlServerCollation = "COLLATE " + currentCollation.replace("_CI_", "_CS_");
               }
            }
            select = "select inboundcommid from inboundcomm where mailid " + sqlServerCollation + " = ? and emailaddress=?";
            rs.close();
         }

         stmt = txncon.prepareStatement(select);

         stmt.setString(1, mailId);
         stmt.setString(2, emailAddress);

         stmt.executeQuery();
         if (!stmt.getResultSet().next())
         {
            isNew = true;
         }
      } catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "newmailcheckfail").getMessage(), e);
         }
         throw e;
      } finally {
         if (stmt!=null)
            stmt.close();
         if (txncon!=null)
            MXServer.getMXServer().getDBManager().freeConnection(ui.getConnectionKey());
      }
      return isNew;
   }

   /**
    * Same check as the JDBC variant, through a discardable INBOUNDCOMM set owned by runAsUserInfo
    * that is closed after use.
    */
   public boolean isNewMail(String mailId, String emailAddress) throws Exception
   {
      boolean isNew = false;

      try
      {
         MboSetRemote inboundCommSet = getMboSet("INBOUNDCOMM");
         inboundCommSet.setFlag(MboConstants.DISCARDABLE, true);
         String where = "mailid=:1 and emailaddress=:2";
         SqlFormat sqlFormat = new SqlFormat(where);
         sqlFormat.setObject(1, "INBOUNDCOMM", "MAILID", mailId);
         sqlFormat.setObject(2, "INBOUNDCOMM", "EMAILADDRESS", emailAddress);
         where = sqlFormat.format();
         inboundCommSet.setWhere(where);

         inboundCommSet.reset();

         if (inboundCommSet.isEmpty())
         {
            isNew = true;
         }

         inboundCommSet.close();

         return isNew;
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "newmailcheckfail").getMessage(), e);
         }
         throw e;
      }
   }

   /**
    * Matches the mail id across all mailboxes, so an id already stored for any address makes the
    * mail count as not new.
    */
   public boolean isNewMail(String mailId) throws Exception
   {
      boolean isNew = false;

      try
      {
         MboSetRemote inboundCommSet = getMboSet("INBOUNDCOMM");
         inboundCommSet.setFlag(MboConstants.DISCARDABLE, true);
         String where = "mailid=:1";
         SqlFormat sqlFormat = new SqlFormat(where);
         sqlFormat.setObject(1, "INBOUNDCOMM", "MAILID", mailId);
         where = sqlFormat.format();
         inboundCommSet.setWhere(where);

         inboundCommSet.reset();

         if (inboundCommSet.isEmpty())
         {
            isNew = true;
         }

         inboundCommSet.close();

         return isNew;
      }
      catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "newmailcheckfail").getMessage(), e);
         }
         throw e;
      }
   }

   /**
    * This method deletes old mails
    * @param m, age, emailAddress
    */
   public void deleteMailAfterAgeThreshold(Message m, int age, String ageUOM, String emailAddress) throws Exception
   {
      // Age 0 deletes at once. A blank unit keeps every other age from deleting anything.
      // Otherwise the message is flagged DELETED once the threshold has passed, and the expunge
      // happens when readMessagesFromMailServer closes the folder.
      try
      {
         if (age == 0)
         {
            m.setFlag(Flags.Flag.DELETED, true);
            return;
         }

         if (ageUOM == null || ageUOM.trim().length() == 0)
            return;

         // The threshold is counted from the message's sent date.
         Date receiveDate = m.getSentDate();
         Date currentDate = MXServer.getMXServer().getDate();

         Calendar c = Calendar.getInstance();
         c.setTime(receiveDate);

         // An unit other than the four listed adds nothing, so the message is deleted as soon as
         // the current time is past its sent date.
         if (ageUOM.equalsIgnoreCase("minutes"))
            c.add(Calendar.MINUTE, age);
         else
            if (ageUOM.equalsIgnoreCase("hours"))
               c.add(Calendar.HOUR_OF_DAY, age);
            else
               if (ageUOM.equalsIgnoreCase("days"))
                  c.add(Calendar.DATE, age);
               else
                  if (ageUOM.equalsIgnoreCase("months"))
                     c.add(Calendar.MONTH, age);

         // Example: age 2 in days for mail sent at 10:00 on the 1st; it is flagged only after
         // 10:00 on the 3rd, since the comparison is strictly greater.
         if (currentDate.getTime() > c.getTime().getTime())
         {
            m.setFlag(Flags.Flag.DELETED, true);
         }
      } catch (Exception e)
      {
         if (getLogger().isErrorEnabled())
         {
            Object[] params ={ emailAddress };
            getLogger().error(Resolver.getResolver().getMessage("emaillstner", "agethresholdfail").getMessage(params), e);
         }
         throw e;
      }

   }

   private String processRecipients(Address[] recipients) throws UnsupportedEncodingException, AddressException
   {

      StringBuffer sbRecipients = new StringBuffer();

      if (recipients != null)
      {
         int i = 0;
         for (i = 0; i < recipients.length; i++)
         {
            if (i != 0)
            {
               sbRecipients.append(',');
            }

            if (recipients[i] != null)
            {
               String tmp = recipients[i].toString();
               if (tmp != null)
               {
                  tmp = MimeUtility.decodeText(tmp);
                  try
                  {
                     InternetAddress add = null;
                     if (tmp != null && tmp.indexOf("\"") < 0 && tmp.indexOf(",") > -1)
                     {
                        add = new InternetAddress("\"" + tmp + "\"", false);
                     }
                     else
                     {
                        add = new InternetAddress(tmp, false);
                     }

                     add.validate();
                     String regularAddress = add.getAddress();

                     sbRecipients.append(regularAddress);
                  } catch (AddressException ae)
                  {
                     ae.printStackTrace();
                  }
               }
            }
         }
      }

      return sbRecipients.toString();
   }
   /**
    * Get Access Token via OAuth
    * @param tokenUrl The Token Url
    * @param clientId The Client Id
    * @param clientSecret The Client Secret
    * @param refreshToken The Refresh Token
    * @param grantType You should use "refresh_token"
    * @return A HashMap with at most 1 entry - the access token's value is the key, the Expiry Time in Seconds is the value.
    */
   public HashMap<String, Integer> getAccessToken(String tokenUrl, String clientId, String clientSecret, String refreshToken, String grantType) {

      // Posts a form-encoded refresh request to the token URL. On a 2xx or 3xx response it reads
      // access_token and expires_in from the JSON body. Any other status or any exception returns
      // an empty map, and the exception is only printed.
      HashMap<String, Integer> accessTokenHash = new HashMap<String, Integer>();
      String accessToken = null;
      int expiresIn = 0;

      String ENCODING = "UTF-8";
      // A LinkedHashMap keeps the parameters in insertion order in the request body.
      Map<String, String> tokenParams = new LinkedHashMap<String, String>();

      tokenParams.put("client_id", clientId);
      tokenParams.put("client_secret", clientSecret);
      tokenParams.put("grant_type", grantType);
      tokenParams.put("refresh_token", refreshToken);

      try {

         StringBuilder postData = new StringBuilder();
         for (Map.Entry<String, String> tp : tokenParams.entrySet()) {
            if (postData.length() != 0) postData.append('&');
            postData.append(URLEncoder.encode(tp.getKey(), ENCODING));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(tp.getValue()), ENCODING));
         }

         byte[] postDataBytes = postData.toString().getBytes(ENCODING);

         URL url = new URL(tokenUrl);
         HttpURLConnection con = (HttpURLConnection) url.openConnection();
         con.setDoOutput(true);
         con.setUseCaches(false);
         con.setRequestMethod("POST");
         con.getOutputStream().write(postDataBytes);

         int status = con.getResponseCode();
         InputStream is; BufferedReader br; StringBuffer sb; String line;

         if (status >= 200 && status < 400) {
            is = con.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            sb = new StringBuffer();
            String accTokenTmp = null;
            for (line = br.readLine(); line != null; line = br.readLine()) {
               sb.append(line);
            }

           JsonObject jo = new Gson().fromJson(sb.toString(), JsonObject.class);

            // Get access token
            JsonElement je1 = jo.get("access_token");
            // toString on a JSON string element includes the surrounding quotes, which are removed
            // below.
            accTokenTmp = je1.toString();

            // Strip away surrounding quotes from access token
            String first = accTokenTmp.substring(0,1);
            String last = accTokenTmp.substring(accTokenTmp.length()-1, accTokenTmp.length());
            if (first.equals("\"") && last.equals("\"")) {
               accessToken =  accTokenTmp.substring(1, accTokenTmp.length()-1);
            } else {
               accessToken =  accTokenTmp;
            }

            // Get expires_in
            JsonElement je2 = jo.get("expires_in");
            String expiresInStr = je2.toString();
            // expires_in must be a bare JSON number; a quoted value makes parseInt throw, and the
            // catch then returns an empty map.
            expiresIn = Integer.parseInt(expiresInStr);

            // The token is kept only when it is non-empty and its lifetime is positive.
            if(accessToken.length() > 0 && expiresIn > 0) {
               accessTokenHash.put(accessToken, expiresIn);
            }

            if(!accessTokenHash.isEmpty() && accessTokenHash.size() == 1) {
               return accessTokenHash;
            }
         }


      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return accessTokenHash;

   }

}
