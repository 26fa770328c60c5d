package com.ibm.tivoli.maximo.integrity;

/**
 * Receives the problems an integrity check finds, one Report each.
 */
public interface ReportCollector
{
	/**
	 * The collector may log, count or repair; its exceptions reach the reporting check.
	 */
	public void report(Report report) throws Exception;
}
