package psdi.iface.router;

import java.util.List;
import java.util.Map;

import psdi.util.MXException;

/**
 * Sends a message to an endpoint and gives back the answer.
 */
public interface RouterHandler {

	/**
	 * Sends the data; the metadata's values stand over the endpoint's properties of the same
	 * name.
	 */
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException;

	/**
	 * The endpoint properties the handler reads.
	 */
	public List<RouterPropsInfo> getProperties();
}
