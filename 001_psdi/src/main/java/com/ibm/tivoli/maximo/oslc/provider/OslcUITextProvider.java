/*
 * Turns cached UI label text into JSON shaped as {app in lower case: {property: {id: text}}}, at
 * whatever depth the caller asks for. Each method upper-cases the app name for the cache lookup
 * and passes the request's user info together with the stored language code, so a user's profile
 * language takes priority over langcode. getLabelBytes picks the depth from which arguments are
 * null and serializes the JSON.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import psdi.util.MXException;

public class OslcUITextProvider
{
	private OslcRequest request;
	private String langcode = null;
	
	/**
	 * langcode may be null; the cache then uses the base language whenever the request carries no
	 * user info.
	 */
	public OslcUITextProvider( OslcRequest oslcRequest, String langcode)
	{
		this.request = oslcRequest;
		this.langcode = langcode;
	}

	
	public JSONObject getAppUITextsJSON( String app )
		throws RemoteException, MXException
	{
		
		// An unknown app gives a null map, and the method then returns the app key holding an
		// empty object.
		Map<String, Map<String,String>> map = OslcUITextCache.getInstance().getUITextForApp( app.toUpperCase(), request.getUserInfo(), langcode);
		
		JSONObject jo = new JSONObject();
		if ( map != null )
		{
			Set<Map.Entry<String, Map<String, String>>> set = map.entrySet();
			for (Map.Entry<String, Map<String, String>> entry : set) {
				Map<String, String> subMap =entry.getValue();
				JSONObject subJo = new JSONObject(); 
				if(subMap != null)
				{
					Set<Map.Entry<String, String>> subSet = subMap.entrySet();
					for(Map.Entry<String, String> subEntry : subSet) {					
						subJo.put( subEntry.getKey(), subEntry.getValue() );
					}
				}
				jo.put(entry.getKey(), subJo);
			}
			
		}
		JSONObject appjo = new JSONObject();
		
		appjo.put(app.toLowerCase(), jo);
		
		return appjo;
	}
	
	public JSONObject getAppPropertyUITextsJSON( String app, String property )
		throws RemoteException, MXException
	{
		
		// An unknown property gives a null map, so the result is {app: {property: {}}}.
		Map<String, String> map = OslcUITextCache.getInstance().getUITextForAppProperty( app.toUpperCase(), property, request.getUserInfo(), langcode);
		
		JSONObject jo = new JSONObject();
		if ( map != null )
		{
			Set<Map.Entry<String, String>> set = map.entrySet();
			for (Map.Entry<String, String> entry : set) {
				jo.put( entry.getKey(), entry.getValue() );
			}
		}

		JSONObject propJo = new JSONObject();
		propJo.put(property, jo);
		JSONObject appJo = new JSONObject();
		appJo.put(app.toLowerCase(), propJo);
		return appJo;

	}
	
	public JSONObject getAppPropertyIDUITextsJSON( String app, String property, String id )
		throws RemoteException, MXException
	{
		
		String label = OslcUITextCache.getInstance().getUITextForAppPropertyID( app.toUpperCase(), property, id, request.getUserInfo(), langcode );
		JSONObject jo = new JSONObject();
		// An unknown label gives a null label, which is still stored under the id.
		jo.put(id, label);
		
		JSONObject propJo = new JSONObject();
		propJo.put(property, jo);
		JSONObject appJo = new JSONObject();
		appJo.put(app.toLowerCase(), propJo);
		return appJo;
	}
	
	public byte[] getLabelBytes( String app, String property, String id )
		throws RemoteException, MXException
	{
		// The most specific argument wins: when id is set, property is passed as given, even if it
		// is null.
		if ( id != null )
			return OslcUtils.jsonToBytes( getAppPropertyIDUITextsJSON( app, property, id ) );
		if ( property != null )
			return OslcUtils.jsonToBytes( getAppPropertyUITextsJSON( app, property ) );
		return OslcUtils.jsonToBytes( getAppUITextsJSON( app ) );
	}
	

}
