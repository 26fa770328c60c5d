package com.ibm.tivoli.maximo.antivirus.exceptions;

/**
 * A scanner answer header that cannot be read.
 */
public class ParsingException extends Exception {

	/**
	 * Thrown for a violations or infection header of the wrong shape; the message carries the
	 * header value.
	 */
	public ParsingException(String message) {
		super(message);
	}

	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
