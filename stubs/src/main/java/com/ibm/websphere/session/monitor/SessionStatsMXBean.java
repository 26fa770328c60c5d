/*
 * Stand-in for the application server's session statistics MXBean interface
 * (com.ibm.websphere.session.monitor), which no registry serves: the counters that the monitor
 * resource (SessionStatsInfo) reads, by name, from a "WebSphere:type=SessionStats" MBean when
 * the host registers one.
 */
package com.ibm.websphere.session.monitor;

/** HTTP session counters of one web application. */
public interface SessionStatsMXBean
{
	/** Sessions in use by a request now. */
	public long getActiveCount();

	/** Sessions held in memory now. */
	public long getLiveCount();

	/** Sessions created since the start. */
	public long getCreateCount();

	/** Sessions invalidated since the start. */
	public long getInvalidatedCount();

	/** Sessions invalidated because they timed out. */
	public long getInvalidatedCountbyTimeout();
}
