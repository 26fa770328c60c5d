package psdi.iface.mic;

import java.util.Map;

/**
 * An endpoint (a MAXENDPOINT row): the handler that sends messages to it and its properties.
 */
public class MaxEndPointInfo {

	private String endPointName;
	private String handlerName;
	private Map<String, MaxEndPointPropInfo> properties;

	public MaxEndPointInfo(String endPointName, String handlerName, Map<String, MaxEndPointPropInfo> properties) {
		this.endPointName = endPointName;
		this.handlerName = handlerName;
		// The map is kept as given, so later changes to it show here.
		this.properties = properties;
	}

	/**
	 * The properties by name (upper case).
	 */
	public Map<String, MaxEndPointPropInfo> getProperties() {
		return properties;
	}
}
