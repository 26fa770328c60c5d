package com.ibm.tivoli.oslc;

/**
 * An oslc.pageSize that is not a whole number above zero.
 */
public class InvalidPageSizeException extends Exception {

	private String requestedPageSize;

	/**
	 * The text is kept exactly as it was received, spaces included, so the message shows it
	 * unchanged.
	 */
	public InvalidPageSizeException(String requestedPageSize) {
		super("Invalid page size: " + requestedPageSize);
		this.requestedPageSize = requestedPageSize;
	}

	public String getRequestedPageSize() {
		return requestedPageSize;
	}
}
