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
}
