package com.ibm.tivoli.maximo.antivirus.interfaces;

/**
 * A policy violation found in a document.
 */
public interface Violation {

	/**
	 * The threat named on the second of the violation's four lines.
	 */
	public String getViolationType();
}
