package psdi.iface.router;

import java.util.HashMap;
import java.util.Map;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.util.MXException;

/**
 * A handler reading its endpoint's properties, and the metadata of the message being sent.
 */
public abstract class BaseRouterHandler implements RouterHandler {

	protected MaxEndPointInfo endPointInfo;

	private Map<String, ?> metaData = new HashMap<String, Object>();

	public BaseRouterHandler() {
	}

	public BaseRouterHandler(MaxEndPointInfo endPointInfo) {
		this.endPointInfo = endPointInfo;
	}

	/**
	 * Keeps the message's metadata for getPropertyValue; the data goes on unchanged.
	 */
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException {
		this.metaData = metaData == null ? new HashMap<String, Object>() : metaData;
		return data;
	}

	/**
	 * The value of a property: the message's metadata first, then the endpoint's; null when
	 * neither has it.
	 */
	public String getPropertyValue(String name) {
		Object value = metaData.get(name);
		if (value != null) {
			return value.toString();
		}
		if (endPointInfo != null) {
			MaxEndPointPropInfo prop = endPointInfo.getProperties().get(name);
			if (prop != null) {
				return prop.getValue();
			}
		}
		return null;
	}

	/**
	 * The properties of the endpoint with the message's metadata over them.
	 */
	protected Map<String, MaxEndPointPropInfo> getDestinationMap() {
		Map<String, MaxEndPointPropInfo> map = new HashMap<String, MaxEndPointPropInfo>();
		if (endPointInfo != null) {
			map.putAll(endPointInfo.getProperties());
		}
		for (Map.Entry<String, ?> e : metaData.entrySet()) {
			if (e.getValue() instanceof String) {
				map.put(e.getKey(), new MaxEndPointPropInfo(e.getKey(), (String) e.getValue()));
			}
		}
		return map;
	}
}
