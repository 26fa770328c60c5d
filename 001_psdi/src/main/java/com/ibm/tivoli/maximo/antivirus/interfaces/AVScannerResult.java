package com.ibm.tivoli.maximo.antivirus.interfaces;

import java.util.List;

import com.ibm.tivoli.maximo.antivirus.exceptions.ParsingException;
import com.ibm.tivoli.maximo.antivirus.impl.icap.net.GenericClientResponse;

/**
 * The outcome of a scan: whether the scanner answered, and whether the document is clean.
 */
public interface AVScannerResult {

	/**
	 * NO_LICENSE means the server answered 403 and did not scan, so the document's state is
	 * unknown.
	 */
	public enum STATUS {
		OK, INFECTED, NO_LICENSE
	}

	/**
	 * SUCCEED even when an infection was found.
	 */
	public GenericClientResponse.STATUS_CODES getServerStatus();

	public STATUS getStatus();

	/**
	 * The policy violations the scanner reported (X-Violations-Found), or null.
	 */
	public List<Violation> getViolationsFound() throws ParsingException;

	/**
	 * The infection the scanner reported (X-Infection-Found), or null.
	 */
	public Infection getInfectionFound() throws ParsingException;
}
