/*
 * Caches synonym-domain descriptions by domain, value, org/site and language, and fills each
 * domain from the database the first time it is looked up. getDescForValue calls loadDomML when a
 * domain is absent, and loadDomML runs one join of synonymdomain with its language table and adds
 * one entry per row. init and reload() clear everything, while reload(key) drops one domain and
 * fetches it again only for a key without a dot. processAPIRequest turns a "DOMAIN:VALUE" key into
 * a description field on a JSON object. The map is read and written only inside synchronized
 * methods or methods they call.
 */
package psdi.mbo;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.provider.APIDataCache;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import psdi.iface.mic.MicUtil;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SynonymDomainCacheImpl implements MaximoCache, APIDataCache
{
	//domain,value,org.site,lang -- description
	private Map<String, Map<String, Map<String, Map<String, String>>>> descMap = new HashMap<String, Map<String, Map<String, Map<String, String>>>>();
	
	public synchronized void init() throws MXException
	{
		descMap.clear();
	}

	/**
	 * Adds every row of one domain to descMap and creates the inner maps as needed; both callers
	 * hold the object lock. The left outer join gives one row per translation, plus one row with
	 * null language columns for a value that has no translation. A domain with no rows adds
	 * nothing, so each later lookup queries the database again.
	 */
	private void loadDomML(String domainid) throws MXException
	{
		PreparedStatement sql = null;
		UserInfo ui = null;
		try
		{
			String baseLang = MXServer.getMXServer().getBaseLang();
			SecurityService secServ = (SecurityService)MXServer.getMXServer().lookup("SECURITY");
			ui = secServ.getSystemUserInfo();
			Connection connection = MXServer.getMXServer().getDBManager().getConnection(ui.getConnectionKey());
			
			sql = connection.prepareStatement("select l.domainid, l.orgid, l.siteid, l.value, l.maxvalue, l.description, ll.description, ll.langcode from synonymdomain l left outer join l_synonymdomain ll on l.synonymdomainid=ll.ownerid where l.domainid=?");
			sql.setString(1,domainid);
			ResultSet rs = sql.executeQuery();
			
			while(rs.next())
			{
				boolean isBaseLang = false;
				domainid = rs.getString(1);
				String orgid = rs.getString(2);
				String siteid = rs.getString(3);
				String value = rs.getString(4);
				String maxvalue = rs.getString(5);
				String desc = rs.getString(6);
				String baseDesc = desc;
				String langDesc = rs.getString(7);
				String langCode = rs.getString(8);
				String orgSiteKey = null;
				
				// Builds the same key shape that getDescForValue looks up: orgid "ORG1" with
				// siteid "S1" gives "ORG1.S1", and neither gives a null key.
				if(orgid != null)
					orgSiteKey = orgid; 
    			if(siteid != null)
    				orgSiteKey = orgSiteKey + "." + siteid;
    			if(langDesc != null)
    				desc = langDesc;
    			// A row without a translation, or a row in the base language, is filed under the
    			// base language code and marked so that its text also becomes the null-key
    			// default.
    			if(langCode == null || baseLang.equals(langCode))
    			{
    				langCode = baseLang;
    				isBaseLang = true;
    			}    			
    			
				Map<String, Map<String, Map<String, String>>> domDescMap = descMap.get(domainid);
				if(domDescMap == null)
				{
					domDescMap = new HashMap<String, Map<String, Map<String, String>>>();
					descMap.put(domainid, domDescMap);
				}
				
				//orgid, siteid, langcode -- desc
				Map<String, Map<String, String>> orgsitemlmap = domDescMap.get(value);
				if(orgsitemlmap == null)
				{
					orgsitemlmap = new HashMap<String, Map<String, String>>();
					domDescMap.put(value, orgsitemlmap);
				}
				
				//handle multiple orgs and sites for same value (restricted domains)
				Map<String, String> mlmap = orgsitemlmap.get(orgSiteKey);
				if(mlmap == null)
				{
					mlmap = new HashMap<String, String>();
					orgsitemlmap.put(orgSiteKey, mlmap);
				}
				mlmap.put(langCode, desc);
				// The null key holds base-language text. A base-language row overwrites it, while
				// a translation row fills it only if it is still empty, and then uses column 6
				// rather than the translated text.
				if(isBaseLang)
				{
					mlmap.put(null, desc);
				}
				else
				{
					if(!mlmap.containsKey(null))
					{
						mlmap.put(null, baseDesc); //default to base language if specified langCode not in synonymdomain
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Failures other than MXException are raised as iface/oslcloaderr with the cause
			// attached.
			if (ex instanceof MXException) {
				throw (MXException) ex;
			} else {
				throw new MXApplicationException("iface", "oslcloaderr", ex);
			}
		}
		finally
		{
			// The connection is freed only when the system user was obtained, because its
			// connection key names the connection. Errors here are logged, not thrown.
			if (ui != null)
			{
				try {
					MXServer.getMXServer().getDBManager().freeConnection(ui.getConnectionKey());
				} catch (RemoteException e) {
					MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
				}
			}
			try {
				if (sql != null)
					sql.close();
			} catch (Exception ex2) {
				MicUtil.INTEGRATIONLOGGER.error(ex2);
			}
		}
	}
	public void reload() throws MXException 
	{
		init();
	}
	public synchronized void reload(String key) throws MXException
	{
		String[] domkeys = key.split("\\.");
		boolean removed = removeFromCache(domkeys[0]); 
		// A key "DOM" removes DOM and loads it again; "DOM.ORG" only removes it, so the next
		// getDescForValue loads it. A domain that is not cached is loaded by neither.
		if(removed && domkeys.length < 2) //org/site specific domains are only reloaded on demand
		{
			loadDomML(domkeys[0]);
		}
	}
	public String getName() 
	{
		return "SYNDATA";
	}

	/**
	 * Falls back from the most specific entry: the "org.site" key, then the org key (only when a
	 * site was given), then the null key. In the chosen map it prefers the user's language and
	 * otherwise uses the base text. Example: orgid ORG1 and siteid S1, with only an ORG1 entry
	 * cached, return the ORG1 text.
	 */
	public synchronized String getDescForValue(String domainid, String value, String orgid, String siteid, UserInfo userInfo) throws MXException
	{
		if(!descMap.containsKey(domainid))
		{
			loadDomML(domainid);
		}
		if(descMap.size() == 0)
			return null;
		Map<String, Map<String, Map<String, String>>> domDescMap = descMap.get(domainid);		
		if(domDescMap == null)
			return null;
		
		boolean siteLevel = false;
		if(domDescMap != null)
		{
			String orgSiteKey = null;
			if(orgid != null)
				orgSiteKey = orgid; 
			if(siteid != null)
			{
				orgSiteKey = orgSiteKey + "." + siteid;
				siteLevel=true;
			}
			Map<String, Map<String, String>> orgsitemlmap = domDescMap.get(value);
			if(orgsitemlmap != null)
			{
				String langCode = userInfo.getLangCode();
				Map<String, String> mlmap = orgsitemlmap.get(orgSiteKey); 
				if(mlmap == null)
				{
					if(orgSiteKey != null && siteLevel)
					{
						mlmap = orgsitemlmap.get(orgid); //maybe exists at just the org level
					}
					if(mlmap == null)
					{
						mlmap = orgsitemlmap.get(null); //maybe exists at no org/site level
					}
				}
				if(mlmap != null)
				{
					String desc = mlmap.get(langCode); //use users locale language if exists
					return desc == null ? mlmap.get(null) : desc; //else it's base language
				}
			}
		}
		return null;
	}
	
	@Override
	public void processAPIRequest(String key, UserInfo userInfo, JSONObject jo) throws MXException, RemoteException
	{
		// The "~NULL~" key adds nothing to the object.
		if(key.equals("~NULL~"))
		{
			return;
		}
		// A key such as "STATUS:APPR" writes "status_description", looked up with no org or site,
		// so only the null-key entry can match. The key must contain a colon for keys[1] to exist.
		String[] keys = key.split(":");
		jo.put(keys[0].toLowerCase()+"_description", getDescForValue(keys[0],keys[1],null,null,userInfo));
	}
	
	/**
	 * Reports whether the domain was cached, which reload(key) uses to decide whether to load it
	 * again.
	 */
	private boolean removeFromCache(String domainid)
	{
		Map<String, Map<String, Map<String, String>>> removed = descMap.remove(domainid);
		return removed != null;
	}
}
