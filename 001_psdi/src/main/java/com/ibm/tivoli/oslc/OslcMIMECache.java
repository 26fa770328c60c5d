package com.ibm.tivoli.oslc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The MIME types the OSLC provider reads and writes, each with the name of its format.
 */
public class OslcMIMECache {

	/**
	 * LinkedHashMap keeps the order of the puts, so the supported types are listed with JSON
	 * first.
	 */
	private static final Map<String, String> responseFormats = new LinkedHashMap<String, String>();

	private static final Map<String, String> requestFormats = new LinkedHashMap<String, String>();

	static {
		responseFormats.put("application/json", "oslcjson");
		responseFormats.put("application/rdf+xml", "rdfxml");
		responseFormats.put("application/x-oslc-compact+xml", "oslccompactxml");
		requestFormats.put("application/json", "oslcjson");
		requestFormats.put("application/rdf+xml", "rdfxml");
		requestFormats.put("text/csv", "csv");
		requestFormats.put("application/xml", "xml");
		// Both XML types map to the one format xml.
		requestFormats.put("text/xml", "xml");
		requestFormats.put("application/x-www-form-urlencoded", "formencoded");
	}

	/**
	 * MIME type to the format of a response.
	 */
	public static Map<String, String> getResponseFormatMimeTypeMap() {
		// The map itself is returned, so a change a caller makes is seen by every later caller.
		return responseFormats;
	}

	/**
	 * MIME type to the format of a request body.
	 */
	public static Map<String, String> getRequestFormatMimeTypeMap() {
		return requestFormats;
	}

	/**
	 * The response MIME types, comma separated, for the error of an unacceptable Accept header.
	 */
	public static String getSupportedResponseMimeTypes() {
		// The list is joined without spaces:
		// "application/json,application/rdf+xml,application/x-oslc-compact+xml".
		return String.join(",", responseFormats.keySet());
	}
}
