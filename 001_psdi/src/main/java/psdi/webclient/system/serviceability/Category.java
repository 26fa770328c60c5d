package psdi.webclient.system.serviceability;

/**
 * The category of a serviceability log entry.
 */
public enum Category
{
	/**
	 * Printed before an entry's text, as in "EVENT: message".
	 */
	ROOT, REQUEST, EVENT
}
