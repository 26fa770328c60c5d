package psdi.iface.mos;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import psdi.iface.mic.ObjectList;
import psdi.iface.mic.StructureObject;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Writes records from XML elements: each element is a record of the object it is named after, each
 * child element one attribute, its text in the integration format (ConversionUtil); a value of an
 * attribute of type 13 stands in a nested VALUE element, and an empty element makes the value null.
 */
public class MboXMLUtil
{
	/**
	 * Adds a record for each element of the list (its action "Add") to a new set of the element's
	 * object, joined to the transaction and authorized by the application when they are given.
	 * The site, organization and set attributes named by siteOrgColNames are set before the other
	 * values, as the others are validated against them.
	 */
	public static MboSetRemote xmlToMboSet(UserInfo userInfo, ObjectList elements, Map<String, String> siteOrgColNames, MXTransaction mxTrans, String appName) throws MXException, RemoteException
	{
		MboSetRemote set = null;
		for (Object o : elements)
		{
			Element element = (Element) o;
			if (set == null)
			{
				set = MXServer.getMXServer().getMboSet(element.getName(), userInfo);
				if (appName != null && appName.length() > 0)
					set.setApp(appName);
				if (mxTrans != null)
					set.setMXTransaction(mxTrans);
			}
			MboRemote mbo = set.add();
			List<Element> children = new ArrayList<Element>((Collection<Element>) element.getChildren());
			for (String col : siteOrgColNames.values())
			{
				for (Element child : new ArrayList<Element>(children))
				{
					if (child.getName().equalsIgnoreCase(col))
					{
						setValue(mbo, child);
						children.remove(child);
					}
				}
			}
			for (Element child : children)
				setValue(mbo, child);
		}
		return set;
	}

	/**
	 * Sets the values of the record's current data on the record.
	 */
	public static void xmlToMbo(MboRemote mbo, StructureObject structureObject) throws MXException, RemoteException
	{
		for (Object child : structureObject.getCurrentData().getChildren())
			setValue(mbo, (Element) child);
	}

	private static void setValue(MboRemote mbo, Element field) throws MXException, RemoteException
	{
		String attribute = field.getName().toUpperCase();
		MboValueInfo info = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(attribute);
		if (info == null)
			return;
		int maxType = info.getTypeAsInt();
		Element valueElement = maxType == 13 ? field.getChild("VALUE", field.getNamespace()) : null;
		String text = valueElement != null ? valueElement.getText() : field.getText();
		if (text == null || text.length() == 0)
		{
			mbo.setValueNull(attribute);
			return;
		}
		Object value = ConversionUtil.getValueAsObject(text, maxType);
		if (value instanceof Date)
			mbo.setValue(attribute, (Date) value);
		else if (value instanceof Double)
			mbo.setValue(attribute, ((Double) value).doubleValue());
		else if (value instanceof Long)
			mbo.setValue(attribute, ((Long) value).longValue());
		else if (value instanceof Integer)
			mbo.setValue(attribute, ((Integer) value).intValue() != 0);
		else
			mbo.setValue(attribute, (String) value);
	}
}
