/*
 * Adapts a JSON resource document to the integration framework's structure-data contract, so that
 * inbound processing can read and write column values from JSON instead of XML. Column names
 * become JSON property names through the resource cache for the structure and the current object
 * path: a namespace prefix is added unless lean JSON is on. Typed getters read the raw property,
 * follow linked objects by an embedded key property or by resolving the link URI, and then coerce
 * the JSON value type. Child collections are wrapped in lists of the same kind that carry the
 * child path. XML-only members throw a "jsonnotsupported" error. For Patch, Update and Merge
 * messages on nested paths, the constructor decodes key values from the resource URL fragment into
 * the data.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.consumer.OslcConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.iface.mic.StructureObject;
import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboValueInfo;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

/**
 * JSON-backed structure data: one instance wraps one JSON object at one object path, and
 * getCurrentObject returns the instance itself.
 */
public class OslcJSONStructureObject extends StructureData {

	/**
	 * Object whose properties every column accessor reads and writes; when the input is an array,
	 * this is its first element.
	 */
	private JSONObject currentJSONData;
	/**
	 * Set only through setParentJSONData; getParentData(col) reads from it.
	 */
	private JSONObject parentJSONData;
	/**
	 * When true, property names are unqualified and links are read from "href" instead of
	 * "rdf:resource" or "rdf:about".
	 */
	protected boolean leanJson = false;

	/**
	 * Integration logger
	 */
	protected static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;

	/**
	 * Per-instance cache from link URI to resolved key value, so a link is resolved at most once
	 * for each URI.
	 */
	private Map<String, Object> resolvedUri = new HashMap<String, Object>();

	/**
	 * Path of this object within the structure; it selects the related-resource entry used for
	 * every property name lookup.
	 */
	protected String objectPath = null;
	protected String parentPath = null;
	protected String messageType = null;
	protected UserInfo userInfo = null;

	/**
	 * Always throws: this type cannot be built from an operation description.
	 */
	public OslcJSONStructureObject(String operaton, String osName, String lang, int size, boolean isEvent,
			boolean isResponse) throws MXException, RemoteException {
		throw new MXApplicationException("iface", "jsonnotsupported");
	}

	/**
	 * Always throws: XML documents are not accepted.
	 */
	public OslcJSONStructureObject(Document input) throws MXException {
		throw new MXApplicationException("iface", "jsonnotsupported");
	}

	/**
	 * The only working data constructor; the instance keeps the given user info for locale-aware
	 * parsing and URI resolution.
	 */
	public OslcJSONStructureObject(JSONArtifact data, String mosName, String path, String messageType, UserInfo userInfo,
			boolean leanJson) {
		this.osName = mosName;
		this.leanJson = leanJson;
		if (IntegrationContext.getCurrentContext() != null
				&& IntegrationContext.getCurrentContext().getBooleanProperty("contentlocalized", false)) {
			contentLocalized = true;
		}
		// A null or empty message type is stored as "Sync".
		if (messageType == null || messageType.equals("")) {
			this.messageType = "Sync";
		} else {
			this.messageType = messageType;
		}
		objectPath = path;
		if (data instanceof JSONArray) {
			// Only the first array element is used, and it must be a JSON object.
			this.currentJSONData = (JSONObject) ((JSONArray) data).get(0);
		} else {
			this.currentJSONData = (JSONObject) data;
		}
		this.userInfo = userInfo;

		// A path with no "/" skips key resolution entirely, e.g. "ASSET" returns here while
		// "ASSET/ASSETMETER" goes on.
		if (objectPath.indexOf("/") == -1) {
			return;
		}
		// Only these three message types take key values from the resource URL.
		if (messageType.equals("Patch") || messageType.equals("Update") || messageType.equals("Merge")) {
			try {
				resolveLocalResourceId();
			} catch (MXException e) {
				// The constructor declares no checked exceptions, so the failure is rethrown
				// unchecked and only its message is kept.
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	public OslcJSONStructureObject(Element data) {
		// Always throws: XML elements are not accepted.
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	/**
	 * Leaves every field null or default; accessors that touch the JSON data directly, such as
	 * getChildrenKeys, need data before use.
	 */
	public OslcJSONStructureObject() {
	}

	@Override
	public String getName() {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	public String getObjectPath() {
		// getCurrentObject returns this, so this is the instance's own path.
		return ((OslcJSONStructureObject) getCurrentObject()).objectPath;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public void createChildrenData(String name) {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@SuppressWarnings("unchecked")
	@Override
	public List getChildrenData(String name) {

		// With no JSON data there are no children, and null is returned.
		if (getCurrentJSONData() == null) {
			return null;
		}
		String childPath = null;
		// A name without "/" is taken relative to this object, e.g. "ASSETMETER" under path
		// "ASSET" becomes "ASSET/ASSETMETER"; a name containing "/" is used as a full path.
		if (name.indexOf("/") == -1) {
			childPath = getObjectPath() + "/" + name;
		} else {
			childPath = name;
		}
		OslcResourceDetailInfo info = OslcResourceCache.getInstance().getOslcResourceInfo(osName)
				.getRelatedResource(childPath);
		String propName = info.getOslcPropName();
		String propNs = info.getOslcPropNamespace();

		String nsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(propNs);
		// The child collection is found under the child resource's own property name and
		// namespace, not under the column mapping.
		String qPropName = getQualifiedJSONProperty(nsPrefix, propName);

		Object arr = getCurrentJSONData().get(qPropName);
		if (arr == null) {
			return null;
		}
		JSONArray children = null;
		if (arr instanceof JSONArray) {
			children = (JSONArray) arr;
		} else if (arr instanceof JSONObject) {
			children = new JSONArray();
			children.add((JSONObject) arr);
		} else {
			return null;
		}
		// The list passes on the structure name, message type, user and lean flag, so children
		// resolve names and keys the same way.
		return new OslcJSONObjectList(children, osName, childPath, messageType, userInfo, leanJson);
	}

	@Override
	public boolean hasDetailData(String childPath) {
		if (getCurrentJSONData() == null) {
			return false;
		}

		OslcResourceDetailInfo info = OslcResourceCache.getInstance().getOslcResourceInfo(osName)
				.getRelatedResource(childPath);
		String propName = info.getOslcPropName();
		String propNs = info.getOslcPropNamespace();
		String nsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(propNs);
		String qPropName = getQualifiedJSONProperty(nsPrefix, propName);
		return getCurrentJSONData().containsKey(qPropName);
	}

	@Override
	public List getChildrenData() {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@Override
	public Iterator getChildrenKeys() {
		// An ordered object yields keys in document order; a plain object yields them in hash
		// order.
		if (currentJSONData instanceof OrderedJSONObject) {
			return ((OrderedJSONObject) currentJSONData).getOrder();
		} else {
			return currentJSONData.keySet().iterator();
		}
	}

	@Override
	public boolean hasChildren() {
		Set set = currentJSONData.entrySet();
		if (set != null && !set.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isCurrentActionNull() {
		if (getCurrentAction() == null || getCurrentAction().trim().length() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isHidden() throws MXException {

		// Presence is checked first because getCurrentDataAsBoolean throws on a missing or empty
		// value; "_hidden" goes through the same name qualification as any column.
		if (this.isInCurrentData("_hidden")) {
			if (this.getCurrentDataAsBoolean("_hidden")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Element getCurrentData() {
		// Always throws, like every other XML-only accessor here.
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	protected JSONObject getCurrentJSONData() {
		// Same as reading the field, since getCurrentObject returns this.
		return ((OslcJSONStructureObject) getCurrentObject()).currentJSONData;
	}

	@Override
	public StructureObject getCurrentObject() {
		return this;
	}

	@Override
	public Element getParentData() {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	public JSONObject getParentJSONData() {
		return this.parentJSONData;
	}

	public String getParentPath() {
		return this.parentPath;
	}

	/**
	 * Callers supply the parent object and path; the constructor never sets them.
	 */
	public void setParentJSONData(JSONObject parent, String path) {
		this.parentJSONData = parent;
		this.parentPath = path;
	}

	@Override
	public String getAttr(String col, String attr) {
		if (attr.equals("mxencrypted")) {
			return "0";
		}
		return "";
	}

	@Override
	public String getAttr(String attr) {
		return "";
	}

	@Override
	public void removeFromCurrentData(String col) {
		// The key is the column lower-cased, with no namespace prefix added.
		getCurrentJSONData().remove(col.toLowerCase());
	}

	@Override
	public void removeChildData(String childName, int index) {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@Override
	public void removeChildren(String childName) {
		// The child name is used as the JSON key as is.
		getCurrentJSONData().remove(childName);

	}

	@Override
	public String getCurrentData(String col) throws MXException {

		Object text = getOriginalJSONData(col);
		if (text == null || text.equals("")) {
			return null;
		}

		if (text instanceof String) {
			return ((String) text).trim();
		} else if (text instanceof Integer) {
			return String.valueOf((int) ((Integer) text));
		} else if (text instanceof Boolean) {
			return ((Boolean) text) ? "1" : "0";
		} else if (text instanceof Double) {
			return String.valueOf((double) ((Double) text));
		} else if (text instanceof Long) {
			return String.valueOf((long) ((Long) text));
		} else if (text instanceof Short) {
			return String.valueOf((short) ((Short) text));
		} else if (text instanceof Float) {
			return String.valueOf((float) ((Float) text));
		} else {
			String[] params = { "String", text.toString(), col };
			throw new MXSystemException("oslc", "invalidjsontype", params);
		}

	}

	@Override
	public String getRowStamp() throws MXException {
		Object text = getCurrentJSONData().get("_rowstamp");
		if (text == null || text.equals("")) {
			return null;
		}

		if (text instanceof String) {
			return ((String) text).trim();
		} else {
			String[] params = { "String", text.toString(), "rowstamp" };
			throw new MXSystemException("oslc", "invalidjsontype", params);
		}
	}

	@Override
	public byte[] getCurrentDataAsBytes(String col) throws MXException {

		Object text = getOriginalJSONData(col);
		if (text instanceof String) {
			try {
				return DatatypeConverter.parseBase64Binary((String) text);
			} catch (Exception e) {
				if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled()) {
					MicUtil.INTEGRATIONLOGGER.error("Excepcion converting to string ", e);
				}
				throw new MXSystemException("system", "major", e);
			}
		}
		String[] params = { "String", text.toString(), col };
		throw new MXSystemException("oslc", "invalidjsontype", params);

	}

	@Override
	public String getCurrentDataAsBinaryText(String col) throws MXException {
		try {
			return new String(getCurrentDataAsBytes(col), "UTF-8");

		} catch (Exception e) {
			if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled()) {
				MicUtil.INTEGRATIONLOGGER.error("Excepcion converting to string ", e);
			}
			throw new MXSystemException("system", "major", e);
		}
	}

	@Override
	public String getParentData(String col) {
		// The column name is used unqualified, and the value is cast to String.
		return (String) parentJSONData.get(col);
	}

	@Override
	public boolean isCurrentDataNull(String col) throws MXException {
		Object text = getOriginalJSONData(col);
		if (text == null || (text instanceof String && text.equals(""))) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isGLDataNull(String col) throws MXException {
		// The organization comes from the current ORGID value.
		return isGLDataNull(col, getCurrentData("ORGID"));
	}

	@Override
	public boolean isGLDataNull(String col, String orgId) throws MXException {
		// A GL value of only whitespace also counts as null.
		if (getGL(col, orgId) == null || getGL(col, orgId).trim().length() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isInCurrentData(String col) {
		if (getCurrentJSONData() == null) {
			return false;
		}
		String qPropName = getPropertyName(col);
		return getCurrentJSONData().containsKey(qPropName);
	}

	@Override
	public boolean isCurrentDataChanged(String col) {
		// No change tracking is kept, so every column reads as unchanged.
		return false;
	}

	@Override
	public double getCurrentDataAsDouble(String col) throws MXException {
		if (getCurrentJSONData() == null) {
			return 0.0;
		}

		Object text = getOriginalJSONData(col);
		if (text == null || text.equals("")) {
			return 0.0;
		}

		if (text instanceof Double) {
			return (Double) text;
		} else if (text instanceof Integer) {
			return (double) ((Integer) text);
		} else if (text instanceof Float) {
			return (double) ((Float) text);
		} else if (text instanceof Long) {
			return (double) ((Long) text);
		} else if (text instanceof Short) {
			return (double) ((Short) text);
		} else if (text instanceof String) {
			return MXFormat.stringToDouble(text.toString(), getUserInfo().getLocale());
		} else {
			String[] params = { "Double", text.toString(), col };
			throw new MXSystemException("oslc", "invalidjsontype", params);
		}
	}

	@Override
	public int getCurrentDataAsInt(String col) throws MXException {
		if (getCurrentJSONData() == null) {
			return 0;
		}

		Object text = getOriginalJSONData(col);

		if (text == null || text.equals("")) {
			return 0;
		}

		if (text instanceof Integer) {
			return (Integer) text;
		} else if (text instanceof Long) {
			return ((Long) text).intValue();
		} else if (text instanceof Short) {
			return (int) ((Short) text);
		} else if (text instanceof String) {
			return MXFormat.stringToInt((String) text, getUserInfo().getLocale());
		} else {
			String[] params = { "Integer", text.toString(), col };
			throw new MXSystemException("oslc", "invalidjsontype", params);
		}
	}

	@Override
	public long getCurrentDataAsLong(String col) throws MXException {

		if (getCurrentJSONData() == null) {
			return 0L;
		}

		Object text = getOriginalJSONData(col);
		if (text == null || text.equals("")) {
			return 0L;
		}

		if (text instanceof Long) {
			return (Long) text;
		} else if (text instanceof Integer) {
			return (long) ((Integer) text);
		} else if (text instanceof Short) {
			return (long) ((Short) text);
		} else if (text instanceof String) {
			return MXFormat.stringToLong((String) text, getUserInfo().getLocale());
		} else {
			String[] params = { "Long", text.toString(), col };
			throw new MXSystemException("oslc", "invalidjsontype", params);
		}
	}

	@Override
	public Date getCurrentDataAsDate(String col) throws MXException {
		if (contentLocalized) {
			return MXFormat.stringToDateTime((String) getOriginalJSONData(col), getUserInfo().getLocale(),
					getUserInfo().getTimeZone());
		} else {
			return ConversionUtil.stringToDate((String) getOriginalJSONData(col));
		}
	}

	@Override
	public boolean getCurrentDataAsBoolean(String col) throws MXException {
		Object text = getOriginalJSONData(col);
		if (text == null || text.equals("")) {
			String[] params = { col };
			throw new MXSystemException("oslc", "missingbooleanjsontype", params);
		}

		if (text instanceof Boolean) {
			return (Boolean) text;
		} else if (text instanceof Integer) {
			return (Integer) text == 1;
		} else if (text instanceof Long) {
			return (Long) text == 1L;
		} else if (text instanceof Short) {
			return (Short) text == 1;
		} else if (text instanceof String) {
			if ("true".equals(text) || "1".equals(text)) {
				return true;
			} else if ("false".equals(text) || "0".equals(text)) {
				return false;
			} else {
				return MXFormat.stringToBoolean(text.toString(), getUserInfo().getLocale());
			}
		} else {
			String[] params = { "Boolean", text.toString(), col };
			throw new MXSystemException("oslc", "invalidjsontype", params);
		}
	}

	@Override
	public Element getCurrentDataAsElement(String key) {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@SuppressWarnings("unchecked")
	@Override
	public List getCurrentDataAsList(String key) {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@Override
	public boolean isCurrentDataObject(String col) throws MXException {
		Object data = getCurrentJSONData().get(col);
		if (data == null) {
			return false;
		} else if (data instanceof JSONObject) {
			return true;
		} else if (data instanceof JSONArray) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getGL(String col) throws MXException {
		return getGL(col, getCurrentData("ORGID"));
	}

	@Override
	public String getGL(String col, String orgId) throws MXException {
		if (!isCurrentDataNull(col)) {
			return getCurrentData(col);
		}
		return null;
	}

	@Override
	public String getGLComponent(String col, int order, String orgId) throws MXException {
		throw new MXSystemException("iface", "jsonnotsupported");
	}

	@Override
	public String getCurrentAction() {
		// "_action" is read unqualified and absent gives "", so isCurrentActionNull treats missing
		// and blank alike.
		String currentAction = (String) getCurrentJSONData().get("_action");
		return currentAction == null ? "" : currentAction;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCurrentData(String colname, String data) {
		// Writes under the same qualified name that the getters read, replacing any existing
		// value.
		getCurrentJSONData().put(getPropertyName(colname), data);
	}

	@Override
	protected Element setCurrentData(String colname) {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCurrentAction(String action) {
		// Unqualified "_action", matching getCurrentAction.
		getCurrentJSONData().put("_action", action);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCurrentDataNull(String colname) {
		// Stores an empty string, which the text and numeric getters read back as null or zero.
		getCurrentJSONData().put(getPropertyName(colname), "");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCurrentData(String colname, Date data) {
		// Stored as a Date object rather than text.
		getCurrentJSONData().put(getPropertyName(colname), data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCurrentData(String colname, double data) {
		getCurrentJSONData().put(getPropertyName(colname), data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCurrentData(String colname, long data) {
		getCurrentJSONData().put(getPropertyName(colname), data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCurrentData(String colname, boolean data) {
		getCurrentJSONData().put(getPropertyName(colname), data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCurrentData(String colname, int data) {
		getCurrentJSONData().put(getPropertyName(colname), data);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCurrentData(String colname, byte[] data) throws MXException {
		// stored as base64-encoded text
		getCurrentJSONData().put(getPropertyName(colname), DatatypeConverter.printBase64Binary(data));
	}

	@Override
	public void setGL(String colname, String[] glSegments, String orgId) throws MXException {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());

	}

	@Override
	public void setGL(String colname, String glString) {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@Override
	public void setXPathData(String xPathExpression, String data) throws MXException {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());

	}

	@Override
	public String getCurrentDataAsString(String col) throws MXException {
		return getCurrentData(col);
	}

	@Override
	public String getCurrentNamespacePrefix() {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@Override
	public String getCurrentNamespaceURI() {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@Override
	public void setCurrentNamespace(String pref, String uri) {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@Override
	public Map<String, String> getNamespaces() {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());
	}

	@Override
	public void setNamespaces(String key, String data) {
		throw new RuntimeException(new MXSystemException("iface", "jsonnotsupported").getMessage());

	}

	/**
	 * "localref" is read unqualified and cast to String.
	 */
	@Override
	public String getLocalRef() {
		JSONObject jo = getCurrentJSONData();

		if (jo != null) {
			return (String) jo.get("localref");
		}
		return null;
	}

	/**
	 * Central lookup behind most getters: it maps the column through the property map of the
	 * current path, then returns the raw value or, for linked objects, a resolved key value.
	 */
	private Object getOriginalJSONData(String col) throws MXException {
		if (getCurrentJSONData() == null) {
			return null;
		}

		OslcResourceInfo resourceInfo = OslcResourceCache.getInstance().getOslcResourceInfo(this.osName);
		OslcResourceDetailInfo info = resourceInfo
				.getRelatedResource(((OslcJSONStructureObject) getCurrentObject()).objectPath);
		OslcPropertyMapInfo propMapInfo = info.getOslcPropertyMapInfo(col);
		String qPropName = getPropertyName(propMapInfo, col, resourceInfo.getDefaultNamespace());
		Object originalData = getCurrentJSONData().get(qPropName);

		// A nested object stands for a link to another resource rather than a plain value.
		if (originalData instanceof JSONObject) {
			String linkedOsName = propMapInfo.getLinkOSName();
			// Without a linked structure the link URI itself is returned as the value.
			if (linkedOsName == null) {
				return (String) ((JSONObject) originalData).get(leanJson ? "href" : "rdf:resource");
			} else {
				String linkedObjectPath = ObjectStructureCache.getInstance().getMosInfo(linkedOsName)
						.getPrimaryMosDetailInfo().getObjectPath();
				Map<String, String> keyMap = propMapInfo.getKeyMap();
				Iterator itr = keyMap.keySet().iterator();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					String value = keyMap.get(key);
					// Key-map entries map linked attribute to local column; only the entry whose
					// local column equals this column, lower-cased, is used.
					if (value.equals(col.toLowerCase())) {
						OslcResourceInfo linkedResourceInfo = OslcResourceCache.getInstance()
								.getOslcResourceInfo(linkedOsName);
						OslcResourceDetailInfo linkedInfo = linkedResourceInfo.getRelatedResource(linkedObjectPath);
						OslcPropertyMapInfo linkedPropMapInfo = linkedInfo.getOslcPropertyMapInfo(key.toUpperCase());
						String linkedQPropName = getPropertyName(linkedPropMapInfo, key,
								linkedResourceInfo.getDefaultNamespace());
						// A key value embedded in the linked object is preferred, and the link URI
						// is resolved only when it is absent.
						Object linkedData = ((JSONObject) originalData).get(linkedQPropName);
						if (linkedData != null) {
							return linkedData;
						}
						String uri = (String) ((JSONObject) originalData).get(leanJson ? "href" : "rdf:resource");
						return resolveUri(uri, key);
					}
				}
			}
		}
		// A scalar value is returned as is; so is a linked object when no key entry matches the
		// column.
		return originalData;
	}

	@Override
	public int getOverrideType(String col, int currentType) throws MXException {
		if (getCurrentJSONData() == null) {
			return currentType;
		}

		OslcResourceDetailInfo info = OslcResourceCache.getInstance().getOslcResourceInfo(this.osName)
				.getRelatedResource(((OslcJSONStructureObject) getCurrentObject()).objectPath);
		OslcPropertyMapInfo propMapInfo = info.getOslcPropertyMapInfo(col);
		if (propMapInfo != null && propMapInfo.getOverrideType() != -1) {
			return propMapInfo.getOverrideType();
		} else {
			return currentType;
		}

	}

	private Object resolveUri(String uri, String key) throws MXException {

		// containsKey is used, so a null key value is cached too and is not resolved again.
		if (resolvedUri.containsKey(uri)) {
			return resolvedUri.get(uri);
		} else {
			LocalURIResolver resolver = new LocalURIResolver(uri, null, key, userInfo);
			Object keyValue = resolver.getKeyValue();
			resolvedUri.put(uri, keyValue);
			return keyValue;
		}
	}

	/**
	 * Qualified property name for a column of the current object path.
	 */
	private String getPropertyName(String col) {
		OslcResourceInfo resourceInfo = OslcResourceCache.getInstance().getOslcResourceInfo(this.osName);
		OslcResourceDetailInfo info = resourceInfo
				.getRelatedResource(((OslcJSONStructureObject) getCurrentObject()).objectPath);
		return getPropertyName(info.getOslcPropertyMapInfo(col), col, resourceInfo.getDefaultNamespace());
	}

	/**
	 * Falls back to the lower-cased column and the default namespace when the map lacks them, e.g.
	 * DESCRIPTION with no entry and prefix "p" gives "p:description", or "description" in lean
	 * mode.
	 */
	private String getPropertyName(OslcPropertyMapInfo propMapInfo, String col, String defaultNamespace) {
		String propName = (propMapInfo == null || propMapInfo.getPropName() == null) ? col.toLowerCase() : propMapInfo
				.getPropName();
		String propNs = (propMapInfo == null || propMapInfo.getPropNs() == null) ? defaultNamespace : propMapInfo
				.getPropNs();
		String nsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(propNs);
		String qPropName = leanJson ? propName : nsPrefix + ":" + propName;
		return qPropName;
	}

	private void resolveLocalResourceId() throws MXException {
		// The resource URL is taken from "href" in lean mode, otherwise from "rdf:about"; with
		// none, nothing is resolved.
		Object text = this.currentJSONData.get(leanJson ? "href" : "rdf:about");

		if (text == null || text.equals("")) {
			return;
		}
		try {
			URL url = new URL((String) text);
			// The URL fragment carries the encoded local resource id.
			String localResourceId = url.getRef();

			List<MboValueInfo> keyList = ObjectStructureCache.getInstance().getMosInfo(osName)
					.getMosDetailInfo(((OslcJSONStructureObject) getCurrentObject()).objectPath).getSortedKeyList();

			// A path with no key attributes needs no key values.
			if (keyList == null || keyList.size() == 0) {
				return;
			}

			List<String> keyValueList = getKeyValueList(localResourceId);

			// Values are matched to sorted keys by position, so the counts must agree.
			if (keyList.size() != keyValueList.size()) {
				throw new MXApplicationException("oslc", "nomatchkeyvalue");
			}
			for (int i = 0; i < keyList.size(); i++) {
				String data = keyValueList.get(i);
				MboValueInfo mvi = keyList.get(i);
				// "~NULL~" marks a key whose value is null.
				if (data.equals("~NULL~")) {
					setCurrentDataNull(mvi.getAttributeName());
				} else {
					// Other values are converted to each key attribute's type and stored through
					// the setters.
					ConversionUtil.setValueAsObject(mvi.getAttributeName(), this, data, mvi.getTypeAsInt());
				}
			}
			// The localResourceId property is removed once its keys are set.
			this.currentJSONData.remove(getQualifiedJSONProperty(OslcConstants.SPI_NS.getPrefix(), "localResourceId"));
		} catch (MalformedURLException e) {
			// A fragment-less or relative URL string fails URL parsing and becomes a system error.
			throw new MXApplicationException("system", "major", e);
		}

	}

	private List<String> getKeyValueList(String localResourceId) throws MXException {

		// The decoded id must contain this object's path followed by "/", or invalidlocalid is
		// thrown.
		String decodedPath = OslcUtils.recoverResourceId(localResourceId);

		String prefix = ((OslcJSONStructureObject) getCurrentObject()).objectPath + "/";
		int index = decodedPath.lastIndexOf(prefix);
		if (index == -1) {
			String[] params = { decodedPath };
			throw new MXApplicationException("oslc", "invalidlocalid", params);
		}
		// The key part is everything after the first prefix.length() characters, so the decoded id
		// is expected to begin with the prefix, e.g. path "ASSET" and id "ASSET/xyz" give "xyz",
		// which is then split into tokens.
		String decodedKey = decodedPath.substring(prefix.length());
		List<String> valueList = OslcUtils.tokenizeResourceId(decodedKey);
		return valueList;
	}

	@Override
	public String toString() {
		// Without JSON data the inherited raw bytes are shown as UTF-8 text.
		if (currentJSONData == null) {
			try {
				return new String(byteData, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}

		try {
			// Serialized with the verbose flag; an I/O failure prints a stack trace and returns
			// null.
			return currentJSONData.serialize(true);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Same qualification rule as the last step of getPropertyName, for callers that already have a
	 * prefix.
	 */
	private String getQualifiedJSONProperty(String nsPrefix, String propName) {
		return leanJson ? propName : nsPrefix + ":" + propName;
	}
}
