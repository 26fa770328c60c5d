/*
 * Answers a whoami request with a JSON profile of the requesting user built by
 * JSONSystemResourceGenerator. It then adds a link to the user's person record and, when one
 * exists, to the person's image. Query flags optionally add the work-center system configuration,
 * plus the applications and menu modules that the user's security profile allows. The response is
 * marked cacheable for seven days only when mxe.cachewhoami is true.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import psdi.app.signature.AppPropCache;
import psdi.app.signature.MaxAppsInfo;
import psdi.app.signature.MaxMenuInfo;
import psdi.app.signature.SignatureCache;
import psdi.app.signature.SignatureCacheFactory;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.mbo.ALNDomainCache;
import psdi.security.ProfileRemote;
import psdi.security.SecurityServiceRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class WhoamiRouteHandler  extends AbstractRouteHandler{

	@Override
	public OslcResourceResponse handleRequest(OslcRequest request)
			throws MXException, RemoteException
	{
		JSONSystemResourceGenerator whoamiGen = new JSONSystemResourceGenerator(request);
		IntegrationContext ic = IntegrationContext.getCurrentContext();
		// Sets the whoamiapi property on the current integration context, when there is one,
		// before the profile is generated.
		if (ic != null)
				ic.setProperty("whoamiapi", true);
		JSONObject jsonObject = whoamiGen.whoami(request.getUserInfo());
		setPersonAndImgRefs(request.getUserInfo(), jsonObject);
		// Both optional flags default to false, so a plain request returns only the profile and
		// links.
		if (request.getBooleanQueryParam("wcsyscfg", false))
		{
			jsonObject.put("wcsyscfg", AppPropCache.getInstance().getApplicationSysCfgInfo());
		}
		if (request.getBooleanQueryParam("addapps", false))
		{
			SecurityServiceRemote ss = (SecurityServiceRemote) MXServer.getMXServer().lookup("SECURITY");
			applicationSerializer(jsonObject, ss.getProfile(request.getUserInfo()), request.getUserInfo());
			moduleSerializer(jsonObject, ss.getProfile(request.getUserInfo()), request.getUserInfo());
		}
		OslcResourceResponse resp = okJSONResponse(jsonObject);
		if(MicUtil.getBooleanProperty("mxe.cachewhoami", false))
		{
			//cache duration in seconds
			resp.setMaxAgeWithVary(OslcUtils.SEVENDAYCACHE);
		}
		return resp;
	}
	private void setPersonAndImgRefs(UserInfo userInfo, JSONObject jsonObject)
			throws MXException, RemoteException
	{
		String personId = userInfo.getPersonId() ;
		// A user without a person id gets neither an href nor an image reference.
		if(personId == null || personId.isEmpty()){
			return;
		}
		Map<String, Object> keyValueMap = new HashMap<String,Object>();
		keyValueMap.put("personid",personId);

		LocalURIGenerator luriGen = new LocalURIGenerator();
         // The person id is encoded into the MXAPIPERUSER resource id, and the href is that id
         // under "os/mxapiperuser/".
         String id = luriGen.getEncodedMboID(keyValueMap, "MXAPIPERUSER");

        jsonObject.put("href", OslcUtils.getOslcWebAppURL() + "os/mxapiperuser/" + id);

        // personuid may come back as an Integer or a Long; any other value leaves 0 as the lookup
        // key.
        Object puid = jsonObject.get("personuid");
        long puidVal = 0;
        if (puid instanceof Integer)
		{
			puidVal = (long) (int) ((Integer) puid);
		} else if (puid instanceof Long)
		{
			puidVal = (int) (long) ((Long) puid);
		}

        // The image reference is added only when the image library holds an image for this PERSON
        // id.
        Long imgid = ImageLibCache.getInstance().getImageId("PERSON", puidVal);
        if (imgid != null)
		{
        	String webAppURL = OslcUtils.getOslcWebAppURL() ;
			jsonObject.put("_imagelibref",
					webAppURL + "images/" + imgid);
		}
	}
	/**
	 * Sorts each application the profile grants: types APP and WC go under "workcenters" with
	 * their custom type and long description, type OS is left out, and every other type goes under
	 * "applications". Both objects are attached first, so they appear even when empty.
	 */
	private void applicationSerializer(JSONObject jo, ProfileRemote p, UserInfo userInfo) throws RemoteException, MXException
	{
		JSONObject allApps = new JSONObject();
		jo.put("applications", allApps);
		JSONObject allWc = new JSONObject();
		jo.put("workcenters", allWc);

		SignatureCache sigCache = ((SignatureCache) SignatureCacheFactory.getInstance().getCache());
		Map<String, MaxAppsInfo> apps = sigCache.getMaxAppsCache();
		Iterator itr = apps.keySet().iterator();

		while (itr.hasNext())
		{
			String appName = (String) itr.next();

			if (!p.getApps().contains(appName)) {
				continue;
			}

			MaxAppsInfo info = apps.get(appName);
			String appType = info.getAppType();
			String custAppType = info.getCustAppType();
			JSONObject details = new JSONObject();
			details.put("description", info.getDescription(userInfo));
			details.put("apptype", appType);

			// The translated application type description is optional and is added only when the
			// domain has one.
			String desc = ALNDomainCache.getInstance().getDescForValue("APPTYPE", null, null, appType,  userInfo);
			if (desc != null) {
				details.put("apptype_description", desc);
			}

			if (appType.equals("OS")) {
				//object structure applications are left out
			} else if (appType.equals("APP") || appType.equals("WC"))
			{
				details.put("custapptype", custAppType);
				details.put("longdescription", info.getLongDescription(userInfo));
				allWc.put(appName, details);
			} else
			{
				allApps.put(appName, details);
			}
		}
	}
	private void moduleSerializer(JSONObject jo, ProfileRemote p, UserInfo userInfo) throws RemoteException, MXException
	{
		// TreeMap keyed by module description gives alphabetical order; two modules with the same
		// description keep the later one.
		TreeMap<String, JSONObject> allModules = new TreeMap<String, JSONObject>();
		SignatureCache sigoCache = (SignatureCache) MXServer.getMXServer().getFromMaximoCache("SIGNATURE");
		Map<String, Map<Integer, MaxMenuInfo>> moduleMap = sigoCache.getModuleMenuCache();
		Iterator itr = moduleMap.keySet().iterator();
		while (itr.hasNext())
		{
			String moduleName = (String) itr.next();
			// Modules that are absent from the module cache are skipped entirely.
			if (sigoCache.getMaxModuleCache(moduleName) == null)
			{
				continue;
			}
			Map<Integer, MaxMenuInfo> allMenus = moduleMap.get(moduleName);
			JSONObject header = null;
			JSONObject module = null;
			Iterator itr1 = allMenus.values().iterator();
			while (itr1.hasNext())
			{
				MaxMenuInfo menuInfo = (MaxMenuInfo) itr1.next();
				String elementType = menuInfo.getElementType();
				// Application entries that the profile does not grant are dropped.
				if (elementType.equals("APP") &&
						!p.getApps().contains(menuInfo.getKeyValue())) {
					continue;
				}
				if (elementType.equals("MODULE"))
				{
					if (module == null)
					{
						module = new JSONObject();
						header = null;
					}
					// The module object is still created, but without a resolvable description it
					// is never put into the result.
					if (menuInfo.getKeyValue() == null ||
							sigoCache.getMaxModuleCache(menuInfo.getKeyValue()) == null ||
							sigoCache.getMaxModuleCache(menuInfo.getKeyValue()).getDescription() == null)
					{
						continue;
					}
					allModules.put(sigoCache.getMaxModuleCache(
							menuInfo.getKeyValue()).getDescription(), module);
				} else
				{
					// Menu entries are read in the menu map's iteration order. A HEADER opens a
					// nested object under the current module. Any other entry becomes an empty
					// object keyed by its key value: it goes under the open header when its sub
					// position is non-zero, and directly under the module otherwise. Entries that
					// come before any module are skipped.
					if (elementType.equals("HEADER"))
					{
						header = new JSONObject();
						if (module == null)
							module = new JSONObject();
						module.put(menuInfo.getHeaderDescription(userInfo), header);

					} else
					{
						if (module == null)
						{
							continue;
						}
						JSONObject apps = new JSONObject();
						if (menuInfo.getSubPosition() != 0 && header != null)
						{
							header.put(menuInfo.getKeyValue(), apps);
						}else{							
							module.put(menuInfo.getKeyValue(), apps);
						}
					}
				}
			}
		}
		//alpha sort all the modules
		JSONObject mods = new OrderedJSONObject();
		// OrderedJSONObject keeps insertion order, so the sorted order of the TreeMap carries into
		// the JSON output.
		jo.put("modules", mods);
		Iterator<String> itr2 = allModules.keySet().iterator();
		while (itr2.hasNext())
		{
			String moduleName = itr2.next();
			mods.put(moduleName, allModules.get(moduleName));
		}
	}

}
