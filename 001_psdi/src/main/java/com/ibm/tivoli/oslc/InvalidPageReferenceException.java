package com.ibm.tivoli.oslc;

/**
 * A pageno that is not a whole number above zero.
 */
public class InvalidPageReferenceException extends Exception {

	private String referencedPage;

	/**
	 * The text is kept exactly as it was sent, spaces included, for the message.
	 */
	public InvalidPageReferenceException(String referencedPage) {
		super("Invalid page number: " + referencedPage);
		this.referencedPage = referencedPage;
	}

	public String getReferencedPage() {
		return referencedPage;
	}
}
