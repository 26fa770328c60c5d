package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The URIs of records of a resource: the resource's collection URI (API URL + "os/" + name)
 * followed by the record's id, "_" and the encoded key values of the structure's primary object
 * in key order, joined by "/", or the unique id of a record whose object has no key attributes
 * (LocalURIResolver reads both back).
 */
public class LocalURIGenerator
{
	/**
	 * The key values of the record in clear text ("~NULL~" for a null value; a "/" inside a value
	 * is written as the key separator token).
	 */
	public String getClearTextMboID(MboRemote mbo, OslcResourceInfo resourceInfo) throws MXException, RemoteException
	{
		return getClearTextMboID(mbo, resourceInfo.getPrimaryResourceDetailInfo().getMosDetailInfo());
	}

	/**
	 * The key values of a record of an object of the structure.
	 */
	public String getClearTextMboID(MboRemote mbo, psdi.iface.mos.MosDetailInfo mosDetailInfo) throws MXException, RemoteException
	{
		List<MboValueInfo> keys = mosDetailInfo.getSortedKeyList();
		StringBuilder id = new StringBuilder();
		for (MboValueInfo key : keys)
		{
			String value = ConversionUtil.getMboValueAsXMLValue(key.getAttributeName(), mbo, key.getTypeAsInt());
			// "~NULL~" keeps a null key in its place so later keys keep their positions. A "/" in
			// a value is replaced so it cannot be read as a separator.
			value = value == null ? "~NULL~" : value.replace("/", OslcUtils.KEY_SEP_ENCODETOKEN);
			if (id.length() > 0)
				id.append(OslcUtils.KEY_SEP_CHAR);
			id.append(value);
		}
		return id.toString();
	}

	/**
	 * The id of a record in URIs: "_" and its encoded key values, or its unique id when its object
	 * has no key attributes.
	 */
	public String getEncodedMboID(MboRemote mbo, OslcResourceInfo resourceInfo) throws MXException, RemoteException
	{
		// An id without a leading "_" is a unique id, which tells the two forms apart.
		if (resourceInfo.getPrimaryResourceDetailInfo().getMosDetailInfo().getSortedKeyList().isEmpty())
			return String.valueOf(mbo.getUniqueIDValue());
		return "_" + OslcUtils.encodeResourceId(getClearTextMboID(mbo, resourceInfo));
	}

	/**
	 * The id in URIs of the record of a structure given its key values by attribute name in lower
	 * case: "_" and its encoded key values, or the unique id of the record of these values when its
	 * object has no key attributes.
	 */
	public String getEncodedMboID(Map<String, Object> keyValueMap, String osName) throws MXException, RemoteException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
		// With no key attributes, the record is found by exact match on the given values as the
		// system user. When no record is found, the "_" form is built below.
		if (mosInfo != null && mosInfo.getPrimaryMosDetailInfo().getSortedKeyList().isEmpty())
		{
			psdi.mbo.MboSetRemote set = psdi.server.MXServer.getMXServer().getMboSet(mosInfo.getPrimaryMosDetailInfo().getObjectName(),
					psdi.server.MXServer.getMXServer().getSystemUserInfo());
			set.setQbeExactMatch(true);
			for (Map.Entry<String, Object> e : keyValueMap.entrySet())
				set.setQbe(e.getKey(), String.valueOf(e.getValue()));
			MboRemote mbo = set.moveFirst();
			if (mbo != null)
				return String.valueOf(mbo.getUniqueIDValue());
		}
		JSONObject keys = new JSONObject();
		keys.putAll(keyValueMap);
		String uri = genURI(osName, keys);
		// The part after the last "/" of the URI, that is "_" and the encoded id.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	/**
	 * The URI of a record under the collection URI.
	 */
	public String getURI(String collectionURI, MboRemote mbo, OslcResourceInfo resourceInfo) throws MXException, RemoteException
	{
		// trim drops any query and one trailing slash: ".../os/mxasset/?lean=1" becomes
		// ".../os/mxasset".
		return trim(collectionURI) + "/" + getEncodedMboID(mbo, resourceInfo);
	}

	/**
	 * The URI of a record of a set that is not stored (no keys): its position in the set.
	 */
	public String getURI(String collectionURI, int index, OslcResourceInfo resourceInfo)
	{
		return trim(collectionURI) + "/" + index;
	}

	/**
	 * The URI of a record in its resource's own collection.
	 */
	public String getURI(MboRemote mbo, OslcResourceInfo resourceInfo) throws MXException, RemoteException
	{
		return getURI(OslcUtils.getOslcWebAppURL() + "os/" + resourceInfo.getOslcName(), mbo, resourceInfo);
	}

	/**
	 * The URI of the record of another resource that this record references: keyMap names for
	 * each key attribute of the linked structure the attribute of this record that holds its value.
	 * The values are put in keyValueMap by the linked key attribute, in lower case.
	 */
	public String getURI(MboRemote mbo, String linkOSName, Map<String, String> keyMap, Map<String, Object> keyValueMap) throws MXException, RemoteException
	{
		MosInfo linked = ObjectStructureCache.getInstance().getMosInfo(linkOSName.toUpperCase());
		if (linked == null)
			throw new MXApplicationException("oslc", "oslcresourcenotfound", new String[] { linkOSName });
		StringBuilder id = new StringBuilder();
		for (MboValueInfo key : linked.getPrimaryMosDetailInfo().getSortedKeyList())
		{
			// Looks up the source attribute by the exact key name, then by its lower case name,
			// then falls back to the key's own name on this record.
			String source = keyMap.get(key.getAttributeName());
			if (source == null)
				source = keyMap.get(key.getAttributeName().toLowerCase());
			if (source == null)
				source = key.getAttributeName();
			String value = ConversionUtil.getMboValueAsXMLValue(source, mbo, key.getTypeAsInt());
			// The map gets the value before encoding, null for a null value.
			if (keyValueMap != null)
				keyValueMap.put(key.getAttributeName().toLowerCase(), value);
			value = value == null ? "~NULL~" : value.replace("/", OslcUtils.KEY_SEP_ENCODETOKEN);
			if (id.length() > 0)
				id.append(OslcUtils.KEY_SEP_CHAR);
			id.append(value);
		}
		// The structure name is lower-cased in the path, and the "_" form is used even when the
		// linked object has no key attributes.
		return OslcUtils.getOslcWebAppURL() + "os/" + linkOSName.toLowerCase() + "/_" + OslcUtils.encodeResourceId(id.toString());
	}

	/**
	 * The URI of the record of a structure given its key values by attribute name in lower case.
	 */
	public String getURI(Map<String, Object> keyValueMap, String osName) throws MXException, RemoteException
	{
		JSONObject keys = new JSONObject();
		keys.putAll(keyValueMap);
		return genURI(osName, keys);
	}

	/**
	 * The URI of the record of a structure given its key values by attribute name.
	 */
	public String genURI(String osName, JSONObject keys) throws MXException, RemoteException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
		if (mosInfo == null)
			throw new MXApplicationException("oslc", "oslcresourcenotfound", new String[] { osName });
		StringBuilder id = new StringBuilder();
		for (MboValueInfo key : mosInfo.getPrimaryMosDetailInfo().getSortedKeyList())
		{
			// The lower case name is tried first; a missing key is written as "~NULL~".
			Object value = keys.get(key.getAttributeName().toLowerCase());
			if (value == null)
				value = keys.get(key.getAttributeName());
			String text = value == null ? "~NULL~" : value.toString().replace("/", OslcUtils.KEY_SEP_ENCODETOKEN);
			if (id.length() > 0)
				id.append(OslcUtils.KEY_SEP_CHAR);
			id.append(text);
		}
		return OslcUtils.getOslcWebAppURL() + "os/" + osName.toLowerCase() + "/_" + OslcUtils.encodeResourceId(id.toString());
	}

	private static String trim(String uri)
	{
		int q = uri.indexOf('?');
		String u = q >= 0 ? uri.substring(0, q) : uri;
		return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
	}
}
