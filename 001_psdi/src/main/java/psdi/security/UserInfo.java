package psdi.security;

import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.ConversionUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.server.MXServerRemote;
import psdi.util.CalendarUtils;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * Holds the context of a user session: the login details together with the runtime
 * settings for language, calendar, locale and time zone.
 * <P>
 * The object is passed through the Mbo APIs in place of a user id, and each copy carries
 * a ConnectionKey that identifies the session it belongs to.
 */

public class UserInfo
    implements Cloneable, Serializable
{
    static final long serialVersionUID = -5664231148854392071L;

    UserLoginDetails loginDetails = null;
    private ConnectionKey connectionKey = null;
    private transient MXServerRemote serverRemote = null;

    // Unique identifier for an MXServer instance, created on first request if not set.
    private UUID serverGuid = null;

    // runtime settings that override the values from the login details
    String languageCode = null;
    String calType = null;
    private Locale locale = Locale.getDefault();
    private TimeZone timeZone = TimeZone.getDefault();
    private String startApp = null;
    private int leftNav = 0;

    private Object credential = null;
    private transient int clonedFromHashCode = 0;

    boolean interactive = false;

    private boolean forPreview = false;
    
	private boolean isLocalSession = false;
	
	private int tenantID = -1;
	
	private boolean restUser = false;
	
	public void setRestUser(boolean restUser) {
		this.restUser = restUser;
	}
	
	public boolean isRestUser() {
		return this.restUser;
	}

    UserInfo(final UserLoginDetails loginDetails)
    {
        this.loginDetails = loginDetails;
        this.connectionKey = new ConnectionKey(this);
    }

    /**
     * Gets the UserLoginDetails
     *
     * @return The UserLoginDetails value
     */
    public UserLoginDetails getUserLoginDetails()
    {
        return this.loginDetails;
    }

    /**
     * Gets the ConnectionKeys
     *
     * @return The ConnectionKey value
     */
    public ConnectionKey getConnectionKey()
    {
        return this.connectionKey;
    }

    /**
     * Gets the UserName
     *
     * @return The UserName value
     */
    public String getUserName()
    {
        return this.loginDetails.getUserName();
    }

    /**
     * Gets the UserIBMID
     *
     * @return The UserIBMID value
     */
   public String getIBMID()
   {
       return this.loginDetails.getIBMID();
   }
   
   /**
    * Gets the DefaultUserNotfType
    *
    * @return The DefaultUserNotfType value
    */
  public String getDefaultUserNotfType()
  {
      return this.loginDetails.getDefaultUserNotfType();
  }
  
  
  /**
   * Gets the UserIBMPass. The password is never exposed.
   *
   * @return Always null
   */
 public String getIBMPass()
 {
    
     return null;
 }


    /**
     * Gets the Personid
     *
     * @return The Personid value
     */
    public String getPersonId()
    {
        return this.loginDetails.getPersonId();
    }

    /**
     * Gets the DisplayName
     *
     * @return The DisplayName value
     */
    public String getDisplayName()
    {
        return this.loginDetails.getDisplayName();
    }

    /**
     * Gets the JobTitile
     *
     * @return The JobTitile value
     */
    public String getTitle()
    {
        return this.loginDetails.getTitle();
    }

    /**
     * Gets the original user name, without translation to EXTERNAL id.
     *
     * @return The UserName value
     */
    public String getLoginUserName()
    {
        return this.loginDetails.getLoginUserName();
    }

    /**
     * Sets the loginID.
     */
    void setLoginID(final String loginID)
    {
        this.loginDetails.setLoginID(loginID);
    }

    /**
     * Gets the loginID
     * 
     * @return  The loginID
     */
    public String getLoginID()
    {
        return this.loginDetails.getLoginID();
    }

    //*********************************************************************************************
    //User's email address
    /**
     * Sets user email address.
     *
     * @param email           Email address
     */
    public void setEmail(String email)
    {
       this.loginDetails.setEmail(email);
    }

    /**
     * Gets user email address.
     *
     * @return  Email address by string
     */
    public String getEmail()
    {
       return this.loginDetails.getEmail();
    }

    //*********************************************************************************************
    //User's phone number
    /**
     * Sets user phone number.
     *
     * @param phone           Phone number
     */
    public void setPhone(String phone)
    {
       this.loginDetails.setPhone(phone);
    }

    /**
     * Gets user phone number.
     *
     * @return  Phone number by string
     */
    public String getPhone()
    {
       return this.loginDetails.getPhone();
    }
    //*********************************************************************************************
    //Max sessionID
    /**
     * Sets max sessionID value
     *
     * @param maxsessionid    Max sessionID
     */
    public void setMaxSessionID(long maxsessionid)
    {
       this.loginDetails.setMaxSessionID(maxsessionid);
    }

    /**
     * Gets max sessionID value
     *
     * @return  Max sessionID by long integer
     */
    public long getMaxSessionID()
    {
       return this.loginDetails.getMaxSessionID();
    }

    /**
     * Sets the UserName
     *
     * @param s The UserName value
     */
    public void setUserName(final String s)
    {
        this.loginDetails.setUserName(s);
    }

    /**
     * Gets the maxvars.schemaowner for MBO generated queries, distinct from the login user name.
     *
     * @return The SchemaOwner value
     */
    public String getSchemaOwner()
    {
        return this.loginDetails.getSchemaOwner();
    }

    /**
     * Gets the Locale object
     *
     * @return The Locale value
     */
    public Locale getLocale()
    {
        return this.locale;
    }

    public ULocale getICULocale()
    {
        // The locale is combined with an ICU calendar keyword. For example, en_US with a calendar
        // class named "gregorian" gives "en_US@calendar=gregorian".
        return new ULocale(this.locale.toString() + "@calendar=" + CalendarUtils.getICUDateClass(this.getCaltype()));
    }

    /**
     * Sets the Locale object
     *
     * @param locale The new Locale value
     */
    public void setLocale(final Locale locale)
    {
        this.locale = locale;
    }

    /**
     * Sets the Locale object.
     *
     * @param   localeStr   String representation of a locale, ala 'en-US'.
     */
    public void setLocale(final String localeStr)
    {
        // Both '-' and '_' separate the parts, and tokens beyond the third are ignored. For
        // example, "en-US" gives language "en" and country "US", and an empty string gives a
        // locale with all fields empty.
        StringTokenizer stkzer = new StringTokenizer(localeStr, "-_");
        String language = "";
        String country = "";
        String variant = "";

        if (stkzer.hasMoreElements())
        {
            language = stkzer.nextToken();
        }
        if (stkzer.hasMoreElements())
        {
            country = stkzer.nextToken();
        }
        if (stkzer.hasMoreElements())
        {
            variant = stkzer.nextToken();
        }

        this.locale = new Locale(language, country, variant);
    }

    /**
     * Gets the TimeZone.
     *
     * @return The TimeZone value
     */
    public TimeZone getTimeZone()
    {
        return this.timeZone;
    }

    /**
     * Sets the all new TimeZone object.
     *
     * @param timeZone The TimeZone value
     */
    public void setTimeZone(final TimeZone timeZone)
    {
        this.timeZone = timeZone;
    }

    /**
     * Sets the TimeZone.
     *
     * @param   tzStr   Timezone string
     * @throws  MXException
     * @throws  RemoteException
     */
    public void setTimeZone(final String tzStr)
        throws MXException, RemoteException
    {
        this.timeZone = TimeZone.getTimeZone(tzStr);
        
        // An unrecognized id resolves to GMT; in that case look the value up in the TIMEZONE
        // synonym domain and build the time zone id from the record's description
        if(this.timeZone.getID().equals("GMT"))
        {                    
            MboSetRemote timezoneSet = null;
            try
            {
                timezoneSet = MXServer.getMXServer().getMboSet("synonymdomain", this);
                
                // The value is bound as a parameter rather than concatenated, so the caller's
                // string cannot change the where clause.
                SqlFormat sqf = new SqlFormat("domainid='TIMEZONE' and maxvalue=:1");
                sqf.setObject(1, "synonymdomain", "maxvalue", tzStr);          
                        
                timezoneSet.setWhere(sqf.format());
                timezoneSet.reset();
                
                if(! timezoneSet.isEmpty())
                {                
                    String desc = timezoneSet.getMbo(0).getString("description");
    
                    if(desc != null)
                    {
                        // The description is expected to hold a bracketed zone id followed by a
                        // DST marker: the text between the first character and the space before
                        // "DST" is taken and its spaces removed. A description with no "DST" gives
                        // indexOf -1, so substring throws StringIndexOutOfBoundsException.
                        char [] descChar = desc.substring(1, desc.indexOf("DST") - 1).toCharArray();
                        StringBuffer strBuf = new StringBuffer();
                        for(int i = 0; i < descChar.length; i++)
                        {
                            if(descChar[i] != ' ')
                            {    
                                strBuf.append(descChar[i]);
                            }
                        }   
                        // If the rebuilt id is still unknown, the zone stays GMT, with no error
                        // raised.
                        this.timeZone = TimeZone.getTimeZone(strBuf.toString());
                    }
                }                
            }
            finally
            {
                // The cleanup runs whether or not the lookup succeeds, so the mbo set is released
                // even when parsing the description throws.
                timezoneSet.cleanup();
            }            
        }                          
    }

    /**
     * Gets the user's base currency code.
     *
     * @return  The base currency code
     */
    public String getBaseCurrency()
    {
        return this.loginDetails.getBaseCurrency();
    }

    /**
     * Set calling server object
     *
     * @param server the calling server
     */
    public void setMXServer(final MXServerRemote server)
    {
        this.serverRemote = server;
    }

    void setServerGuid(final UUID guid)
    {
        this.serverGuid = guid;
    }

    public UUID getServerGuid()
    {
        // The GUID is created lazily and kept, so one instance reports the same id on every call
        // unless setServerGuid replaces it.
        if (this.serverGuid == null)
        {
            this.serverGuid = UUID.randomUUID();
        }
        return this.serverGuid;
    }

    /**
     * Gets the Calendar Type (runtime setting overrides DB based setting).
     *
     * @return The CalType value
     */
    public String getCaltype()
    {
        // An empty runtime value counts as unset, so setting "" restores the base calendar.
        if ((this.calType != null) && (this.calType.length() != 0))
        {
        	return this.calType;
        }
       return this.loginDetails.getBaseCalendar();
    }

    /**
     * Sets the Calendar Type (runtime setting overrides DB based setting).
     *
     * @param Cal The new CalType value
     */
    public void setCalType(final String Cal)
    {
        this.calType = Cal;
    }

    // base calendar from the login details, ignoring the runtime setting
    public String getBaseCaltype()
    {
        return this.loginDetails.getBaseCalendar();
    }


    /**
     * Gets the LangCode (runtime setting overrides DB based setting).
     *
     * @return The LangCode value
     */
    public String getLangCode()
    {
        // A missing runtime language falls back first to the user's default language and then to
        // the base language. The result is cached in languageCode, so later changes to the login
        // details are not picked up once a value is stored.
        if ((this.languageCode==null) || this.languageCode.equals("")){
                this.languageCode=getDefaultLang();
        }
        if ((this.languageCode==null) || this.languageCode.equals(""))
            this.languageCode=loginDetails.getBaseLang();
        return this.languageCode;
    }

    /**
     * Sets the language used for translations at runtime.
     *
     * @param langCode  Language code
     */
    public void setLangCode(final String langCode)
    {
        // Stored trimmed and upper-cased, so " en " becomes "EN". A null code throws
        // NullPointerException.
        this.languageCode = langCode.trim().toUpperCase();
    }

    /**
     * Sets the language.  String errors if language code not found
     * in language table.
     *
     * @param   langCode    Language code.
     * @param   server  Used to get language list
     *
     * @exception   MXException Server exception.
     * @exception   RemoteException Remote exception.
     */
    public void setLangCode(final String langCode, final MXServerRemote server)
        throws MXException, RemoteException
    {
        String[][] languageList = server.getLanguageList();

        for(int i = 0; i < languageList.length; i++)
        {
            // The match ignores case and surrounding spaces, so "en " is accepted when the list
            // holds "EN". Only the first column of each row is compared.
            if(langCode.trim().equalsIgnoreCase(languageList[i][0]))
            {
                setLangCode(langCode);
                return;
            }
        }

        // This is reached only when no enabled language matches, and the current language is left
        // unchanged.
        throw new MXSystemException("system", "LangDisabled", new String[]{langCode});
    }

    /**
     * Sets a flag that determines whether or not user interaction is possible (affects confirmation messages etc.)
     *
     * @param interactiveValue whether the session is interactive
     */
    public void setInteractive(boolean interactiveValue)
    {
        interactive = interactiveValue;
    }


    /**
     * Gets the flag that determines whether or not user interaction is possible (affects confirmation messages etc.)
     *
     * @return true if the user can interact with the mbo object.
     */
    public boolean isInteractive()
    {
    	// For REST users, an "interactive" property on the current integration context overrides
    	// the stored flag, where 1 means true and any other number means false. Without a context
    	// or the property, the stored flag is used.
    	if (restUser)
    	{    		
    		if (IntegrationContext.getCurrentContext() != null)
    		{
    			Integer intereactiveVal = IntegrationContext.getCurrentContext().getIntegerProperty("interactive");
    			if (intereactiveVal != null)
    			{
    				return (intereactiveVal.intValue() == 1);
    			}
    		}
    	}
    	return interactive;
    }

    /**
     * Gets the DefaultLang
     *
     * @return The DefaultLang value
     */
    public String getDefaultLang()
    {
        return this.loginDetails.getDefaultLang();
    }

    /**
     * Gets the locale string
     *
     * @return The string that can be decoded
     */
    public String getDefaultLocaleStr()
    {
        return this.loginDetails.getDefaultLocaleStr();
    }

    /**
     * Gets the timezone string
     *
     * @return The string that can be decoded
     */
    public String getDefaultTZStr()
    {
        return this.loginDetails.getDefaultTZStr();
    }

    /**
     * Sets the new set of login details
     */
    public void refreshLoginDetails(final UserLoginDetails newLoginDetails)
    {
        this.loginDetails = newLoginDetails;
    }

    /**
     * Gets the insertsite used for inserts.
     *
     * @return The InsertSite value
     */
    public String getInsertSite()
    {
        return this.loginDetails.getInsertSite();
    }

    /**
     * Method to explicitly set the insertsite for inserts by the current user
     * note that this also sets the default site
     *
     * @param siteID site id string
     *
     * @exception MXSystemException System Exception
     * @exception RemoteException Remote Exception
     */
    public void setInsertSite(final String siteID)
        throws RemoteException, MXSystemException
    {
        // A null site clears both the insert site and the default site, but the insert and default
        // organization are left as they were.
        if (siteID == null)
        {
            loginDetails.setInsertSite(null);
            loginDetails.setDefaultSite(null);
            return;
        }
        // serverRemote is transient and is set only through setMXServer, so a deserialized or
        // unset instance throws NullPointerException here for any non-null site.
        if (serverRemote.isValidSite(siteID))
        {
            String org;
            // The site is validated untrimmed but stored and looked up trimmed.
            String _siteid = siteID.trim();
            org = serverRemote.getOrganization(_siteid);
            loginDetails.setInsertSite(_siteid);
            loginDetails.setInsertOrg(org);
            loginDetails.setDefaultSite(_siteid);
            loginDetails.setDefaultOrg(org);
        }
        else
        {
            throw new MXSystemException("system", "invalidsite", new Object[]{siteID});
        }
    }


    /**
     * Gets whether the user normally runs with a screen reader. This can be used to drive how the UI is rendered by
     * the framework.
     *
     * @return The ScreenReader value
     */
    public boolean getScreenReader()
    {
        return this.loginDetails.getScreenReader();
    }

    /**
     * Gets the InactiveSites preference value
     *
     * @return The InactiveSites preference value
     */
    public boolean getInactiveSites()
    {
        return this.loginDetails.getInactiveSites();
    }


    /**
     * Copy/clone this user object to create a new instance based on the same user, with
     * a newly generated connection key.
     * <br> If the connection key is regenerated mbos associated with this connection
     * will not be matched with UserInfo objects based on the connection key. Do not
     * regenerate the connectionkey if you want mbos to have connection affinity.
     *
     * @return A copy of this UserInfo object with a new connection key
     *
     * @exception CloneNotSupportedException Clone Not Supported Exception
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // generate a new connection key by default
        return clone(false);
    }

    /**
     * Copy/clone this user object to create a new instance based on the same user.
     *
     * @param keepKey Boolean flag indicating whether to retain the connection key
     * used to link UserInfo objects, or mbos
     * @return Cloned copy of this UserInfo object
     *
     * @exception CloneNotSupportedException Clone Not Supported Exception
     */
    public Object clone(final boolean keepKey)
        throws CloneNotSupportedException
    {
        // Object.clone gives a shallow copy, so every reference field, including the connection
        // key and the credential, is shared with the original until it is replaced below.
        UserInfo copy = (UserInfo) super.clone();

        // need to recreate the loginDetails here because the login details are mutable
        copy.loginDetails = this.loginDetails.copy();
        // Recorded so that isClonedFrom can relate the copy to its source; the field is transient,
        // so a deserialized copy loses the link.
        copy.clonedFromHashCode = this.hashCode();

        if (!keepKey)
        {
            // A new key means mbos bound to the old key are not matched to this copy.
            copy.connectionKey = new ConnectionKey(copy);
        }
        else
        {
            // shared key: mark it with the current thread id
            copy.getConnectionKey().secondID = Thread.currentThread().getId();
        }

        // These assignments repeat values that super.clone already copied.
        copy.isLocalSession = this.isLocalSession;
        copy.tenantID = this.tenantID;

        return copy;
    }

    public Object getCredential()
    {
        return this.credential;
    }

    public void setCredential(final Object cert)
    {
        this.credential = cert;
        // The credential is mirrored into the connection key so that anything holding only the key
        // sees the same credential.
        this.connectionKey.setCredential(cert);
    }

    public boolean isClonedFrom(final UserInfo ui)
    {
        // Zero means the object was never cloned in this JVM. The check compares hash codes, so
        // two distinct objects with equal hashes would also match.
        if ((clonedFromHashCode == 0) || (clonedFromHashCode != ui.hashCode()))
        {
            return false;
        }
        return true;
    }

    /**
     * Set client host name.
     *
     * @param value   client host name.
     */
    void setClientHost(String value)
    {
        this.loginDetails.setClientHost(value);
    }

    /**
     * Get client host name.
     *
     * @return  client host name by string.
     */
    public String getClientHost()
    {
        return this.loginDetails.getClientHost();
    }

    /**
     * Set client IP address.
     *
     * @param value   client IP address.
     */
    void setClientAddr(String value)
    {
        this.loginDetails.setClientAddr(value);
    }

    /**
     * Get client IP address.
     *
     * @return  client IP address by string.
     */
    public String getClientAddr()
    {
        return this.loginDetails.getClientAddr();
    }

    /**
     *  Set preview mode
     *
     * @return the previous preview flag
     */
    public boolean setPreview(boolean flag)
    {
        // The previous value is returned so that a caller can restore it after a temporary switch.
        boolean old = forPreview;
        forPreview = flag;
        return old;
    }

    /**
     * Is preview mode on
     * @return true if in preview mode
     */
    public boolean isPreview()
    {
        return forPreview;
    }

    // Mark this session as a client local session
    public void setLocalSession(boolean isLocalSession)
    {
        this.isLocalSession = isLocalSession;
    }

    public boolean isLocalSession()
    {
        return this.isLocalSession;
    }

    public String getStartApp()
    {
        return this.startApp;
    }
    
    public void setStartApp(String startApp)
    {
        this.startApp = startApp;
    }
    
    public int getLeftNav()
    {
        return this.leftNav;
    }
    
    public void setLeftNav(int leftNav)
    {
        this.leftNav = leftNav;
    }

	public int getTenantID()
	{
		return tenantID;
	}
	
    /**
     * Sets the tenant id.
     * @param id the tenant id
     */
	void setTenantID(int id)
	{
		tenantID = id;
	}
	
	/**
	 * 
	 * Return true if this is the administrative tenant.
	 * 
	 * @return true if the tenant id is the administrative tenant's id
	 */
	public boolean isLandlord()
	{
		// Only tenant id 2 is the landlord. The default of -1 means no tenant was set.
		return tenantID == 2;
	}

    public long getSubscriptionId()
    {
        return loginDetails.getSubscriptionId();
    }

    public String getSubscriptionPartNumber()
    {
        return this.loginDetails.getSubscriptionPartNumber();
    }

    public long getSubscriberid()
    {
        return loginDetails.getSubscriberid();
    }

    public String getSeatid()
    {
        return loginDetails.getSeatid();
    }
    
    // lean output uses the plain name, otherwise the name is prefixed with "spi:"
    private static String getLeanFQAttribute(String name, boolean lean)
    {
        // For example, "email" becomes "spi:email" when lean is false.
        return lean ? name : "spi:" + name;
    }
    
    public void toJSON(JSONObject jsonObject, boolean lean) throws RemoteException, MXException
    {
    	jsonObject.put(getLeanFQAttribute("userName", lean), this.getUserName());
    	jsonObject.put(getLeanFQAttribute("defaultLanguage", lean), this.getDefaultLang());
    	jsonObject.put(getLeanFQAttribute("defaultLcale", lean), this.getDefaultLocaleStr());
    	jsonObject.put(getLeanFQAttribute("defaultTimeZone", lean), this.getDefaultTZStr());
    	jsonObject.put(getLeanFQAttribute("phone", lean), this.getPhone());
    	// The phone and email are written under two keys each, one of them always unprefixed, so
    	// readers of either name find the value.
    	jsonObject.put("primaryphone", this.getPhone());
    	jsonObject.put(getLeanFQAttribute("email", lean), this.getEmail());
    	jsonObject.put("primaryemail", this.getEmail());
    	jsonObject.put(getLeanFQAttribute("insertSite", lean), this.getInsertSite());
    	jsonObject.put(getLeanFQAttribute("canUseInactiveSites", lean), this.getInactiveSites());
    	jsonObject.put(getLeanFQAttribute("isLocalSession", lean), this.isLocalSession());
    	jsonObject.put(getLeanFQAttribute("calendarType", lean), this.getCaltype());
    	jsonObject.put(getLeanFQAttribute("loginID", lean), this.getLoginID());
    	jsonObject.put("loginUserName", this.getLoginUserName());    	
    	jsonObject.put("ibmId", this.getIBMID());    	
    	jsonObject.put("personId", this.getPersonId());  
    	jsonObject.put("personid", this.getPersonId());    	
    	jsonObject.put("displayName", this.getDisplayName());
    	jsonObject.put("title", this.getTitle());
    	jsonObject.put("displayname", this.getDisplayName());
    	jsonObject.put("baseCurrency", this.getBaseCurrency());
    	jsonObject.put("baseLang", this.getUserLoginDetails().getBaseLang());
    	jsonObject.put("baseCalendar", this.getUserLoginDetails().getBaseCalendar());
    	jsonObject.put("queryWithSite", this.getUserLoginDetails().getQueryWithSite());
    	jsonObject.put("inactiveSites", this.getUserLoginDetails().getInactiveSites());
    	jsonObject.put("defaultSite", this.getUserLoginDetails().getDefaultSite());
    	jsonObject.put("defaultSiteDescription", this.getUserLoginDetails().getDefaultSiteDescription());
    	jsonObject.put("defaultOrg", this.getUserLoginDetails().getDefaultOrg());
    	jsonObject.put("insertOrg", this.getUserLoginDetails().getInsertOrg());
    	jsonObject.put("insertItemSet", this.getUserLoginDetails().getInsertItemSet());
    	jsonObject.put("insertCompanySet", this.getUserLoginDetails().getInsertCompanySet());    	
    	jsonObject.put("defaultStoreroom", this.getUserLoginDetails().getDefaultStoreroom());
    	jsonObject.put("defaultStoreroomSite", this.getUserLoginDetails().getDefStoreroomSite());
    	jsonObject.put("defaultRepairFacility", this.getUserLoginDetails().getDefaultRepairFacility());
    	jsonObject.put("defaultRepairSite", this.getUserLoginDetails().getDefaultRepairFacilitySite());
    	jsonObject.put("firstname",this.getUserLoginDetails().getFirstName());
    	jsonObject.put("lastname",this.getUserLoginDetails().getLastName());
    	jsonObject.put("customername",this.getUserLoginDetails().getCustomerName());
    	jsonObject.put("city",this.getUserLoginDetails().getCity());
    	jsonObject.put("postalcode",this.getUserLoginDetails().getPostalcode());
    	jsonObject.put("country",this.getUserLoginDetails().getCountry());
    	jsonObject.put("stateprovince",this.getUserLoginDetails().getStateprovince());   	    	

        
    	// without an explicit start app, use the group start app when there is exactly one
    	String defaultApplication = this.getStartApp();
    	if (defaultApplication == null || defaultApplication.length() == 0)
		{	
    	
			SecurityServiceRemote ss = (SecurityServiceRemote) MXServer.getMXServer().lookup("SECURITY");
			HashSet groupStartApps = ss.getProfile(this).getGroupStartApps();
			// With zero or several group start apps, none is chosen and the value stays null or
			// empty.
			if (groupStartApps.size() == 1)
			{
				defaultApplication = (String) groupStartApps.iterator().next();
			}
		}    	    	
    	jsonObject.put("defaultApplication", defaultApplication);
    	
    	if (MXServer.isMTEnabled())
    	{
    		jsonObject.put("isLandlord", this.isLandlord());
    	}    
    	
        if (MXServer.isBotcInstalled())
        {
        	jsonObject.put("subscriptionid", this.getUserLoginDetails().getSubscriptionId());
        	jsonObject.put("subscriberid", this.getUserLoginDetails().getSubscriberid());
        	jsonObject.put("seatid", this.getUserLoginDetails().getSeatid());
        	jsonObject.put("partnum", this.getUserLoginDetails().getSubscriptionPartNumber());        
        }    	    	    	    	     	    	
     	    
        // properties retrieved using MXFormat
    	jsonObject.put("displayyes", MXFormat.getDisplayYesValue(this.getLocale()));
        jsonObject.put("displayno", MXFormat.getDisplayNoValue(this.getLocale()));
        jsonObject.put("datetimeformat", MXFormat.getDateTimePattern(this.getLocale()));
        jsonObject.put("dateformat", MXFormat.getDatePattern(this.getLocale()));
        jsonObject.put("timeformat", MXFormat.getDisplayTimePattern(this.getLocale()));
        jsonObject.put("langcode",this.getLangCode());
        
        // In multi-tenant mode the key is tenant context plus "/" plus login id, which keeps equal
        // login ids in different tenants from sharing a cache entry.
        jsonObject.put("apicachekey",
                (MXServer.isMTEnabled() ? MXServer.getTenantContext() + "/" + this.getLoginID() : this.getLoginID()));

        if (MXServer.isBotcInstalled())
        {
            TenantRegCache cache = (TenantRegCache) MXServer.getMXServer().getFromMaximoCache("TENANTREG");
            String tenantCode = cache.getTenantCode(this);
            // A null tenant code throws NullPointerException here.
            jsonObject.put("demouser", tenantCode.equalsIgnoreCase(MicUtil.getProperty("mxe.demotenantcode")));
        }
        
    	MboSetRemote userSet = MXServer.getMXServer().getMboSet("MAXUSER",this);
    	// Exact match keeps the user id query from also matching ids that merely start with it.
    	userSet.setQbeExactMatch(true);
    	userSet.setQbe("userid",this.getUserName());
    	    	    	
    	MboRemote userMbo = userSet.moveFirst();
    	
    	String laborCode = null;
    	String craftLaborCode = null;
    	String craft= null;        
        String skilllevel = null;
        String shiptoaddresscode = null;
        String shiptoaddress = null;
        String billtoaddresscode = null;
        String billtoaddress =  null;
        String location = null;
        String locationDesc = null;
        Date logoutAttemptDate = null;
    	String logoutAttemptDateLoc = null;
    	    	
    	if(userMbo != null)
    	{
    		  	    		
    		MboSetRemote personSet = userMbo.getMboSet("PERSON");
    		MboRemote personMbo = personSet.moveFirst();
    		    		
    		if(personMbo != null)
    		{
    			jsonObject.put("personuid", personMbo.getUniqueIDValue());
    			laborCode = personMbo.getString("labor.laborcode");
    			if(laborCode != null && !laborCode.isEmpty()) {
    				MboSetRemote laborcraftrateSet = personMbo.getMboSet("labor.laborcraftratedefault");  
    				// Only the first default craft rate is used, and getMbo(0) gives null when the
    				// set is empty.
    				MboRemote laborcraftrate = laborcraftrateSet.getMbo(0);
    				if(laborcraftrate != null) {
    					craftLaborCode = laborcraftrate.getString("laborcode");
    					craft= laborcraftrate.getString("craft.description");        
        				skilllevel = laborcraftrate.getString("craftskill.description"); 
    				}    				
    			}
    			location = personMbo.getString("location.location");            
            	locationDesc = personMbo.getString("location.description");
            	shiptoaddresscode = personMbo.getString("shiptoaddress.addresscode");
            	shiptoaddress = personMbo.getString("shiptoaddress.description");
            	billtoaddresscode = personMbo.getString("billtoaddress.addresscode");
            	billtoaddress =  personMbo.getString("billtoaddress.description");
    		}
    		
    		logoutAttemptDate = userMbo.getDate("logouttracking.attemptdate");
        	logoutAttemptDateLoc = userMbo.getString("logouttracking.attemptdate");
    	}    	      	 
    	   	       
    	userSet.cleanup();
    	JSONObject locationJo = new JSONObject();
        // The nested objects are always present, empty when there is no data, so clients can read
        // them without null checks.
        jsonObject.put("location", locationJo);
    	if(location != null && !location.isEmpty()) 
    	{    		
    		locationJo.put("location", location);
        	locationJo.put("description", locationDesc);
    	}     	
        
        JSONObject addressJo = new JSONObject();
        jsonObject.put("address", addressJo);
        if(shiptoaddresscode != null && !shiptoaddresscode.isEmpty()) 
    	{
    		addressJo.put("shiptoaddresscode",shiptoaddresscode);
        	addressJo.put("shiptoaddress",shiptoaddress);
    	}    	
    	if(billtoaddresscode != null && !billtoaddresscode.isEmpty()) 
    	{
    		addressJo.put("billtoaddresscode",  billtoaddresscode);
        	addressJo.put("billtoaddress",billtoaddress);
    	}                	 
    	
    	JSONObject laborJo = new JSONObject();
        jsonObject.put("labor", laborJo);
        JSONObject laborCarftJo = new JSONObject();
        laborJo.put("laborcraftrate", laborCarftJo);
        if (laborCode != null && !laborCode.isEmpty()) {
        	laborJo.put("laborcode", laborCode);
        	// Craft details are written only when there is a labor code and a default craft rate
        	// was found.
        	if (craftLaborCode != null && !craftLaborCode.isEmpty()) {
        		laborCarftJo.put("laborcode", craftLaborCode);
        		laborCarftJo.put("craft", craft);
        		laborCarftJo.put("skilllevel", skilllevel);
        	}        	
        }        	        
    	
    	JSONObject userJo = new JSONObject();;
        jsonObject.put("user", userJo);
        JSONObject trackingJo = new JSONObject();;
        userJo.put("logouttracking", trackingJo);
    	if(logoutAttemptDate != null) 
    	{
    		// The raw date is converted to an interchange string, while the localized form below
    		// comes from the mbo's own string formatting.
    		trackingJo.put("attemptdate",  ConversionUtil.dateToString(logoutAttemptDate));
    		trackingJo.put("attemptdate_localized", logoutAttemptDateLoc); // display format of the user's locale
    	}    	
    }
    
}
