/*
 * Builds an OpenAPI or Swagger document as a tree of nested JSONObject and JSONArray nodes held in
 * objYaml, through chained setters that each return this. Each builder creates the parent maps it
 * needs on first use (components, schemas, paths, a path's method entry), so callers never create
 * parents first, and repeated calls merge into the same nodes. Every per-operation builder reaches
 * its target through findByPathMethodDetail. getJSON exposes the tree itself, getYaml renders it
 * by scanning its compact JSON text, and jsonPrettyPrinter prints an indented JSON view to
 * standard output.
 */
package com.ibm.tivoli.oslc;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * A class to build a swagger / openapi document as JSON and render it as yaml.
 */


public class OslcYaml {

	
	/**
	 * Root of the tree that every builder writes into; it is created with the instance and never
	 * replaced, so a parent map created by one call is found again by the next.
	 */
	private JSONObject objYaml = new JSONObject();
	
	private boolean isJson = false;
	
	public OslcYaml(){
		
	}
	

	public OslcYaml setSwaggerVersion(String swaggerVersion){

		objYaml.put("swagger", swaggerVersion);
		return this;
	}
	public OslcYaml setOpenAPIVersion(String openAPIVersion){
		objYaml.put("openapi", openAPIVersion);
		return this;
	}
	
	/**
	 * Merges into one info object created on the first call, and a null argument leaves any
	 * earlier value for that key in place: setInfo("t", null, "1") followed by setInfo(null, "d",
	 * null) yields title t, description d and version 1.
	 */
	public OslcYaml setInfo(String title,String description,String version){
		JSONObject yamlInfo = (JSONObject)objYaml.get("info");
		if (yamlInfo == null) {
			yamlInfo = new JSONObject();
			objYaml.put("info", yamlInfo);
		}
		if (title != null) {
			yamlInfo.put("title", title);
		}
		if (description != null) {
			yamlInfo.put("description", description);
		}
		if (version != null) { 
			yamlInfo.put("version", version);
		}
		return this;
	}
	public OslcYaml setInfoTermsOfService(String tos) {
		return this;
	}
	public OslcYaml setInfoContact( Object contactInfo){
		return this;
	}
	
	public OslcYaml setInfoLicense( Object licenseIfo){
		return this;
	}
	
	public OslcYaml setPatternedObject( String patternName, Object content){
		return this;
	}
	
	public OslcYaml setHost(String host){
		objYaml.put("host", host);
		return this;
	}
	/**
	 * Joins host and port with a colon into the single host value, so host h and port 8080 give
	 * h:8080, replacing any earlier host.
	 */
	public OslcYaml setHost(String host,int port){
		String str = host+":"+String.valueOf(port);
		objYaml.put("host", str);
		return this;
	}
	@Deprecated
	public OslcYaml setSchemes(String... strs){
		JSONArray arr = (JSONArray)objYaml.get("schemes");
		if (arr == null) {
			arr = new JSONArray();
			objYaml.put("schemes" , arr);
		}
		for (String str: strs){
			arr.add(str);
		}
		return this;
	}
	
	/**
	 * Stores the scheme under components.securitySchemes by key, creating both parent maps when
	 * absent; adding the same key again replaces the earlier scheme.
	 */
	public OslcYaml addSecuritySchemes(String key, Object schemes){
		JSONObject obj = (JSONObject)objYaml.get("components");
		if (obj == null) {
			obj = new JSONObject();
			objYaml.put("components", obj);
		}
		
		JSONObject securitySchemes = (JSONObject)obj.get("securitySchemes");
		if (securitySchemes == null) {
			securitySchemes = new JSONObject();
			obj.put("securitySchemes", securitySchemes);
		}
		securitySchemes.put(key, schemes);
		return this;
	}
	/**
	 * Each call appends a new one-entry object {key: scope} to the top-level security array, so
	 * two calls give two separate requirement objects rather than one object holding both keys.
	 */
	public OslcYaml addSecurity(String key, Object scope) {
		JSONArray arr = (JSONArray)objYaml.get("security");
		if (arr == null) {
			arr = new JSONArray();
			objYaml.put("security", arr);
		}
		
		JSONObject auth = new JSONObject();
		auth.put(key, scope);
		arr.add(auth);
		return this;
	}

	public OslcYaml setBasePath(String basePath){
		objYaml.put("basePath", basePath);
		return this;
	}
	
	/**
	 * Appends the given server object to the servers array in call order; the same object is held,
	 * so later edits the caller makes to it show in the document.
	 */
	public OslcYaml setServer(JSONObject server) { 
		JSONArray servers = (JSONArray)objYaml.get("servers");
		if (servers == null) {
			servers = new JSONArray();
			objYaml.put("servers", servers);
			
		}
		servers.add(server);
		return this;
	}
	
	public OslcYaml setConsumes( String... consumes) {
		
		return this;
	}
	
	/**
	 * Walks paths, then pathName, then methodName, creating any missing level, and returns the
	 * live method object so callers write straight into the tree. Even a call that ends up adding
	 * nothing therefore leaves an entry: addMethodBasicInfo with a null summary and description
	 * still creates an empty object for that path and method.
	 */
	protected JSONObject findByPathMethodDetail(String pathName, String methodName){
		JSONObject pathObj = (JSONObject)objYaml.get("paths");
		if (pathObj == null) {
			pathObj = new JSONObject();
			objYaml.put("paths", pathObj);
		}
		
		JSONObject methodsObj = (JSONObject)pathObj.get(pathName);
		if (methodsObj == null) {
			methodsObj = new JSONObject();
			pathObj.put(pathName, methodsObj);
		}
		
		
		JSONObject method = (JSONObject) methodsObj.get(methodName);
		if (method == null) {
			method = new JSONObject();
			methodsObj.put(methodName, method);
		}
		return method;
	}

	/**
	 * Registers actionSchema under components.schemas as ACTION_ plus the upper-cased action name,
	 * so approve becomes ACTION_APPROVE. The first schema stored under a name is kept: a later
	 * call with the same name changes nothing and still returns true. Any exception, such as from
	 * a null actionName, is caught, printed to standard output and returned as false.
	 */
	public boolean addActionSchemaToComponent(String actionName, JSONObject actionSchema) throws RemoteException, MXException { 
		try {
			JSONObject compObj = (JSONObject)objYaml.get("components");
			if (compObj == null) {
				compObj = new JSONObject();
				objYaml.put("components", compObj);
			}
			
			JSONObject schemaObj = (JSONObject)compObj.get("schemas");
			if (schemaObj == null) { 
				schemaObj = new JSONObject();
				compObj.put("schemas", schemaObj);
			}
			
			String osSchemaName = "ACTION_" + actionName.toUpperCase();
			JSONObject osSchemaObj = (JSONObject)schemaObj.get(osSchemaName);
			if (osSchemaObj == null) {
				// The caller's object itself is stored, so later edits to actionSchema change the
				// document.
				osSchemaObj = actionSchema;
				schemaObj.put(osSchemaName, osSchemaObj);
			}
			
		} catch (Exception e) {
			System.out.println("failed creating schema for " + actionName);
			return false;
		}
		return true;
		
	}

	/**
	 * Adds two linked schemas for one object structure: RESOURCE_<NAME> from
	 * OslcUtils.generateJSONSchema, and COLLECTION_<NAME>, whose members array points at the
	 * resource schema through a $ref. Both are built only when RESOURCE_<NAME> is absent, so a
	 * repeat call for the same name does no work and returns true. Exceptions become false, and
	 * components or schemas maps created before the failure stay in the document.
	 */
	public boolean addOSSchemaToComponent(String osName, UserInfo userInfo) throws RemoteException, MXException { 
		try {
			JSONObject compObj = (JSONObject)objYaml.get("components");
			if (compObj == null) {
				compObj = new JSONObject();
				objYaml.put("components", compObj);
			}
			
			JSONObject schemaObj = (JSONObject)compObj.get("schemas");
			if (schemaObj == null) { 
				schemaObj = new JSONObject();
				compObj.put("schemas", schemaObj);
			}
			
			String osSchemaName = "RESOURCE_" + osName.toUpperCase();
			JSONObject osSchemaObj = (JSONObject)schemaObj.get(osSchemaName);
			if (osSchemaObj == null) {
				// If generation throws, control jumps to the catch before the put, so neither the
				// resource nor the collection schema is stored for this name.
				osSchemaObj = OslcUtils.generateJSONSchema(osName, "*", false, null, userInfo, true);
				schemaObj.put(osSchemaName, osSchemaObj);
				
				String osSchemaCollectionName = "COLLECTION_" + osName.toUpperCase();
				JSONObject collSchema = new JSONObject();
				schemaObj.put(osSchemaCollectionName, collSchema);
				// set collection schema: COLLECTION_<OSNAME>
				// members 
				collSchema.put("type", "object");
				collSchema.put("description", "collection schema for " + osName.toUpperCase());
				
				JSONObject collectionProps = new JSONObject();
				collSchema.put("properties", collectionProps);
				
				JSONObject collectionMembers = new JSONObject();
				collectionProps.put("members", collectionMembers);
				
				JSONObject responseInfo = new JSONObject();
				collectionProps.put("responseInfo", responseInfo);
				
				collectionMembers.put("type", "array");
				JSONObject collectionMemberItems = new JSONObject();
				collectionMembers.put("items", collectionMemberItems);
				// This reference must match the key stored above; renaming the RESOURCE_ prefix
				// there means changing it here and in addMethodResponseForOS too.
				collectionMemberItems.put("$ref", "#/components/schemas/"+osSchemaName);
				
				// add info response
				responseInfo.put("type", "object");
				JSONObject responseInfoProps = new JSONObject();
				responseInfo.put("properties", responseInfoProps);
				JSONObject respInfoHref = new JSONObject();
				responseInfoProps.put("href", respInfoHref);
				respInfoHref.put("type", "string");
				
				JSONObject pagenumHref = new JSONObject();
				responseInfoProps.put("pagenum", pagenumHref);
				pagenumHref.put("type", "integer");
				
				JSONObject totalPagesHref = new JSONObject();
				responseInfoProps.put("totalPages", totalPagesHref);
				totalPagesHref.put("type", "integer");
				
				JSONObject totalCountHref = new JSONObject();
				responseInfoProps.put("totalCount", totalCountHref);
				totalCountHref.put("type", "integer");
			}
			
		} catch (Exception e) {
			System.out.println("failed creating schema for " + osName);
			return false;
		}
		return true;
		
	}

	/**
	 * Sets summary and description on the operation, skipping a null or empty argument so an
	 * earlier non-empty value survives.
	 */
	public OslcYaml addMethodBasicInfo(String pathName, String methodName, String summary, String description) {
		JSONObject methodobj = findByPathMethodDetail(pathName, methodName);
		if (summary != null && !summary.isEmpty()) {
			methodobj.put("summary", summary);
		}
		if (description != null && !description.isEmpty()) {
			methodobj.put("description", description);	
		}
		
		
		return this;
	}

	public OslcYaml addMethodOperationId(String pathName, String methodName, String id){
		// Replaces any earlier operationId for this path and method.
		JSONObject methodobj = findByPathMethodDetail(pathName, methodName);
		methodobj.put("operationId", id);
		return this;
	}
	public OslcYaml addMethodProduces(String pathName, String methodName, String... produces ){ 
		return this;
	}
	
	/**
	 * Replaces the operation's tags with a new array built from the arguments, unlike
	 * addMethodParams, which appends; calling with no tags leaves an empty array.
	 */
	public OslcYaml addMethodTags(String pathName, String methodName, String... tags) {
		JSONObject methodobj = findByPathMethodDetail(pathName, methodName);
		JSONArray arr = new JSONArray();
		for (String pro:tags){
			arr.add(pro);
		}
		methodobj.put("tags", arr);		
		return this;
	}
	
	/**
	 * Appends one parameter to the operation's parameters array in call order, so the three calls
	 * in main give three entries. The put after the add matters only when the array was just
	 * created.
	 */
	public OslcYaml addMethodParams(String pathName, String methodName, JSONObject params){
		JSONObject methodobj = findByPathMethodDetail(pathName, methodName);
		
		JSONArray arr = new JSONArray();
		if (methodobj.containsKey("parameters")) {
			arr = (JSONArray)methodobj.get("parameters");
		}
		arr.add(params);
		methodobj.put("parameters", arr);
		return this;
	}
	
	/**
	 * Replaces the whole requestBody, including content added earlier by
	 * addMethodRequestBodyContent. When both are used, call this first: that method then writes
	 * its content into this body object.
	 */
	public OslcYaml addMethodRequestBody(String pathName, String methodName, JSONObject body){
		JSONObject methodobj = findByPathMethodDetail(pathName, methodName);
		methodobj.put("requestBody", body);
		return this;
	}
	
	/**
	 * Wraps params as {schema: params} under requestBody.content.<contentType>, keeping other
	 * content types and other requestBody keys; a second call with the same content type replaces
	 * that entry.
	 */
	public OslcYaml addMethodRequestBodyContent(String pathName, String methodName, String contentType, JSONObject params){
		JSONObject methodobj = findByPathMethodDetail(pathName, methodName);
		
		JSONObject requestBody = (JSONObject)methodobj.get("requestBody");
		if (requestBody == null) {
			requestBody = new JSONObject();
			methodobj.put("requestBody", requestBody);
		}
		
		JSONObject contentObject = (JSONObject)requestBody.get("content");
		if (contentObject == null) { 
			contentObject = new JSONObject();
			requestBody.put("content", contentObject);
		}
		
		JSONObject schema = new JSONObject();
		schema.put("schema", params);
		contentObject.put(contentType, schema);
		return this;
	}
	
	/**
	 * Puts statusContent under responses.<status>, keeping other status codes; the same status
	 * twice keeps the last value. The put of responses back onto the method matters only when the
	 * map was just created.
	 */
	public OslcYaml addMethodResponse(String pathName, String methodName, String status, JSONObject statusContent){
		JSONObject methodobj = findByPathMethodDetail(pathName, methodName);
		JSONObject respObj = null;
		if(methodobj.containsKey("responses")){
			respObj = (JSONObject)methodobj.get("responses");
		}
		else{
			respObj = new JSONObject();
		}
		respObj.put(status, statusContent);
		methodobj.put("responses", respObj);
		return this;
	}
	/**
	 * Chooses the response by status. For a status from 200 to 203 with osSchemaAdded true,
	 * statusContent is ignored and an application/json reply with a schema $ref is built;
	 * otherwise statusContent is stored as given. status must parse as an int in every case, or
	 * NumberFormatException reaches the caller.
	 */
	public OslcYaml addMethodResponseForOS(String pathName, String methodName, String status, JSONObject statusContent, 
			boolean osSchemaAdded, String osName, boolean isResource){
		JSONObject methodobj = findByPathMethodDetail(pathName, methodName);
		JSONObject respObj = null;
		if(methodobj.containsKey("responses")){
			respObj = (JSONObject)methodobj.get("responses");
		}
		else{
			respObj = new JSONObject();
			methodobj.put("responses", respObj);
		}
		int stat = Integer.parseInt(status);
		if (stat >= 200 && stat < 204 && osSchemaAdded){
			JSONObject contentjo = new JSONObject();
			JSONObject ctjo = new JSONObject();
			JSONObject schemajo = new JSONObject();
			JSONObject schemaContent = new JSONObject();
			// For get the target depends on isResource: for osName asset, true gives
			// #/components/schemas/RESOURCE_ASSET and false gives COLLECTION_ASSET. post always
			// points at the resource schema, and any other method leaves the schema as an empty
			// object. These names match those created by addOSSchemaToComponent.
			if(methodName.equalsIgnoreCase("get")){
				schemaContent.put("$ref", isResource ? "#/components/schemas/RESOURCE_" + osName.toUpperCase() : "#/components/schemas/COLLECTION_" + osName.toUpperCase());
				
			} else if (methodName.equalsIgnoreCase("post")) { 
				schemaContent.put("$ref", "#/components/schemas/RESOURCE_" + osName.toUpperCase());
			}
			schemajo.put("schema", schemaContent);
			ctjo.put("application/json", schemajo);
			contentjo.put("content", ctjo);
			contentjo.put("description", "Success response for " + osName.toUpperCase());
			respObj.put(status, contentjo);
		} else {
			respObj.put(status, statusContent);
		}
		
		return this;
	}
	
	public OslcYaml addMethodExternalDocs(){
		
		return this;
	}
	public OslcYaml addMethodOperationId(){
		
		return this;
	}	
	public OslcYaml addMethodConsumes(String pathName, String methodName, String... consumes){
		return this;
	}
	
	/**
	 * Replaces the operation's schemes array, as addMethodTags does for tags.
	 */
	public OslcYaml addMethodSchemes(String pathName, String methodName, String... schemes) {
		JSONObject methodobj = findByPathMethodDetail(pathName, methodName);
		JSONArray arr = new JSONArray();
		for (String pro:schemes){
			arr.add(pro);
		}
		methodobj.put("schemes", arr);		
		return this;
	}
	public OslcYaml addMethodDeprecated(){
		
		return this;
	}
	public OslcYaml addMethodPatternedObject(){
		
		return this;
	}
	
	/**
	 * Adds or replaces one named property of schema defName under components.schemas, creating
	 * components, schemas, the schema and its properties map as needed; other properties of the
	 * same schema are kept.
	 */
	public OslcYaml addDefinitionsProperties(String defName, String propertyName, JSONObject definitions){
		JSONObject componentsObj = (JSONObject)objYaml.get("components");
		if(componentsObj == null){
			componentsObj = new JSONObject();
			objYaml.put("components", componentsObj);
		}
		JSONObject schemasObj = (JSONObject)componentsObj.get("schemas");
		if (schemasObj == null) { 
			schemasObj = new JSONObject();
			componentsObj.put("schemas", schemasObj);
		}
		
		JSONObject defDetailObj = (JSONObject)schemasObj.get(defName);
		if (defDetailObj == null) {
			defDetailObj = new JSONObject();
			schemasObj.put(defName, defDetailObj);
		}
		
		JSONObject propObject = (JSONObject)defDetailObj.get("properties");
		if (propObject == null) { 
			propObject = new JSONObject();
			defDetailObj.put("properties", propObject);
		}
		
		propObject.put(propertyName, definitions);
		
		return this;
	}
	
	/**
	 * Writes into the top-level definitions map, creating it and the defName entry when absent,
	 * then replaces that entry's required array.
	 */
	public OslcYaml addDefinitionsRequired(String defName, JSONArray requiredArr){
		JSONObject defObj = (JSONObject)objYaml.get("definitions");
		if(defObj == null){
			defObj = new JSONObject();
			objYaml.put("definitions",defObj);
		}
		JSONObject defDetailObj = (JSONObject)defObj.get(defName);
		if(defDetailObj == null){
			defDetailObj = new JSONObject();
			defObj.put(defName,defDetailObj);
		}
		defDetailObj.put("required", requiredArr);
		return this;	
	}
	
	/**
	 * Shares the top-level definitions map with addDefinitionsRequired, so both calls for one
	 * defName fill the same object; a later description replaces an earlier one.
	 */
	public OslcYaml addDefinitionsDescription(String defName,String description){
		JSONObject defObj = (JSONObject)objYaml.get("definitions");
		if(defObj == null){
			defObj = new JSONObject();
			objYaml.put("definitions",defObj);
		}
		JSONObject defDetailObj = (JSONObject)defObj.get(defName);
		if(defDetailObj == null){
			defDetailObj = new JSONObject();
			defObj.put(defName,defDetailObj);
		}
		defDetailObj.put("description", description);
		return this;
	}
	
	/**
	 * Registers a reusable parameter under components.parameters by name, and a repeated name
	 * replaces the earlier one.
	 */
	public OslcYaml addParameters(String paramName, JSONObject parameters) {
		JSONObject componentsObj = (JSONObject)objYaml.get("components");
		if (componentsObj == null) {
			componentsObj = new JSONObject();
			objYaml.put("components", componentsObj);
		}
		JSONObject paramsObj = (JSONObject)componentsObj.get("parameters");
		if (paramsObj == null) {
			paramsObj = new JSONObject();
			componentsObj.put("parameters", paramsObj);
		}
		paramsObj.put(paramName, parameters);
		
		return this;
	}
	
	/**
	 * Follows the same pattern as addParameters, but under components.responses.
	 */
	public OslcYaml addResponses(String paramName, JSONObject parameters) {
		JSONObject componentsObj = (JSONObject)objYaml.get("components");
		if (componentsObj == null) {
			componentsObj = new JSONObject();
			objYaml.put("components", componentsObj);
		}
		JSONObject responseObj = (JSONObject)componentsObj.get("responses");
		if (responseObj == null) { 
			responseObj = new JSONObject();
			componentsObj.put("responses", responseObj);
		}
		responseObj.put(paramName, parameters);
		return this;
	}
	
	public OslcYaml addSecurityDefinitions(){
		
		return this;
	}
	public OslcYaml addTags(){
		
		return this;
	}
	public OslcYaml addExternalDocs(){
		
		return this;
	}
	/**
	 * Returns the tree itself, not a copy, so a caller can read or change the document directly.
	 */
	public JSONObject getJSON(){
		return this.objYaml;
	}
	
	
	/**
	 * Renders the current tree on every call, so the output reflects all changes made so far.
	 */
	public String getYaml() {
		
			return getYamlfromJSON(this.objYaml);
		
	}
	
	
	public void setParamBasicInfo( JSONObject param, String in, String name, String description,String required, String type ){
		
	}
	/**
	 * Builds a sample document and prints it once as indented JSON and once as YAML. It shows how
	 * repeated calls merge: the two setSchemes calls end with three schemes, and the three
	 * addMethodParams calls give three parameters on one operation.
	 */
	public static void main(String...strings){
				
		OslcYaml oy = new OslcYaml();
		
		oy.setSwaggerVersion("2.0");
		
		oy.setInfo("sample api", "descriptionforapi", "1.0.0");
		
		oy.setSchemes("http", "https");
		
		oy.setSchemes("ws");
		
		
		oy.addMethodBasicInfo("/os/mxwodetail", "get", null, null);
		
		oy.addMethodBasicInfo("/os/mxwodetail/{id}","post","mxwodetail","long description of mxwodetail");
		
		oy.addMethodProduces("/os/mxwodetail", "get", "application/json","application/xml");
		
		JSONObject regularStatusContent = new JSONObject();
		regularStatusContent.put("description", "successful");
		
		oy.addMethodResponse("/os/mxwodetail", "get", "200", regularStatusContent);
		oy.addMethodResponse("/os/mxwodetail", "post", "201", regularStatusContent);
		

		oy.addMethodBasicInfo("/os/mxsr","get","mxsr","ld of mxsr");
		oy.addMethodResponse("/os/mxsr", "get", "200", regularStatusContent);
		
		JSONObject params = new JSONObject();
		params.put("in", "query");
		params.put("name", "xxx");
		params.put("type", "string");
		
		oy.addMethodParams("/os/mxwodetail", "get", params);
		
		JSONObject params2 = new JSONObject();
		params2.put("in", "query");
		params2.put("name", "YYY");
		params2.put("type", "string");
		
		oy.addMethodParams("/os/mxwodetail", "get", params2);

		JSONArray testString = new JSONArray();
		testString.add("restful1");
		testString.add("testful2");
		
		JSONObject params3 = new JSONObject();
		params3.put("in", "body");
		params3.put("name", "body");
		params3.put("required", "true");
		
		String description = "this is the body for post work order";
				
		JSONObject schemaObj = new JSONObject();
		schemaObj.put("$ref", "#/definitions/work_order");
		
		params3.put("schema", schemaObj );

		params3.put("description", description );

		
		
		oy.addMethodParams("/os/mxwodetail", "get", params3);
		
		jsonPrettyPrinter(oy.getJSON());
		
		
		JSONObject p3 = new JSONObject();
		JSONObject p4 = new JSONObject();
		p3.put("aaa", params);
		p4.put("bbb", params2);
		
		oy.addDefinitionsProperties("test", "p3", params);
		oy.addDefinitionsProperties("test", "p4", params2);
		oy.addDefinitionsDescription("test", "des for test");
		oy.addDefinitionsRequired("test", testString);

		oy.addDefinitionsDescription("test2", "des for test");
		oy.addDefinitionsRequired("test2", testString);
		
		System.out.println(getYamlfromJSON(oy.getJSON()));
		

	}
	
	/**
	 * Converts by scanning the compact JSON text char by char, not by walking the tree. A quote
	 * toggles newLineMark, so inside string values braces, commas and brackets are kept as text
	 * rather than treated as structure. Keys and string values are written in single quotes (a
	 * quote inside them doubled), so they read back as the strings they are. Two-space indent per
	 * depth level; the first '{' emits the "---" document marker.
	 */
	public static String getYamlfromJSON(JSONObject object){
		String newLine = System.getProperty("line.separator");
		StringBuilder strb = new StringBuilder();
		char[] charArr = object.toString().toCharArray();
		// depth counts open objects and arrays, and each level adds two spaces of indent. It
		// becomes 1 at the outer brace, so top-level keys are indented once.
		int depth = 0;
		boolean newLineMark = false;
		// arrayMark tracks position relative to arrays: 0 outside any, 1 at item level, 2 inside
		// an object that is an item, and 3 inside an object nested in such an item.
		// outerArrayMarks saves the value each '[' replaces.
		int arrayMark = 0;
		java.util.Deque<Integer> outerArrayMarks = new java.util.ArrayDeque<Integer>();
		char prevCh = 0;
		boolean startMark = false;
		// slashMark, u8Mark and u8Count handle JSON escapes: a backslash marks the next char as
		// escaped, and a u after it starts a run of four hex digits collected in u8Handlerb.
		boolean slashMark = false;
		boolean u8Mark = false;
		int u8Count = 0;
		// idMark records that a '{' was met inside a quoted string, so the matching '}' is also
		// written as text.
		boolean idMark = false;
		StringBuilder u8Handlerb = new StringBuilder();
        for (char ch: charArr) {
        	// These are computed from the previous char before prevCh moves on, so an empty {} or
        	// [] can be detected and written as such.
        	boolean emptyObject = prevCh == '{' && ch == '}';
        	boolean emptyArray = prevCh == '[' && ch == ']';
        	prevCh = ch;
        	if (u8Mark){
        		if (u8Count < 4){
        			u8Handlerb.append(ch);
        			u8Count++;
        			continue;
        		}
        		else {
        			int u8Int = Integer.parseInt(u8Handlerb.toString(), 16);
        			char u8Ch = (char)u8Int;
        			strb.append(u8Ch);
        			u8Mark = false;
        			u8Count = 0;
        		}
        	}
            // An escaped char other than u is written bare, so an escaped quote never toggles
            // newLineMark, and \/ comes out as /.
            if (slashMark){
            	if (ch == 'u') {
            		u8Mark = true;
            		u8Handlerb = new StringBuilder();
            	} else {
            		strb.append(ch);
            	}
            	slashMark = false;
            }
        	else if (ch == '{') {
        		depth++;
        		// The outer brace writes the --- marker and the first indent instead of a newline.
        		if (!startMark){
        			startMark = true;
        			strb.append("---").append(newLine);
                    for (int i = 0; i < depth; i++) {
                        strb.append("  ");
                    }
        		}
                else if (newLineMark) {
                	strb.append(ch);
                	idMark = true;
                }
                else{
                    // A nested object value starts on its own line at the new depth. In an array,
                    // the first object level of an item (arrayMark 2) stays on the "- " line, so
                    // {"a":[{"b":1}]} gives - 'b': 1, while an object one level deeper (arrayMark
                    // 3) gets its own line and indent.
                    if (arrayMark == 0){
                    	strb.append(newLine);
                    }
                    else {
                    	arrayMark++;
                    }
                    if (arrayMark == 3){
                    	strb.append(newLine);
                        for (int i = 0; i < depth; i++) {
                            strb.append("  ");
                        }
                    }
                    if (arrayMark < 2){
                        for (int i = 0; i < depth; i++) {
                            strb.append("  ");
                        } 
                    }
                }
                        
            } else if (ch == '\"') {
                newLineMark = !newLineMark;
                strb.append('\'');
            } else if (ch == '\\') {
            	slashMark = true;
            }
            else if (ch == '[' || ch == ']') {
                // A bracket inside a quoted string is skipped entirely: it is neither written nor
                // allowed to change array state.
                if (newLineMark) {
                	continue;
                }
                // A ']' takes back the array state from before its '[', so an array inside an
                // array item leaves the outer array's items marked.
                if (ch == ']'){
                	// An empty array is written as [] in place of its "- ", not left a list of one null item.
                	if (emptyArray) {
                		// Removes the "- " that the matching '[' wrote just before.
                		strb.setLength(strb.length() - 2);
                		strb.append("[]");
                	}
                	arrayMark = outerArrayMarks.pop();
            		depth--;
                    for (int i = 0; i < depth; i++) {
                        strb.append("  ");
                    }
                }
            	
                
            	// Each array starts on a new line one level deeper, with "- " before its first
            	// item; later items get theirs from the comma branch while arrayMark is 1.
            	if (ch == '['){
            		outerArrayMarks.push(arrayMark);
            		arrayMark = 1;
                	strb.append(newLine);
                	depth++;
                    for (int i = 0; i < depth; i++) {
                        strb.append("  ");
                    }
                    strb.append("- ");
            	}
            	
            } else if (!newLineMark && ch == ',') {
            	strb.append(newLine);
                for (int i = 0; i < depth; i++) {
                    strb.append("  ");
                }
                // Only at item level does a comma start a new list entry. Commas between keys of
                // an object inside an item, where arrayMark is 2 or more, just start a new line
                // aligned under the first key.
                if (arrayMark == 1){
                	strb.append("- ");
                }
                
            } else if (ch == '}') {
            	// A '}' inside a string closes a brace opened as text and undoes that brace's
            	// depth step.
            	if (idMark && newLineMark){
            		strb.append(ch);
            		idMark = false;
            		depth--;
            	}
            	else{
	            	// An empty object is written as {}, not left a null value.
	            	if (emptyObject) {
	            		strb.append("{}");
	            	}
	            	depth--;
	                for (int i = 0; i < depth; i++) {
	                    strb.append("  ");
	                }
                	// nested object inside an array
                	if (arrayMark >= 2){
                		arrayMark--;
                	}
            	}
            } else if (ch == ':') {
            	// A colon inside a string keeps its text as is; only a key separator gets the
            	// space that YAML needs after it.
            	strb.append(ch);
                if (!newLineMark) {
                	strb.append(" ");
                }

            } else if (ch == '[' || ch == ']') {
            }
            else {
            	strb.append(ch);
            	if (newLineMark && ch == '\'') {
            		strb.append(ch);
            	}
            }
        }
        
        
		return strb.toString();
		
	}
	
	
	/**
	 * Prints an indented JSON view to standard output for inspection, four spaces per level, with
	 * keys, items and closing brackets on their own lines. Anything other than a JSONObject or
	 * JSONArray is printed through toString unchanged. Only ',' and ':' check newLineMark, so
	 * braces and brackets inside string values are still laid out as structure.
	 */
	public static void jsonPrettyPrinter(Object object){
		
		if (!(object instanceof JSONObject) && !(object instanceof JSONArray)){
			System.out.println(object.toString());
			return;
		}
		
		String newLine = System.getProperty("line.separator");
		StringBuilder strb = new StringBuilder();
		char[] charArr = object.toString().toCharArray();
		int depth = 0;
		boolean newLineMark = false;
        for (char ch: charArr) {
            if (ch == '{') {
            	depth++;
            	strb.append(ch).append(newLine);
                for (int i = 0; i < depth; i++) {
                    strb.append("    ");
                }
            } else if (ch == '\"') {
                newLineMark = !newLineMark;
                strb.append(ch);
            } else if (ch == '[' || ch == ']') {
            	if (ch == ']'){
            		depth--;
            		strb.append(newLine);
                    for (int i = 0; i < depth; i++) {
                        strb.append("    ");
                    }
            	}
            	
            	strb.append(ch);
            	
            	if (ch == '['){
	            	strb.append(newLine);
	            	depth++;
	                for (int i = 0; i < depth; i++) {
	                    strb.append("    ");
	                }
            	}
            	
            } else if (!newLineMark && ch == ',') {
            	strb.append(ch).append(newLine);
                for (int i = 0; i < depth; i++) {
                    strb.append("    ");
                }
            } else if (ch == '}') {
            	strb.append(newLine);
            	depth--;
                for (int i = 0; i < depth; i++) {
                    strb.append("    ");
                }
                strb.append(ch);
            } else if (ch == ':') {
            	strb.append(ch);
                if (!newLineMark) {
                	strb.append(" ");
                }

            } else {
            	strb.append(ch);
            }
        }
		System.out.println(strb.toString());
	}
	
	public void setIsJson(boolean isJson) {
		this.isJson = isJson;
	}
	
	
}
