package com.ibm.tivoli.maximo.integrity;

/**
 * A correction of the database offered with a Report; run only when repairs are asked for.
 */
public interface Repair
{
	/**
	 * Called right after its Report is logged, and only with -r; an exception stops
	 * IntegrityChecker's run.
	 */
	public void doRepair() throws Exception;
}
