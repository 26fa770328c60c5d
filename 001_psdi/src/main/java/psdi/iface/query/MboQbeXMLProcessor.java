package psdi.iface.query;

import java.rmi.RemoteException;

import org.jdom.Element;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Finds records of an object by an XML query: the set element's first record names the attributes
 * to match and their values (an attribute with operator "=" matches exactly).
 */
public class MboQbeXMLProcessor
{
	private final String objectName;
	private final UserInfo userInfo;

	public MboQbeXMLProcessor(String objectName, UserInfo userInfo)
	{
		this.objectName = objectName;
		this.userInfo = userInfo;
	}

	/** The first record that matches, or null. */
	public MboRemote getMbo(Element setElement) throws MXException, RemoteException
	{
		MboSetRemote set = MXServer.getMXServer().getMboSet(objectName, userInfo);
		// Only the first record is used. A set element without one throws
		// IndexOutOfBoundsException.
		Element record = (Element) setElement.getChildren().get(0);
		for (Object o : record.getChildren())
		{
			Element attribute = (Element) o;
			String value = attribute.getTextTrim();
			// An operator of "=" prefixes the value for an exact match. Text 100 becomes "=100";
			// otherwise the trimmed text is used as given.
			if ("=".equals(attribute.getAttributeValue("operator")))
				value = "=" + value;
			set.setQbe(attribute.getName(), value);
		}
		return set.moveFirst();
	}
}
