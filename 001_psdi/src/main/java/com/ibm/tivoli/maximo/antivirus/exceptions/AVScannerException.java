package com.ibm.tivoli.maximo.antivirus.exceptions;

/**
 * A scan that could not be made (the scanner could not be reached or answered wrongly).
 */
public class AVScannerException extends Exception {

	public AVScannerException(String message) {
		super(message);
	}

	/**
	 * AVScannerICAP passes the IOException of a failed connection or exchange as the cause.
	 */
	public AVScannerException(String message, Throwable cause) {
		super(message, cause);
	}
}
