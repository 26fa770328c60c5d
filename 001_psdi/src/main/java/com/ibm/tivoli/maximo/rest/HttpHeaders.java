package com.ibm.tivoli.maximo.rest;

import java.util.List;
import java.util.Map;

import com.ibm.tivoli.oslc.BaseHttpHeaders;

/**
 * The HTTP headers of a request to the older REST API.
 */
public class HttpHeaders extends BaseHttpHeaders {

	public HttpHeaders(Map<String, List<String>> headers) {
		super(headers);
	}

	/**
	 * Lays the headers of one request of a bulk request over these: a header named there
	 * replaces the one of the same name.
	 */
	public void addBulkRequestHeaders(Map<String, List<String>> bulkHeaders) {
		for (Map.Entry<String, List<String>> e : bulkHeaders.entrySet()) {
			// Keys are lowercased so lowercase lookups find them. A bulk header replaces the whole
			// value list, not just one value.
			headers.put(e.getKey().toLowerCase(), e.getValue());
		}
	}
}
