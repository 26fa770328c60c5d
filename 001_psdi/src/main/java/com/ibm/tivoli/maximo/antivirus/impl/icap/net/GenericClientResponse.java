package com.ibm.tivoli.maximo.antivirus.impl.icap.net;

import java.util.Map;

/**
 * A scanner server's answer: its status line code and headers.
 */
public class GenericClientResponse {

	/**
	 * SUCCEED means the server gave a usable answer, whatever it found.
	 */
	public enum STATUS_CODES {
		SUCCEED, FAILED
	}

	private int code;
	private Map<String, String> headers;

	public GenericClientResponse(int code, Map<String, String> headers) {
		this.code = code;
		this.headers = headers;
	}

	public int getCode() {
		return code;
	}

	/**
	 * A header of the answer, by its name in lower case.
	 */
	public String getHeader(String name) {
		// Lower-cased because readResponse stores names lower-cased, so any case finds the header.
		return headers.get(name.toLowerCase());
	}
}
