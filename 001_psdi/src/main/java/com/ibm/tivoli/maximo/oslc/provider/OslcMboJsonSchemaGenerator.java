/*
 * Builds a JSON schema (draft "04") for one business object type from its zombie Mbo and the data
 * dictionary, shaped by the request's oslc.select or oslc.properties, a schema search term and a
 * sort order. The constructor turns the request into an OslcPropMap of selected properties plus
 * the filter and order settings. generateJSONSchema then adds primary keys, two implicit
 * properties, one literal property per selected attribute, and finally the map's extended entries.
 * Those entries are dotted paths that become nested objects or aliased leaves, and "rel."
 * relations that become arrays, resolved recursively. getRepresentation, getRepresentationAsJSON
 * and getShape each build a fresh schema and serialize it.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.oslc.query.parser.symbols.IOslcProperty;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.oslc.Constants;
import com.ibm.tivoli.oslc.JSONProperty;
import com.ibm.tivoli.oslc.JSONSchema;
import com.ibm.tivoli.oslc.OslcQuery;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.namespace.QName;

import psdi.iface.mic.MicUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.MboValueInfoStatic;
import psdi.mbo.RelationInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * Converts an MboSetRemote into a Json schema
 * 
 * 
 */
public class OslcMboJsonSchemaGenerator implements Constants {
	/**
	 * Used as the schema title and resource name, and to look up the zombie and the primary keys.
	 */
	private String objectName;

	private String jsonSchemaURI;

	private String oslcJsonSchemaBaseURL = null;

	private OslcRequest oslcRequest = null;

	public static final String JSCHE_STRING = "string";

	public static final String JSCHE_NUMBER = "number";

	public static final String JSCHE_NULL = "null";

	public static final String JSCHE_INTEGER = "integer";

	public static final String JSCHE_BOOLEAN = "boolean";

	public static final String JSCHE_ARRAY = "array";

	public static final String JSCHE_OBJECT = "object";

	/**
	 * Left null, so the QName keys built from it in relatedJSONSchema have no namespace and print
	 * as the bare local name.
	 */
	private String defaultNs = null;

	/**
	 * Selected properties keyed by QName string; an empty map or a "*" key means every attribute
	 * is copied.
	 */
	private Map<String, OslcResourceProperty> resourceProperties = new HashMap<String, OslcResourceProperty>();

	/**
	 * Lower-cased filter; when set, createLiteralProperty drops any attribute whose name and title
	 * both lack it.
	 */
	private String searchTerm = null;

	/**
	 * Passed with sortAsc to every JSONSchema this class creates, nested ones included.
	 */
	private boolean orderNeeded = false;

	private boolean sortAsc = true;

	Map<String, String> mapDesc = new HashMap<String, String>();

	private MboRemote owner = null;

	private String relation = null;

	/**
	 * When set, getZombie returns it instead of fetching a set.
	 */
	private MboRemote zombie = null;

	/**
	 * Passed to every JSONProperty and JSONSchema built here.
	 */
	private boolean oasSchemaCompliance = false;
	

	/**
	 * Sets the requested resource properties
	 * @param resourceProperties
	 */
	public void setResourceProperties(Map<String, OslcResourceProperty> resourceProperties) {
		// Replaces whatever the request-based constructor derived.
		this.resourceProperties = resourceProperties;
	}

	/*
	 * Sets the zombie used instead of looking one up
	 */

	public void setZombie(MboRemote zombie) {
		this.zombie = zombie;
	}

	/**
	 * Sets only the compliance flag; request, object name, selection and filters stay unset.
	 */
	public OslcMboJsonSchemaGenerator(boolean oasSchemaCompliance) {
		this.oasSchemaCompliance = oasSchemaCompliance;
	}
	
	
	/*
	 * Convenience Constructor for top level resource representation
	 */
	
	public OslcMboJsonSchemaGenerator(OslcRequest oslcRequest,
			String objectName, boolean oasSchemaCompliance) throws MXException, RemoteException  {
		// Null owner and relation make getZombie fetch a fresh set by object name.
		this(oslcRequest, objectName, null, null, oasSchemaCompliance);
	}

	/**
	 * Used for generated related resource representations
	 * 
	 * @param oslcRequest
	 * @param objectName
	 * @param owner
	 * @param relation
	 */
	public OslcMboJsonSchemaGenerator(OslcRequest oslcRequest,
			String objectName, MboRemote owner, String relation, 
			boolean oasSchemaCompliance) throws MXException, RemoteException  {
		this.objectName = objectName;
		this.relation = relation;
		this.owner = owner;
		this.oasSchemaCompliance = oasSchemaCompliance;

		if (oslcRequest != null) {
			OslcQuery oslcQuery = oslcRequest.getOslcQuery();
			// Maps for storing all required properties and related properties
			Map<String, OslcResourceProperty> propertySet = new OslcPropMap<String, OslcResourceProperty>();
		
			// Net effect of the branches below: oslc.select wins whenever present, and
			// oslc.properties is used only when select is absent.
			List<IOslcProperty> properties = oslcQuery.getOslcProperties();

			// Use oslc.properties first (deprecated but need to support)
			if (properties == null) {
				properties = oslcQuery.getOslcSelect();
			} else {
				// If we have oslc.properties but no oslc.select then
				// we'll use those properties for the schema hints
				properties = oslcQuery.getOslcSelect();
				if (properties == null) {
					properties = oslcQuery.getOslcProperties();
				}
			}

			// Each selected property, nested ones included, is expanded into propertySet; with no
			// selection the map stays empty, which setResourceProperties treats as copy-all.
			if (properties != null && properties.size() > 0) {
				propertySet = new OslcPropMap();

				for (IOslcProperty oslcProperty : properties) {
					OslcUtils.generateIndexedPropertyMap(true, propertySet, oslcProperty,
							null, null);
				}
			}

			resourceProperties = propertySet;
		}
		
		// Up to two layers of surrounding quotes are stripped before lower-casing, e.g. "Desc" in
		// quotes gives desc, and doubly quoted "Desc" gives desc too.
		String searchTerm = oslcRequest.getSchemaSearchTerm();
		if(searchTerm != null) {
			if (searchTerm.startsWith("\"") && searchTerm.endsWith("\"")) {
				searchTerm = searchTerm.substring(1,
						searchTerm.length() - 1);
				if (searchTerm.startsWith("\"") && searchTerm.endsWith("\""))
					searchTerm = searchTerm.substring(1,
							searchTerm.length() - 1);
			}
			this.searchTerm = searchTerm.toLowerCase();
		}
		
		// Any order value turns ordering on; only its sign is read, so "-title" sorts descending
		// and "title" ascending.
		String sortOrder = oslcRequest.getSchemaOrderBy();
		if(sortOrder != null){
			orderNeeded = true;
			if(sortOrder.startsWith("-"))
				sortAsc = false;
		}

		this.oslcRequest = oslcRequest;
		String publicURI = OslcUtils.getOslcWebAppURL();
		// The base URL is the web app URL with "jsonschemas/" appended.
		this.oslcJsonSchemaBaseURL = publicURI + "jsonschemas/";

	}

	/**
	 * Get an zombie object for the mbo set
	 * 
	 * @param mboName
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	private Mbo getZombie(String mboName) throws RemoteException, MXException {
		// Precedence is an explicitly set zombie, then the owner's relation set, then a new set
		// fetched by name for the request user.
		if (zombie != null)
			return (Mbo) zombie;
		else {
			if (owner != null && relation != null) {
				return (Mbo) owner.getMboSet(relation).getZombie();
			} else {
				return (Mbo) MXServer
						.getMXServer()
						.getMboSet(mboName,
								oslcRequest.getUserInfo()).getZombie();
			}
		}
	}



	/**
	 * Generate the Actual Json property schema based on the OSLCRequest.
	 * 
	 * @param occurs
	 * @param propName
	 * @param js
	 * @param propNs
	 * @param valueType
	 * @param colInfo
	 * @param zombieMbo
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void createLiteralProperty(boolean occurs, String propName,
			JSONSchema js, String propNs, String valueType,
			MboValueInfo colInfo, Mbo zombieMbo) throws MXException,
			RemoteException {
	
		JSONProperty jp = new JSONProperty(propName, oasSchemaCompliance);
		// The list flag is read from the zombie's live value for the column.
		boolean hasList = zombieMbo.getMboValue(colInfo.getName()).hasList();
		jp.setHasList(hasList);
		
		/*
		 * //Need a localized title and remark
		 */
		MboValueInfoStatic infoStatic = zombieMbo.getMboValueInfoStatic(colInfo
				.getName());
		// Without static info the title and remarks are empty strings, so a search term can then
		// match only the property name.
		if (infoStatic != null) {
			jp.setTitle(infoStatic.getTitle());
			jp.setRemarks(infoStatic.getRemarks());
		} else {
			jp.setTitle("");
			jp.setRemarks("");
			if (OslcUtils.getLogger().isDebugEnabled()) {
				OslcUtils.getLogger().debug(
						"InfoStatic is " + infoStatic + " when PropName: "
								+ propName + " and colName: " + colInfo.getName());
			}
		}

		// The search filter returns before anything is added, so a filtered attribute is not
		// marked required either; e.g. term "desc" keeps "description" but drops "status" titled
		// "Status".
		if (searchTerm != null && !propName.toLowerCase().contains(this.searchTerm)) {
			if (jp.getTitle() == null
					|| !jp.getTitle().toLowerCase().contains(this.searchTerm)) {
				return;
			}
		}

		String defValue = colInfo.getDefaultValue();
		boolean persistent = colInfo.isPersistent();
		jp.setSearchType(colInfo.getSearchType());

		jp.setPersistent(persistent);
		// Blank defaults are not emitted; for booleans "0" becomes "false" and any other value,
		// e.g. "1", becomes "true".
		if (defValue != null && !defValue.equalsIgnoreCase("")) {
			if (valueType.equals(JSCHE_BOOLEAN)) {
				if (defValue.equals("0")) {
					defValue = "false";
				} else {
					defValue = "true";
				}
			}
			jp.setDefValue(defValue);
		}

		// Strings take the column length as their maximum length.
		if (valueType.equals(JSCHE_STRING)) {
			int length = colInfo.getLength();
			jp.setMaxLength(length);

		}

		if (valueType.equals(JSCHE_INTEGER)) {
			// Oracle keeps the column length as the integer limit. Every other platform
			// gets a fixed 11-character limit plus the full 32-bit range, and 11 characters is
			// exactly enough for -2147483648.
			if (MXServer.getMXServer().getDBPlatform() != DBManager.DBORACLE) {
				jp.setMaxLength(11);
				jp.setMaximum(new Double(Integer.MAX_VALUE));
				jp.setMinimum(new Double(Integer.MIN_VALUE));
			} else {
				/*
				 * Use the column length
				 */
				int length = colInfo.getLength();
				jp.setMaxLength(length);
			}
		}

		// The subtype carries the attribute's MaxType name alongside the JSON type.
		jp.setType(valueType);
		jp.setSubType(colInfo.getMaxType());

		// The user-defined and e-signature flags are written only when true.
		if (colInfo.isUserdefined()) {
			jp.setUserDefined(colInfo.isUserdefined());
		}

		if (colInfo.isESigEnabled()) {
			jp.setESigEnabled(colInfo.isESigEnabled());
		}
		
		if (valueType.equals(JSCHE_ARRAY)) {
			jp.setObjectName(zombieMbo.getName());
		}

		// Required attributes are listed in the owning schema's required set by the same name used
		// for the property.
		if (occurs) {
			js.addSubRequired(propName);
		}

		// Adds scale for numeric attribute types.
		setNativeInfo(jp, colInfo);

		js.addProperty(jp);
	}

	/**
	 * Generate a literal property for a relation.
	 * 
	 * @param occurs
	 * @param propName
	 * @param js
	 * @param mvi
	 * @param mvis
	 * @param overrideTitle
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void createRelationLiteralProperty(boolean occurs, String propName,
			JSONSchema js, MboValueInfo mvi, MboValueInfoStatic mvis,
			String overrideTitle) throws MXException, RemoteException {

		// Unlike createLiteralProperty, no search filter applies here and the type is derived from
		// mvi; mvis is read without a null check, so it must be supplied.
		JSONProperty jp = new JSONProperty(propName.toLowerCase(),
				oasSchemaCompliance);
		// An empty override title falls back to the static title.
		if(overrideTitle != null && overrideTitle.length()>0)
			jp.setTitle(overrideTitle);
		else
			jp.setTitle(mvis.getTitle());
		jp.setRemarks(mvis.getRemarks());

		String defValue = mvi.getDefaultValue();
		String valueType = getJSONSchemaType(mvi, -1);
		// Same boolean default conversion as createLiteralProperty: "0" gives "false" and any
		// other non-blank value gives "true".
		if (defValue != null && !defValue.equalsIgnoreCase("")) {
			if (valueType.equals(JSCHE_BOOLEAN)) {
				if (defValue.equals("0")) {
					defValue = "false";
				} else {
					defValue = "true";
				}
			}
			jp.setDefValue(defValue);
		}

		boolean persistent = mvi.isPersistent();
		jp.setSearchType(mvi.getSearchType());
		jp.setPersistent(persistent);

		if (valueType.equals(JSCHE_STRING)) {
			int length = mvi.getLength();
			jp.setMaxLength(length);

		}

		// Integers follow the same platform rule as createLiteralProperty: the column length on
		// Oracle, otherwise 11 characters and the 32-bit range.
		if (valueType.equals(JSCHE_INTEGER)) {
			if (MXServer.getMXServer().getDBPlatform() != DBManager.DBORACLE) {
				jp.setMaxLength(11);
				jp.setMaximum(new Double(Integer.MAX_VALUE));
				jp.setMinimum(new Double(Integer.MIN_VALUE));
			} else {
				/*
				 * Use the column length
				 */
				int length = mvi.getLength();
				jp.setMaxLength(length);

			}
		}

		jp.setType(valueType);
		jp.setSubType(mvi.getMaxType());

		if (mvi.isUserdefined()) {
			jp.setUserDefined(mvi.isUserdefined());
		}

		if (mvi.isESigEnabled()) {
			jp.setESigEnabled(mvi.isESigEnabled());
		}
		
		if (valueType.equals(JSCHE_ARRAY)) {
			jp.setObjectName(mvis.getObjectName());
		}

		// The property key is lower-cased but the required entry uses propName as given.
		if (occurs) {
			js.addSubRequired(propName);
		}

		setNativeInfo(jp, mvi);
		js.addProperty(jp);
	}

	/**
	 * Create implicit properties.
	 * 
	 * @param jsonschema
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void createImplicitProperties(JSONSchema jsonschema)
			throws MXException, RemoteException {
		/*
		 * Add Implicit properties
		 */
		JSONProperty jp = new JSONProperty("_imglibref", oasSchemaCompliance);
		jp.setType(JSCHE_STRING);
		jp.setPersistent(false);
		jsonschema.addProperty(jp);
		jp = new JSONProperty("_id", oasSchemaCompliance);
		jp.setType(JSCHE_STRING);
		jp.setPersistent(false);
		jsonschema.addProperty(jp);
	}

	/**
	 * Set the resources for the object
	 * @param jsonschema
	 * @param zombieMbo - Zombie object for MboSetRemote if any
	 * @throws MXException
	 * @throws RemoteException
	 */
	protected void setResourceProperties(JSONSchema jsonschema, Mbo zombieMbo)
			throws MXException, RemoteException {
		/*
		 * Add Implicit properties
		 */
		this.createImplicitProperties(jsonschema);
		
		// The addrelations query parameter adds a catalog of all relations of the object, grouped
		// by destination.
		if (oslcRequest != null
				&& oslcRequest.getBooleanQueryParam("addrelations", false)) {
			/*
			 * Add relations
			 */
			this.createRelations(MXServer.getMXServer().getMaximoDD()
					.getMboSetInfo(zombieMbo.getName()), jsonschema);
		}
		
		/*
		 * Generate the schema for native properties
		 */
		boolean copyAll = false;

		// A null or empty selection, or a "*" key, copies every attribute of the set.
		if (resourceProperties == null || resourceProperties.size() == 0
				|| resourceProperties.containsKey("*")) {
			copyAll = true;
		}
		if (copyAll) {
			Iterator<MboValueInfo> itr = zombieMbo.getThisMboSet()
					.getMboSetInfo().getAttributes();
			zombieMbo.getThisMboSet().getMboSetInfo().isPersistent();
			while (itr.hasNext()) {
				MboValueInfo mbv = itr.next();
				String mboAttrName = mbv.getAttributeName();
				// Each attribute is keyed by its lower-cased name and marked required as the data
				// dictionary says.
				createLiteralProperty(
						mbv.isRequired(),
						mboAttrName.toLowerCase(),
						jsonschema,
						null,
						getJSONSchemaType(mbv, -1), 
						mbv,
						zombieMbo);
			}
		} else {
			if (resourceProperties != null && resourceProperties.size() > 0) {
				Set<Entry<String, OslcResourceProperty>> set = resourceProperties.entrySet();
				Iterator<Entry<String, OslcResourceProperty>> it = set.iterator();

				while (it.hasNext()) {
					Entry<String, OslcResourceProperty> entry = it.next();
					String mboAttrNameQ = entry.getKey();
					String alias = null;
					if (mboAttrNameQ.equals("*")) {
						continue;
					}
					// Keys are QName strings such as "{ns}DESCRIPTION"; only the local part is
					// used, so that key becomes the property "description".
					QName qName = QName.valueOf(mboAttrNameQ);
					String mboAttrName = qName.getLocalPart();
					String propName = mboAttrName.toLowerCase();

					// "rel." entries are skipped here; relations come from the extended set below.
					if (mboAttrName.startsWith("rel.")) {
						continue;
					}
					MboValueInfo mbv = zombieMbo.getThisMboSet().getMboSetInfo()
							.getMboValueInfo(mboAttrName);
					// Names that are not attributes of the set are skipped silently.
					if (mbv == null) {
						continue;
					}
					
					OslcResourceProperty resProp = entry.getValue();
					
					// A non-empty alias replaces the lower-cased attribute name as the property
					// key.
					if(resProp != null) {
						alias = resProp.getAlias();
						if(alias!=null && !alias.isEmpty() && !alias.equals("")) {
							propName = alias;
						}
					}

					createLiteralProperty(mbv.isRequired(), propName,
							jsonschema, null, getJSONSchemaType(mbv, -1), mbv,zombieMbo);
				}
			}
		}
		
		/*
		 * Generate the schema for relations
		 */
		MboSetRemote msr = zombieMbo.getThisMboSet();
		if (resourceProperties != null) {
			// The extended set maps a dotted path or "rel.X" entry to an optional alias; the map
			// must be an OslcPropMap for this cast.
			Map<String, String> extendedPropSet = ((OslcPropMap)resourceProperties).getExtendedPropSet();
			if (extendedPropSet != null && extendedPropSet.size() > 0) {
				Set<Entry<String, String>> setExt = extendedPropSet.entrySet();
				Iterator<Entry<String, String>> itext = setExt.iterator();
				while (itext.hasNext()) {
					Entry<String, String> xattrEntry = itext.next();
					String xattr = xattrEntry.getKey();
					String alias = xattrEntry.getValue();

					// "rel." entries become nested array schemas, aliased paths become one flat
					// property, and other dotted paths become nested objects.
					if (xattr.startsWith("rel.")) {
						relatedJSONSchema(xattr, xattr, msr, zombieMbo, jsonschema, resourceProperties);
						continue;
					}
					if(alias != null && !alias.isEmpty() && !alias.equals("")) {
						relationJSONSchema(xattr, xattr, msr, zombieMbo, jsonschema,alias);
					}
					else {
						relationJSONSchema(xattr, xattr, msr, zombieMbo, jsonschema);
					}
				}
			}
		}
	

	}


	/**
	 * Walks a dotted path one segment per call. Each leading segment becomes an object property,
	 * reused if already present, and the last two segments resolve the attribute from the full
	 * path xattr. E.g. "asset.location.description" creates object "asset", recurses with
	 * "location.description", creates "location" inside it, then adds the attribute there.
	 */
	public void relationJSONSchema(String xattr, String curxattr, MboSetRemote msr,
			 Mbo zombieMbo, JSONSchema jsonSchema) 
					throws RemoteException, MXException {
		
		// Paths with these prefixes add nothing.
		if(xattr.startsWith("cache.")
				|| xattr.startsWith("script.") 
				|| xattr.startsWith("exp.") 
				|| xattr.startsWith("extres.")) {
			return;
		}
		
		String[] parsePath = curxattr.split("\\.");
		JSONSchema subJSONSchema = jsonSchema.getProperty(parsePath[0]);
		if(subJSONSchema == null){
			subJSONSchema = new JSONSchema(orderNeeded, sortAsc, oasSchemaCompliance).type("object");
			JSONProperty jsonProp = new JSONProperty(parsePath[0], oasSchemaCompliance)
					.setType("object").setItem(subJSONSchema);
			jsonSchema.addProperty(jsonProp);
		}
		
		// The leaf is resolved through msr with the full original path, not the shortened
		// curxattr.
		if(parsePath.length == 2) {
			// Get relation property
			MboValueInfo mvi = OslcUtils.getMboMboValueInfoForAttribute(msr, xattr);
			if(mvi != null) {
				MboValueInfoStatic mvis = zombieMbo.getMboValueInfoStatic(xattr);
				String mviName = mvi.getAttributeName();	
				
				createRelationLiteralProperty(false, mviName,subJSONSchema, mvi,mvis,null);
			}
		}
		else {
			// Drops the first segment and recurses into the sub-schema with the rest of the path.
			curxattr = new String(parsePath[1]);
			for(int i=2;i<parsePath.length;i++) {
				curxattr = curxattr + "." + parsePath[i];
			}
			relationJSONSchema(xattr, curxattr, msr, zombieMbo,  subJSONSchema);
		}
	}
	/**
	 * Adds a relation attribute to the schema under the given alias.
	 * 
	 * @param xattr
	 * @param curxattr
	 * @param msr
	 * @param zombieMbo
	 * @param jsonSchema
	 * @param alias
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void relationJSONSchema(String xattr, String curxattr, MboSetRemote msr,
			 Mbo zombieMbo, JSONSchema jsonSchema,String alias) 
					throws RemoteException, MXException {
		
		// Unlike the overload without an alias, no prefixes are skipped and no nested objects are
		// made. Segments are dropped until two remain, and the leaf is added to the same schema
		// under the alias; e.g. "asset.location.description" with alias "locdesc" adds "locdesc"
		// at this level.
		String[] parsePath = curxattr.split("\\.");
		if(parsePath.length == 2) {
			// Get relation property
			MboValueInfo mvi = OslcUtils.getMboMboValueInfoForAttribute(msr, xattr);
			if(mvi != null) {
				MboValueInfoStatic mvis = zombieMbo.getMboValueInfoStatic(xattr);
				createRelationLiteralProperty(false, alias,jsonSchema, mvi,mvis,null);
			}
		}
		else {
			curxattr = new String(parsePath[1]);
			for(int i=2;i<parsePath.length;i++) {
				curxattr = curxattr + "." + parsePath[i];
			}
			relationJSONSchema(xattr, curxattr, msr, zombieMbo,  jsonSchema,alias);
		}
	}

	public void relatedJSONSchema(String xattr, String curxattr, MboSetRemote msr,
			 Mbo zombieMbo, JSONSchema jsonSchema,Map<String, OslcResourceProperty> resProp) 
					throws RemoteException, MXException {
		
		// The relation name follows the "rel." prefix, e.g. "rel.assetmeter" gives "assetmeter".
		String relation = xattr.substring("rel.".length());
		
		// The array property is added before any check, so even an "_objectid_" relation appears,
		// with an empty object item schema.
		JSONSchema subJSONSchema = new JSONSchema(orderNeeded, sortAsc, oasSchemaCompliance).type(JSCHE_OBJECT);
		JSONProperty jsonProp = new JSONProperty(relation, oasSchemaCompliance)
				.setType(JSCHE_ARRAY).setItem(subJSONSchema);
		jsonSchema.addProperty(jsonProp);
		
		new QName(Constants.SPI_NS.getURI(),xattr);
		
		// resProp must hold an entry for xattr, since its nested properties are read without a
		// null check.
		OslcResourceProperty oslcResProp = resProp.get(xattr);
		OslcPropMap<String, OslcResourceProperty> map = (OslcPropMap)oslcResProp.getNestedProperties();
				
		if (relation.startsWith("_objectid_")) {
			return;
		}

		// The related set comes from the zombie; cardinality comes from the relation info of the
		// zombie's own set.
		MboSetRemote rmsr = zombieMbo.getMboSet(relation);

		// Get the cardinality of the relation
		RelationInfo currentRelationInfo = zombieMbo.getThisMboSet()
				.getMboSetInfo().getRelationInfo(relation);

		jsonProp.setCardinality(currentRelationInfo.getCardinality());

		MboSetInfo mboSetInfo = MXServer.getMXServer().getMaximoDD()
						.getMboSetInfo(rmsr.getName());
				mboSetInfo.isPersistent();
				Iterator<MboValueInfo> itr = mboSetInfo.getAttributes();
		Mbo subZombieMbo = (Mbo) rmsr.getZombie();

				while (itr.hasNext()) {
					MboValueInfo mvi = itr.next();
					String attrname = mvi.getName();
					MboValueInfoStatic mvis = subZombieMbo
							.getMboValueInfoStatic(attrname);
					String mviName = mvi.getAttributeName();
				
					// When the nested selection is non-empty or has extended entries, only
					// attributes whose bare lower-case name is a key, or a "*" key, are kept;
					// otherwise all target attributes are added.
					if(map!=null && (map.size() > 0 || map instanceof OslcPropMap && ((OslcPropMap) map).hasExtendedProp())) {
						if(!map.containsKey(new QName(defaultNs, attrname.toLowerCase()).toString()) &&
								!map.containsKey("*")) {
							continue;
						}
					}
					createRelationLiteralProperty(false, mviName,
							subJSONSchema, mvi,mvis,null);
				}
			
		// Nested extended entries follow the same dispatch as in setResourceProperties, against
		// the related set and sub-schema, so relations can nest to any depth.
		if(map !=null) {
			Map<String, String> extendedPropSet = map.getExtendedPropSet();	
			
			
	
			if(extendedPropSet != null && extendedPropSet.size() > 0) {
				Set<Entry <String, String>> setExt = extendedPropSet.entrySet();
				Iterator<Entry <String, String>> itext = setExt.iterator();
				while(itext.hasNext()){
					Entry<String, String> exattrEntry = itext.next();
					String exattr = exattrEntry.getKey();
					String alias = exattrEntry.getValue();
					
					if(exattr.startsWith("rel.")) {
						relatedJSONSchema(exattr, exattr, rmsr,subZombieMbo, subJSONSchema, map);
						continue;
					}
					if(alias != null && !alias.isEmpty() && !alias.equals("")) {
						relationJSONSchema(exattr, exattr, rmsr,
								subZombieMbo, subJSONSchema, alias);
					}
					else {
						relationJSONSchema(exattr, exattr, rmsr,
								subZombieMbo, subJSONSchema);
					}
				}
			}
		}
	}

	/**
	 * Generate the JSON schema representation of the resource
	 * @throws MXException
	 * @throws RemoteException
	 */
	public JSONSchema generateJSONSchema() throws MXException, RemoteException {

		StringBuilder title = new StringBuilder(objectName);
		// Title and resource are both the object name; keys are added before the properties.
		JSONSchema jsonSchema = new JSONSchema("04",
				orderNeeded, sortAsc, oasSchemaCompliance)
				.title(title.toString()).type("object").resource(objectName);

		// Add primary keys
		addPrimaryKeys(jsonSchema, objectName);

		// Generate resource schema
		this.setResourceProperties(jsonSchema, getZombie(objectName));
		// The addreltoschema parameter attaches a "relations" extension array, filled by
		// OslcUtils, under the same name the addrelations catalog uses; it is added after that
		// catalog.
		if (oslcRequest.getBooleanQueryParam("addreltoschema", false)) {
			JSONArray ja = new JSONArray();
			jsonSchema.addExtendedSchema("relations", ja);
			OslcUtils.addRelationJSONSchema(ja, objectName);
		}
		return jsonSchema;
	}

	/**
	 * Get the representation of object as a resource response
	 * @return
	 * @throws MXException
	 * @throws RemoteException
	 * @throws UnsupportedEncodingException
	 */
	public OslcResourceResponse getRepresentation() throws MXException,
			RemoteException, UnsupportedEncodingException {
		// Each call rebuilds the schema; the response carries its bytes and the JSON mime type.
		JSONSchema js = generateJSONSchema();
		return new OslcResourceResponse(js.toJSONByte(), getMimeType(), null);
	}

	/**
	 * Get the representation of object as a JSON object
	 * @return
	 * @throws MXException
	 * @throws RemoteException
	 */
	public JSONObject getRepresentationAsJSON() throws MXException,
			RemoteException {
		// Also rebuilds the schema on every call instead of caching it.
		JSONSchema js = generateJSONSchema();
		return js.toJSON();
	}
	
	
	/**
	 * Mime type of the schema representation
	 * @return
	 */
	protected String getMimeType() {
		return "application/json";
	}

	/**
	 * Get the shape of the resource as bytes.
	 * @return
	 * @throws MXException
	 * @throws RemoteException
	 * @throws UnsupportedEncodingException
	 */
	public byte[] getShape() throws MXException, RemoteException,
			UnsupportedEncodingException {
		// Returns the bytes of a freshly built representation.
		return getRepresentation().getResourceData();
	}

	/**
	 * Get schema type based on data type.
	 * 
	 * @param mboValueInfo
	 * @param overRideType
	 * @return
	 */
	private String getJSONSchemaType(MboValueInfo mboValueInfo, int overRideType) {

		// A null info maps to ALN, which gives string. An overRideType of 0 or more replaces
		// the attribute's own type.
		int maxType = mboValueInfo == null ? MaxType.ALN : mboValueInfo.getTypeAsInt();

		maxType = overRideType > -1 ? overRideType : maxType;

		String irSchemaType = "MXStringType";

		// Date, time and large text or binary types all map to string; YORN maps to boolean;
		// FLOAT, DECIMAL, DURATION and AMOUNT to number; any type not listed falls to object.
		switch (maxType) {
		case MaxType.ALN:
		case MaxType.UPPER:
		case MaxType.LOWER:
		case MaxType.DATE:
		case MaxType.DATETIME:
		case MaxType.TIME:
		case MaxType.GL:
		case MaxType.LONGALN:
		case MaxType.CLOB:
		case MaxType.BLOB:
			irSchemaType = JSCHE_STRING;
			break;
		case MaxType.INTEGER:
		case MaxType.SMALLINT:
		case MaxType.BIGINT:
			irSchemaType = JSCHE_INTEGER;
			break;
		case MaxType.FLOAT:
		case MaxType.DECIMAL:
		case MaxType.DURATION:
		case MaxType.AMOUNT:
			irSchemaType = JSCHE_NUMBER;
			break;
		case MaxType.YORN:
			irSchemaType = JSCHE_BOOLEAN;
			break;
		default:
			irSchemaType = JSCHE_OBJECT;
		}

		return irSchemaType;
	}
	
	/**
	 * Adds extension attributes to JSON Schema
	 *
	 * 
	 * @param jsonprop
	 * @param mvi
	 */
	private void setNativeInfo(JSONProperty jsonprop, MboValueInfo mvi) {
		// Add scale
		mvi.getMaxType();
		// Scale is set only for the four types that getJSONSchemaType maps to number.
		int maxType = mvi.getTypeAsInt();
		if(maxType == MaxType.DECIMAL || 
				maxType == MaxType.FLOAT ||
				maxType == MaxType.DURATION ||
				maxType == MaxType.AMOUNT
				)  {
			jsonprop.setScale(mvi.getScale());
		}
	}

	/**
	 * Add the object key fields
	 * @param jsonSchema
	 * @param objectName
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void addPrimaryKeys(JSONSchema jsonSchema, String objectName)
			throws RemoteException, MXException {
		// An object unknown to the data dictionary, looked up upper-cased, gets no primary keys.
		MboSetInfo msi = MXServer.getMXServer().getMaximoDD()
				.getMboSetInfo(objectName.toUpperCase());

		if (msi == null) {
			return;
		}
		
		// Key names come from MicUtil and are lower-cased to match property names.
		String[] pks = MicUtil.getKeyArray(objectName);

		for (String pk : pks) {
			jsonSchema.addPrimaryKey(pk.toLowerCase());
		}
	}

	

	public Map<String, String> getMapDesc() {
		return mapDesc;
	}

	public void setMapDesc(Map<String, String> mapDesc) {
		this.mapDesc = mapDesc;
	}

	
	/**
	 * Groups relations by destination object: each destination gets one entry with an href to its
	 * "jsonmboschemas/" schema and an array of name, cardinality and where clause per relation.
	 * E.g. two relations to the same destination share one entry holding two array items.
	 */
	private void createRelations(MboSetInfo msi, JSONSchema jsonschema) throws MXException, RemoteException {
		Iterator itr = msi.getRelationsInfo();
		
		JSONObject jo = new JSONObject();
		jsonschema.addExtendedSchema("relations", jo);
		while(itr.hasNext()){
			RelationInfo ri = (RelationInfo)itr.next();
			String relation = ri.getName();
			String dest = ri.getDest();
			
			// The entry and its array are created on first sight of a destination and reused
			// after.
			JSONObject destJo = (JSONObject)jo.get(dest);
			if(destJo == null){
				destJo = new JSONObject();
				jo.put(dest,destJo);
				destJo.put("href",OslcUtils.getOslcWebAppURL() + "jsonmboschemas/" + dest.toLowerCase());
			}
			
			JSONArray relArray = (JSONArray)destJo.get("relations");
			if(relArray == null){
				relArray = new JSONArray();
				destJo.put("relations",relArray);
			}
			
			JSONObject relJo = new JSONObject();
			relJo.put("name",relation);
			relJo.put("cardinality",ri.getCardinality());
			relJo.put("whereclause",ri.getSqlExpr());
			relArray.add(relJo);
		}
	}
	
	private static Set<String> skipUsageTypes = new HashSet<String>();
	static {
		skipUsageTypes.add("YORN");
		skipUsageTypes.add("ALN");
		skipUsageTypes.add("DECIMAL");
		skipUsageTypes.add("INTEGER");
		skipUsageTypes.add("DATETIME");
	}
	
}
