package psdi.iface.router;

import java.util.HashMap;
import java.util.Map;

import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The HTTP handler's exit: what URL, query parameters, headers and form data a message is sent
 * with, and what an answer gives back. Subclasses named by the endpoint's HTTPEXIT property
 * change these.
 */
public class DefaultHTTPExit {

	/**
	 * The URL property.
	 */
	public String getURL(Map<String, ?> metaData, byte[] data, Map<String, MaxEndPointPropInfo> httpInfo) {
		MaxEndPointPropInfo url = httpInfo.get("URL");
		return url == null ? null : url.getValue();
	}

	/**
	 * Query parameters added to the URL: none.
	 */
	public Map<String, String> getURLProperties(Map<String, ?> metaData, byte[] data, Map<String, MaxEndPointPropInfo> httpInfo) {
		return null;
	}

	/**
	 * The headers of the HEADERS property, "name:value" pairs separated by commas.
	 */
	public Map<String, String> getHeaderProperties(Map<String, ?> metaData, byte[] data, Map<String, MaxEndPointPropInfo> httpInfo) {
		Map<String, String> headers = new HashMap<String, String>();
		MaxEndPointPropInfo prop = httpInfo.get("HEADERS");
		if (prop != null && prop.getValue() != null) {
			for (String header : prop.getValue().split(",")) {
				int colon = header.indexOf(':');
				if (colon > 0) {
					headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
				}
			}
		}
		return headers;
	}

	/**
	 * Form fields to send in place of the data: none, the data goes as it is.
	 */
	public Map<String, String> transformPayloadToFormData(Map<String, ?> metaData, byte[] data, Map<String, MaxEndPointPropInfo> destinationMap) {
		return null;
	}

	/**
	 * The body of a 2xx answer; any other answer fails.
	 */
	public byte[] processResponseData(int responseCode, String responseMsg, byte[] msgBodyData) throws MXException {
		if (responseCode >= 200 && responseCode <= 299) {
			return msgBodyData;
		}
		throw new MXSystemException("iface", "could_not_sucessfully_sent", new Exception(responseCode + " " + responseMsg));
	}
}
