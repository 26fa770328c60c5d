/*
 * Walks JSON documents along slash-separated paths, either to find the object at a path or to
 * collect the scalar values of a property. parsePropPath and parseObjectPath step one path segment
 * per recursive call and use the first element of any array they meet. parseObjectPath can also
 * create missing objects or arrays along the way. evaluateExpression splits a path into object
 * segments and a final property name, fans out over every array element unless only the first
 * record is wanted, and turns each value into a string through objectToString.
 */
package com.ibm.tivoli.maximo.fdmbo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.iface.mos.ConversionUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This class is used to parse the object/elements from the JSON path expressions
 * <br><br>
 * Sample expression is:
 * <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;path1/path12
 * <br>
 * It is assumed the first level object is already loaded into memory by the caller
 * <br><br>
 *
 */
@SuppressWarnings("unchecked")
public class JSONPathEvaluator {

	public JSONPathEvaluator() {
	}

	/**
	 * Returns the object reached by the path, or the input object itself when the path is empty or
	 * only slashes. A missing last segment gives null, but a missing intermediate segment throws
	 * "notfound". For example, "/a/b" becomes "a/b", so "a" is taken from jsonData and the method
	 * recurses with "b" on that child.
	 */
	public static JSONObject parsePropPath(JSONObject jsonData, String propPath) throws MXException, RemoteException {
		if (propPath == null)
			return null;
		propPath = cleanPath(propPath);
		if (propPath == null || propPath.equals("")) {
			return jsonData;
		}
		int pos = propPath.indexOf("/");
		if (pos == -1) {
			// last object
			JSONArtifact newJo = (JSONArtifact) jsonData.get(propPath);
			if (newJo == null) {
				return null;
			}
			if (newJo instanceof JSONObject)
				return (JSONObject) newJo;
			if (newJo instanceof JSONArray) {
				if (((JSONArray) newJo).isEmpty())
					return null;
				// At the last segment an array stands for its first element, and an empty array
				// gives null.
				return (JSONObject) ((JSONArray) newJo).get(0);
			}
		}
		String topLevel = propPath.substring(0, pos);
		String newPath = propPath.substring(pos + 1);
		JSONArtifact newJo = (JSONArtifact) jsonData.get(topLevel);
		if (newJo == null) {
			String[] params = {propPath};
			throw new MXApplicationException("fdmbo", "notfound", params);
		}
		if (newJo instanceof JSONObject) {
			return parsePropPath((JSONObject) newJo, newPath);
		}
		else if (newJo instanceof JSONArray) {
			if (((JSONArray) newJo).isEmpty()) {
				String[] params = {propPath};
				throw new MXApplicationException("fdmbo", "notfound", params);
			}
			// Only the first element of an intermediate array is followed; the other elements are
			// never visited.
			return parsePropPath((JSONObject) ((JSONArray) newJo).get(0), newPath);
		}
		String[] params = {propPath};
		// An intermediate value that is neither object nor array, such as a string, cannot be
		// walked further.
		throw new MXApplicationException("fdmbo", "multiplearray", params);
	}

	/**
	 *
	 * @param jsonData
	 * @param objectPath
	 * @return - Search for and create the first JSONObject or JSONArray specified
	 * 	by the object path. If the path exists and an index is specified then return
	 * 	the object at the specified index. If the object does not exist then create
	 * 	the object and return it.
	 * @throws MXException
	 */
	public static JSONArtifact parseObjectPath(JSONObject jsonData, String objectPath, int index) throws MXException, RemoteException {
		return parseObjectPath(jsonData, objectPath, index, false, false);
	}

	/**
	 * With create true, each missing segment is added to jsonData as an empty object, or, when
	 * isArray is true, as an array holding one empty object. The same isArray choice applies to
	 * every created segment, so the input document is changed in place. index is used only at the
	 * last segment and only when that value is an array: -1 returns the whole array, and an index
	 * past its end returns null.
	 */
	public static JSONArtifact parseObjectPath(JSONObject jsonData, String objectPath, int index, boolean create, boolean isArray) throws MXException,
			RemoteException {
		if (objectPath == null)
			return null;
		objectPath = cleanPath(objectPath);
		if (objectPath == null || objectPath.equals("")) {
			return jsonData;
		}
		int pos = objectPath.indexOf("/");
		if (pos == -1) {
			// last object
			JSONArtifact jsonArt = (JSONArtifact) jsonData.get(objectPath);
			if (jsonArt != null) {
				// check type / index
				if (jsonArt instanceof JSONObject) {
					// An object at the last segment is returned as is, whatever index was given.
					return jsonArt;
				}
				if (index == -1) {
					return jsonArt;
				}
				JSONArray ja = (JSONArray) jsonArt;
				if (index >= ja.size()) {
					return null;
				}
				return (JSONArtifact) ja.get(index);
			}
			// does not exist - create it
			if (!create) {
				return null;
			}

			if (isArray) {
				JSONArray jsonArray = new JSONArray(); // assumed array is starting object
				jsonArray.add(new JSONObject());
				jsonData.put(objectPath, jsonArray);
			}
			else {
				jsonData.put(objectPath, new JSONObject());
			}
			// The created value is read back from jsonData, so the caller gets the same instance
			// that is now stored in the document.
			return (JSONArtifact) jsonData.get(objectPath);
		}
		String topLevel = objectPath.substring(0, pos);
		String newPath = objectPath.substring(pos + 1);
		JSONArtifact newJo = (JSONArtifact) jsonData.get(topLevel);
		if (newJo == null) {
			if (!create) {
				String[] params = {objectPath};
				throw new MXApplicationException("fdmbo", "notfound", params);
			}

			if (isArray) {
				JSONArray jsonArray = new JSONArray(); // assumed array is starting object
				jsonArray.add(new JSONObject());
				jsonData.put(topLevel, jsonArray);
			}
			else {
				jsonData.put(topLevel, new JSONObject());
			}
			newJo = (JSONArtifact) jsonData.get(topLevel);
		}
		if (newJo instanceof JSONObject) {
			return parseObjectPath((JSONObject) newJo, newPath, index, create, isArray);
		}
		else if (newJo instanceof JSONArray) {
			if (((JSONArray) newJo).isEmpty()) {
				if (!create) {
					String[] params = {objectPath};
					throw new MXApplicationException("fdmbo", "notfound", params);
				}
				((JSONArray) newJo).add(new JSONObject());
			}
			return parseObjectPath((JSONObject) ((JSONArray) newJo).get(0), newPath, index, create, isArray);
		}
		String[] params = {objectPath};
		throw new MXApplicationException("fdmbo", "multiplearray", params);
	}

	/**
	 * Strips any number of leading slashes, so "//a/b" becomes "a/b". The path must not be null.
	 */
	public static String cleanPath(String objectPath) {
		if (objectPath.startsWith("/")) {
			objectPath = objectPath.substring(1);
			return cleanPath(objectPath);
		}
		return objectPath;
	}

	/**
	 * Gives only the first value found for the property, or null when nothing was found.
	 */
	public static String getPropValue(JSONObject jsonData, String propPath) throws MXException {
		List<String> results = evaluateExpression(jsonData, propPath, true);
		if (results == null || results.isEmpty()) {
			return null;
		}
		return results.get(0);
	}

	public static List<String> evaluateExpression(JSONObject jsonData, String propPath) throws MXException {
		return evaluateExpression(jsonData, propPath, false);
	}

	/**
	 * The text after the last slash is the property name, and everything before it is the object
	 * path, whose segments are separated by dots. For "a.b/c" the path is "a.b" and the property
	 * is "c". With no slash, the whole string is used as a single property name on jsonData.
	 */
	public static List<String> evaluateExpression(JSONObject jsonData, String propPath, boolean firstRecord) throws MXException {
		if (propPath == null) {
			return null;
		}
		propPath = cleanPath(propPath);
		if (propPath == null || propPath.equals("")) {
			return null;
		}

		List<String> results = new ArrayList<String>();

		int pos = propPath.lastIndexOf("/");
		if (pos == -1) {
			// last object
			String newPath = null;
			return evaluateExpression(jsonData, newPath, propPath, results, firstRecord);
		}
		String newPath = propPath.substring(0, pos);
		String propValue = propPath.substring(pos + 1);
		return evaluateExpression(jsonData, newPath, propValue, results, firstRecord);
	}

	/**
	 * Each call consumes one dot segment of propPath and appends to the shared results list, which
	 * is also returned. When propPath is used up, the property is read: an array adds each scalar
	 * element, a scalar adds one string, and an object value or an object inside the array throws
	 * "multiplearray". A missing property adds null.
	 */
	public static List<String> evaluateExpression(JSONObject jsonData, String propPath, String propName, List<String> results, boolean firstRecord)
			throws MXException {
		if (propPath == null || propPath.equals("")) {
			Object newJo = jsonData.get(propName);
			if (newJo instanceof JSONObject) {
				String[] params = {propPath};
				throw new MXApplicationException("fdmbo", "multiplearray", params);
			}
			if (newJo instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) newJo;
				int size = jsonArray.size();
				for (int i = 0; i < size; i++) {
					Object jo = jsonArray.get(i);
					if (jo instanceof JSONObject) {
						String[] params = {propPath};
						throw new MXApplicationException("fdmbo", "multiplearray", params);
					}
					results.add(objectToString(jo));
					if (firstRecord)
						return results;
				}
				return results;
			}
			else {
				results.add(objectToString(newJo));
				return results;
			}
		}
		// For the path "a.b", the top level is "a" and the rest, "b", is passed on; a path with no
		// dot leaves newPath null, so the next call reads the property.
		int pos = propPath.indexOf(".");
		String newPath = null;
		String topLevel = null;
		if (pos == -1) {
			topLevel = propPath;
		}
		else {

			topLevel = propPath.substring(0, pos);
			newPath = propPath.substring(pos + 1);
		}
		JSONArtifact newJo = (JSONArtifact) jsonData.get(topLevel);
		if (newJo instanceof JSONObject) {
			return evaluateExpression((JSONObject) newJo, newPath, propName, results, firstRecord);
		}
		else if (newJo instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) newJo;
			int size = jsonArray.size();
			for (int i = 0; i < size; i++) {
				Object jo = jsonArray.get(i);
				if (jo instanceof JSONObject) {
					// Each object in the array is searched with the same remaining path, so values
					// from all elements build up in one list. When firstRecord is true, the loop
					// stops after the first element.
					evaluateExpression((JSONObject) jo, newPath, propName, results, firstRecord);
				}
				else {
					results.add(objectToString(jo));
				}
				if (firstRecord)
					return results;
			}
		}
		else {
			// A scalar met before the path is used up is added as the result, and the rest of the
			// path and the property name are not applied.
			results.add(objectToString(newJo));
		}
		return results;
	}

	/**
	 * Maps JSON scalar types to strings through ConversionUtil, with null passed through. Any
	 * other type, such as a nested object, throws "invalidjsontype".
	 */
	public static String objectToString(Object o) throws MXException {
		if (o == null) {
			return null;
		}
		if (o instanceof Integer || o instanceof Short) {
			return ConversionUtil.intToString(((Number) o).intValue());
		}
		else if (o instanceof Long) {
			return ConversionUtil.longToString((Long) o);
		}
		else if (o instanceof Double || o instanceof Float) {
			return ConversionUtil.doubleToString(((Number) o).doubleValue());
		}
		else if (o instanceof String) {
			return (String) o;
		}
		else if (o instanceof Boolean) {
			return ConversionUtil.booleanToString((Boolean) o);
		}
		String[] params = {"Object", o.toString(), ""};
		throw new MXApplicationException("fdmbo", "invalidjsontype", params);
	}

	/**
	 * Test entry point: parses a JSON file from a fixed local path and prints every value found
	 * for one expression.
	 */
	public static void main(String[] args) throws Exception {
		File f = new File("c:\\apiextra\\fdmbo\\test\\iotfmeter.json");
		byte[] data = new byte[(int) f.length()];
		FileInputStream fin = new FileInputStream(f);
		fin.read(data);
		fin.close();
		JSONObject jo = OslcUtils.bytesToJSONObject(data);
		List<String> results = evaluateExpression(jo, "/metadata.siteid", false);
		for (int i = 0; i < results.size(); i++) {
			System.out.println("Valus is " + results.get(i));
		}
	}
}
