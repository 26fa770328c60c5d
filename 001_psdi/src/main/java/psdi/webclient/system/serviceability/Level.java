package psdi.webclient.system.serviceability;

/**
 * The level of a serviceability log entry.
 */
public enum Level
{
	/**
	 * Only ERROR and WARN have levels of their own; INFO and DEBUG both log at info.
	 */
	ERROR, WARN, INFO, DEBUG
}
