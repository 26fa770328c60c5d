package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.oslc.OslcYaml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.iface.webservices.action.MethodInfo;
import psdi.util.MXException;

/**
 * Builders of the pieces of an OpenAPI document.
 */
public class OslcOASUtil
{
	/**
	 * One parameter of an operation: where it goes (query, path, header), its name, whether it is
	 * required and its description; its schema holds the type, a title, the format, the default
	 * and the allowed values, each only when given.
	 */
	public static JSONObject yamlParamsDetailBuilder(String in, String name, String type, boolean required, String description, String title, String format, Object defaultValue, JSONArray enumValues)
	{
		JSONObject param = new JSONObject();
		param.put("in", in);
		param.put("name", name);
		// Always written; the description only when given.
		param.put("required", required);
		if (description != null)
			param.put("description", description);
		JSONObject schema = new JSONObject();
		if (type != null)
			schema.put("type", type);
		if (title != null)
			schema.put("title", title);
		if (format != null)
			schema.put("format", format);
		if (defaultValue != null)
			schema.put("default", defaultValue);
		// An empty list gives no enum, as does a null one.
		if (enumValues != null && !enumValues.isEmpty())
			schema.put("enum", enumValues);
		param.put("schema", schema);
		return param;
	}

	/**
	 * Marks the named parameters of the source document as used, so that they are written to the
	 * shared components.
	 */
	public static void addYamlParamsRequired(List<String> names, JSONObject paramsObject)
	{
		for (String name : names)
		{
			// Changes the shared parameters in place. Names the document lacks are skipped.
			JSONObject param = (JSONObject) paramsObject.get(name);
			if (param != null)
				param.put("required", true);
		}
	}

	/**
	 * A reference to a shared parameter on an object structure path; a path without a leading
	 * slash is under /os/.
	 */
	public static void addYamlMethodParams(String ref, String path, String method, OslcYaml oas)
	{
		// For example, "abc" becomes "/os/abc", while "/abc" is used as given.
		oas.addMethodParams(path.startsWith("/") ? path : "/os/" + path, method, refTo(ref));
	}

	/**
	 * A reference to a shared parameter on a system route path.
	 */
	public static void addYamlMethodParamsSystem(String ref, String path, String method, OslcYaml oas)
	{
		// Always prefixed, so the path must come without its leading slash; "x" gives "/x".
		oas.addMethodParams("/" + path, method, refTo(ref));
	}

	/**
	 * A query parameter of its own on a system route path.
	 */
	public static void addYamlMethodParamsForRoute(JSONObject param, String path, String method, OslcYaml oas)
	{
		oas.addMethodParams("/" + path, method, param);
	}

	/**
	 * The shared response of an HTTP status.
	 */
	public static JSONObject statusContent(String status)
	{
		// For example, "404" gives {"$ref": "#/components/responses/404"}.
		return refTo("#/components/responses/" + status);
	}

	/**
	 * A response: its description and, each only when given, the JSON schema of its content, its
	 * headers and its examples.
	 */
	public static JSONObject yamlRespDetailBuilder(String description, JSONObject schema, JSONObject headers, JSONObject examples)
	{
		JSONObject resp = new JSONObject();
		// A null description becomes "", so the description field is always present.
		resp.put("description", description == null ? "" : description.trim());
		if (schema != null)
		{
			JSONObject mediaType = new JSONObject();
			mediaType.put("schema", schema);
			// Examples are only written with a schema; without one they are dropped.
			if (examples != null)
				mediaType.put("examples", examples);
			JSONObject content = new JSONObject();
			content.put("application/json", mediaType);
			resp.put("content", content);
		}
		if (headers != null)
			resp.put("headers", headers);
		return resp;
	}

	/**
	 * The names of the child objects of a structure (its objects below the root), in lower case.
	 */
	public static JSONArray generateEnumFromRelatedResources(Map<String, OslcResourceDetailInfo> relatedResources)
	{
		JSONArray names = new JSONArray();
		for (OslcResourceDetailInfo detail : relatedResources.values())
		{
			// The root object has no parent, so only the child objects are named.
			if (detail.getMosDetailInfo().getParentInfo() != null)
				names.add(detail.getOslcPropName().toLowerCase());
		}
		return names;
	}

	public static void assignActions(List<OslcActionInfo> actions, JSONArray names)
	{
		// A null list adds nothing.
		if (actions == null)
			return;
		for (OslcActionInfo action : actions)
			names.add(action.getName());
	}

	public static String capitalizeFirstLetter(String str)
	{
		if (str == null || str.isEmpty())
			return str;
		// Only the first character changes: "abc" gives "Abc", and "aBC" gives "ABC".
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * The arguments of a GET service method, as query parameters.
	 */
	public static void buildGETWsMethodRequestActionMeta(MethodInfo method, OslcYaml oas, String path) throws MXException
	{
		JSONArray params = new ActionSchemaGenerator(method, true).generateRequestParams();
		// A method without arguments adds nothing.
		if (params == null)
			return;
		for (Object param : params)
			oas.addMethodParams(path, "get", (JSONObject) param);
	}

	/**
	 * The arguments of a POST service method, as the schema of the request body (ACTION_NAME).
	 */
	public static void buildPOSTWsMethodActionMeta(MethodInfo method, OslcYaml oas, String path) throws MXException
	{
		JSONObject schema = new ActionSchemaGenerator(method, true).generateSchema();
		if (schema == null)
			return;
		try
		{
			// Registered under the ACTION_ name of the operation in upper case. For example,
			// operation "doIt" is referenced below as "#/components/schemas/ACTION_DOIT".
			oas.addActionSchemaToComponent(method.getOperationName(), schema);
		}
		catch (java.rmi.RemoteException e)
		{
			// The remote failure becomes the application error yamlio.
			throw new psdi.util.MXApplicationException("oslc", "yamlio", e);
		}
		oas.addMethodRequestBodyContent(path, "post", "application/json", refTo("#/components/schemas/ACTION_" + method.getOperationName().toUpperCase()));
	}

	/**
	 * A system action: its name as summary and its description.
	 */
	public static void buildActionMeta(OslcActionInfo action, OslcYaml oas, String path, String method)
	{
		oas.addMethodBasicInfo(path, method, action.getName().toLowerCase() + " action", action.getDescription());
	}

	public static JSONArray generateEnum(Set<String> values)
	{
		JSONArray arr = new JSONArray();
		// In the set's iteration order.
		arr.addAll(values);
		return arr;
	}

	/**
	 * The query parameters a route handler declares, as OpenAPI parameters.
	 */
	public static List<JSONObject> generateQueryParamsInfo(List<QueryParamsInfo> queryParams)
	{
		List<JSONObject> params = new ArrayList<JSONObject>();
		for (QueryParamsInfo qp : queryParams)
			params.add(yamlParamsDetailBuilder("query", qp.getName(), qp.getType(), qp.isRequired(), qp.getDescription(), qp.getName(), null, null, null));
		return params;
	}

	private static JSONObject refTo(String ref)
	{
		JSONObject obj = new JSONObject();
		obj.put("$ref", ref);
		return obj;
	}
}
