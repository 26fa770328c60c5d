/*
 * Caches attribute presentation data per language and per object, read from the maxattribute set
 * through the system application service. The cache maps a language code to a map of upper-case
 * object names, each holding an InternalPresentation that is filled attribute by attribute in
 * loadAttrs. init must run first to create the map and read whether multiple languages are
 * supported. Objects are loaded lazily on first lookup in getMboValueInfoStatic. reload() rebuilds
 * everything into a copy and swaps it in under the instance lock, while reload(String) drops or
 * refreshes single languages or objects in place.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.server.MXServer;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.FixedLoggers;

/**
 * Local Cache to store the Maxattribute data
 */
public class MaximoMLDD implements MaximoCache, FixedLoggers 
{
	/**
	 * Null until init runs, so every other method depends on init having been called.
	 */
	private HashMap <String, HashMap <String, InternalPresentation>> entireCache = null;
	
    /**
     * When false, getLangCache ignores the language code and serves whichever language map is
     * present.
     */
    private boolean mlSupported = false;
    
    MaxVarServiceRemote maxVarService;
    
  
    public MaximoMLDD () { 
    }

    public void init() throws MXException {

    	// Created before the remote lookup, so the map exists even when init throws.
    	entireCache = new HashMap (8);
    	
        try
        {
            maxVarService = (MaxVarServiceRemote) MXServer.getMXServer().lookup("MAXVARS");               
            mlSupported = maxVarService.getBoolean("MLSUPPORTED", "");
                        
        } catch(RemoteException remoteException) {
    		throw new MXApplicationException("system", "remoteexception");		                	        	
        }  
    }    

   
      // reloads the entire cache.. i.e. reloads the dd -- potentialy very expensive
      @Override
      public void reload() throws MXException {
    	  // to minimize the contention, load into the
    	  // copy first and then replace the object
    	  try{
    		// Built off to the side so readers keep using the old cache until the single swap
    		// below.
    		HashMap <String, HashMap <String, InternalPresentation>> entireCacheCopy = new HashMap (8);
    		
        	UserInfo systemUserInfo;

            systemUserInfo = MXServer.getMXServer().getSystemUserInfo();
                       
            maxVarService = (MaxVarServiceRemote) MXServer.getMXServer().lookup("MAXVARS");  
            
            String baseLangCode = maxVarService.getString("BASELANGUAGE", "");      
            
            // Without a base language the copy stays empty, and the swap leaves the cache empty;
            // later lookups then load objects lazily.
            if (baseLangCode != null && !baseLangCode.equals(""))   {       	
                loadCopy(entireCacheCopy, systemUserInfo);
            }  
            
            // The swap takes the same lock as reload(String) and getMboValueInfoStatic, so those
            // never see a half-replaced map. The clear empties the old maps that any earlier
            // getLangCache caller may still hold.
            synchronized(this){
            	entireCache.clear();
            	entireCache = entireCacheCopy;
            }
    	  } catch(RemoteException remoteException) {
              if (DDLOGGER.isErrorEnabled())  {
                DDLOGGER.error(remoteException);
              }      
              throw new MXApplicationException("system", "remoteException");  //SQS NO NLS 
    	  }
    } 
    
    // reloads the dd cache -- potentially  expensive
    // format of the key:
    // empty or null reloads the entire cache
    // "LANGCODE,OBJECT" reloads an object for a language
    // ",OBJECT" or "~OBJECT" reloads an object for every cached language
    // "LANGCODE" drops the cache of that language
    public synchronized void reload(String key) throws MXException {

        String langCode = null;
        String tableName = null;
        
        if(key != null && !key.equals("")) {
            // Only the prefix test uses the trimmed key; the tokenizer below splits the raw key,
            // so its tokens keep surrounding spaces. For example, "EN,ASSET" gives language EN and
            // object ASSET, and "EN," gives only EN, which drops that language.
            String keyTrimmed = key.trim();
            if(keyTrimmed.startsWith(",") || keyTrimmed.startsWith("~"))
                tableName = keyTrimmed.substring(1).trim();
            else {
                StringTokenizer tkn = new StringTokenizer(key,",");
                if(tkn.hasMoreTokens())
                    langCode = tkn.nextToken();
                if(tkn.hasMoreTokens())
                    tableName = tkn.nextToken();
            }
        }
        
        if(langCode == null && tableName == null)
            reload();
        else {
            if(langCode == null) {
                // The object is removed and reloaded for each cached language, so its old
                // attributes are not kept in any language.
                Iterator langCodeIt = entireCache.keySet().iterator();
                while(langCodeIt.hasNext()) {
                    String eachLangCode = (String)langCodeIt.next();
                    HashMap perLang = (HashMap)entireCache.get(eachLangCode);
                    if(perLang != null) {
                        perLang.remove(tableName);
                        reload(eachLangCode, tableName);
                        
                    }
                }
            } else {
                if(tableName == null) {
                    entireCache.remove(langCode);
                } else {
                	reload (langCode, tableName);
                }
            }
        }
    }
    
    
    // reload for a particular language and object
    private void reload(String langCode, String object) throws MXException {
    	UserInfo systemUserInfo;
 		try
 		{	 		
             systemUserInfo = MXServer.getMXServer().getSystemUserInfo();    
             // The language is set on the system user info so that the load below reads attribute
             // data in the target language.
             systemUserInfo.setLangCode(langCode);
             if (MXServer.isMTEnabled() && MXServer.getTenantContext() != 0)		
             {
             }
             
             load(systemUserInfo, object);
             
        } catch(RemoteException remoteException) {
              if (DDLOGGER.isErrorEnabled())  {
                  DDLOGGER.error(remoteException);
              }      
              throw new MXApplicationException("system", "remoteException");  //SQS NO NLS 
        }
    }
    

    // loads the attributes of one object for the user's language
    private void load(UserInfo ui, String object) throws MXException {
    	
        try {
            String langCode = ui.getLangCode();

            // When languages are not supported, this returns the single existing map, so objects
            // for any language code are stored in that same map.
            HashMap<String, InternalPresentation> perLang = getLangCache(langCode);
            MboSetRemote attrSet = null;
              
            AppServiceRemote appService = (AppServiceRemote) MXServer.getMXServer().lookup("SYSTEM");

            attrSet = appService.getMboSet("maxattribute", ui); 
            attrSet.setLogLargFetchResultDisabled(true);

            if(perLang == null) { 
            	perLang = new HashMap <String, InternalPresentation> ();
                entireCache.put(langCode, perLang);
                
                // with lazy loading only the requested object is read
                Properties config = MXServer.getMXServer().getConfig();                
                // With the default "1", a new language map starts with just the requested object.
                // Any other value leaves the set unfiltered, so the whole maxattribute set is read
                // for that language.
                String clazz = config.getProperty("mxe.MLCacheLazyLoad","1");
                if(clazz.equalsIgnoreCase("1")) {  
                    // Single quotes are doubled so the name stays one SQL literal; for example,
                    // O'X becomes objectname='O''X'.
                    attrSet.setWhere("objectname='"+object.replace("'", "''")+"'");
                }
            } else {
                attrSet.setWhere("objectname='"+object.replace("'", "''")+"'");
            }
            // Ordering by object name keeps each object's rows together, which loadAttrs depends
            // on when it detects a new object.
            attrSet.setOrderBy("objectname");
            loadAttrs(perLang, attrSet);
        } catch(RemoteException remoteException) {
        	if (DDLOGGER.isErrorEnabled())   {
        		DDLOGGER.error(remoteException);
        	}        
        	throw new MXApplicationException("system", "remoteException");  //SQS NO NLS 
        }
    }

   // load all the ML data -- the entire dd 
    private void load(UserInfo ui) throws MXException {
        
        try {
              String langCode = ui.getLangCode();
              HashMap<String,InternalPresentation> perLang = getLangCache(langCode);  // matches up with langcache
              MboSetRemote attrSet = null;
              
              AppServiceRemote appService = (AppServiceRemote) MXServer.getMXServer().lookup("SYSTEM");

              attrSet = appService.getMboSet("maxattribute", ui); 
              attrSet.setLogLargFetchResultDisabled(true);
              
              if(perLang == null) { 
                  perLang = new HashMap <String, InternalPresentation> ();
                  entireCache.put(langCode, perLang);
              } else {
                  // A full load empties the existing language map first, so objects that no longer
                  // have rows disappear.
                  perLang.clear();
              }
              attrSet.setOrderBy("objectname");
              loadAttrs(perLang, attrSet);
         
        } catch (RemoteException remoteException) {
            if (DDLOGGER.isErrorEnabled())   {
               DDLOGGER.error(remoteException);
            }        
            throw new MXApplicationException("system", "remoteException");  //SQS NO NLS 
        }
    }
    
    // load all the ML data -- the entire dd : 
    // we load on the copy of the cache
    private void loadCopy(HashMap<String, HashMap <String, InternalPresentation>> entireCacheCopy, UserInfo ui) throws MXException {
        
        try {
              String langCode = ui.getLangCode();
              // The language map is looked up in the copy, not the live cache, so the live maps
              // stay untouched until the swap.
              HashMap<String,InternalPresentation> perLang = entireCacheCopy.get(langCode);  // matches up with langcache
              MboSetRemote attrSet = null;
              
              AppServiceRemote appService = (AppServiceRemote) MXServer.getMXServer().lookup("SYSTEM");

              attrSet = appService.getMboSet("maxattribute", ui); 
              attrSet.setLogLargFetchResultDisabled(true);
              
              if(perLang == null) { 
                  perLang = new HashMap <String, InternalPresentation> ();
                  entireCacheCopy.put(langCode, perLang);
              } else {
                  perLang.clear();
              }
              attrSet.setOrderBy("objectname");
              loadAttrs(perLang, attrSet);
         
        } catch (RemoteException remoteException) {
            if (DDLOGGER.isErrorEnabled())   {
               DDLOGGER.error(remoteException);
            }        
            throw new MXApplicationException("system", "remoteException");  //SQS NO NLS 
        }
    }
    
    // process all the rows returned into the hashtable of dd objects
    private void loadAttrs(HashMap <String, InternalPresentation> perLang, MboSetRemote attrSet)
        throws MXException {
    	
        try {
              MboRemote attr = null;
              String lastObject = null;
              InternalPresentation perObject = null;
              
              // The loop ends at the first index where getMbo returns null, which assumes the set
              // has no gaps.
              for(int i=0; (attr = attrSet.getMbo(i))!=null; i++) {
                  try {  // keep loading even if some attributes are missing from the ObjectDD
                  String objectName = attr.getString("objectname");
                  // The map is consulted only when the object name changes. For example, rows A,
                  // A, B create or clear A once and add two attributes to it, then switch to B. An
                  // existing entry is cleared so that reloaded attributes replace the old ones
                  // instead of adding to them.
                  if(lastObject == null || !lastObject.equals(objectName)) {
                      perObject = perLang.get(objectName);
                      if(perObject == null) { 
                          perObject = new InternalPresentation(this);
                          perLang.put(objectName, perObject);
                      } else {
                          perObject.clear();
                      } 
                      lastObject = objectName;
                  }
                  perObject.addAttrInfo(attr);
                  } catch (Exception ex) {
                	  if (DDLOGGER.isErrorEnabled())   {
                		  DDLOGGER.error(ex);
                      }        
                  }
              }
        } catch (RemoteException remoteException) {
            if (DDLOGGER.isErrorEnabled())   {
               DDLOGGER.error(remoteException);
            }        
            throw new MXApplicationException("system", "remoteException");  //SQS NO NLS 
        }
    }
   

    public String getName() { return "MAXIMOMLDD";  } //SQS NO NLS 

	
	
    // find the static for this Mbo
    public synchronized MboValueInfoStatic getMboValueInfoStatic(UserInfo ui, String objectName, String attributeName) throws MXException {
        
        String langCode = ui.getLangCode();
        // Objects are cached under upper-case names, so "asset" and "ASSET" share one entry.
        String objName = objectName.toUpperCase();
        HashMap<String, InternalPresentation> perLang = getLangCache(langCode);   
        InternalPresentation ip;
        
        if (perLang == null || perLang.get(objName) == null){
        	synchronized(this){
	            // The outer method already holds the instance lock, so this second test sees the
	            // same state and decides whether the object must be loaded.
	            if (perLang == null || perLang.get(objName) == null){	            	
	                load(ui, objName);	                
	            }
            }
            // The map is fetched again because load may have created the language map when it was
            // missing.
            perLang = getLangCache(langCode);
        }
        
    	ip = perLang.get(objName); 
    	
    	return ip.getMboValueInfoStatic(attributeName);
    }
    
    public HashMap<String, InternalPresentation> getLangCache(String langCode)
    {
        // With languages supported, a code that has not been loaded yields null. Without support,
        // any code returns the first map in the cache, or null when the cache is empty.
        if(mlSupported)
            return entireCache.get(langCode);
        else if(entireCache.size() == 0)
            return null;
        return (HashMap)entireCache.values().iterator().next();
    }    
  
         
}
