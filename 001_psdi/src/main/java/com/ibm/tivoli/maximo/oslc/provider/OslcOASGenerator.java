/*
 * Builds an OpenAPI 3.0.0 description of the REST endpoints, as the bytes of a JSON document, for
 * object structures and for system routes. generateJson reads the request's query flags and sets
 * the server and info sections. It then registers the shared responses, loads the parameter source
 * file and the Error schema. Next it walks the selected object structures and hands each one to
 * generateOSMeta, which writes GET, POST and DELETE paths, action and saved-query parameters, and
 * optional child and attachment paths into the shared oslcYaml builder. Parameter names and
 * response codes for every endpoint category come from paramsObjectSource, so
 * addYamlParamsFromFile must run before any path builder. restSysActions is filled on the first
 * loadActions call and reused by setCommonOSAction, while osNameList gathers every included
 * structure for the osName enum.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.oslc.OslcYaml;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.router.Util;
import psdi.iface.webservices.action.MAXServiceDD;
import psdi.iface.webservices.action.MethodInfo;
import psdi.iface.webservices.action.ParamInfo;
import psdi.iface.webservices.action.ServiceInfo;
import psdi.mbo.MaxMessage;
import psdi.mbo.MaxMessageCacheFactory;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.Version;

public class OslcOASGenerator {
	
    /**
     * The user whose identity is passed to the description, saved-query, schema and mbo-set
     * lookups, so those results can differ by user.
     */
    private UserInfo userInfo;
    private String publicURI;
    /**
     * Supplies the query flags that shape the document: forapikey, includeactions, tags, os,
     * module, addinternal and primary.
     */
    private OslcRequest request;
    
    /**
     * Parameter definitions keyed by parameter name, taken from the "paramsObject" section of the
     * source file. Each entry may carry "global", "onPremOnly", "required" and "Object" values,
     * and addYamlParams2Yaml emits the "Object" of each entry whose "required" value is true.
     */
    private JSONObject paramsObject = new JSONObject();
    /**
     * Maps an HTTP status code string to description text; addResponseDetails builds it from the
     * cached error definitions and then adds fixed success and redirect codes.
     */
    private JSONObject responseObject = new JSONObject();
    /**
     * Maps each status code to a wrapper of the form {required:true, Object:<response>}, filled in
     * addResponseDetails alongside the document's response components.
     */
    private JSONObject respObject = new JSONObject();
    
    /**
     * Names of the structures that passed every filter in generateOSMeta, in the order they were
     * processed. These names become the allowed values of the {osName} path parameter on the
     * common action paths, and at least one name must be present before those paths are added.
     */
    private JSONArray osNameList = new JSONArray();
    
    /**
     * System REST actions grouped under "GETCollection", "GETResource", "POSTCollection" and
     * "POSTResource". It is built once per generator, on the first loadRestSysActions call, and
     * shared by every structure and by setCommonOSAction.
     */
    private Map<String, List<OslcActionInfo>> restSysActions;
    
	/**
	 * The document builder that every set and add method writes into; generateJson replaces it
	 * with a new instance before it writes anything.
	 */
	private OslcYaml oslcYaml = new OslcYaml();
	

	/**
	 * The whole parsed source file. Its top-level keys are endpoint category names such as GetOS,
	 * PostOS or DeleteResource, each with "parameters" and "responses" arrays, plus the
	 * "paramsObject" section.
	 */
	private JSONObject paramsObjectSource = new JSONObject();
	
	/**
	 * Names of parameters flagged "global"; getParamsObjectSource places them ahead of the
	 * category-specific names in every endpoint's list.
	 */
	private List<String> globalParamsList = new ArrayList<String>();

	public OslcOASGenerator(UserInfo userInfo, OslcRequest request) throws MXException {
		this.userInfo = userInfo;
		this.publicURI = OslcUtils.getOslcWebAppURL();
		this.request = request;
	}

	/**
	 * Returns the finished document as getBytes() of its JSON text, which uses the platform
	 * default charset. The order of steps matters: response components, parameter sources and the
	 * Error schema must exist before any path is built, and the common actions come last because
	 * they need osNameList and restSysActions.
	 */
	public byte[] generateJson() throws MXException, RemoteException {
		boolean forApiKey = request.getBooleanQueryParam("forapikey", false);
		//OASYaml is a JSON 
		this.oslcYaml = new OslcYaml();
		//is Json
		this.oslcYaml.setIsJson(true);
		//Open API version
		this.oslcYaml.setOpenAPIVersion("3.0.0");
		
		//Server Section
		String webUrl = OslcUtils.getOslcWebAppURL();
    	// Falls back to a local default when no web app URL is configured, so the server entry and
    	// the links built below always have a base URL.
    	if(  webUrl==null || webUrl.isEmpty() || webUrl.equals("")){
    		webUrl = "http://localhost/maximo/oslc/";
    	}
		// Applies only when MXServer.isBotcInstalled() is true and the request sets forapikey. A
		// trailing "/oslc/" segment becomes "/api/", for example ".../maximo/oslc/" turns into
		// ".../maximo/api/", and an API-key scheme passed in the "apikey" query parameter is
		// declared and applied to the whole document.
		if( MXServer.isBotcInstalled() && forApiKey ) {
			if(webUrl.endsWith("/oslc/")) webUrl = webUrl.replace("/oslc/", "/api/");
			JSONObject apikeyQueryDef = new JSONObject();
			apikeyQueryDef.put("type", "apiKey");
			apikeyQueryDef.put("in", "query");
			apikeyQueryDef.put("name", "apikey");
			this.oslcYaml.addSecuritySchemes("ApiKeyAuthQuery", apikeyQueryDef);
			this.oslcYaml.addSecurity("ApiKeyAuthQuery", new JSONArray());
		}
		//Info Section
		StringBuilder strb = new StringBuilder();
		
		//if no includeactions then add hint , showing the API doc with action 
		if( !request.getBooleanQueryParam("includeactions", false) ) {
			String swaggerUrl = webUrl.endsWith("/")?webUrl.replace("oslc/", "oas3/api.html"):webUrl.replace("oslc", "oas3/api.html");
	    	strb.append("<br><div><span>For more API details - ");
	    	// The link reopens the viewer with includeactions=1, which makes generateOSMeta add
	    	// the per-action paths that this request leaves out.
	    	strb.append("<a  href=\""+ swaggerUrl +"?includeactions=1\"  target=\"_blank\">Click here</a>");
		}
		
		strb.append("<br><div><span>Maximo JSON API Wikis - ");
		strb.append("<a  href=\"https://www.ibm.com/developerworks/community/wikis/home?lang=en#!/wiki/IBM%20Maximo%20Asset%20Management/page/Maximo%20JSON%20API\"  target=\"_blank\">Maximo JSON API Documents</a>");
		strb.append("</span></div><br>");
		// The info description is HTML text, and the product version comes from
		// Version.getProductVersion().
		this.oslcYaml.setInfo("Maximo RESTful API", strb.toString(), Version.getProductVersion());
		//Server URL
		JSONObject server = new JSONObject();
		server.put("url", webUrl);
		this.oslcYaml.setServer(server);
		
		// Registers one response component per known status code before any path adds responses
		// for its endpoints.
		addResponseDetails();
		
		//read the params Source File from Yaml as JSONObject
		addYamlParamsFromFile();
		
		//add the err defs
		addYamlDefErrorModel(this.oslcYaml);
		
		
		// A comma-separated tag filter that is passed through to generateOSMeta; it is also one of
		// the three filters that suppress the system routes.
		String tags = this.request.getQueryParam("tags");
		String os = this.request.getQueryParam("os");
		Set<String> osSet = null;
		// Splits the comma-separated os list into a set, so a repeated name is looked up only
		// once.
		if(os !=null) {
			osSet = new HashSet<String>();
			String[] allOss = os.split(",");
			for(String m:allOss) {
				osSet.add(m);
			}
		}
		
		String module = this.request.getQueryParam("module");
		Set<String> modules = null;
		// Module names are matched exactly, case included, against each structure's module,
		// because HashSet.contains uses equals.
		if(module !=null) {
			modules = new HashSet<String>();
			String[] allModules = module.split(",");
			for(String m:allModules) {
				modules.add(m);
			}
		}
		//by default internal object structures are skipped
		boolean addInternal = this.request.getBooleanQueryParam("addinternal", false); 
		// When primary is set, only structures flagged as primary APIs are kept.
		boolean primaryApi = this.request.getBooleanQueryParam("primary", false);
		Map<String, OslcResourceInfo> oslcInfoMap = new HashMap<String, OslcResourceInfo>();
		// Every requested name is looked up in upper case. One unknown name aborts the whole
		// generation with the oslcresourcenotfound error, and no partial document is returned.
		if(osSet!=null) {
			for(String osN:osSet) {
				OslcResourceInfo oslcInfo = OslcResourceCache.getInstance().getOslcResourceInfo(osN.toUpperCase());
				if (oslcInfo == null)
					throw new MXApplicationException("oslc", "oslcresourcenotfound", new String[] { osN });
				oslcInfoMap.put(osN, oslcInfo);
			}
		}else{
			// With no os filter, every structure in the resource cache is a candidate.
			oslcInfoMap = OslcResourceCache.getInstance().getOslcResourceMap();
		}
		
		Set<Entry<String,OslcResourceInfo>> oslcInfoSet = oslcInfoMap.entrySet();
		for(Entry<String, OslcResourceInfo> oslcInfoEntry:oslcInfoSet) {
			String osName = oslcInfoEntry.getKey();
			MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
			// Filters are applied in order: internal, then module, then primary. A structure whose
			// module is null is dropped whenever a module filter is given, because the set never
			// contains null.
			if(!addInternal && mosInfo.isInternal()) continue;
			if(modules!=null) {
				String moduleOs  = mosInfo.getModule();
				if(!modules.contains(moduleOs)) {
					continue;
				}
			}
			if( primaryApi && !mosInfo.isPrimaryAPI()) continue;
			// generateOSMeta applies two more filters, the use-with value and the tag match,
			// before it writes anything.
			generateOSMeta(osName,oslcInfoEntry.getValue(), tags);
		}
		
		//lets add system routes [ not OS method ]
		if( (os==null && tags== null && module == null )) {
			setApiRouteMethod();
		}
        
		//Add the common object structure actions
		if(osNameList!=null && osNameList.size()> 0 && request.getBooleanQueryParam("includeactions", false) )
			setCommonOSAction();
		
		return this.oslcYaml.getJSON().toString().getBytes();
	}
	
    /**
     * Writes every path for one structure. It returns early, without touching osNameList, when the
     * structure's use-with value is not INTEGRATION or when the tag filter does not match.
     * Query-only structures get only their GET paths.
     */
    private void generateOSMeta(String osName, OslcResourceInfo oslcResourceInfo, String tags) throws RemoteException, MXException {
    	
		// Every endpoint of this structure is grouped under this one tag label.
		String osTag = generateTagForOS(osName);
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
		//skip object, which are not Use With API
		String useWith = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("INTUSEWITH", mosInfo.getUseWithApp());
		if(!useWith.equalsIgnoreCase("INTEGRATION")) return;
		// A structure is kept when any requested tag, after trimming, is found by contains on its
		// tags. For example, tags="a, b" tests "a" and "b". A structure with no tags is dropped
		// whenever a tag filter is given.
		if(tags != null && !tags.isEmpty()) {
			if(mosInfo.getTags()==null || mosInfo.getTags().isEmpty())	return;
			String[] searhtags = tags.split(",");
			boolean include = false;
			for(int i=0; i<searhtags.length; i++) {
				String tag = searhtags[i].trim();
				if(mosInfo.getTags().contains(tag)) {
					include = true;
				}
			}
			if(!include) return;
		}
		
		// The name is added only after every filter has passed, so the common-action enum lists
		// exactly the documented structures.
		osNameList.add(osName);
		
		boolean osSchemaAdded = false;
		// The schema component is added only when the mxe.oslc.addosschemainoas property is true.
		// Its boolean result decides whether the request bodies and responses below reference
		// RESOURCE_<OSNAME> or get an empty schema.
		if( MicUtil.getBooleanProperty("mxe.oslc.addosschemainoas", false)) {
			osSchemaAdded = this.oslcYaml.addOSSchemaToComponent(osName, userInfo);
		}
		// Filled by loadActions with web service methods, only under the "GETResource" and
		// "POSTResource" keys. As a result, the collection calls to setOASActionMethod find no
		// entries in it.
		Map<String, List<MethodInfo>> wsmethodActions = new HashMap<String, List<MethodInfo>>();
		
		//load action and savedquery into JSONObject
		JSONObject actionObject = loadActions(osName, mosInfo, wsmethodActions);
		JSONObject savedQueryObject = loadSavedQuery(osName);
		
		//GET OS Actions
		setGetOS(osName, osTag, mosInfo, savedQueryObject, actionObject, osSchemaAdded);
		
		setGetOSResource(osName, osTag, mosInfo, actionObject, osSchemaAdded);
		
		// Separate per-action paths are written only when the request sets includeactions;
		// otherwise actions appear only as values of the action parameter.
		if(this.request.getBooleanQueryParam("includeactions", false) ) {
			setOASActionMethod(osName, osTag+" GET Actions", mosInfo, "GETCollection", "GetOS", "get", false, wsmethodActions);
			setOASActionMethod(osName, osTag+" GET Actions", mosInfo, "GETResource", "GetOSResource", "get", true, wsmethodActions);
		}
		
		// Query-only structures get no delete, create or update endpoints.
		if( ! mosInfo.isQueryOnly() ) {
			
			setDeleteResource(osName, osTag);
	
			//POST OS Actions
			setPostOS(osName, osTag, mosInfo, actionObject, osSchemaAdded);

			//POST OSResource Actions
			setPostOSResource(osName, osTag, mosInfo, actionObject, osSchemaAdded);
			
			if(this.request.getBooleanQueryParam("includeactions", false) ) {
				setOASActionMethod(osName, osTag+" POST Actions", mosInfo, "POSTCollection", "PostOS", "post", false, wsmethodActions);
				setOASActionMethod(osName, osTag+" POST Actions", mosInfo, "POSTResource", "PostOSResource", "post", true, wsmethodActions);
			}
		}
		
		//now let's go fetch the related objects
		if( MicUtil.getBooleanProperty("mxe.oslc.showchildinoas", false) ) {
			Map<String, OslcResourceDetailInfo> oslcResourceDetailInfo = oslcResourceInfo.getOslcRelatedResources();
			if(oslcResourceDetailInfo.size() >1) {
				setGetOSResourceChildObjectSet(oslcResourceDetailInfo, osName, osTag);
				setGetOSResourceChildObject(oslcResourceDetailInfo, osName, osTag);
			}
			//let's see if we have attachment inside
			Set<Entry<String,OslcResourceDetailInfo>> oslcResourceDetailInfoSet = oslcResourceDetailInfo.entrySet();
			// Each related resource whose key contains DOCLINKS triggers setAttachment, which then
			// checks the hierarchy depth itself.
			for(Entry<String,OslcResourceDetailInfo> entry: oslcResourceDetailInfoSet) {
				if(entry.getKey().contains("DOCLINKS")) {
					setAttachment(osName, osTag, entry.getValue(), mosInfo);
				}
			}
		}
		
	    // Emits every paramsObject entry whose "required" value is true at this point. This runs
	    // once per structure, so the same component keys are written again each time.
	    addYamlParams2Yaml(this.oslcYaml);
	}
    
    /**
     * An empty hook that a subclass can override to add its own definitions.
     */
    protected void addYamlDefs(OslcYaml oas, String osName) {}
	
    /**
     * Loads OASParamsSourceDocument.json from the class path and records which parameters are
     * global. Entries flagged onPremOnly are left out of the global list when
     * MXServer.isBotcInstalled() is true, but they stay in paramsObject. A missing "global" value
     * counts as false, and the "global" and "onPremOnly" values must be JSON booleans because they
     * are cast to Boolean.
     */
    protected void addYamlParamsFromFile() throws MXException {
		
    	this.paramsObjectSource = readFromStream(null,"OASParamsSourceDocument.json");
		this.paramsObject = (JSONObject) this.paramsObjectSource.get("paramsObject");
		
    	Set<String>	setStr = this.paramsObject.keySet();
		for (String str: setStr){
			boolean isGlobal = false;
			if(  this.paramsObject.containsKey(str)){
				JSONObject obj = (JSONObject) this.paramsObject.get(str);
				if( obj.get("onPremOnly")!=null && (Boolean)obj.get("onPremOnly") && MXServer.isBotcInstalled()){
					continue;
				}else{
					if( obj.containsKey("global")){
						isGlobal =  (Boolean) obj.get("global");
					}
				}
			}
			if(isGlobal){
				this.globalParamsList.add(str);
			}
		}

    }
    
    /**
     * Adds an "action" query parameter to one path. It reads the "resource" or "collection" group
     * from a loadActions result and the array under the upper-cased HTTP method, so "post" reads
     * "POST". That array of names is passed to the builder as the last argument.
     */
    protected void addYamlParamsAction(String path, String method, boolean isResource, MosInfo mosInfo, JSONObject actionObject ) throws MXException, RemoteException {
    	JSONObject actions;
    	if(isResource)	{
    		actions = (JSONObject) actionObject.get("resource");
    	} else {
    		actions = (JSONObject) actionObject.get("collection");
    	}
		String description = "Actions";
		if(actions!=null)
			description = (String) actions.get("description");
		JSONArray jarr = (JSONArray) actions.get(method.toUpperCase());
		JSONObject jo = OslcOASUtil.yamlParamsDetailBuilder("query", "action", "string", false, description, "action", null, null, jarr);
    	this.oslcYaml.addMethodParams(path, method.toLowerCase(), jo);
    }
    
    /**
     * Adds a "savedQuery" query parameter to the collection path "/os/<name>". The HTML
     * description and the array of query names both come from loadSavedQuery.
     */
    protected void addYamlParamsSavedQuery(String osName, String method, JSONObject savedQueryObject) throws MXException {
    	String description = (String) savedQueryObject.get("oasdescription");
		JSONArray savedQueryArray = (JSONArray) savedQueryObject.get("queries");
		JSONObject jo = OslcOASUtil.yamlParamsDetailBuilder("query", "savedQuery", "string", false, description, "savedQuery", null, null, savedQueryArray);
    	this.oslcYaml.addMethodParams("/os/"+osName.toLowerCase(), method.toLowerCase(), jo);
    }
    
	/**
	 * Only filename is used. It is resolved by Class.getResourceAsStream relative to this class's
	 * package, and an IOException is rethrown as the "yamlio" application error.
	 */
	public static JSONObject readFromStream (String path, String filename) throws MXException {
		JSONObject jo = new JSONObject();
		try {
			InputStream in = OslcOASGenerator.class.getResourceAsStream(filename);
			byte[] responseBody = Util.getByteArrayFromInputStream(in);
			 jo = OslcUtils.bytesToJSONObject(responseBody);
			return jo;
		} catch (IOException e) {
			throw new MXApplicationException("oslc","yamlio",e);
		}
	}
    
    /**
     * Each paramsObject entry must carry a "required" value, because equals is called on it
     * directly. Entries whose value is true are added as component parameters under their key.
     */
    protected void addYamlParams2Yaml(OslcYaml oas) {
		Set<String>	setStr = this.paramsObject.keySet();
		for (String str: setStr){
			JSONObject obj = (JSONObject) this.paramsObject.get(str);
			if( obj.get("required").equals(true)){
				oas.addParameters(str,(JSONObject)obj.get("Object"));
			}
		}
	}
	
	/**
	 * Builds the shared "Error" schema: an object with string statusCode, message and
	 * responseCode, plus extendError.moreInfo.href as a string. Responses for codes of 400 and
	 * above refer to it as #/components/schemas/Error.
	 */
	protected void addYamlDefErrorModel(OslcYaml oas) {
		JSONObject errorSchema = new JSONObject();
		
		JSONObject moreInfoSchema = new JSONObject();
		moreInfoSchema.put("type", "string");
		
		JSONObject hrefObj = new JSONObject();
		hrefObj.put("href", moreInfoSchema);
		
		JSONObject propertyObj = new JSONObject();
		propertyObj.put("properties", hrefObj);
		propertyObj.put("type", "object");
		
		JSONObject propertyObjName = new JSONObject();
		propertyObjName.put("moreInfo", propertyObj);
		
		JSONObject extendObj = new JSONObject();
		extendObj.put("properties", propertyObjName);
		extendObj.put("type", "object");
		
		errorSchema.put("extendError", extendObj);

		JSONObject stringSchema = new JSONObject();
		stringSchema.put("type", "string");
		errorSchema.put("statusCode", stringSchema);
		errorSchema.put("message", stringSchema);
		errorSchema.put("responseCode", stringSchema);
		
		JSONObject errorObj = new JSONObject();
		errorObj.put("type", "object");
		errorObj.put("properties", errorSchema);
		
		oas.addDefinitionsProperties("Error", "Error", errorObj);
		
	}

	/**
	 * Builds the tag label for a structure. For example, a description "Asset Record" for
	 * "myasset" gives "Asset Record (MYASSET)"; with no description the name is used exactly as
	 * passed.
	 */
	private String generateTagForOS(String osName) throws RemoteException, MXException {

		StringBuilder strb = new StringBuilder();
		String str = OslcOSDescriptionCache.getInstance().getDescForOS(osName,  this.userInfo);
		if (str != null && !str.isEmpty()) {
			strb.append(str).append(" (" + osName.toUpperCase() + ")");
		}else {
			strb.append(osName);
		}
		return strb.toString();
	}

	/**
	 * Collection query endpoint on the path "/os/<lower-case name>", which also takes a saved
	 * query.
	 */
	private void setGetOS(String osName, String ostag, MosInfo mosInfo, JSONObject savedQueryObject, JSONObject actionObject, boolean osSchemaAdded)
			throws MXException, RemoteException {

		setGetMethod(osName, ostag, mosInfo, savedQueryObject, actionObject, "/os/" + osName.toLowerCase(), 
				"get", null, "GetOS", false, osSchemaAdded);
	}

	/**
	 * Single-record endpoint on "/os/<lower-case name>/{id}". It has no saved-query parameter, and
	 * its action values come from the "resource" group.
	 */
	private void setGetOSResource(String osName, String osTag, MosInfo mosInfo, JSONObject actionObject, boolean osSchemaAdded)
			throws RemoteException, MXException {

		setGetMethod(osName, osTag, mosInfo, null, actionObject, "/os/" + osName.toLowerCase() + "/{id}",
				"get", null, "GetOSResource", true, osSchemaAdded);
	}

	/**
	 * Shared GET builder. The summary text depends on isResource. Parameter references and
	 * response codes come from the methodCategory entry of the source file, and responses carry
	 * the structure schema reference when osSchemaAdded is true.
	 */
	private void setGetMethod(String osName, String ostag, MosInfo mosInfo, JSONObject savedQueryObject, JSONObject actionObject,
			String path, String method, String description, String methodCategory, boolean isResource, boolean osSchemaAdded) throws MXException, RemoteException {
		
		if(!isResource){
			this.oslcYaml.addMethodBasicInfo(path, method, "Get a (paged) collection of " + osName,
					"Get a (paged) collection of " + osName + " based on the where filter (oslc.where) and select clause (oslc.select)"	);
		}else{
			this.oslcYaml.addMethodBasicInfo(path, method, "Get a "+osName, "Get a "+osName+" based on the id {id}");
		}
		this.oslcYaml.addMethodTags(path, method, ostag);
		this.oslcYaml.addMethodProduces(path, method, "application/json");
		// The list holds the global parameters first, then the category's own parameters that are
		// not already global.
		List<String> getParamsList = getParamsObjectSource(methodCategory);
		//	Add the definitions section
		OslcOASUtil.addYamlParamsRequired(getParamsList,this.paramsObject);
		//yaml - parameters temp
		for (String str : getParamsList) {
			// Each parameter is referenced by name under #/components/parameters, so every name in
			// the list must also exist as a component for the reference to resolve.
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, path, method, this.oslcYaml);
		}
		// Only the collection endpoint takes a savedQuery, because loadSavedQuery describes
		// queries that run over the collection.
		if( !isResource ) addYamlParamsSavedQuery(osName, method, savedQueryObject);
		
		addYamlParamsAction(path, method, isResource, mosInfo, actionObject);
		List<String> getResponseList = getResponseObjectSource(methodCategory);
		for (String status : getResponseList) {
			this.oslcYaml.addMethodResponseForOS(path, method, status, OslcOASUtil.statusContent(status), osSchemaAdded, osName, isResource);
		}
	}

	/**
	 * Create endpoint, a POST on the collection path. It has a required JSON body described with
	 * the primary object's name, the "collection" group of action values and the PostOS response
	 * codes.
	 */
	protected void setPostOS(String osName, String osTag, MosInfo mosInfo, JSONObject actionObject, boolean osSchemaAdded)
			throws MXException, RemoteException {
		
		this.oslcYaml.addMethodBasicInfo("/os/" + osName.toLowerCase(), "post", "Create a new " + osName,
				"Create a new " + osName);
		this.oslcYaml.addMethodTags("/os/" + osName.toLowerCase(), "post", osTag);
		this.oslcYaml.addMethodProduces("/os/" + osName.toLowerCase(), "post", "application/json");
		this.oslcYaml.addMethodConsumes("/os/" + osName.toLowerCase(), "post", "application/json");
		
		List<String> getParamsList = getParamsObjectSource("PostOS");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);
		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, osName.toLowerCase(), "post", this.oslcYaml);
		}
		JSONObject body = new JSONObject();
		body.put("required", true);
		body.put("description", "Create a new " + mosInfo.getPrimaryMosDetailInfo().getObjectName());
		this.oslcYaml.addMethodRequestBody("/os/"+osName.toLowerCase(), "post", body);
		
		JSONObject schemaContent = new JSONObject();
		// Without the schema component, the JSON body content gets an empty schema object instead
		// of a $ref.
		if( osSchemaAdded) {
			schemaContent.put("$ref", "#/components/schemas/RESOURCE_"+osName.toUpperCase());
		}
		this.oslcYaml.addMethodRequestBodyContent("/os/"+osName.toLowerCase(), "post", "application/json", schemaContent);
		
		addYamlParamsAction("/os/"+osName.toLowerCase(), "post", false, mosInfo, actionObject);
		List<String> getResponseList = getResponseObjectSource("PostOS");
		
		for (String status : getResponseList) {
			this.oslcYaml.addMethodResponseForOS("/os/"+osName.toLowerCase(), "post", status, OslcOASUtil.statusContent(status), osSchemaAdded, osName, false);
		}
	}

	/**
	 * Update endpoint, a POST on "/os/<name>/{id}". It takes the "resource" group of action values
	 * and the same schema rule as the create endpoint.
	 */
	protected void setPostOSResource(String osName, String osTag, MosInfo mosInfo, JSONObject actionObject,boolean osSchemaAdded)
			throws MXException, RemoteException {

		this.oslcYaml.addMethodBasicInfo("/os/" + osName.toLowerCase() + "/{id}", "post", "Update " + osName
				+ " with id {id}", null);
		this.oslcYaml.addMethodTags("/os/" + osName.toLowerCase() + "/{id}", "post", osTag);
		this.oslcYaml.addMethodProduces("/os/" + osName.toLowerCase() + "/{id}", "post", "application/json");
		this.oslcYaml.addMethodConsumes("/os/" + osName.toLowerCase() + "/{id}", "post", "application/json");

		List<String> getParamsList = getParamsObjectSource("PostOSResource");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);

		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, osName.toLowerCase() + "/{id}", "post", this.oslcYaml);
		}

		JSONObject body = new JSONObject();
		body.put("required", true);
		body.put("description", "Update " + mosInfo.getPrimaryMosDetailInfo().getObjectName() + " Object");
		this.oslcYaml.addMethodRequestBody("/os/" + osName.toLowerCase() + "/{id}", "post", body);
		
		JSONObject schemaContent = new JSONObject();
		if( osSchemaAdded) {
			schemaContent.put("$ref", "#/components/schemas/RESOURCE_"+osName.toUpperCase());
		}
		this.oslcYaml.addMethodRequestBodyContent("/os/" + osName.toLowerCase() + "/{id}", "post", "application/json", schemaContent);
		
		addYamlParamsAction("/os/" + osName.toLowerCase() + "/{id}", "post", true, mosInfo, actionObject);
		List<String> getResponseList = getResponseObjectSource("PostOSResource");
		
		for (String status : getResponseList) {
			this.oslcYaml.addMethodResponseForOS("/os/" + osName.toLowerCase() + "/{id}", "post", status, OslcOASUtil.statusContent(status), osSchemaAdded, osName, true);
		}
	}
	
	/**
	 * Delete endpoint on "/os/<name>/{id}". It has no request body and no action parameter, and
	 * its responses are added without the structure schema.
	 */
	protected void setDeleteResource(String osName, String osTag) {
		this.oslcYaml.addMethodBasicInfo("/os/" + osName.toLowerCase()+ "/{id}", "delete", "Delete " + osName+ " for id {id}", "Delete " + osName + " for id {id}");
		this.oslcYaml.addMethodTags("/os/" + osName.toLowerCase() + "/{id}", "delete", osTag);
		List<String> getParamsList = getParamsObjectSource("DeleteResource");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);
		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, osName.toLowerCase() + "/{id}", "delete", this.oslcYaml);
		}
		List<String> getResponseList = getResponseObjectSource("DeleteResource");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/os/" + osName.toLowerCase() + "/{id}", "delete", str, OslcOASUtil.statusContent(str));
		}
	}

	/**
	 * GET on "/os/<name>/{id}/{childObject}". The childObject path parameter is required, and its
	 * allowed values are generated from the structure's related resources.
	 */
	private void setGetOSResourceChildObjectSet(Map<String, OslcResourceDetailInfo> oslcRelatedResources, String osName, String osTag) {
		this.oslcYaml.addMethodBasicInfo("/os/" + osName.toLowerCase()+ "/{id}/{childObject}", "get", null, null);
		this.oslcYaml.addMethodTags("/os/" + osName.toLowerCase() + "/{id}/{childObject}", "get", osTag);
		this.oslcYaml.addMethodProduces("/os/" + osName.toLowerCase() + "/{id}/{childObject}", "get", "application/json");
		this.oslcYaml.addMethodConsumes("/os/" + osName.toLowerCase() + "/{id}/{childObject}", "get", "application/json");
		List<String> getParamsList = getParamsObjectSource("GetOSResourceChildObjectSet");
		
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);
		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, osName.toLowerCase() + "/{id}/{childObject}", "get", this.oslcYaml);
		}
		JSONObject params = new JSONObject();
		params.put("in", "path");
		params.put("name", "childObject");
		params.put("required", true);
		JSONObject schema = new JSONObject();
		schema.put("type", "string");
		schema.put("enum",OslcOASUtil.generateEnumFromRelatedResources(oslcRelatedResources));
		params.put("schema", schema);
		params.put("description", "Child Object");
		this.oslcYaml.addMethodParams("/os/" + osName.toLowerCase() + "/{id}/{childObject}", "get", params);
		List<String> getResponseList = getResponseObjectSource("GetOSResourceChildObjectSet");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/os/" + osName.toLowerCase() + "/{id}/{childObject}", "get", str, OslcOASUtil.statusContent(str));
		}
		
	}

	/**
	 * GET on "/os/<name>/{id}/{childObject}/{childObjectID}". It declares the childObject
	 * parameter with the same related-resource values; any other path parameters come only from
	 * the GetOSResourceChildObject entry of the source file.
	 */
	protected void setGetOSResourceChildObject(Map<String, OslcResourceDetailInfo> oslcRelatedResources, String osName, String osTag) {
		this.oslcYaml.addMethodBasicInfo("/os/" + osName.toLowerCase()+ "/{id}/{childObject}/{childObjectID}", "get",null,null);
		this.oslcYaml.addMethodTags("/os/" + osName.toLowerCase() + "/{id}/{childObject}/{childObjectID}", "get", osTag);
		List<String> getParamsList = getParamsObjectSource("GetOSResourceChildObject");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);
		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, osName.toLowerCase() + "/{id}/{childObject}/{childObjectID}", "get", this.oslcYaml);
		}
		JSONObject params = new JSONObject();
		params.put("in", "path");
		params.put("name", "childObject");
		params.put("required", true);
		params.put("description", "Child Object");
		JSONObject schema = new JSONObject();
		schema.put("type", "string");
		schema.put("enum",OslcOASUtil.generateEnumFromRelatedResources(oslcRelatedResources));
		params.put("schema", schema);
		this.oslcYaml.addMethodParams("/os/" + osName.toLowerCase() + "/{id}/{childObject}/{childObjectID}", "get", params);
		List<String> getResponseList = getResponseObjectSource("GetOSResourceChildObject");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/os/" + osName.toLowerCase() + "/{id}/{childObject}/{childObjectID}", "get", str, OslcOASUtil.statusContent(str));
		}
	}

	/**
	 * Attachment download on ".../{id}/DOCLINKS/{docid}". The category names spelled "Attahchment"
	 * must match the keys in the source file exactly, or the lookup fails.
	 */
	protected void setGetOSResourceAttachment(String osName, String osTag) {
		this.oslcYaml.addMethodBasicInfo("/os/" + osName.toLowerCase()+ "/{id}/DOCLINKS/{docid}", "get",null,null);
		this.oslcYaml.addMethodTags("/os/" + osName.toLowerCase() + "/{id}/DOCLINKS/{docid}", "get", osTag);
		List<String> getParamsList = getParamsObjectSource("GetOSResourceAttahchment");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);
		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, osName.toLowerCase() + "/{id}/DOCLINKS/{docid}", "get", this.oslcYaml);
		}
		List<String> getResponseList = getResponseObjectSource("GetOSResourceAttahchment");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/os/" + osName.toLowerCase() + "/{id}/DOCLINKS/{docid}", "get", str, OslcOASUtil.statusContent(str));
		}
	}

	
	/**
	 * Attachment upload on ".../{id}/DOCLINKS". The request body is declared as
	 * application/octet-stream with an empty schema, while the response is JSON.
	 */
	protected void setPostOSResourceAttachment(String path, String osTag) {
		this.oslcYaml.addMethodBasicInfo("/os/" + path.toLowerCase() + "/{id}/DOCLINKS", "post", null, null);
		this.oslcYaml.addMethodTags("/os/" + path.toLowerCase() + "/{id}/DOCLINKS", "post", osTag);
		this.oslcYaml.addMethodProduces("/os/" + path.toLowerCase() + "/{id}/DOCLINKS", "post", "application/json");
		this.oslcYaml.addMethodConsumes("/os/" + path.toLowerCase() + "/{id}/DOCLINKS", "post", "application/json");
		List<String> getParamsList = getParamsObjectSource("PostOSResourceAttahchment");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);
		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, path.toLowerCase() + "/{id}/DOCLINKS", "post", this.oslcYaml);
		}
		this.oslcYaml.addMethodRequestBodyContent("/os/" + path.toLowerCase() + "/{id}/DOCLINKS", "post", 
				"application/octet-stream", new JSONObject());
		
		List<String> getResponseList = getResponseObjectSource("PostOSResourceAttahchment");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/os/" + path.toLowerCase() + "/{id}/DOCLINKS", "post", str, OslcOASUtil.statusContent(str));
		}
	}

	/**
	 * Attachment delete on ".../{id}/DOCLINKS/{docid}", using the DeleteOSResourceAttahchment
	 * parameters and responses.
	 */
	protected void setDeleteOSResourceAttachment(String path, String osTag) {
		this.oslcYaml.addMethodBasicInfo("/os/" + path.toLowerCase() + "/{id}/DOCLINKS/{docid}", "delete", null, null);
		this.oslcYaml.addMethodTags("/os/" + path.toLowerCase() + "/{id}/DOCLINKS/{docid}", "delete", osTag);
		List<String> getParamsList = getParamsObjectSource("DeleteOSResourceAttahchment");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);
		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, path.toLowerCase() + "/{id}/DOCLINKS/{docid}", "delete", this.oslcYaml);
		}
		List<String> getResponseList = getResponseObjectSource("DeleteOSResourceAttahchment");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/os/" + path.toLowerCase() + "/{id}/DOCLINKS/{docid}", "delete", str ,OslcOASUtil.statusContent(str));
		}
	}

	/**
	 * Attachment metadata read on ".../{id}/DOCLINKS/meta/{docid}", a separate path from the
	 * download path.
	 */
	protected void setGetOSResourceAttachmentMeta(String path, String osTag) {
		this.oslcYaml.addMethodBasicInfo("/os/" + path.toLowerCase() + "/{id}/DOCLINKS/meta/{docid}", "get", null, null);
		this.oslcYaml.addMethodTags("/os/" + path.toLowerCase() + "/{id}/DOCLINKS/meta/{docid}", "get", osTag);
		this.oslcYaml.addMethodProduces("/os/" + path.toLowerCase() + "/{id}/DOCLINKS/meta/{docid}", "get", "application/json");
		this.oslcYaml.addMethodConsumes("/os/" + path.toLowerCase() + "/{id}/DOCLINKS/meta/{docid}", "get", "application/json");
		List<String> getParamsList = getParamsObjectSource("GetOSResourceAttahchmentMeta");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);
		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, path.toLowerCase() + "/{id}/DOCLINKS/meta/{docid}", "get", this.oslcYaml);
		}
		List<String> getResponseList = getResponseObjectSource("GetOSResourceAttahchmentMeta");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/os/" + path.toLowerCase() + "/{id}/DOCLINKS/meta/{docid}", "get", str, OslcOASUtil.statusContent(str));
		}
	}

	/**
	 * Attachment paths are written only when the DOCLINKS hierarchy path has exactly two segments,
	 * that is, when it sits directly under the primary object. For example, "PARENT/DOCLINKS" is
	 * documented, while "PARENT/CHILD/DOCLINKS", with three segments, is skipped.
	 */
	protected void setAttachment(String osName, String osTag, OslcResourceDetailInfo osDetailInfo, MosInfo mosInfo) throws MXException{

		String path = osName;
		String hPath = osDetailInfo.gethPath();
		String[] hPathStrs = hPath.split("/");
		
		// ONLY SUPPORTED One Hierarchy level of Attachment List
		if (hPathStrs.length == 2) {
			this.setGetOSResourceAttachmentMeta(path, osTag);
			this.setGetOSResourceAttachment(path, osTag);
			this.setPostOSResourceAttachment(path, osTag);
			this.setDeleteOSResourceAttachment(path, osTag);
		}
	}
	
	/**
	 * Gathers action names from three sources in a fixed order: the structure's own actions, the
	 * system actions, then web service methods. Names are appended without removing duplicates,
	 * and both groups are always present, each with the description "Actions".
	 */
	protected JSONObject loadActions( String osName, MosInfo mosInfo, Map<String, List<MethodInfo>> wsmethodMap) {
		JSONObject actionObject = new JSONObject();
		
		JSONArray resourcePostArray = new JSONArray();
		JSONArray resourceGetArray = new JSONArray();
		
		JSONArray collectionPostArray = new JSONArray();
		JSONArray collectionGetArray = new JSONArray();
		
		//load to arrays
		loadOsOslcActions(osName, resourcePostArray, resourceGetArray, collectionPostArray, collectionGetArray);
		//load
		loadRestSysActions(osName, resourcePostArray, resourceGetArray, collectionPostArray, collectionGetArray);
		
		//Ws Methods
		loadWSMethodActions(osName, resourcePostArray, resourceGetArray, collectionPostArray, collectionGetArray, mosInfo, wsmethodMap);
		
		JSONObject resourceObject = new JSONObject();
		resourceObject.put("GET", resourceGetArray);
		
		resourceObject.put("POST", resourcePostArray);
		resourceObject.put("description", "Actions");
		
		JSONObject collectionObject = new JSONObject();
		collectionObject.put("GET", collectionGetArray);
		collectionObject.put("POST", collectionPostArray);
		collectionObject.put("description", "Actions");
		
		actionObject.put("resource", resourceObject);
		actionObject.put("collection", collectionObject);
		
		return actionObject;
	}
	
	/**
	 * Every action registered for this structure is listed as a resource POST action; the GET
	 * arrays and the collection POST array are left unchanged here.
	 */
	protected void loadOsOslcActions(String osName,  JSONArray resourcePostArray, JSONArray resourceGetArray,  JSONArray collectionPostArray,  JSONArray collectionGetArray) {
		
		Map<String, OslcActionInfo> osOslcActions = OslcActionCache.getInstance().getActions(osName);
		if(osOslcActions!=null){
			Set<Entry<String,OslcActionInfo>> actionSet = osOslcActions.entrySet();
			
			for(Entry<String, OslcActionInfo> entry: actionSet){
				resourcePostArray.add(entry.getValue().getName());
			}
		}
	}
	
	/**
	 * On the first call, each system action that has a class name is sorted by instantiating its
	 * handler through the no-argument constructor. isGET and isCollection then choose among the
	 * four categories. Actions without a class name, and handlers that fail to load, are skipped
	 * silently. Every call then appends the grouped actions to the given arrays.
	 */
	protected void loadRestSysActions(String osName, JSONArray resourcePostArray, JSONArray resourceGetArray,  JSONArray collectionPostArray,  JSONArray collectionGetArray) {
		
		if(this.restSysActions==null){
			Map<String, OslcActionInfo> restSysActions = RESTSysActionCache.getInstance().getAllActions();
			if(restSysActions!=null){
				Set<Entry<String,OslcActionInfo>> actionSet = restSysActions.entrySet();
				for(Entry<String, OslcActionInfo> entry: actionSet){
					RESTActionHandler actionHandler = null;
					OslcActionInfo actionInfo = entry.getValue();
					String clazzName = actionInfo.getClassName();
					if( clazzName!=null ){
						try {
							actionHandler = (RESTActionHandler) Class.forName(clazzName).newInstance();
						} catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
							continue;
						}
						if(actionHandler.isGET()){
							if(this.restSysActions==null) this.restSysActions = new HashMap<String, List<OslcActionInfo>>();
							if(actionHandler.isCollection()){
								List<OslcActionInfo> getCollectionActions = this.restSysActions.get("GETCollection");
								if(getCollectionActions==null){
									getCollectionActions = new ArrayList<OslcActionInfo>();
									this.restSysActions.put("GETCollection", getCollectionActions);
								}
								getCollectionActions.add(entry.getValue());
							}else{
								List<OslcActionInfo> getResourceActions = this.restSysActions.get("GETResource");
								if(getResourceActions==null){
									getResourceActions = new ArrayList<OslcActionInfo>();
									this.restSysActions.put("GETResource", getResourceActions);
								}
								getResourceActions.add(entry.getValue());
							}
							
						}else{
							if(this.restSysActions==null) this.restSysActions = new HashMap<String, List<OslcActionInfo>>();
							if(actionHandler.isCollection()){
								List<OslcActionInfo> postCollectionActions = this.restSysActions.get("POSTCollection");
								if(postCollectionActions==null){
									postCollectionActions = new ArrayList<OslcActionInfo>();
									this.restSysActions.put("POSTCollection", postCollectionActions);
								}
								postCollectionActions.add(entry.getValue());
							}else{
								List<OslcActionInfo> getResourceActions = this.restSysActions.get("POSTResource");
								if(getResourceActions==null){
									getResourceActions = new ArrayList<OslcActionInfo>();
									this.restSysActions.put("POSTResource",getResourceActions );
								}
								getResourceActions.add(entry.getValue());
							}
						}
					}
				}
			}
		}
		OslcOASUtil.assignActions(this.restSysActions.get("GETCollection"), (collectionGetArray));
		OslcOASUtil.assignActions(this.restSysActions.get("GETResource"), (resourceGetArray));
		OslcOASUtil.assignActions(this.restSysActions.get("POSTCollection"), (collectionPostArray));
		OslcOASUtil.assignActions(this.restSysActions.get("POSTResource"), (resourcePostArray));
	}
	
	/**
	 * Finds the application service through a zombie of the primary object's mbo set. An operation
	 * is offered when its first parameter is an mbo parameter whose mbo name is null or equals the
	 * primary object name. For example, an operation "approve" that is not HTTP GET becomes
	 * "wsmethod:approve" among the resource POST actions and is also recorded under
	 * "POSTResource".
	 */
	protected void loadWSMethodActions( String osName, JSONArray resourcePostArray, JSONArray resourceGetArray,  JSONArray collectionPostArray,  JSONArray collectionGetArray, MosInfo mosInfo, Map<String, List<MethodInfo>> wsmethodObject) {
		
		MosDetailInfo mosDetInfo = mosInfo.getPrimaryMosDetailInfo();
		try {
			Mbo zombieMbo = (Mbo) MXServer.getMXServer().getMboSet(mosDetInfo.getObjectName(), 
					this.userInfo).getZombie();
			String mosObjName = mosDetInfo.getObjectName();
			if (zombieMbo != null) {
				AppService appService = (AppService) zombieMbo.getMboServer();
				ServiceInfo serviceInfo = MAXServiceDD.getServiceInfo(appService.getName());
				Map<String, MethodInfo> methodInfoMap = serviceInfo.getOperationInfoMap();
				Set<Entry<String, MethodInfo>> entrySet = methodInfoMap.entrySet();
				for(Entry<String,MethodInfo> entry: entrySet ) {
					boolean addaction = true; 
					MethodInfo methodInfo = entry.getValue();
					ParamInfo[] params = methodInfo.getParameters();
					if(params.length>=1 && params[0].isParamMbo()) {
						String mboName = params[0].getMboName();
						if(mboName!=null) {
							if(!mboName.equals(mosObjName))	addaction = false;
						}
					}else {
						// Operations with no parameters, or whose first parameter is not an mbo,
						// are never offered as actions.
						addaction = false;
					}
					if(addaction) {
						if(methodInfo.isHttpGET()) {
							resourceGetArray.add("wsmethod:"+entry.getKey());
							List<MethodInfo> getResourceActions = wsmethodObject.get("GETResource");
							if(getResourceActions==null){
								getResourceActions = new ArrayList<MethodInfo>();
								wsmethodObject.put("GETResource", getResourceActions);
							}
							getResourceActions.add(entry.getValue());
						}else {
							resourcePostArray.add("wsmethod:"+entry.getKey());
							List<MethodInfo> postResourceActions = wsmethodObject.get("POSTResource");
							if(postResourceActions==null){
								postResourceActions = new ArrayList<MethodInfo>();
								wsmethodObject.put("POSTResource",postResourceActions );
							}
							postResourceActions.add(entry.getValue());
						}
					}	
				}
			}
		}catch (RemoteException | MXException e) {
			// Remote and application errors are printed and swallowed, so the document is still
			// built with whatever actions were collected before the failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns {queries:[names], oasdescription:text}. Each query adds
	 * "name(description):<br>uri<br><br>" to the description, and the last four characters are cut
	 * off at the end. For example, one query "OPEN" with description "Open items" and no
	 * parameters gives "Saved Query List <br>OPEN(Open items):<br>OPEN<br>". With no queries the
	 * text is just "Saved Query ".
	 */
	protected JSONObject loadSavedQuery( String osName) throws RemoteException, MXException {
		JSONObject savedQueryObject = new JSONObject();
		JSONArray savedQueryArray = new JSONArray();
		StringBuilder savedQueryDescription = new StringBuilder();
		List<SavedQueryInfo> list = MaxSavedQueryProcessor.getAllSavedQueriesForOS(osName,this.userInfo);
		if ((list != null && list.size() > 0)) {
			for (final SavedQueryInfo savedQuery : list) {
				
				String savdQueryDesc ;
				if(savedQuery.getDescription()!=null) {
					savdQueryDesc = savedQuery.getName()+"("+savedQuery.getDescription()+")";
				}else {
					savdQueryDesc = savedQuery.getName();
				}
				savedQueryDescription.append(savdQueryDesc+":<br>"+getSavedQueryURIDet(savedQuery)+"<br><br>");
				String params = getSavedQueryURI(savedQuery);
				savedQueryArray.add(params);
			}
		}
		savedQueryObject.put("queries", savedQueryArray);
		String description;
		if(savedQueryDescription.length()==0){
			description = "Saved Query ";
		}else {
			description = "Saved Query List <br>"+savedQueryDescription.toString().substring(0, savedQueryDescription.toString().length()-4);
		}
		savedQueryObject.put("oasdescription", description);
		return savedQueryObject;
	}
	
	/**
	 * Appends "&sqp:<p>={<p>}" for each declared parameter, in map order. For example, "BYSITE"
	 * with the parameter siteid gives "BYSITE&sqp:siteid={siteid}".
	 */
	private  String getSavedQueryURIDet(SavedQueryInfo savedQuery) {
		String params = savedQuery.getName();
		if( savedQuery.getParameterInfo() != null ) {
			Set<Entry<String, Class>> set =  savedQuery.getParameterInfo().entrySet();
			StringBuffer strb = new StringBuffer();
			for(Entry<String, Class> entry: set) {
				strb.append("&sqp:"+entry.getKey()+"={"+entry.getKey()+"}");
			}
			params += strb.toString();
		}
		return params;
	}
	
	/**
	 * Only the bare name goes into the allowed values of the savedQuery parameter; the parameter
	 * template appears only in the description.
	 */
	private  String getSavedQueryURI(SavedQueryInfo savedQuery) {
		return savedQuery.getName();
	}
	
	/**
	 * Builds "NAME(description)" entries joined by " <br>". Each description comes from the first
	 * SIGOPTION row whose app and option name equal the action's values in upper case.
	 */
	private String getActionDesciptions(String osName) throws RemoteException, MXException {
		Map<String, OslcActionInfo> actCache = OslcActionCache.getInstance().getActions(osName);
		
		JSONArray actionDetails = new JSONArray();
		if(actCache!=null){
			Set<Entry<String,OslcActionInfo>> actionSet = actCache.entrySet();
			for(Entry<String, OslcActionInfo> entry: actionSet){
				JSONObject actionDet = new JSONObject();
				actionDet.put("name", entry.getValue().getName());
				actionDet.put("optionname", entry.getValue().getOption());
				actionDet.put("app", entry.getValue().getApp());
				actionDetails.add(actionDet);
			}
		}
		
		StringBuilder strb = new StringBuilder();
		
		for(int i=0; i< actionDetails.size(); i++) {
			SqlFormat sqf = new SqlFormat(userInfo, "app = :1 and optionname = :2");
			sqf.setObject(1, "SIGOPTION", "APP", ((JSONObject)actionDetails.get(i)).get("app").toString().toUpperCase());
			sqf.setObject(2, "SIGOPTION", "OPTIONNAME", ((JSONObject)actionDetails.get(i)).get("optionname").toString().toUpperCase());
			MboSetRemote getSigOptionSet = MXServer.getMXServer().getMboSet("SIGOPTION", userInfo); 
			getSigOptionSet.setWhere(sqf.format());
			getSigOptionSet.reset();
			MboRemote mbo = getSigOptionSet.getMbo(0);
			
			String str = mbo.getString("description");
			strb.append(((JSONObject)actionDetails.get(i)).get("name").toString().toUpperCase()+"("+str+")");
			
			if(i<actionDetails.size()-1) {
				strb.append(" <br>");
			}
		}
		return strb.toString();
	}
	
	/**
	 * Builds the text for each status code from the cached error definitions. Each error adds "
	 * <id> <message><br>" when its message is found, otherwise " group - key<br>", or " group
	 * issue<br>" when there is no key. Errors that share a code accumulate, so two 404 errors give
	 * " A<br> B<br>".
	 */
	private void addResponseDetails() throws RemoteException, MXException {
    	Map<String, OslcErrorInfo> oslcErrorMap = OslcErrorCache.getInstance().getErrors();
		Set<Entry<String,OslcErrorInfo>> oslcErrorSet = oslcErrorMap.entrySet();
		for(Entry<String, OslcErrorInfo> oslcErrorEntry:oslcErrorSet) {
			OslcErrorInfo oslcErrorInfo = oslcErrorEntry.getValue();
			String group = oslcErrorInfo.getErrorGrp();
			String key = oslcErrorInfo.getErrorKey();
			String bmxid = null;
			if( key!=null && !key.isEmpty()){
				MaxMessage mmsg = MaxMessageCacheFactory.getInstance().getCache().getMaxMessage(group, key);
				if(mmsg!=null)
					bmxid = mmsg.getId() +" "+mmsg.getMessage();
			}
			String code = String.valueOf(oslcErrorInfo.getHttpErrorCode());
			StringBuilder strb = new StringBuilder();
			if( this.responseObject.containsKey(code)){
				strb.append((String)this.responseObject.get(code));
			}
			if( bmxid!=null )
				strb.append(" ").append(bmxid).append("<br>");
			else {
				if( key!=null ) {
					strb.append(" ").append(group+" - "+key).append("<br>");
				}else {
					strb.append(" ").append(group+" issue").append("<br>");
				}
				
			}
			this.responseObject.put(code, strb.toString());
			
		}
		
		// The fixed codes are written after the errors, so they replace any error text stored
		// under the same code.
		this.responseObject.put("200", " OK");
		this.responseObject.put("201", " Created");
		this.responseObject.put("204", " No Content");
		this.responseObject.put("302", " Found");
		this.responseObject.put("304", " Not Modified");
		
		
		Set<Entry<String, Object>> joSet = this.responseObject.entrySet();
		for (Entry<String, Object> entry : joSet) {

			JSONObject jo = new JSONObject();
			// Every key must be a numeric string for Integer.valueOf to parse it. Codes of 400 and
			// above reference the Error schema, while lower codes get a description only.
			if(Integer.valueOf(entry.getKey())>=400) {
				JSONObject refObj = new JSONObject();
				refObj.put("$ref", "#/components/schemas/Error");
				jo = OslcOASUtil.yamlRespDetailBuilder((String) entry.getValue(), refObj,null,null);
			}else {
				jo = OslcOASUtil.yamlRespDetailBuilder((String) entry.getValue(), null,null,null);
			}
			
			JSONObject respJo = new JSONObject();
			respJo.put("required", true);
			respJo.put("Object",jo);
			this.respObject.put(entry.getKey(), respJo);
			this.oslcYaml.addResponses(entry.getKey(), jo);
		}
	
	}
	
	
	/**
	 * GET on "/<path>" for a system route, tagged "System - <Path>" with the first letter
	 * capitalized. The route's own query parameters, when the handler reports any, are added after
	 * the GetSystemAPI parameters.
	 */
	private void setGetSystemAPI(String path, List<JSONObject> appQueryParams) {
		
		this.oslcYaml.addMethodBasicInfo("/" + path, "get", "GET", null);
		this.oslcYaml.addMethodTags("/" + path, "get", "System - " + OslcOASUtil.capitalizeFirstLetter(path));
		this.oslcYaml.addMethodProduces("/" + path, "get", "application/json");

		List<String> getParamsList = getParamsObjectSource("GetSystemAPI");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);

		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParamsSystem("#/components/parameters/"+str, path, "get", this.oslcYaml);
		}
		if(appQueryParams!=null) {
			for(JSONObject appQueryParam:appQueryParams) {
				OslcOASUtil.addYamlMethodParamsForRoute(appQueryParam, path, "get", this.oslcYaml);
			}
		}
		
		List<String> getResponseList = getResponseObjectSource("GetSystemAPI");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/" + path, "get", str, OslcOASUtil.statusContent(str));
		}
	}
	
	/**
	 * POST on "/<path>" for a system route, with an empty JSON request body schema and any query
	 * parameters the route declares.
	 */
	private void setPostSystemAPI(String path, List<JSONObject> appQueryParams) {
		
		this.oslcYaml.addMethodBasicInfo("/" + path, "post", "POST", null);
		this.oslcYaml.addMethodTags("/" + path, "post", "System - " + OslcOASUtil.capitalizeFirstLetter(path));
		this.oslcYaml.addMethodProduces("/" + path, "post", "application/json");

		List<String> getParamsList = getParamsObjectSource("PostSystemAPI");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);

		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParamsSystem("#/components/parameters/"+str, path, "post", this.oslcYaml);
		}
		
		if(appQueryParams!=null) {
			for(JSONObject appQueryParam:appQueryParams) {
				OslcOASUtil.addYamlMethodParamsForRoute(appQueryParam, path, "post", this.oslcYaml);
			}
		}

		this.oslcYaml.addMethodRequestBodyContent("/" + path, "post", "application/json", new JSONObject());

		List<String> getResponseList = getResponseObjectSource("PostSystemAPI");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/" + path, "post", str, OslcOASUtil.statusContent(str));
		}
	}

	/**
	 * Still called by setApiRouteMethod for GET routes whose sub-path contains template tokens.
	 * Those tokens' path parameters are added by the caller before this builder runs.
	 */
	@Deprecated
	private void setGetSystemAPIResource(String path, String childPath, JSONObject childNameParams, String description) {

		this.oslcYaml.addMethodBasicInfo("/" + path + "/" + childPath, "get", description, null);
		this.oslcYaml.addMethodTags("/" + path + "/" + childPath, "get", "System - "
				+ OslcOASUtil.capitalizeFirstLetter(path));
		this.oslcYaml.addMethodProduces("/" + path + "/" + childPath, "get", "application/json");

		List<String> getParamsList = getParamsObjectSource("GetSystemAPIResource");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);

		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParamsSystem("#/components/parameters/"+str, path + "/" + childPath, "get", this.oslcYaml);
		}

		List<String> getResponseList = getResponseObjectSource("GetSystemAPIResource");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/" + path + "/" + childPath, "get", str, OslcOASUtil.statusContent(str));
		}
	}
	
	/**
	 * Used for POST routes with a sub-path. Unlike the GET counterpart, it adds childNameParams
	 * when they are given.
	 */
	private void setPostSystemAPIResource(String path, String childPath, JSONObject childNameParams, String description) {

		this.oslcYaml.addMethodBasicInfo("/" + path + "/" + childPath, "post", description, null);
		this.oslcYaml.addMethodTags("/" + path + "/" + childPath, "post", "System" + " - "
				+ OslcOASUtil.capitalizeFirstLetter(path));
		this.oslcYaml.addMethodProduces("/" + path + "/" + childPath, "post", "application/json");

		List<String> getParamsList = getParamsObjectSource("PostSystemAPIResource");
		OslcOASUtil.addYamlParamsRequired(getParamsList, this.paramsObject);

		for (String str : getParamsList) {
			OslcOASUtil.addYamlMethodParamsSystem("#/components/parameters/"+str, path + "/" + childPath, "post", this.oslcYaml);
		}
		
		if(childNameParams!=null) {
			this.oslcYaml.addMethodParams("/" + path + "/" + childPath,"post", childNameParams);
		}
		
		this.oslcYaml.addMethodRequestBodyContent("/" + path + "/" + childPath, "post", "application/json", new JSONObject());

		List<String> getResponseList = getResponseObjectSource("PostSystemAPIResource");
		for (String str : getResponseList) {
			this.oslcYaml.addMethodResponse("/" + path + "/" + childPath, "post", str, OslcOASUtil.statusContent(str));
		}
	}

	

	/**
	 * Returns the global parameters followed by the category's own parameters, without repeating a
	 * global name. For example, globals [g] and a category list [a, g, b] give [g, a, b]. The
	 * category key must exist in the source file.
	 */
	public List<String> getParamsObjectSource(String methodName) {
		List<String> paramsList = new ArrayList<String>();
		paramsList.addAll(this.globalParamsList);
		JSONArray jarr	= (JSONArray)((JSONObject) this.paramsObjectSource.get(methodName)).get("parameters");
		for(int i=0; i< jarr.size(); i++) {
			String str = jarr.get(i).toString();
			if(!this.globalParamsList.contains(str))
				paramsList.add(str);
		}
		return paramsList;
	}
	
	/**
	 * Returns the category's response codes as strings, in file order; the category key must exist
	 * in the source file.
	 */
	public List<String> getResponseObjectSource(String methodName) {
		List<String> paramsList = new ArrayList<String>();
		JSONArray jarr	= (JSONArray)((JSONObject) this.paramsObjectSource.get(methodName)).get("responses");
		for(int i=0; i< jarr.size(); i++) {
			paramsList.add(jarr.get(i).toString());
		}
		return paramsList;
	}
	
	/**
	 * Writes one pseudo-path per web service method, of the form
	 * "/os/<name>[/{id}]?action=wsmethod:<op>". A non-empty method tag or description overrides
	 * the defaults. GET methods get request metadata from buildGETWsMethodRequestActionMeta, and
	 * POST methods get body metadata from buildPOSTWsMethodActionMeta.
	 */
	protected void setOASActionMethod(String osName, String ostag, MosInfo mosInfo, String actionCategory, String baseCategroy, String httpMethodName, boolean isResource, Map<String, List<MethodInfo>> wsmethodMap) throws MXException, RemoteException {
		
		String id = "";
		if( isResource ) {
			id = "/{id}";
		}
		
		if( wsmethodMap.containsKey(actionCategory) ) {
			
			List<MethodInfo> methodList = wsmethodMap.get(actionCategory);
			for(MethodInfo method:methodList) {
				String pathTag = ostag;
				String tag = "/os/" + osName.toLowerCase()+ id +"?action=wsmethod:"+method.getOperationName();
				String description = null;
				if(method.getTag()!=null && !method.getTag().isEmpty() )
					pathTag = method.getTag();
				if(method.getDescription()!=null && !method.getDescription().isEmpty() )
					description = method.getDescription();
				
				this.oslcYaml.addMethodBasicInfo(tag, httpMethodName, description, null);
				this.oslcYaml.addMethodTags(tag, httpMethodName, pathTag);
				this.oslcYaml.addMethodProduces(tag, httpMethodName, "application/json");
				this.oslcYaml.addMethodConsumes(tag, httpMethodName, "application/json");
				List<String> getParamsList = getParamsObjectSource(baseCategroy);
				OslcOASUtil.addYamlParamsRequired(getParamsList,this.paramsObject);
				for (String str : getParamsList) {
					OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, osName.toLowerCase()+ id +"?action=wsmethod:"+method.getOperationName(), httpMethodName, this.oslcYaml);
				}
				if(httpMethodName.equalsIgnoreCase("get")) {
					OslcOASUtil.buildGETWsMethodRequestActionMeta(method, this.oslcYaml,tag);
				}else if(httpMethodName.equalsIgnoreCase("post")) {
					OslcOASUtil.buildPOSTWsMethodActionMeta(method, this.oslcYaml,tag);
				}
					
				List<String> getResponseList = getResponseObjectSource(baseCategroy);
				for (String str : getResponseList) {
					this.oslcYaml.addMethodResponse(tag, httpMethodName, str, OslcOASUtil.statusContent(str));
				}
			}
		}
		
	}
	
	/**
	 * Writes one set of shared action paths for all structures, tagged "Object Structure Common",
	 * in four categories that mirror the per-structure action calls.
	 */
	protected void setCommonOSAction() throws MXException, RemoteException {
		String ostag = "Object Structure Common ";
		setCommonOASActionMethod(ostag+" GET Actions", "GETCollection", "GetOS", "get", false);
		setCommonOASActionMethod(ostag+" GET Actions", "GETResource", "GetOSResource", "get", true);
		setCommonOASActionMethod(ostag+" POST Actions", "POSTCollection", "PostOS", "post", false);
		setCommonOASActionMethod(ostag+" POST Actions", "POSTResource", "PostOSResource", "post", true);
	}
	
	/**
	 * For each system action in the category, writes "/os/{osName}[/{id}]?action=<lower-case
	 * name>". A required osName path parameter lists every name in osNameList. This relies on
	 * restSysActions having been built by loadActions for a documented structure.
	 */
	protected void setCommonOASActionMethod( String ostag, String actionCategory, String baseCategroy, String httpMethodName, boolean isResource) throws MXException, RemoteException {
		
		String id = "";
		if( isResource ) {
			id = "/{id}";
		}
		if( restSysActions.containsKey(actionCategory) ) {
			List<OslcActionInfo> actionList = restSysActions.get(actionCategory);
			for(OslcActionInfo action:actionList) {
				
				String tag = "/os/{osName}"+ id +"?action="+action.getName().toLowerCase();
				String summary = action.getName().toLowerCase()+" action for ";
				
				this.oslcYaml.addMethodBasicInfo(tag, httpMethodName, null, null);
				this.oslcYaml.addMethodTags(tag, httpMethodName, ostag);
				this.oslcYaml.addMethodProduces(tag, httpMethodName, "application/json");
				this.oslcYaml.addMethodConsumes(tag, httpMethodName, "application/json");
				List<String> getParamsList = getParamsObjectSource(baseCategroy);
				OslcOASUtil.addYamlParamsRequired(getParamsList,this.paramsObject);
				for (String str : getParamsList) {
					OslcOASUtil.addYamlMethodParams("#/components/parameters/"+str, "{osName}"+ id +"?action="+action.getName().toLowerCase(), httpMethodName, this.oslcYaml);
				}
				//add the action meta
				OslcOASUtil.buildActionMeta(action,this.oslcYaml,tag, httpMethodName);
				JSONObject jo = OslcOASUtil.yamlParamsDetailBuilder("path", "osName", "string", true, "Object Structure Name", "osName", null, null, this.osNameList);
				this.oslcYaml.addMethodParams(tag, httpMethodName, jo);
				
				List<String> getResponseList = getResponseObjectSource(baseCategroy);
				for (String str : getResponseList) {
					this.oslcYaml.addMethodResponse(tag, httpMethodName, str, OslcOASUtil.statusContent(str));
				}
			}
			
		}
		
	}
	
	//call method for API .. no OS
	protected void setApiRouteMethod() throws MXException, RemoteException {
		//Get All routes from path
		//iterate the path and build the system api
		Map<String, RouteInfo> routeMap = OslcRouteCache.getInstance().getRoutes();
		// Route keys have the form "METHOD|path" and are split on the escaped pipe. For example,
		// "GET|whoami" gives the method GET and the path whoami.
		Set<Entry<String,RouteInfo>> routeSet = routeMap.entrySet();
		for(Entry<String, RouteInfo> entry:routeSet ) {
			String key = entry.getKey();
			String[] keys = key.split("\\|");
			String method = keys[0];
			String path = keys[1];
			RouteInfo routeInfo = entry.getValue();
			String clazzName  = routeInfo.getImplClass();
			//load the implementation class
		    AbstractRouteHandler routeHandler;
			try {
				// Each route handler is instantiated only to read its metadata. A class that fails
				// to load is logged and skipped, and the rest of the document is still built.
				routeHandler = (AbstractRouteHandler) Class.forName(clazzName).newInstance();
			}catch(Exception e){
				MicUtil.INTEGRATIONLOGGER.warn(e.getMessage(),e);
				MicUtil.INTEGRATIONLOGGER.warn("Invalid route class "+clazzName+" for path "+path+" ..skipping it for OAS");
				continue;
			}
			//get the resource meta
			Map<String, String> pathMetaMap = routeHandler.getPathTokensMeta();
			// When the handler describes sub-paths, each one is documented separately. Otherwise
			// the bare route is documented only if its path tokens are optional.
			if(pathMetaMap!=null && !pathMetaMap.isEmpty()) {
				Set<Entry<String,String>> pathSet = pathMetaMap.entrySet();
				for(Entry<String, String> pathEntry:pathSet ) {
					String cpath = pathEntry.getKey();
					String desc = pathEntry.getValue();
					// A sub-path counts as templated when it contains '{' and has a '}' after the
					// first character. In "{id}/details", for example, the "{id}" segment becomes
					// a required string path parameter named id.
					if( cpath!=null && (cpath.indexOf('{')>=0 && cpath.indexOf('}')>0) ) {
						String[] slashstrs = cpath.split("/");
						for(int i=0; i<slashstrs.length;i++) {
							String name = slashstrs[i];
							if(name.startsWith("{") && name.endsWith("}")) {
								name = name.substring(1,name.length()-1);
								JSONObject params = new JSONObject();
								params.put("in", "path");
								params.put("name", name);
								params.put("required", true);
								params.put("description", name);
								JSONObject schema = new JSONObject();
								schema.put("type", "string");
								params.put("schema", schema);
								
								// When the handler lists allowed values for a token, they become
								// the parameter's enum.
								Set<String> set = routeHandler.getPathTokenAllowedValuesMeta(name);
								if(set!=null && !set.isEmpty()) {
									JSONArray childEnum = OslcOASUtil.generateEnum(set);
									schema.put("enum",childEnum);
								}
								// Path parameters are attached to "/<path>/<sub-path>" under the
								// lower-case method before the resource builder below fills in
								// that method's details.
								this.oslcYaml.addMethodParams("/"+path+"/"+pathEntry.getKey(), method.toLowerCase(), params);
							}
						}
						if(method.equalsIgnoreCase("GET")) {
							setGetSystemAPIResource(path, pathEntry.getKey(), null, desc);
						}
						if(method.equalsIgnoreCase("POST")) {
							setPostSystemAPIResource(path, pathEntry.getKey(), null, desc);
						}
					}else {
						//this is optional ,it could be resource or APIs.
						//lets do APIs 
						List<QueryParamsInfo> queryParamsMeta = routeHandler.getQueryParamsMeta(cpath);
						if(method.equalsIgnoreCase("GET")) {
							// A null sub-path documents the route path itself; otherwise the
							// sub-path is appended after a slash.
							String apiPath = cpath == null ? path: path+"/"+ cpath;
							setGetSystemAPI(apiPath, queryParamsMeta==null?null:OslcOASUtil.generateQueryParamsInfo(queryParamsMeta));
						}
						if(method.equalsIgnoreCase("POST")) {
							// A POST sub-path without template tokens is documented with the
							// resource builder, not the plain system builder.
							if(cpath == null) {
								setPostSystemAPI(path, queryParamsMeta==null?null:OslcOASUtil.generateQueryParamsInfo(queryParamsMeta));
							}else {
								setPostSystemAPIResource(path, pathEntry.getKey(), null, desc);
							}
						}
					}
				}
			}else {
				//path itself optional
				List<QueryParamsInfo> queryParamsMeta = routeHandler.getQueryParamsMeta(null);
				
				// Routes that describe no sub-paths appear only when isPathTokensOptional is true;
				// otherwise the route is left out of the document.
				if(method.equalsIgnoreCase("GET")&& routeHandler.isPathTokensOptional()) {
					setGetSystemAPI(path, queryParamsMeta==null?null:OslcOASUtil.generateQueryParamsInfo(queryParamsMeta));
				}
				if(method.equalsIgnoreCase("POST")&& routeHandler.isPathTokensOptional()) {
					setPostSystemAPI(path, queryParamsMeta==null?null:OslcOASUtil.generateQueryParamsInfo(queryParamsMeta));
				}
			}
		}
	}
}
