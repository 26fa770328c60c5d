/*
 * Builds the JSON pieces of an OSLC response: resource links, the responseInfo block with paging
 * links and counts, and mbo attribute values converted by type. createResponseInfo fills the
 * collection metadata and calls getNextPageURI and getPrevPageURI, which rebuild the request URL
 * from its query parameters with pageno moved by one. serializeAllMboAttributes walks the
 * attribute metadata of an mbo set and hands each kept attribute to setMboColumnValue, which picks
 * the JSON value form from the attribute's MaxType. All methods are static, and the only state
 * they share is the "maximo.oslc" logger. A lean JSON flag switches keys between short names and
 * prefixed names.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mos.ConversionUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class OslcSerializationUtil {

	private static MXLogger getLogger() {
		return MXLoggerFactory.getLogger("maximo.oslc");
	}
	
	/**
	 * Prefixes each message with the current thread id, so that log lines from concurrent requests
	 * can be told apart.
	 */
	private static void debug(String debug) {
		getLogger().debug(Thread.currentThread().getId() + "::" + debug);
	}

	/**
	 * Drops one trailing slash from the web app URL and then adds "/" plus each segment in order.
	 * For example, a base ending in "/oslc/" with segments "os" and "x" gives a string ending in
	 * "/oslc/os/x". An empty list returns the base without its trailing slash.
	 */
	public static String resPathToURI(List<String> resPath) throws MXException {
		String publicURI = OslcUtils.getOslcWebAppURL();
		String uri = publicURI.endsWith("/") ? publicURI.substring(0, publicURI.length() -1) : publicURI; 
		for (String path : resPath) {
			uri = uri + "/"+ path;
		}
		return uri;
	}

	/**
	 * A reference uses "rdf:resource" in RDF-style JSON, while createResource below uses
	 * "rdf:about". Both use "href" in lean JSON.
	 */
	public static JSONObject createResourceRef(String resourceURI, boolean leanJson) {
		JSONObject ojo = new JSONObject();
		ojo.put(leanJson ? "href" : "rdf:resource", resourceURI);
		return ojo;
	}
	
	public static JSONObject createResource(String resourceURI, boolean leanJson) {
		JSONObject ojo = new JSONObject();
		ojo.put(leanJson ? "href" : "rdf:about", resourceURI);
		return ojo;
	}

	/**
	 * respRes is put into rootOjo before it is filled, so every later put on respRes still shows
	 * up in the root object. The resource's own key comes from oslcRequest.isLeanJSON(), while all
	 * other keys follow the leanJson argument.
	 */
	public static void createResponseInfo(OslcRequest oslcRequest, JSONObject rootOjo, int rsTotal, boolean nextPage, 
			boolean leanJson, boolean bcollectionTotalCount, boolean hasBookmark, int pageSize) throws MXException {
		
		String respInfoURI = OslcUtils.transformURIWithPublicURI(oslcRequest.getOslcRequestURI());
		if (getLogger().isDebugEnabled()) {
			debug("OSOslcJsonSerializer::createResponseInfo::respInfoURI=" + respInfoURI);
		}
		JSONObject respRes = createResource(respInfoURI, oslcRequest.isLeanJSON());	
		rootOjo.put(leanJson ? "responseInfo" : "oslc:responseInfo", respRes);
		
		// The caller decides whether another page exists; this method only builds the link.
		if (nextPage) {
			JSONObject nextPageRes = createResourceRef(OslcUtils.transformURIWithPublicURI(getNextPageURI(oslcRequest, respRes, pageSize)), leanJson);
			respRes.put(leanJson ? "nextPage" : "oslc:nextPage", nextPageRes);
		}
		
		// getPrevPageURI returns null when there is no pageno, when pageno is 1 or less, or when a
		// stable id is present. In those cases the previousPage key is left out.
		String prevPageURI = getPrevPageURI(oslcRequest, pageSize);
		if (prevPageURI != null) {
			JSONObject prevPageRes = createResourceRef(OslcUtils.transformURIWithPublicURI(prevPageURI), leanJson);
			respRes.put(leanJson ? "previousPage" : "oslc:previousPage", prevPageRes);
		}
		
		//request to return collection bookmark
		//if hasBookmark is true, then there are more data in the collection, you can use this bookmark to query for more data
		if ("1".equals(oslcRequest.getQueryParam("collectionbm"))) {
			respRes.put(leanJson ? "hasBookmarks" : "spi:hasBookmarks", hasBookmark);
		}
		
		//if client asks for collection total count or stableId is passed, which is happening in 
		//oslc results, calculate the rsTotal
		if (bcollectionTotalCount || !isNull(oslcRequest.getStableResourceId())) {
			if (getLogger().isDebugEnabled()) {
				debug("OSOslcJsonSerializer::createResponseInfo::rsTotal=" + rsTotal);
			}
			respRes.put(leanJson ? "totalCount" : "oslc:totalCount", rsTotal);
			
			if (pageSize > 0) {
				// Rounds up, so rsTotal 45 with pageSize 20 gives ceil(2.25) = 3. The check on
				// pageSize keeps a zero page size from dividing by zero.
				respRes.put("totalPages", (int) Math.ceil((double)rsTotal /pageSize));
			}
		}
		
		Map<String, String[]> params = oslcRequest.getQueryParams();
		if (pageSize > 0) {
			// A missing pageno is reported as page 1. A pageno that is not numeric makes parseInt
			// throw NumberFormatException.
			if (! params.containsKey("pageno")) {
				respRes.put("pagenum", 1);
			} else {
				int pageNum = Integer.parseInt(params.get("pageno")[0]);
				respRes.put("pagenum", pageNum);
			}
		}
		
		// add any extra info to the response meta
		IntegrationContext ctx = IntegrationContext.getCurrentContext();
		// Entries stored under "responsemeta" in the current integration context are copied last.
		// They overwrite any key of the same name set above.
		if (ctx != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) ctx.getProperty(("responsemeta"));

			if (map != null) {
				respRes.putAll(map);
			}
		}

	}

	/**
	 * Blank and whitespace-only strings count as null here.
	 */
	private static boolean isNull(String astr) {
		return astr == null || astr.trim().length() == 0;
	}

	/**
	 * pageno goes first in the new query: an absent pageno counts as page 1, so the link asks for
	 * pageno=2, and pageno=3 gives pageno=4. oslc.pageSize is added from the argument only when
	 * the request lacks it; otherwise it is copied with the other parameters.
	 */
	public static String getNextPageURI(OslcRequest oslcRequest, JSONObject jo, int pageSize) throws MXException {
		String reqURL = oslcRequest.getRequestURL();
		Map<String, String[]> params = oslcRequest.getQueryParams();
		StringBuffer strb = new StringBuffer();
		if (! params.containsKey("pageno")) {
			strb.append("pageno=2");
		} else {
			// A pageno key that maps to null is treated as an error rather than as page 1.
			if (params.get("pageno") == null) {
				String pa[] = {""};
				throw new MXApplicationException("oslc", "pagenotfound", pa);
			}
			int pageNum = Integer.parseInt(params.get("pageno")[0]);
			strb.append("pageno="+(pageNum + 1));
		}
		
		if (! params.containsKey("oslc.pageSize")) {
			strb.append("&oslc.pageSize=" + pageSize);
		}
		
		Set<Map.Entry<String, String[]>> queryParamEntrySet = params.entrySet();
		for (Map.Entry<String, String[]> entry :  queryParamEntrySet) {
			String key = entry.getKey();
			// pageno is skipped because it was already written with its new value. addschema is
			// not carried over to later pages.
			if ("pageno".equals(key) || "addschema".equals(key)) {
				continue;
			}
			String values[] = entry.getValue();
			// Each value of a multi-valued parameter becomes its own key=value pair, UTF-8
			// URL-encoded. A null value is written as "key=". If encoding fails, the error is
			// logged and that value is left out.
			for (String value : values) {
				if (value != null) {
					try {
						strb.append("&" + key+"="+URLEncoder.encode(value, "utf-8"));
					} catch (Exception e) {
						getLogger().error(e.getMessage() , e);
					}
				} else {
					strb.append("&" + key+"=");
				}
			}
		}
		//append the stable id to the next page link unless it is already a query param
		if(oslcRequest.getStableResourceId() !=null && !params.containsKey("stableId")) {
			strb.append("&stableId=" + oslcRequest.getStableResourceId());
		}
		String nextPageURI = reqURL+"?"+strb.toString();
		if (getLogger().isDebugEnabled()) {
			debug("OSOslcSerializer::getNextPageURI::nextPageURI=" + nextPageURI);
		}
		return nextPageURI;
	}

	/**
	 * Mirrors getNextPageURI but decrements pageno. For example, pageno=2 yields pageno=1, while
	 * pageno=1 or no pageno yields null. The method returns null right away when a stable id is
	 * present.
	 */
	public static String getPrevPageURI(OslcRequest oslcRequest, int pageSize) throws MXException {
		//Note: appending stable id to previous link is not available at this moment
		if(oslcRequest.getStableResourceId() !=null) {
			return null;
		}

		String reqURL = oslcRequest.getRequestURL();
		Map<String, String[]> params = oslcRequest.getQueryParams();
		StringBuffer strb = new StringBuffer();
		if (! params.containsKey("pageno")) {
			return null;
		} else {
			if ( params.containsKey("pageno") && params.get("pageno") == null) {
				String pa[] = {""};
				throw new MXApplicationException("oslc", "pagenotfound", pa);
			}
			int pageNum = Integer.parseInt(params.get("pageno")[0]);
			if (pageNum <= 1) {
				return null;
			}
			strb.append("pageno="+(pageNum - 1));
		}
		
		// As for the next page, the argument page size is used only when the request does not
		// already carry oslc.pageSize.
		if (! params.containsKey("oslc.pageSize")) {
			strb.append("&oslc.pageSize=" + pageSize);
		}
		
		// Copies the remaining parameters exactly as getNextPageURI does, keeping both links
		// consistent apart from pageno.
		Set<Map.Entry<String, String[]>> queryParamEntrySet = params.entrySet();
		for (Map.Entry<String, String[]> entry :  queryParamEntrySet) {
			String key = entry.getKey();
			if ("pageno".equals(key) || "addschema".equals(key)) {
				continue;
			}
			String values[] = entry.getValue();
			for (String value : values) {
				if (value != null) {
					try {
						strb.append("&" + key+"="+URLEncoder.encode(value, "utf-8"));
					} catch (Exception e) {
						//this should not happen since we are using utf-8
						getLogger().error(e.getMessage() , e);
					}
				} else {
					strb.append("&" + key+"=");
				}
			}
		}
		
		String prevPageURI = reqURL+"?"+strb.toString();
		if (getLogger().isDebugEnabled()) {
			debug("OSOslcSerializer::getNextPageURI::nextPageURI=" + prevPageURI);
		}
		return prevPageURI;
	}
	
	//serializes every attribute of the mbo whose persistence matches the mbo set's
	public static void serializeAllMboAttributes(JSONObject mboOjo, MboRemote mbo, String uri, boolean dropNulls, boolean showHidden, OslcRequest oslcRequest, boolean setLocalizedRep, boolean addLocalizedRep) throws RemoteException, MXException {
		// An attribute is kept only when its persistence flag equals the set's. A persistent set
		// therefore emits only persistent attributes, and a non-persistent set only non-persistent
		// ones.
		Iterator<MboValueInfo> itr = mbo.getThisMboSet().getMboSetInfo().getAttributes();
		boolean persistent = mbo.getThisMboSet().getMboSetInfo().isPersistent();
		// href is written only when absent, so an href the caller has already set is kept.
		if (!mboOjo.containsKey("href")) {
			mboOjo.put("href", uri);
		}
		
		while (itr.hasNext()) {
			MboValueInfo mbv = itr.next();
			if (mbv.isPersistent() != persistent) {
				continue;
			}
			String mboAttrName = mbv.getAttributeName();
			if (!showHidden) {
				// The hidden check casts the remote mbo to Mbo, so it needs a local Mbo instance.
				MboValue mboValue = ((Mbo)mbo).getMboValue(mboAttrName);
				if (mboValue.isHidden()) {
					debug("OSOslcJsonSerializer::serializeMbo::skipping mbo " + mbo.getName() + " attribute " + mboAttrName + " as its hidden ");
					continue;
				}
			}
			if (dropNulls && mbo.isNull(mboAttrName)) {
				continue;
			}
			// A null alias makes the JSON key the lower-cased attribute name. setMboColumnValue
			// also applies the request's own dropNulls setting.
			setMboColumnValue(mboOjo, mbv, mbo, null , oslcRequest, setLocalizedRep, addLocalizedRep);
		}
	}

	
	/**
	 * Writes one attribute under its alias, or under the lower-cased name when the alias is null.
	 * The checks run in this order: CRYPTOX, CRYPTO, null dropping, then BLOB, numeric, date,
	 * boolean and finally string.
	 */
	public static void setMboColumnValue(JSONObject mboOjo, MboValueInfo mbv, MboRemote mbo, String alias , OslcRequest oslcRequest, boolean setLocalizedRep, boolean addLocalizedRep) throws RemoteException, MXException {

		int maxType = mbv.getTypeAsInt();
		String mboAttrName = mbv.getAttributeName().toLowerCase();

		// CRYPTOX is always written as an empty string and returns before the null check, so the
		// property appears even when dropNulls is set.
		if (maxType == MaxType.CRYPTOX) {
			mboOjo.put(alias == null ? mboAttrName : alias, "");
			if (getLogger().isDebugEnabled()) {
				debug("setMboColumnValue:: " + mbo.getName() + " attribute:: " + mboAttrName + " CRYPTOX value null");
			}
			return;

		} else if (maxType == MaxType.CRYPTO) {

			// The stored value is read as clear text, encrypted with the server cipher and emitted
			// as Base64. A null or blank value is written as "".
			String clearTextVal = mbo.getString(mboAttrName);
			if (clearTextVal != null && clearTextVal.trim().length() > 0) {
				byte[] encData = MXServer.getMXServer().getMXCipher().encData(clearTextVal);
				String base64Data = DatatypeConverter.printBase64Binary(encData);
				if (getLogger().isDebugEnabled()) {
					debug("setMboColumnValue:: " + mbo.getName() + " attribute:: " + mboAttrName + " CRYPTO value::" + base64Data );
				}
				mboOjo.put(alias == null ? mboAttrName : alias, base64Data);
			} else {
				if (getLogger().isDebugEnabled()) {
					debug("setMboColumnValue:: " + mbo.getName() + " attribute:: " + mboAttrName + " CRYPTO value null" );
				}
				mboOjo.put(alias == null ? mboAttrName : alias, "");
			}
			return;
		}

		// With no request, nulls are dropped by default. The check runs after the CRYPTO and
		// CRYPTOX branches, so those types are exempt.
		boolean dropNulls = oslcRequest != null ? oslcRequest.isDropNulls() :  true;
		if (mbo.isNull(mboAttrName) && dropNulls) {
			if (getLogger().isDebugEnabled()) {
				debug("setMboColumnValue:: " + mbo.getName() + " attribute:: " + mboAttrName + " set null value" );
			}
			//null values are dropped
			return;
		}

		// BLOB is read as raw bytes and emitted as Base64. Domain implicits are not added for it.
		if (maxType == MaxType.BLOB) {

			byte[] data = mbo.getBytes(mboAttrName);
			String base64Data = DatatypeConverter.printBase64Binary(data);
			if (getLogger().isDebugEnabled()) {
				debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: " + mbo.getName() + " attribute:: " + mboAttrName + " base64 value::" + base64Data );
			}
			mboOjo.put(alias == null ? mboAttrName : alias, base64Data);
		} else {

			// set domain names and descriptions if present and enabled in request
			OslcUtils.setDomainImplicits(mboOjo, mboAttrName, alias, mbo, oslcRequest);	

			String qPropName = alias == null ? mboAttrName : alias;

			// These types are written as a JSON number. When setLocalizedRep is set, the number is
			// replaced by a locale string formatted to the attribute's scale. When only
			// addLocalizedRep is set, that string is added as a second property with the suffix
			// "_localized". setLocalizedRep takes precedence over addLocalizedRep.
			if (maxType == MaxType.DECIMAL || maxType == MaxType.FLOAT || maxType == MaxType.DURATION || maxType == MaxType.AMOUNT) {
				double rawData = 0;
				rawData = mbo.getDouble(mboAttrName);
				if (getLogger().isDebugEnabled()) {
					debug("setMboColumnValue:: " + mbo.getName() + " attribute:: " + mboAttrName + " double value::" + rawData );
				}
				if (setLocalizedRep) {
					mboOjo.put(qPropName, MXFormat.doubleToString(rawData, (((Mbo)mbo).getMboValue(mboAttrName).getScale()),mbo.getUserInfo().getLocale()));
				} else {
					mboOjo.put(qPropName, rawData);
					if (addLocalizedRep) {
						mboOjo.put(qPropName+"_localized", MXFormat.doubleToString(rawData, (((Mbo)mbo).getMboValue(mboAttrName).getScale()),mbo.getUserInfo().getLocale()));
					}
				}
			} else if (maxType == MaxType.INTEGER || maxType == MaxType.SMALLINT || maxType == MaxType.BIGINT) {
				// Integer types are read as long, so BIGINT values keep their full range. They
				// follow the same localized and unlocalized rules as decimals.
				long rawData = mbo.getLong(mboAttrName);
				if (setLocalizedRep) {
					mboOjo.put(qPropName, MXFormat.longToString(rawData,mbo.getUserInfo().getLocale()));
				} else {
					mboOjo.put(qPropName, rawData);
					if (addLocalizedRep) {
						mboOjo.put(qPropName+"_localized", MXFormat.longToString(rawData,mbo.getUserInfo().getLocale()));
					}
				}
				if (getLogger().isDebugEnabled()) {
					debug("setMboColumnValue:: " + mbo.getName() + " attribute:: " + mboAttrName + " int value::" + rawData );
				}

			} else if (maxType == MaxType.DATE || maxType == MaxType.DATETIME || maxType == MaxType.TIME) {
                Date rawData = mbo.getDate(mboAttrName);
                // The unlocalized value comes from ConversionUtil.dateToString, while the
                // localized value is the mbo's display string. A null date, reachable when nulls
                // are kept, is written as a null property value.
                String jsonDate = rawData == null ? null : ConversionUtil.dateToString(rawData);
                if (getLogger().isDebugEnabled()) {
                    debug("setMboColumnValue:: " + mbo.getName() + " attribute:: " + mboAttrName + " date value::"
                            + jsonDate);
                }
                if (setLocalizedRep) {
					mboOjo.put(qPropName, mbo.getString(mboAttrName));
				} else {
					mboOjo.put(qPropName, jsonDate);
					if (addLocalizedRep) {
						mboOjo.put(qPropName+"_localized", mbo.getString(mboAttrName));
					}
				}

			} else if (maxType == MaxType.YORN) {
				// Booleans are written as JSON true or false, or as a locale string when a
				// localized form is requested.
				boolean rawData = false;
				rawData = mbo.getBoolean(mboAttrName);
				if (setLocalizedRep) {
					mboOjo.put(qPropName, MXFormat.booleanToString(rawData,mbo.getUserInfo().getLocale()));
				} else {
					mboOjo.put(qPropName, rawData);
					if (addLocalizedRep) {
						mboOjo.put(qPropName+"_localized", MXFormat.booleanToString(rawData,mbo.getUserInfo().getLocale()));
					}
				}
				if (getLogger().isDebugEnabled()) {
					debug("setMboColumnValue:: " + mbo.getName() + " attribute:: " + mboAttrName + " boolean value::" + rawData );
				}
			} else {
				// Any other type, such as plain text, is written through getString, with no
				// localized variant.
				String origString = mbo.getString(mboAttrName);
				if (getLogger().isDebugEnabled()) {
					debug("setMboColumnValue:: " + mbo.getName() + " attribute:: " + mboAttrName + " string value::" + origString );
				}
				mboOjo.put(alias == null ? mboAttrName : alias, origString);
			}
		}
	}
	

}
