package com.ibm.tivoli.maximo.antivirus.exceptions;

/**
 * A scanner set-up that cannot be used (no host or port).
 */
public class ConfigException extends Exception {

	/**
	 * AVScannerICAP throws this from its constructor when the host is empty or the port is not
	 * positive.
	 */
	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
