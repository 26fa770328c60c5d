/*
 * Holds one e-mail listener's settings: a caller fills it through the setters and the run reads it
 * through the getters. Nothing is checked or converted on the way in. Each getter returns exactly
 * what was last set, or the Java default (null, 0 or false) if its setter was never called.
 */
package psdi.common.emailstner;

import java.util.Date;

/**
 * The settings of an e-mail listener (its INBOUNDCOMMCFG row) as read for one run: the mailbox,
 * how to reach it, what to do with read mails and where errors go.
 */
public class InboundCommCfgData
{
   private String emailAddress;
   private String userName;
   /**
    * The boolean settings (active, startTls, emailDeletion, asyncFlag) stay false until their
    * setters run.
    */
   private boolean active;
   private String mailServerName;
   /**
    * Stays 0 until setPort is called; there is no range check, so any int is kept.
    */
   private int port;
   private boolean startTls;
   /**
    * Kept as the plain string passed to the setter; nothing here masks or encodes it.
    */
   private String emailPassword;
   private String protocol;
   private boolean emailDeletion;
   private String folder;
   private String objectKeyDel;
   /**
    * Only a name string is stored here, not a factory object.
    */
   private String connFactory;
   private String jmsQueue;
   private String adminEmail;
   /**
    * A bare int, 0 until set; ageUOM is set and read separately from it.
    */
   private int ageThreshold;
   private String ageUOM;
   private String wfProcess;
   /**
    * Read through getAsyncFlag rather than an is-prefixed getter, unlike the other booleans.
    */
   private boolean asyncFlag;
   private String oauthClientId;
   /**
    * The client id, secret and refresh token are kept as strings beside the token URL; this class
    * makes no token request itself and only holds the values.
    */
   private String oauthClientSecret;
   private String oauthRefreshToken;
   private String oauthTokenUrl;
   private String oauthAccessToken;
   private Date oauthAccessTokenExpDate;

   public String getEmailAddress()
   {
      return emailAddress;
   }

   public void setEmailAddress(String emailAddress)
   {
      this.emailAddress = emailAddress;
   }

   public String getUserName()
   {
      return userName;
   }

   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   public boolean isActive()
   {
      return active;
   }

   public void setActive(boolean active)
   {
      this.active = active;
   }

   public String getMailServerName()
   {
      return mailServerName;
   }

   public void setMailServerName(String mailServerName)
   {
      this.mailServerName = mailServerName;
   }

   public int getPort()
   {
      return port;
   }

   public void setPort(int port)
   {
      this.port = port;
   }

   public boolean isStartTls()
   {
      return startTls;
   }

   public void setStartTls(boolean startTls)
   {
      this.startTls = startTls;
   }

   public String getEmailPassword()
   {
      return emailPassword;
   }

   public void setEmailPassword(String emailPassword)
   {
      this.emailPassword = emailPassword;
   }

   public String getProtocol()
   {
      return protocol;
   }

   public void setProtocol(String protocol)
   {
      this.protocol = protocol;
   }

   public boolean isEmailDeletion()
   {
      return emailDeletion;
   }

   public void setEmailDeletion(boolean emailDeletion)
   {
      this.emailDeletion = emailDeletion;
   }

   public String getFolder()
   {
      return folder;
   }

   public void setFolder(String folder)
   {
      this.folder = folder;
   }

   public void setObjectKeyDel(String objectKeyDel)
   {
      this.objectKeyDel = objectKeyDel;
   }

   public String getConnFactory()
   {
      return connFactory;
   }

   public void setConnFactory(String connFactory)
   {
      this.connFactory = connFactory;
   }

   public String getJMSQueue()
   {
      return jmsQueue;
   }

   public void setJMSQueue(String jmsQueue)
   {
      this.jmsQueue = jmsQueue;
   }

   public String getAdminEmail()
   {
      return adminEmail;
   }

   public void setAdminEmail(String adminEmail)
   {
      this.adminEmail = adminEmail;
   }

   public int getAgeThreshold()
   {
      return ageThreshold;
   }

   public void setAgeThreshold(int ageThreshold)
   {
      this.ageThreshold = ageThreshold;
   }

   public String getAgeUOM()
   {
      return ageUOM;
   }

   public void setAgeUOM(String ageUOM)
   {
      this.ageUOM = ageUOM;
   }

   public void setWFProcess(String wfProcess)
   {
      this.wfProcess = wfProcess;
   }

   public boolean getAsyncFlag()
   {
      return asyncFlag;
   }

   public void setAsyncFlag(boolean asyncFlag)
   {
      this.asyncFlag = asyncFlag;
   }

   public String getOAuthClientId()
   {
      return oauthClientId;
   }

   public void setOAuthClientId(String oauthClientId)
   {
      this.oauthClientId = oauthClientId;
   }

   public String getOAuthClientSecret()
   {
      return oauthClientSecret;
   }

   public void setOAuthClientSecret(String oauthClientSecret)
   {
      this.oauthClientSecret = oauthClientSecret;
   }

   public String getOAuthRefreshToken()
   {
      return oauthRefreshToken;
   }

   public void setOAuthRefreshToken(String oauthRefreshToken)
   {
      this.oauthRefreshToken = oauthRefreshToken;
   }

   public String getOAuthTokenUrl()
   {
      return oauthTokenUrl;
   }

   public void setOAuthTokenUrl(String oauthTokenUrl)
   {
      this.oauthTokenUrl = oauthTokenUrl;
   }

   public String getOAuthAccessToken()
   {
      return oauthAccessToken;
   }

   /**
    * The token and its expiry date have separate setters and nothing here ties them together, so a
    * new token set alongside an old expiry date is kept as given.
    */
   public void setOAuthAccessToken(String oauthAccessToken)
   {
      this.oauthAccessToken = oauthAccessToken;
   }

   public Date getOAuthAccessTokenExpDate()
   {
      return oauthAccessTokenExpDate;
   }

   /**
    * The setter keeps the caller's Date object itself, so a later change to that Date shows
    * through the getter.
    */
   public void setOAuthAccessTokenExpDate(Date oauthAccessTokenExpDate)
   {
      this.oauthAccessTokenExpDate = oauthAccessTokenExpDate;
   }
}
