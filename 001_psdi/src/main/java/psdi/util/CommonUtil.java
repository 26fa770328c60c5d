/*
 * Static helpers shared across the server code, grouped by task: turning comma strings, vectors
 * and arrays into lists, SQL literals and IN clauses; combining dates and assigning task ids from
 * maxvar seed and interval values; and collecting email or SMS targets. For the last,
 * getGroupPeople resolves a person group to a PERSON set, which getEmailsOfPersonSet or
 * getSMSPhonesOfPersonSet then walk row by row. calcWebUrl builds a browser-ready document URL by
 * URL type and then percent-encodes the path after the host through calEncodedValue, while
 * EncodeDocLink does the same through EncodeFilePath. Other helpers log in with WebSphere admin
 * properties and run config-service queries as that subject to find the deployment manager URL or
 * HTTP ports, or read the WebLogic listen port by reflection. The class keeps no mutable state;
 * its only fields are two constant maxvar names.
 */
package psdi.util;

import com.ibm.icu.util.ULocale;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.AttachmentStorage;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import psdi.app.doclink.Docinfo;
import psdi.app.doclink.Doclinks;
import psdi.app.doclink.DoclinksRemote;
import psdi.app.person.PersonSetRemote;
import psdi.app.persongroup.PersonGroupRemote;
import psdi.common.commlog.CommLogDoc;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.server.MXServerRemote;
import psdi.server.MaxVarServiceRemote;
import psdi.util.logging.FixedLoggers;

/**
 * Implementing FixedLoggers is what makes MAXIMOLOGGER available unqualified to the WebSphere and
 * port-lookup methods below; every member of the class is static.
 */
public class CommonUtil  implements FixedLoggers
{
	/**
	 * Maxvar name read by both isRepairFacilityEnabled overloads; the MboRemote overload also
	 * hands it to getOrgSiteForMaxvar so the mbo resolves the org or site key under which the
	 * variable is read.
	 */
	private static final String REPAIR_FACILITY_MAXVAR = "WOENABLEREPFAC";
	/**
	 * Maxvar name used the same way by both isBypassSiteMismatchWarningEnabled overloads.
	 */
	private static final String BYPASS_SITE_MISMATCH_WARNING_MAXVAR = "WONOREPFACWARNING";
	   /**
	    * Copies each element, cast to String, into a new array in the same order. An empty vector
	    * yields null rather than a zero-length array, which is why getEmailsOfPersonSet returns
	    * null when nobody has an address. Every element must be a String, or the cast throws
	    * ClassCastException.
	    */
	   public static String[] vectorToStringArray(Vector vector)
	    {
	    	// Get size of vector and create a string array of that size
		int size = vector.size();
		
		if( size == 0 ){
		
			return( null );
		}
		String [] strArray = new String[size];
		
		// loop over the vector
		int i= 0;
		for (i=0; i<size; i++){
		
			// copy vector entry to string
			strArray[i] = new String((String) vector.get(i));
		}
		
		// return the string array
		return( strArray );

	}
	
      /**
     * Parses a String that has tokens separated by comma and inserts the tokens into a Vector.  
     * The function removes any null tokens from the vector (example :- blah,,,blah).  
     * If the passed in string is null, null will be returned.
     * @param tokens the string that needs to be tokenized. This string may be delimited by ",". 
     * @return vector a Vector representing the token strings.
     */
    public static Vector<String> commaSepStringToVector(String tokens)
    {
        // Delegates with toUpper false, so the case of each token is kept.
        return commaSepStringToVector(tokens, false);
    }

     /**
     * Parses a String that has tokens separated by comma and inserts the tokens into a Vector.  
     * The function removes any null tokens from the vector (example :- blah,,,blah).  
     * If the passed in string is null, null will be returned.
     * @param tokens the string that needs to be tokenized. This string may be delimited by ",". 
     * @param toUpper Whether to convert all elements in the StringTokenizer to upper case
     * @return the Vector representing the token strings.
     */
    public static Vector<String> commaSepStringToVector(String tokens, boolean toUpper)
    {
        // Both null and empty input give null, but a string of only commas such as ",,," gives an
        // empty vector, because StringTokenizer never returns empty tokens. Tokens are not
        // trimmed, so "a, b" yields "a" and " b".
        if (tokens == null || tokens.equals(""))
            return null;
        Vector<String> vector = new Vector<String>();
        StringTokenizer strTok = new StringTokenizer(tokens, ",");
        while(strTok.hasMoreTokens())
        {
        	// toUpperCase() is called without a locale, so it follows the JVM default locale.
        	if (toUpper)
        		vector.add(strTok.nextToken().toUpperCase());
          	else
        		vector.add(strTok.nextToken());
        }
        return vector;
    }
    /*
   	Combines the date part of date with the time part of time.
   	If time and date is null returns a null value.
   	*/
   	public static Date getCombineDateTime(Date date,Date time)
   	{
   	    // In the combined case, year, month and day come from date, and hour, minute and second
   	    // come from time, read in the JVM default time zone, with milliseconds zeroed. For
   	    // example, day D at 08:00:00.500 combined with 14:30:45.250 gives day D at 14:30:45.000.
   	    // When only one argument is given, it comes back as a new Date with its milliseconds kept,
   	    // so only the combined case truncates.
   	    Date combinedDT = null;
   	    Calendar combinecal= Calendar.getInstance();
   		if(date==null && time == null) //if time and date is null,return null
   			return combinedDT;
   		else if(date!=null&&time==null) //if time is null,return date
   		{  
   			combinecal.setTime(date);
   			combinedDT=combinecal.getTime();
   		}
   		else if(date==null&&time!=null)// if date is null, return time
   		{  
   			combinecal.setTime(time);
   			combinedDT=combinecal.getTime();
   		}
   		else   //else combine date and time and return the combined date 
   		{
   			Calendar datecal= Calendar.getInstance();
   			Calendar timecal= Calendar.getInstance();
   			datecal.setTime(date);
   			timecal.setTime(time);
   			// This six-field set leaves the millisecond field as getInstance() filled it from the
   			// current clock, which is why the next line clears it.
   			combinecal.set(datecal.get(Calendar.YEAR),datecal.get(Calendar.MONTH),datecal.get(Calendar.DAY_OF_MONTH),timecal.get(Calendar.HOUR_OF_DAY),timecal.get(Calendar.MINUTE),timecal.get(Calendar.SECOND));
   			combinecal.set(Calendar.MILLISECOND,0);
   		    combinedDT = combinecal.getTime();
   		}
   	    return combinedDT;
   	}
   	
   	/*
    	 Function to assign Taskid to an operationid
   	*/
    public static int getNextTaskID(int maxTask, String seedName, String intervalName, String siteOrOrg)
        throws psdi.util.MXException, java.rmi.RemoteException
    {
        // Reads the seed and interval maxvars for siteOrOrg and moves maxTask to the next value of
        // the sequence seed, seed+interval, and so on. With seed 10 and interval 10, maxTask 5
        // gives 10, maxTask 25 gives 25 - 5 + 10 = 30, and maxTask 30 gives 30 - 0 + 10 = 40, so
        // an id already on the sequence moves one full interval on.
        MXServer mxServer = MXServer.getMXServer();
        MaxVarServiceRemote maxVars = (MaxVarServiceRemote)mxServer.lookup("MAXVARS");
        int taskSeed = maxVars.getInt(seedName, siteOrOrg);
        int taskInterval = maxVars.getInt(intervalName, siteOrOrg);

        int nextTask;
        if(maxTask < taskSeed){
            nextTask = taskSeed;
        }
        else {
            // (maxTask - taskSeed) % taskInterval is how far maxTask sits past the last sequence
            // value at or below it; subtracting that lands on the value and adding one interval
            // gives the next.
            nextTask = maxTask - (maxTask-taskSeed)%taskInterval + taskInterval;
        }
        return nextTask;
    }
    
    /*
     *  Returns null if the person is not notified by email or has no primary email
     */
    public static String getEmailOfPerson(psdi.mbo.MboRemote person)
            throws psdi.util.MXException, java.rmi.RemoteException
            {
    			// A person qualifies when isEmail accepts USERNOTFTYPE, which also covers a null
    			// type or one the translator does not map. The address is taken from the first row
    			// of the PRIMARYEMAIL relationship.
    			if ((person != null) && isEmail(person.getString("USERNOTFTYPE")))
    			{
    				psdi.mbo.MboSetRemote emailSet = person.getMboSet("PRIMARYEMAIL");
    
    				if (emailSet != null)
    				{
    					// The null check covers a relationship with no rows, which falls through
    					// to the final null return.
    					psdi.mbo.MboRemote email = emailSet.getMbo(0);
    
    					if (email != null)
    						return email.getString("emailaddress"); 
    				}   					
    			}
    			
            return null;
    	}

    /**
     *  Returns an empty set when no person is found
     */
    public static PersonSetRemote getGroupPeople(PersonGroupRemote group, MboRemote mbo, boolean isBroadcast)
        throws MXException, RemoteException
    {
        // Passes treatNoCalAsAvailable as true to the four-argument form.
        return getGroupPeople(group, mbo, isBroadcast, true);
    }

    /**
     *  Returns an empty set when no person is found
     */
    public static PersonSetRemote getGroupPeople(PersonGroupRemote group, MboRemote mbo, boolean isBroadcast, boolean treatNoCalAsAvailable)
        throws MXException, RemoteException
    {
        // In broadcast mode, returns the people the group offers for broadcast in the mbo's org
        // and site. Otherwise, returns a one-row PERSON set holding the group's responsible person
        // as of the server's current date. When the group is null or nobody is found, the result
        // is a PERSON set restricted by 1=2, which matches no row, so callers can iterate without
        // a null check. mbo must be non-null on every path, since the empty set uses its user
        // info.
        MboRemote person = null;

        if (group != null)
        {
            if (isBroadcast)
            {
                String[] siteOrg = new String[2];
    
                // When the mbo's set has site/org type SYSTEM, site and org are read straight from
                // its siteid and orgid attributes. Each empty catch leaves its slot null if the
                // attribute cannot be read, and the broadcast lookup then runs with that value
                // null.
                if (mbo.getThisMboSet().getMboSetInfo().getSiteOrgType() == MboConstants.SYSTEM)
                {
                    try
                    {
                        // get the siteid and orgid for email broadcasting
                        siteOrg[0] = mbo.getString("siteid");
                    }
                    catch (java.lang.Throwable t1)
                    {
                    }
        
                    try
                    {
                        siteOrg[1] = mbo.getString("orgid");
                    }
                    catch (java.lang.Throwable t1)
                    {
                    }
                }
                else
                {
                    // Index 0 holds the site and index 1 the org, as filled above.
                    siteOrg = mbo.getSiteOrg();
                }
                // The broadcast lookup takes its arguments org first, then site. A null result
                // falls through to the empty set at the end.
                PersonSetRemote personset1 = group.getAvailablePersonforBroadcast(siteOrg[1], siteOrg[0]);
            
                if (personset1 != null)
                {
                    return personset1;
                }
            }
            else
            {
                String[] siteOrg = mbo.getSiteOrg();
                // The responsible person is resolved against the server's current date, using the
                // org and site of mbo.
                person = group.getCurrentResponsiblePerson(MXServer.getMXServer().getDate(), siteOrg[1], siteOrg[0], treatNoCalAsAvailable);
                if (person != null)
                {
                    // The single person row is wrapped in a PERSON set filtered on its own
                    // personid, giving the caller the same set type as the broadcast path.
                    SqlFormat sqf = new SqlFormat(person, "personid = :personid"); 
                    return (PersonSetRemote) person.getMboSet("$GETPERSON", "PERSON", sqf.format());
                }
            }
        }
        // Shared fallback for every not-found path: the condition 1=2 is false for all rows, so
        // the set is empty but usable.
        PersonSetRemote psr = (PersonSetRemote) MXServer.getMXServer().getMboSet("PERSON",mbo.getUserInfo());
        psr.setWhere("1=2");

       return psr;
		
        }
    
    /**
     * Email addresses of the people getGroupPeople returns with treatNoCalAsAvailable true. The
     * result is null rather than an empty array when none of them has an address.
     */
    public static String[] getEmailsOfPersonGroup(PersonGroupRemote personGroup, MboRemote mbo, boolean broadcast)
    		throws MXException, RemoteException
    {
        PersonSetRemote personSet = getGroupPeople(personGroup, mbo, broadcast);
        return getEmailsOfPersonSet(personSet);
    }
    
    /**
     * Walks the set by index until getMbo returns null, skipping people without an address.
     * Duplicate addresses are kept. A null personSet, or one with no addresses, gives null through
     * vectorToStringArray.
     */
    public static String[] getEmailsOfPersonSet(PersonSetRemote personSet)
    		throws MXException, RemoteException    		
    {
        Vector<String> vector = new Vector<String>();
        int xx = 0;
        MboRemote person = null;
        
        while ((personSet != null) && 
        	   (person = personSet.getMbo(xx++)) != null)
        	   {
                String email = getEmailOfPerson(person);
                if(email != null) vector.add(email);
        	   }
        
        return vectorToStringArray(vector);
    		
    	}
    
    /**
     * Same walk as getEmailsOfPersonSet, but SMS numbers go into a HashSet, so duplicate numbers
     * collapse and order is lost. It returns an empty set, never null, including when personSet is
     * null.
     */
    public static HashSet<String> getSMSPhonesOfPersonSet(PersonSetRemote personSet)
    		throws MXException, RemoteException    		
    {
    	HashSet<String> toSMS = new HashSet();
    	String primarySMS = null;
        int xx = 0;
        MboRemote person = null;
        while ((personSet != null) && 
        	   (person = personSet.getMbo(xx++)) != null)
        	   {                		
        		primarySMS = getSMSNumOfPerson(person);        		
        		if(primarySMS != null)
        			toSMS.add(primarySMS);
        	   }
    	
    	return toSMS;
    }
        
    /**
     * Returns primarysms only when isSMS accepts the person's notification type; unlike the email
     * path, a null or unmapped type is rejected.
     */
    public static String getSMSNumOfPerson(MboRemote person)
    throws MXException, RemoteException        
    {
    	if ((person != null) && isSMS(person.getString("USERNOTFTYPE")))
		{
			return person.getString("primarysms");
		}
    		
    	return null;
    }
    
    
    
    /**
     * Joins the values as single-quoted SQL literals separated by commas, so {"A", "O'B"} gives
     * 'A','O''B'; null or empty input gives an empty string. Each element must be non-null,
     * because sqlQuote calls toString on it. The equals("") test is true only before the first
     * element, since any quoted value is at least two characters long.
     */
    public static String csvStringFromArray(Object[] values)
	{
		if (values == null || values.length == 0)
			return "";
		String csvString = "";
		for (int i = 0; i < values.length; i++)
		{
			if (csvString.equals(""))
				csvString = sqlQuote(values[i]);
			else
				csvString = csvString + "," + sqlQuote(values[i]);
		}
		return csvString;
	}
    
    /**
     * Wraps the same literals in parentheses for an IN list, e.g. ('A','B'). Empty input gives ""
     * rather than "()", so a caller must check before appending it after IN.
     */
    public static String inClauseFromArray(Object[] values)
   	{
   		if (values == null || values.length == 0)
   			return "";
   		
   		StringBuilder csvString = new StringBuilder("(");
   		for (int i = 0; i < values.length; i++)
   		{
   			if (i == 0)
   				csvString.append(sqlQuote(values[i]));
   			else
   				csvString.append("," + sqlQuote(values[i]));
   		}
   		csvString.append(")");
   		return csvString.toString();
   	}
       
    /**
     * Set form of inClauseFromArray. The order of the literals follows the set's iteration order,
     * which a HashSet does not define.
     */
    public static String inClauseFromSet(Set values)
   	{
   		if (values == null || values.size() == 0)
   			return "";
   		
   		StringBuilder csvString = new StringBuilder("(");
   		int i = 0;
   		for (Object value : values)
   		{
   			if (i == 0)
   				csvString.append(sqlQuote(value));
   			else
   				csvString.append("," + sqlQuote(value));
   			i++;
   		}
   		csvString.append(")");
   		return csvString.toString();
   	}

    /**
     * Doubles each single quote so the value stays one SQL string literal: O'B becomes 'O''B'.
     */
    private static String sqlQuote(Object value)
    {
    	return "'" + value.toString().replace("'", "''") + "'";
    }
   	
    /**
     * Returns a encoded weburl for given doclinks mbo.
     * @param doc Doclinks mbo
     * @return encoded weburl
     * @throws RemoteException
     * @throws MXException
     */
    public static String calcWebUrl(MboRemote doc) throws RemoteException, MXException
    {
        // Same as the two-argument form with no owning record, so DMSFactory receives null for
        // doclinkMbo.
        return calcWebUrl(doc, null);
    }


    /**
     * @param doc
     * @param doclinkMbo can be work order mbo or invoice mbo etc
     * @return Encoded weburl
     * @throws RemoteException
     * @throws MXException
     */
    public static String calcWebUrl(MboRemote doc, MboRemote doclinkMbo) throws RemoteException, MXException
    {
        // Only Doclinks, Docinfo and CommLogDoc records are accepted. The internal URL type then
        // selects the source: FILE asks LinkedDocumentInfo for a mapped URL, WWW uses urlname, and
        // DMS asks DMSFactory using the first DMSAPISETTING row. FILE and DMS fall back to urlname
        // when no URL comes back. A null or any other URL type leaves weburl null, and null is
        // returned.
        if (!(doc instanceof Doclinks) && !(doc instanceof Docinfo) && !(doc instanceof CommLogDoc))
        {
        	// The noDMSMbo message gets an empty value here, whereas the DMS branch below passes
        	// the record's dmsname.
        	Object[] params = {""};
            throw new MXApplicationException("doclink", "noDMSMbo", params);
        }

        String weburl=null;	
        String urltype=null;
        
        // Get the translator
        Translate tr = MXServer.getMXServer().getMaximoDD().getTranslator();
        // Get the translated value of the url type
        if (doc instanceof CommLogDoc) {
            urltype = ((CommLogDoc)doc).getURLType();
        } else {
			// The stored urltype is translated to its internal URLTYPE value, so the FILE, WWW and
			// DMS comparisons below match whichever synonym is stored.
			urltype = tr.toInternalString("URLTYPE", doc.getString("urltype"));
        }
        if (urltype != null && urltype.equalsIgnoreCase("FILE"))
        {
            String temp = LinkedDocumentInfo.getDocumentURL(doc.getString("urlname"));
            if (temp != null)
            {
                weburl = temp;
            } else
            {
                weburl = doc.getString("urlname");
            }
		} else if (urltype != null && urltype.equalsIgnoreCase("WWW"))
        {
            weburl = doc.getString("urlname");
		   //if there is no protocol, add '//' so that http is appended to the url in the UI
			if(!weburl.startsWith("http://") && !weburl.startsWith("https://") && !weburl.startsWith("ftp://"))
				weburl = "//" + weburl;
		} else if (urltype != null && urltype.equalsIgnoreCase("DMS"))
        {
            MboSetRemote dmsSet = null;
            if (doc instanceof DoclinksRemote) {
                dmsSet = doc.getMboSet("DMSAPISETTING");
            } else {
                dmsSet = doc.getMboSet("DMSAPISETTING");
            }
        // An empty DMSAPISETTING set ends the call with the noDMSMbo message, naming the record's
        // dmsname.
        if(dmsSet.isEmpty()) {
				Object[] params = {doc.getString("dmsname")};
                throw new MXApplicationException("doclink", "noDMSMbo", params);
			}
            String temp = DMSFactory.getDocumentURL(dmsSet.getMbo(0), doc, doclinkMbo);
            if (temp != null) {
                weburl = temp;
            } else
            {
				weburl = doc.getString("urlname");
			}
		}
		// This method must return a web acceptable format of URL. So this change is required irrespective of file or non file type.	
		if (urltype != null && urltype.equalsIgnoreCase("FILE"))
		{
			if (weburl != null && weburl.startsWith("http://"))
			{
				String prefix = "http://";
				String temp = replaceString(weburl, "\\", "/" );			
				temp  = temp.substring(7);
				int slashIndex = temp.indexOf("/");
				if(slashIndex != -1)
				{
					prefix = prefix + temp.substring(0,slashIndex +1 );
					temp = temp.substring(slashIndex +1 );
					temp = calEncodedValue(temp);			
					weburl = prefix + temp ;					
				}	   	
			} else if (weburl != null && weburl.startsWith("https://"))
			{
				// Same steps as the http case, with an eight-character scheme.
				String prefix = "https://";
				String temp = replaceString(weburl, "\\", "/" );			
				temp  = temp.substring(8);
				int slashIndex = temp.indexOf("/");
				if(slashIndex != -1)
				{
					prefix = prefix + temp.substring(0,slashIndex +1 );
					temp = temp.substring(slashIndex +1 );
					temp  = calEncodedValue(temp);
					weburl = prefix + temp ;		
				}	
			} else if (weburl != null && weburl.startsWith("\\\\"))
			{
				if (!weburl.startsWith("\\\\\\"))
				{
					weburl = "file:///"+ replaceString(weburl, "\\", "/" );
				}				
			}
				
		} else if (weburl != null && weburl.indexOf("\\") != -1)
		{
				// For types other than FILE, every backslash becomes a slash, so docs\a.pdf
				// becomes docs/a.pdf.
				weburl = replaceString(weburl, "\\", "/" );
		}
        return weburl;
    }


       /**
         * It will avoid auto-encoding by webserver.
         * @param 
         * @return encoded value to avoid autoencoding.
         */
        public static String calEncodedValue(String filepathvalue) {
		 // Encodes the part of a URL after the host according to the
		 // mxe.doclink.multilang.*.websphere properties; each flag is on only when its trimmed
		 // value equals true, ignoring case. If any of the AIX, Solaris, HP-UX or Linux flags is
		 // on, each slash-separated segment is URL-encoded with the JVM's file.encoding. If the
		 // Windows flag is on, % signs in the last segment become their encoded form. With no flag
		 // on, the path is returned unchanged.
		 Boolean isaixwas = false;
		 String aixwebsphere = "";
		 Boolean issolariswas = false;
		 String solariswebsphere = "";
			Boolean iswindowswas = false;
		 String windowswebsphere = "";
		 Boolean islinuxwas = false;
		 String linuxwebsphere = "";
			Boolean ishpuxwas = false;
		 String hpuxwebsphere = "";


		// The flags are set only after all five properties are read, so a failure while reading is
		// printed and leaves every flag false, letting the path pass through unencoded.
		try{
			  aixwebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.aix.websphere");
			  solariswebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.solaris.websphere");
			  windowswebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.windows.websphere");
			  linuxwebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.linux.websphere");
			  hpuxwebsphere = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.multilang.hpux.websphere");

			if (aixwebsphere != null)
				  isaixwas = aixwebsphere.trim().equalsIgnoreCase("true");
			if (solariswebsphere != null)
				  issolariswas = solariswebsphere.trim().equalsIgnoreCase("true");
			if (windowswebsphere != null)
				  iswindowswas = windowswebsphere.trim().equalsIgnoreCase("true");
			if (linuxwebsphere != null)
				 islinuxwas = linuxwebsphere.trim().equalsIgnoreCase("true");
			if (hpuxwebsphere != null)
				 ishpuxwas = hpuxwebsphere.trim().equalsIgnoreCase("true");

		}catch(Exception e){
			  e.printStackTrace();
		 }

			if (isaixwas || issolariswas || ishpuxwas || islinuxwas)
			{
				String encodedValue = "";
				// split drops trailing empty segments, so a trailing slash is lost: a/b/ comes
				// back as a/b. URLEncoder writes a space as +, so docs/a b.pdf becomes
				// docs/a+b.pdf.
				String[] values = filepathvalue.split("/");
				try
				{
					for(int i = 0 ; i<values.length ; i++)
					{
						encodedValue = encodedValue + URLEncoder.encode(values[i], System.getProperty("file.encoding")) + "/" ;
					}
					// Removes the slash appended after the last segment.
					encodedValue = encodedValue.substring(0, encodedValue.length() - 1);
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			filepathvalue = encodedValue;
		}

		// Only the text after the last slash is touched: docs/100%.txt becomes docs/100%25.txt,
		// while % signs in folder names stay. When both kinds of flag are on, this runs on the
		// already encoded value, so the % signs that encoding produced in the file name are
		// escaped again.
		if(iswindowswas)
		{
			int index = filepathvalue.lastIndexOf("/");
			String filename = filepathvalue.substring(index + 1);
			int indexp = filename.indexOf("%");
			if(indexp != -1)
			{
				try
				{
					// On Windows, encode % signs in the file name
					String encodedPercentSign = URLEncoder.encode("%", System.getProperty("file.encoding"));
					filename = filename.replace("%", encodedPercentSign);
					filepathvalue = filepathvalue.substring(0, index + 1) + filename;
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
			return filepathvalue;
		}

	  /**
	   * Unlike the calcWebUrl path, this uses EncodeFilePath (UTF-8, with spaces as %20) and reads
	   * no configuration. docpath must be non-null. Links with any other scheme, or with no slash
	   * after the host, come back unchanged.
	   */
	  public static String EncodeDocLink(String docpath){
	  /*
		 *  Encodes the path part of an http or https document link,
		 *  leaving the scheme and host unchanged.
		 */
		 if (docpath.startsWith("http://"))
		    {
		    	String prefix = "http://";
		    	String temp = replaceString(docpath, "\\", "/" );
		    	temp  = temp.substring(7);
		    	int slashIndex = temp.indexOf("/");
		    	if(slashIndex != -1)
		    	{
		    		prefix = prefix + temp.substring(0,slashIndex +1 );
		    		temp = temp.substring(slashIndex +1 );
		    		temp = EncodeFilePath(temp);			
		    		docpath = prefix + temp ;					
		    	}	   	
		    }else if (docpath.startsWith("https://")) {
		    	String prefix = "https://";
		    	String temp = replaceString(docpath, "\\", "/" );
		    	temp  = temp.substring(8);
		    	int slashIndex = temp.indexOf("/");
		    	if(slashIndex != -1)
		    	{
		    		prefix = prefix + temp.substring(0,slashIndex +1 );
		    		temp = temp.substring(slashIndex +1 );
		    		temp = EncodeFilePath(temp);
		    		docpath = prefix + temp ;		
		    	}	
		    }
			return docpath;
		}  
		
		/**
		 * Each segment is URL-encoded as UTF-8. For example, my docs/a b.pdf becomes
		 * my%20docs/a%20b.pdf. The already-encoded test is whether %25 appears in the result,
		 * which happens whenever the input held a literal %: a%20b.pdf encodes to a%2520b.pdf, so
		 * the input is returned as it was.
		 */
		public static String EncodeFilePath(String filepathvalue){
		/*
		 *  Encodes each folder and file name of the path, keeping the / separators.
		 *  Returns the original value if it already looks encoded.
		 */
		String origValue = filepathvalue;
		String encodedValue = "";
		String[] values = filepathvalue.split("/");
		String processValue = "";
		boolean isSpace = false;

		try
		{
			for(int i = 0 ; i<values.length ; i++)
			{
				processValue = values[i];
				isSpace = processValue.indexOf(" ") > -1;
				processValue = URLEncoder.encode(processValue, "utf-8") + "/" ;
				// The + replacement is limited to segments that had a space. A literal + in the
				// input was already encoded as %2B, so only the + signs that URLEncoder wrote for
				// spaces are changed.
				if (isSpace){
					processValue = replaceString(processValue, "+", "%20");
					processValue = replaceString(processValue, " ", "%20");
					
				}
				encodedValue = encodedValue + processValue;
			}
			// Drops the slash after the last segment. As in calEncodedValue, a trailing slash in
			// the input is not kept, because split discards the trailing empty segment.
			encodedValue = encodedValue.substring(0, encodedValue.length() - 1);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		filepathvalue = encodedValue;
		 if (filepathvalue.indexOf("%25") > -1){
			return origValue;
		 }
		 return filepathvalue;
		
	}

    /**
     * Replaces each occurrence of pattern from left to right. The search restarts just past the
     * inserted replacement, so text the replacement creates is never rescanned: replacing a
     * backslash with a slash in a\b\c gives a/b/c. If any argument is null, str is returned
     * unchanged.
     */
    private static String replaceString(String str, String pattern, String replacement)
    {
    	int i = -1;
    	int j = 0;
        if (str != null && replacement != null && pattern != null)
        {
            String t=null;
            while ((i = str.indexOf(pattern, j)) >= 0)
            {
                t = str.substring(0, i);
                t = t + replacement;
                t = t + str.substring(i + pattern.length());
                str = t;
                j = i + replacement.length();
            }
        }
        return str;
    }
    
    // Get the description of domain value
    public static String getDomainValDescription(String domainid, String maxvalue, MboRemote tktotal)
    		throws MXException, RemoteException 
    {
    	// Looks up the default SYNONYMDOMAIN row for domainid and maxvalue through tktotal and
    	// returns its description, cut to the length of tktotal's TOTAL attribute. With a TOTAL
    	// length of 10, a 14-character description keeps its first 10 characters. A matching row
    	// must exist, since the first row is read without a check.
    	MboSetRemote domainSet = null;
    	// The values are bound to the :1 and :2 placeholders through SqlFormat, described by
    	// SYNONYMDOMAIN's DOMAINID and MAXVALUE attributes, rather than concatenated into the
    	// clause.
    	SqlFormat sqf = new SqlFormat(tktotal, "Domainid=:1 and maxvalue=:2 and defaults=1");
		sqf.setObject(1, "SYNONYMDOMAIN", "DOMAINID", domainid);
		sqf.setObject(2, "SYNONYMDOMAIN", "MAXVALUE", maxvalue);
		domainSet = tktotal.getMboSet("$SYNONYMDOMAIN", "SYNONYMDOMAIN", sqf.format());
					
		String description = domainSet.getMbo(0).getString("description");
		int length = tktotal.getMboValueData("TOTAL").getLength();
	    
        // truncate to the length of the TOTAL attribute
        if (description.length() > length)
        {
            description = description.substring(0, length);
        }
        
        return description;
		
    }
    
    /**
     * Joins with commas and no quoting, so {"a","b"} gives a,b. An empty array gives "", and a
     * null element appears as the text null. list itself must be non-null.
     */
    public static String arrayToString(String []list)  {
        StringBuffer bf = new StringBuffer();
        for(int i =0;i<list.length;i++){
           if(i!=0)
              bf.append(",");
            bf.append(list[i]);
        }
        return bf.toString();
    }   
	
    /**
     * Copies an attachment within the same storage by reading the whole content of in into memory
     * and creating out. The content type is derived from the source name in, not from out.
     */
    public static void copyDocStoreFile(AttachmentStorage docStore,String in,String out) throws MXException, RemoteException {
        byte[] data = docStore.getAttachment(in);
        docStore.createAttachment(out, data, OslcUtils.getContentTypeFrom(in));        
    }
    
    /**
     * Streams in to out through a 1024-byte buffer; out is created or truncated. Any failure,
     * including a missing source, is rethrown as the system CopyFileFailed message with both
     * paths. Errors while closing are ignored.
     */
    public static void copyFile(String in,String out) throws MXException {
        FileInputStream fis  = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1){
                fos.write(buf, 0, i);
            }
        } catch (Exception e){
            throw new MXApplicationException("system","CopyFileFailed",new String[]{in,out},e);
        } finally {
            try {
                if (fis != null){
                    fis.close();
                }
                if (fos != null){
                    fos.close();
                }
            } catch (Exception e){

            }
        }
    }
    /**
     * Logs in through the WSLogin JAAS configuration with the WAS.AdminUserName and
     * WAS.AdminPassword properties; the admin lookups below run as the returned context's subject.
     * Because && binds tighter than ||, null is returned in exactly two cases: both properties
     * null, or both empty. Any other mix, such as a name with no password, still attempts login,
     * and a failed login throws from lc.login().
     */
    public static LoginContext getWASLoginContext() throws Exception {
    String username = MXServer.getMXServer().getProperty("WAS.AdminUserName", false);
    String password = MXServer.getMXServer().getProperty("WAS.AdminPassword", false);

    	//Added the logic to consider for the default properties value empty string - WASn.AdminPassword= WASn.AdminUserName=
    	if ((username == null && password == null) || (username!=null && username.equals("")) && (password!=null && password.equals("")))
    		return null;
    LoginContext lc = new LoginContext("WSLogin",
            new WSCallbackHandlerImpl(username, password));
    lc.login();
    return lc;
  }

    public static String getDeploymentMgrURL(){
        try {
            String appServerName = MXServer.getMXServer().getAppServerNameandVersion();
            if (appServerName.startsWith("Weblogic")) return null;  //not supported for weblogic

            LoginContext lc = getWASLoginContext();
    		if (lc  == null) return null;  //do not auto-discover when there is no Properity of WAS.Admin{User,Password} set on MXServer
    		
            Subject adminSubject = lc.getSubject();
    		PrivilegedAction adminAction = new PrivilegedAction() {
    			public Object run() {
    					try{
            		AdminService as = AdminServiceFactory.getAdminService();
            		AdminClient client =
                      as.getDeploymentManagerAdminClient();
            		ConfigService service = new ConfigServiceProxy(client);
                    Session session = new Session();
                    // The first DeploymentManager MBean's node key resolves that node's
                    // configuration object; the endpoints and the ServerIndex below are all read
                    // from it.
                    ObjectInstance oi = (ObjectInstance) client.queryMBeans(
                      new ObjectName("WebSphere:type=DeploymentManager,*"),
                      null).iterator().next();
                    String nodeName = "Node=" + oi.getObjectName().getKeyProperty("node");
                    ObjectName server = service.resolve(null, nodeName)[0];

                    ObjectName[] on = service.queryConfigObjects(session, server,
                      ConfigServiceHelper.createObjectName(null, "NamedEndPoint"),
                      null);

                    // find out if security is enabled, looking at the cell level
                    ObjectName cell = service.resolve(null, "Cell=" + oi.getObjectName().getKeyProperty("cell"))[0];
                    ObjectName sec = service.queryConfigObjects(session, cell,
                                                                ConfigServiceHelper.createObjectName(null, "Security"),
                                                                null)[0];
                    // Security is read from the first Security object of the cell named by the
                    // deployment manager MBean.
                    boolean isSecurityEnabled =  ((Boolean) service.getAttribute(session, sec, "enabled")).booleanValue();

                    // pick the admin endpoint that matches the security setting
                    String epName, URL_SCHEME=null, URL_PORT=null;
                    if (isSecurityEnabled) {
                        epName = "WC_adminhost_secure";
                        URL_SCHEME = "https";
                    } else {
                        epName = "WC_adminhost";
                        URL_SCHEME = "http";
                    }

                    // When several endpoints carry the chosen name, the port of the last one found
                    // is kept.
                    for(int i=0; i<on.length; i++){

                        if(service.getAttribute(session, on[i], "endPointName").equals(epName)){
                            AttributeList list = (AttributeList)
                        service.getAttribute(session, on[i], "endPoint");
                              for(int j=0; j<list.size(); j++){
                                Attribute att = (Attribute)list.get(j);
                                if(att.getName().equals("port")){
                                    URL_PORT= ((Integer)att.getValue()).toString();
                                }
                            }
                        }
                    }

                     // find out how host name known by server
                    ObjectName serverIndex =
                      service.queryConfigObjects(session, server,
                                                         ConfigServiceHelper.createObjectName(null, "ServerIndex"),
                                                         null)[0];
                    String URL_HOSTNAME =
                      (String)service.getAttribute(session, serverIndex, "hostName");
                    // A host name without a dot is treated as short. It is replaced by
                    // WAS.DeploymentManagerHostName only when that property starts with the short
                    // name plus a dot; for example, host1 with the property host1.domain yields
                    // host1.domain. Otherwise an exception carrying the commonutil01 message, or
                    // the built-in text, goes to the catch below and null is returned.
                    if ( URL_HOSTNAME.indexOf(".") == -1) {
                        String deployMgrURL = MXServer.getMXServer().getProperty("WAS.DeploymentManagerHostName" );
                        if ( deployMgrURL != null && deployMgrURL.startsWith( URL_HOSTNAME + "." )) {
                            URL_HOSTNAME = deployMgrURL;
                        } else {
                        	String msg_from_maxmessages = null;
                        	try {
                        		if (MXServer.getMXServer().getMaxMessageCache() != null)
                        			msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system", "commonutil01").getMessage();
                        	} catch (Exception e) {
                        		// Ignore
                        	} finally {
                                if(msg_from_maxmessages == null)
	                        	msg_from_maxmessages = "BMXAA6871E - Maximo property WAS.DeploymentManagerHostName has incorrect value.";
                        	}
                            throw new Exception(msg_from_maxmessages);
                        }
                    }

                    return (URL_SCHEME+"://"+URL_HOSTNAME+":"+URL_PORT);

                 } catch(Exception e) {
            // Failures inside the action are logged here and turned into null, so doAs returns
            // null rather than an error. The text comes from the commonutil02 message with the
            // exception message as its parameter; the literal text is used when the cache is
            // missing or the lookup fails.
            if( MAXIMOLOGGER.isErrorEnabled()) {
            	Object[] param_msg = {e.getMessage()};
            	String msg_from_maxmessages = null;
            	try {
            		if (MXServer.getMXServer().getMaxMessageCache() != null)
            			msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system", "commonutil02").getMessage(param_msg);
            	} catch (Exception e1) {
            		// Ignore
            	} finally {
                    if(msg_from_maxmessages == null)
                        msg_from_maxmessages = "BMXAA6872E - The following exception occurred: " + e.getMessage();
            	}
				MAXIMOLOGGER.error(msg_from_maxmessages,e);
            	}

                return null;
            }
       }
        };

        return (String)WSSubject.doAs (adminSubject, adminAction);
      } catch (Exception e) {

            // Reached for failures outside the action, such as the server-name lookup or the login
            // itself; logged the same way, and null is returned.
            if( MAXIMOLOGGER.isErrorEnabled()) {
            	Object[] param_msg = {e.getMessage()};
            	String msg_from_maxmessages = null;
            	try {
            		if (MXServer.getMXServer().getMaxMessageCache() != null)
            			msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system", "commonutil02").getMessage(param_msg);
            	} catch (Exception e1) {
            		// Ignore
            	} finally {
                    if(msg_from_maxmessages == null)
                    msg_from_maxmessages = "BMXAA6872E - The following exception occurred: " + e.getMessage();
            	}
				MAXIMOLOGGER.error(msg_from_maxmessages,e);
            	}
            return null;
      }
    }

    /**
     * Get list of configured ports that Server listens upon.
     * @return Ports separated by comma (,), null if they cannot be determined
     */
    public static String getAppServerPorts() {

        // The server type is chosen by the name prefix: a name starting with Weblogic uses the
        // reflective WebLogic lookup, and any other name is treated as WebSphere. Exceptions from
        // either path are logged at info level with the mboset10 message and give null.
        try {
            String appServerName = MXServer.getMXServer().getAppServerNameandVersion();
            if (appServerName.startsWith("Weblogic")) {
                return getWeblogicPorts();
            } else {
                return getWASPorts();
            }
        } catch (Exception e) {
            if (MAXIMOLOGGER.isInfoEnabled()) {
            	Object[] param_msg = {e.getMessage()};
            	String msg_from_maxmessages = null;
            	try {
            		if (MXServer.getMXServer().getMaxMessageCache() != null)
            			msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system", "mboset10").getMessage(param_msg);
            	} catch (Exception e1) {
            		// Ignore
            	} finally {
	                    if(msg_from_maxmessages == null)
    	            msg_from_maxmessages = "BMXAA6709I - Printing StackTrace: " + e.getMessage();
            	}
				MAXIMOLOGGER.info(msg_from_maxmessages, e);
            	}
            return null;
        }
    }

    /**
     * Get list of configured ports that WAS Server listens upon.
     * @return Ports separated by comma (,), null if no admin login is configured or the lookup fails
     * @throws Exception
     */
    public static String getWASPorts() throws Exception {
        // Unlike getDeploymentMgrURL, this locates the node through the first Server MBean. It
        // lists the ports of the WC_defaulthost and WC_defaulthost_secure endpoints in the order
        // the config service returns them, e.g. 9080,9443. A failed login still throws to the
        // caller, while failures inside the action are logged and give null. If no endpoint
        // matches, the result is an empty string.
        LoginContext lc = getWASLoginContext();
		if (lc  == null) return null;  //do not auto-discover when there is no Properity of WAS.Admin{User,Password} set on MXServer
		
        Subject adminSubject = lc.getSubject();
		PrivilegedAction adminAction = new PrivilegedAction() {
			public Object run() {
				StringBuffer ports = new StringBuffer();
					try{
                AdminService as = AdminServiceFactory.getAdminService();
                AdminClient client =   as.getDeploymentManagerAdminClient();
                      ConfigService service = new ConfigServiceProxy(client);
                Session session = new Session();
                      // use a server MBean to find the node
                      ObjectInstance oi = (ObjectInstance) client.queryMBeans(
                        new ObjectName("WebSphere:type=Server,*"),
                              null).iterator().next();
                      String nodeName = "Node=" + oi.getObjectName().getKeyProperty("node");
                      ObjectName server = service.resolve(null, nodeName)[0];

                      ObjectName[] on = service.queryConfigObjects(session, server,
                                                                   ConfigServiceHelper.createObjectName(null, "NamedEndPoint"),
                                                                   null);
                      for (int i=0; i<on.length; i++) {
                          String epName = (String) service.getAttribute(session, on[i], "endPointName");
                          if (epName.equals ("WC_defaulthost_secure") || epName.equals ("WC_defaulthost") ) {
                              AttributeList list = (AttributeList) service.getAttribute(session, on[i], "endPoint");
                              for(int j=0; j<list.size(); j++){
                                  Attribute att = (Attribute) list.get(j);
                                  if(att.getName().equals("port")){
                                      // The comma goes in only between ports, never before the
                                      // first.
                                      if (ports.length() > 0) ports.append(',');
                                      ports.append(((Integer)att.getValue()).toString());
                                  }
                              }
                          }
                      }

                    } catch(Exception e) {
                        if (MAXIMOLOGGER.isInfoEnabled()) {
                        	Object[] param_msg = {e.getMessage()};
 	                        String msg_from_maxmessages = null;
    	                    try {
            		            if (MXServer.getMXServer().getMaxMessageCache() != null)
                			            msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("system", "mboset10").getMessage(param_msg);
                        	} catch (Exception e1) {
 		                           // Ignore
    		                    } finally {
                                if(msg_from_maxmessages == null)
                				msg_from_maxmessages = "BMXAA6709I - Printing StackTrace: " + e.getMessage();
                        	}
					                MAXIMOLOGGER.info(msg_from_maxmessages,e);
	                    }
						return null;
				}
					
                return ports.toString();
            }
        };

        return (String)WSSubject.doAs (adminSubject, adminAction);
    }

    /**
     * Get the configured port that Weblogic Server listens upon.
     * @return the listen port
     * @throws Exception
     */
    private static String getWeblogicPorts() throws Exception {
        // WebLogic classes are reached by reflection, so this class loads where they are absent;
        // on such a server Class.forName throws, and getAppServerPorts turns that into null. The
        // local JVMID gives the server name, which keys the Server MBean in the runtime MBean
        // server found through JNDI. Only that server's single ListenPort is returned.
        Class<?> jvmidClass = Class.forName("weblogic.rjvm.JVMID");
        Method method      = jvmidClass.getMethod("localID", (Class[]) null);
        Object jvmid = method.invoke(null, (Object[]) null);
        Method method1     = jvmidClass.getMethod("getServerName", (Class[]) null);
        String serverName  = (String)method1.invoke(jvmid, (Object[]) null);
        InitialContext ctx = new InitialContext();
        MBeanServer server = (MBeanServer)ctx.lookup("java:comp/env/jmx/runtime");
        ObjectName objName = new ObjectName("com.bea:Name=" + serverName + ",Type=Server");
        return ((Integer) server.getAttribute(objName,"ListenPort")).toString();
    }
    
    /**
     * Removes every character StringTokenizer treats as a default delimiter (space, tab, newline,
     * carriage return, form feed) by concatenating the tokens: " a b\tc " gives abc. An empty or
     * all-whitespace string gives null, not an empty string.
     */
    public static String removeSpaces(String inStr) {
    if (inStr == null) return inStr;
    
    String outStr = null;
    StringTokenizer st = new StringTokenizer(inStr.trim());
    while (st.hasMoreTokens()) {
        if (outStr == null) {
            outStr = st.nextToken();
        } else {
            outStr += st.nextToken();
        }
    }
    
    return outStr;
}
    
    /**
     * Each run of carriage returns and line feeds becomes one space, so a\r\nb and a\n\nb both
     * give "a b"; tabs and spaces are kept.
     */
    public static String removeNewLines(String inStr) {
	if (inStr == null) return inStr;

	inStr = inStr.replaceAll("[\r\n]+", " ");
	return inStr;
}

	/**
	 * Lets the mbo resolve the org or site key for WOENABLEREPFAC, then delegates to the string
	 * form.
	 */
	public static boolean isRepairFacilityEnabled (MboRemote mbo, MXServerRemote mxServer) throws RemoteException, MXException
	{
		return isRepairFacilityEnabled(mbo.getOrgSiteForMaxvar(REPAIR_FACILITY_MAXVAR), mxServer);
	}
	
	/**
	 * A null mxServer falls back to the local MXServer singleton. The answer is the boolean value
	 * of the variable for orgSite from the MAXVARS service.
	 */
	public static boolean isRepairFacilityEnabled(String orgSite, MXServerRemote mxServer) throws RemoteException, MXException
	{
		if (mxServer == null)
			mxServer = MXServer.getMXServer();
			
		MaxVarServiceRemote maxVarServiceRemote = (MaxVarServiceRemote)mxServer.lookup("MAXVARS");
		return maxVarServiceRemote.getBoolean(REPAIR_FACILITY_MAXVAR, orgSite);
	}
	
	/**
	 * Lets the mbo resolve the org or site key for WONOREPFACWARNING, then delegates to the string
	 * form.
	 */
	public static boolean isBypassSiteMismatchWarningEnabled (MboRemote mbo, MXServerRemote mxServer) throws RemoteException, MXException
	{
		return isBypassSiteMismatchWarningEnabled(mbo.getOrgSiteForMaxvar(BYPASS_SITE_MISMATCH_WARNING_MAXVAR), mxServer);
	}
	
	/**
	 * Same lookup as isRepairFacilityEnabled, for the site-mismatch warning variable.
	 */
	public static boolean isBypassSiteMismatchWarningEnabled(String orgSite, MXServerRemote mxServer) throws RemoteException, MXException
	{
		if (mxServer == null)
			mxServer = MXServer.getMXServer();
			
		MaxVarServiceRemote maxVarServiceRemote = (MaxVarServiceRemote)mxServer.lookup("MAXVARS");
		return maxVarServiceRemote.getBoolean(BYPASS_SITE_MISMATCH_WARNING_MAXVAR, orgSite);
	}

	/**
	 * Formats date in the Islamic civil calendar; a null date means now. When both zones are
	 * given, the instant is shifted by the target offset minus the source offset at that instant,
	 * so a source offset of 0 and a target of +3 hours move it 3 hours later. The pattern is the
	 * MXFormat date and time patterns for l joined by a space, with the JDK SHORT pattern for l
	 * used for any missing part.
	 */
	public static String convertGregorianDateToIslamicString(Date date, java.util.TimeZone sourceTimeZone, 
															 TimeZone targetTimeZone, Locale l)
	{
		if (date == null)
			date = new Date();
		
		if ((sourceTimeZone != null) && (targetTimeZone != null))
		{
			long timeInMillis = date.getTime();
			date = new Date((long) (timeInMillis + targetTimeZone.getOffset(timeInMillis) - sourceTimeZone.getOffset(timeInMillis)));
		}
		
		String dateFormat = MXFormat.getDatePattern(l);
		String timeFormat = MXFormat.getTimePattern(l);
		if ((dateFormat == null) || dateFormat.equals(""))
		{
			dateFormat = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, l)).toPattern();
		}
		
		if ((timeFormat == null) || timeFormat.equals(""))
		{
			timeFormat = ((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT, l)).toPattern(); 
		}
		
		// The ICU locale carries only the islamic-civil calendar keyword, so l shapes the pattern
		// but not the locale of the formatter itself.
		com.ibm.icu.text.SimpleDateFormat df = 
			new com.ibm.icu.text.SimpleDateFormat(dateFormat + " " + timeFormat, new ULocale("@calendar=islamic-civil"));
		
		return df.format(date);
	}
	
	/**
	 * Defaults to true: a null type, or one that translates to null, still counts as email. Only a
	 * translated NOTFTYPE value other than EMAIL returns false.
	 */
	public static boolean isEmail(String notfType) throws RemoteException, MXException
	{
		boolean isEmail = true;
		
		if((notfType != null))
		{
			String internalNotfType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("NOTFTYPE", notfType);
			if((internalNotfType!=null) && !internalNotfType.equals("EMAIL"))
			{
				isEmail = false;
			}
		}	
		return isEmail;
	}

	/**
	 * The opposite default to isEmail: true only when notfType translates to the internal value
	 * SMS.
	 */
	public static boolean isSMS(String notfType) throws RemoteException, MXException
	{
		boolean isSMS = false;
		
		if(notfType != null)
		{
			String internalNotfType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("NOTFTYPE", notfType);
			if((internalNotfType!=null) && internalNotfType.equals("SMS"))
			{
				isSMS = true;
			}
		}
		return isSMS;
	}

	/**
	 * Reads the process environment, not server properties. Only MXE_USESQLSERVERSEQUENCE set to
	 * exactly 1 returns true; any other value, including true or a padded 1, returns false.
	 */
	public static boolean useSQLServerSequence()
	{
	  java.util.Map<String, String> env = System.getenv();
	  if (env.containsKey("MXE_USESQLSERVERSEQUENCE"))
         {
      	  String useSQLServerSequence = env.get("MXE_USESQLSERVERSEQUENCE");
      	  if(useSQLServerSequence!=null && useSQLServerSequence.equals("1"))
      	  {
      		  return true;
      	 
          }
         }
	  return false;
		
	}
	

}
