package com.ibm.tivoli.maximo.watson.analytics.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTP clients for the cloud services the server calls.
 */
public class CloudEnv {

	/**
	 * A client using the JVM's proxy and TLS settings.
	 */
	public static HttpClient createHTTPClient() {
		// createSystem builds the client from system properties such as the proxy and trust store
		// settings.
		return HttpClients.createSystem();
	}

	/**
	 * A client for https URLs: the client made with the JVM's TLS settings already is one.
	 */
	public static HttpClient createHTTPSSLClient(HttpClient client) {
		// The client passed in is returned as it is; no new client is built.
		return client;
	}
}
