package psdi.iface.mic;

/**
 * A property of an endpoint (a MAXENDPOINTDTL row), or a value given with a message for it.
 */
public class MaxEndPointPropInfo {

	private String property;
	private String value;

	/**
	 * Holds the value as given; nothing is trimmed or checked.
	 */
	public MaxEndPointPropInfo(String property, String value) {
		this.property = property;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
