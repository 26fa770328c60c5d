/*
 * Builds request descriptions for an action method from its parameter list: either a JSON schema
 * object with one property per usable parameter, or, in OAS mode, an array of query-parameter
 * entries. Parameters of the UserInfo, MXTransaction or HTTP request kinds, and Mbo parameters,
 * are skipped. Byte arrays map to string, lists to array and maps to object; other types go
 * through SimpleJavaTypeMapper, and its xsd names are folded into JSON types. The forOAS flag, set
 * only by the two-argument constructor, also decides the schema header and whether subtypes are
 * kept.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.oslc.JSONProperty;
import com.ibm.tivoli.oslc.JSONSchema;

import psdi.iface.webservices.action.MethodInfo;
import psdi.iface.webservices.action.ParamInfo;
import psdi.iface.webservices.action.SimpleJavaTypeMapper;
import psdi.util.MXException;

/**
 * This class generate a JSON schema interface for OSLC actions by examining
 * the methods signature.
 *
 */
public class ActionSchemaGenerator {
	private MethodInfo methodInfo = null;
	private boolean forOAS = false;

	public ActionSchemaGenerator(MethodInfo methodInfo) {
		this.methodInfo = methodInfo;
	}

	public ActionSchemaGenerator(MethodInfo methodInfo, boolean forOAS) {
		this.methodInfo = methodInfo;
		this.forOAS = forOAS;
	}

	/**
	 * Creates the schema lazily on the first parameter that reaches a mapping branch, so null is
	 * returned when there are no parameters or all of them are skipped.
	 */
	public JSONObject generateSchema() throws MXException {
		ParamInfo[] params = methodInfo.getParameters();
		JSONSchema js = null;

		if (params != null && params.length > 0) {
			for (ParamInfo pi : params) {
				String name = pi.getParamName();
				if (pi.isParamUserInfo() || pi.isParamMXTransaction() || pi.isParamHttpRequest()) {
					continue;
				}
				if (pi.isParamByteArray()) {
					if (js == null) {
						js = createJsonSchemaInstance();
					}
					addPropertyToJSONSchema(name, "string",null,js);
				} else if (pi.isParamMbo()) {
					continue;
				} else if (pi.isParamList()) {
					if (js == null) {
						js = createJsonSchemaInstance();
					}
					addPropertyToJSONSchema(name, "array",null,js);
				} else if (pi.isParamMap()) {
					if (js == null) {
						js = createJsonSchemaInstance();
					}
					addPropertyToJSONSchema(name, "object",null,js);
				} else {
					if (js == null) {
						js = createJsonSchemaInstance();
					}
					Class parameterType = pi.getParamType();
					String sType1 = SimpleJavaTypeMapper.getSchemaType(parameterType);
					String sType = null;
					String subType = null;
					// A type the mapper cannot name adds no property, though the schema may
					// already have been created for it.
					if (sType1 != null) {
						// Assumes the mapper's name starts with xsd:. For example, xsd:dateTime
						// becomes dateTime, which contains date, giving type string with subtype
						// dateTime; xsd:long gives integer with subtype long.
						sType = sType1.substring("xsd:".length());
						if (sType.indexOf("date") >= 0) {
							subType = sType;
							sType = "string";
						}
						if (sType.indexOf("long") >= 0 || sType.equals("int")) {
							subType = sType;
							sType = "integer";
						}
						if (sType.indexOf("double") >= 0) {
							subType = sType;
							sType = "number";
						}
						addPropertyToJSONSchema(name, sType,subType,js);
					}
				}
			}
		}
		return js != null ? js.toJSON() : null;
	}

	public JSONArray generateRequestParams() throws MXException {
		// Returns null outside OAS mode; in OAS mode it returns an array, possibly empty.
		if (forOAS) {
			ParamInfo[] params = methodInfo.getParameters();
			JSONArray paramArray = new JSONArray();
			if (params != null && params.length > 0) {
				for (ParamInfo pi : params) {
					String name = pi.getParamName();
					if (pi.isParamUserInfo() || pi.isParamMXTransaction() || pi.isParamHttpRequest()) {
						continue;
					}
					JSONObject jo = null;
					if (pi.isParamByteArray()) {
						jo = OslcOASUtil.yamlParamsDetailBuilder("query", name, "string", false, name, name, null,
								null, null);
					} else if (pi.isParamMbo()) {
						continue;
					} else if (pi.isParamList()) {
						jo = OslcOASUtil.yamlParamsDetailBuilder("query", name, "array", false, name, name, null, null,
								null);
					} else if (pi.isParamMap()) {
						jo = OslcOASUtil.yamlParamsDetailBuilder("query", name, "object", false, name, name, null, null,
								null);
					} else {
						Class parameterType = pi.getParamType();
						String sType1 = SimpleJavaTypeMapper.getSchemaType(parameterType);
						String sType = null;
						String subType = null;
						if (sType1 != null) {
							sType = sType1.substring("xsd:".length());
							if (sType.indexOf("date") >= 0) {
								subType = sType;
								sType = "string";
							}
							if (sType.indexOf("long") >= 0 || sType.equals("int")) {
								subType = sType;
								sType = "integer";
							}
							if (sType.indexOf("double") >= 0) {
								subType = sType;
								sType = "number";
							}
						}
						// If the mapper gave no name, sType is still null here and the entry is
						// built with a null type.
						jo = OslcOASUtil.yamlParamsDetailBuilder("query", name, sType, false, name, name, null, null,
								null);
					}
					if (jo != null) {
						paramArray.add(jo);
					}
				}
			}
			return paramArray;
		}
		return null;
	}

	private JSONSchema createJsonSchemaInstance() {
		JSONSchema js = null;
		if (forOAS) {
			js = new JSONSchema().type("object");
		} else {
			// Non-OAS schemas carry the method name as the title and in the description.
			js = new JSONSchema("04", true).title(methodInfo.getMethod().getName()).type("object")
					.descripton("Request schema for " + methodInfo.getMethod().getName());
		}

		return js;
	}

	private void addPropertyToJSONSchema(String name, String sType, String subType,JSONSchema js) {
		JSONProperty jp = new JSONProperty(name, false).setType(sType);
		// Subtypes such as dateTime or long are kept only outside OAS mode.
		if (!forOAS) {
			jp.setSubType(subType);
		}
		js.addProperty(jp);
	}
}
