package com.ibm.tivoli.maximo.antivirus.interfaces;

/**
 * An infection found in a document.
 */
public interface Infection {

	/**
	 * The threat name given after Threat= in X-Infection-Found.
	 */
	public String getThreat();
}
