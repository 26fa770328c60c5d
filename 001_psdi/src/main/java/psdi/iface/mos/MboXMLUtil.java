package psdi.iface.mos;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import psdi.iface.mic.ObjectList;
import psdi.iface.mic.StructureData;
import psdi.iface.mic.StructureObject;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.MboValueListener;
import psdi.mbo.StatefulMboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * Writes records from XML elements: each element is a record of the object it is named after, each
 * child element one attribute, its text in the integration format (ConversionUtil); a value of an
 * attribute of type GL stands in a nested VALUE element, and an empty element makes the value null.
 */
public class MboXMLUtil
{
	/**
	 * Adds a record for each element of the list (its action "Add") to a new set of the element's
	 * object, joined to the transaction and authorized by the application when they are given; where
	 * a record of the transaction holds the set of the element's object (a child set reached under
	 * its parent), to that set, so the record is made under its parent and takes its keys.
	 * The site, organization and set attributes named by siteOrgColNames, then the object's key
	 * attributes, are set before the other values, as the others are validated against them; an
	 * organization given is the set's insert organization (and is not set again when the record has it,
	 * but checked by its field's validation).
	 */
	public static MboSetRemote xmlToMboSet(UserInfo userInfo, ObjectList elements, Map<String, String> siteOrgColNames, MXTransaction mxTrans, String appName) throws MXException, RemoteException
	{
		MboSetRemote set = null;
		for (Object o : elements)
		{
			// Every item must be a StructureObject. The set is made from the first element's name,
			// so all elements are taken as records of that object.
			Element element = ((psdi.iface.mic.StructureObject) o).getCurrentData();
			if (set == null)
			{
				// A set the transaction already holds for this object is preferred, so new records
				// land under their parent.
				set = mxTrans == null ? null : mxTrans.getRelatedSet(element.getName());
				if (set == null)
					set = MXServer.getMXServer().getMboSet(element.getName(), userInfo);
				if (appName != null && appName.length() > 0)
					set.setApp(appName);
				if (mxTrans != null)
					set.setMXTransaction(mxTrans);
			}
			Element org = null;
			// The last non-empty ORGID child wins. Without an ORGID entry in siteOrgColNames, no
			// organization is taken.
			for (Element child : (List<Element>) element.getChildren())
				if (child.getName().equalsIgnoreCase(siteOrgColNames.get("ORGID")) && child.getText().length() > 0)
					org = child;
			// Set before add, so the new record takes the organization as its default.
			if (org != null)
				set.setInsertOrg(org.getText());
			MboRemote mbo = set.add();
			List<Element> children = new ArrayList<Element>((Collection<Element>) element.getChildren());
			// When the record already holds the given organization, its field validators run
			// directly and the element is dropped, so it is not set a second time.
			if (org != null && org.getText().equalsIgnoreCase(mbo.getString(org.getName())))
			{
				// taken unchecked from the insert organization, it is checked as one set would be
				for (MboValueListener l : ((Mbo) mbo).getMboValue(org.getName()).getListeners())
					l.validate();
				children.remove(org);
			}
			// Site, organization and set columns come first, then the key attributes, because
			// other values are validated against them.
			List<String> first = new ArrayList<String>(siteOrgColNames.values());
			first.addAll(Arrays.asList(set.getMboSetInfo().getKeyAttributes()));
			for (String col : first)
			{
				// A copy is iterated because matched children are removed inside the loop.
				for (Element child : new ArrayList<Element>(children))
				{
					if (child.getName().equalsIgnoreCase(col))
					{
						setValue(mbo, child);
						children.remove(child);
					}
				}
			}
			setValues(mbo, children);
		}
		return set;
	}

	/**
	 * Sets the values of the record's current data on the record.
	 */
	public static void xmlToMbo(MboRemote mbo, StructureObject structureObject) throws MXException, RemoteException
	{
		setValues(mbo, (List<Element>) structureObject.getCurrentData().getChildren());
	}

	/**
	 * Sets the values of the elements, the STATUS last: on a record with a status handler a STATUS
	 * that differs from the record's is its status change (checked by the handler, dated now and
	 * kept in the record's status history), as inbound messages of stateful records make it; the
	 * status the record has already (a new record's too) is taken as it is.
	 */
	private static void setValues(MboRemote mbo, List<Element> fields) throws MXException, RemoteException
	{
		Element status = null;
		for (Element field : fields)
		{
			if (field.getName().equalsIgnoreCase("STATUS"))
				status = field;
			else
				setValue(mbo, field);
		}
		if (status == null)
			return;
		String text = status.getText();
		// Uppercased for an UPPER status so it compares equal to the stored value.
		if ("UPPER".equals(mbo.getThisMboSet().getMboSetInfo().getMboValueInfo("STATUS").getMaxType()))
			text = text.toUpperCase();
		// A status change needs a stateful record and a non-empty status that differs from the
		// current one. An empty status on a stateful record is set as a plain value (null). A
		// status equal to the current one is skipped.
		if (mbo instanceof StatefulMboRemote && text.length() > 0 && !text.equals(mbo.getString("status")))
			((StatefulMboRemote) mbo).changeStatus(text, MXServer.getMXServer().getDate(), null);
		else if (!(mbo instanceof StatefulMboRemote) || !text.equals(mbo.getString("status")))
			setValue(mbo, status);
	}

	private static void setValue(MboRemote mbo, Element field) throws MXException, RemoteException
	{
		String attribute = field.getName().toUpperCase();
		MboValueInfo info = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(attribute);
		// Elements that name no attribute of the object are ignored.
		if (info == null)
			return;
		int maxType = info.getTypeAsInt();
		// A GL value is read from a VALUE child in the same namespace. Without that child, the
		// element's own text is used.
		Element valueElement = maxType == MaxType.GL ? field.getChild("VALUE", field.getNamespace()) : null;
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
	/**
	 * Writes the columns of the structure that the record holds into the business object, each as
	 * its own type; a column given empty is set null. Restricted columns are left alone, and so are
	 * the keys of a record that already stands, since it was found by them; with skipKeys, a key
	 * that a new record already holds (given by an autokey) is kept too.
	 */
	public static void mosXmlToMbo(MboRemote mbo, StructureObject struc, Map<String, IfaceColumnInfo> columns,
			long accessModifier, boolean skipKeys) throws MXException, RemoteException
	{
		for (IfaceColumnInfo column : columns.values())
		{
			String col = column.getName();
			MboValueInfo info = column.getMboValueInfo();
			if (column.isRestricted() || info == null || !struc.isInCurrentData(col))
				continue;
			// Keys of an existing record are never overwritten. With skipKeys, a key a new record
			// already holds is kept.
			if (info.isKey() && (!mbo.toBeAdded() || (skipKeys && !mbo.isNull(col))))
				continue;
			if (struc.isCurrentDataNull(col))
			{
				// Set null only when the value is not null already, so an unchanged value is not
				// set again.
				if (!mbo.isNull(col))
					mbo.setValueNull(col, accessModifier);
				continue;
			}
			int maxType = info.getTypeAsInt();
			if (ConversionUtil.isMaxTypeDate(maxType))
				mbo.setValue(col, struc.getCurrentDataAsDate(col), accessModifier);
			else if (ConversionUtil.isMaxTypeDouble(maxType))
				mbo.setValue(col, struc.getCurrentDataAsDouble(col), accessModifier);
			else if (ConversionUtil.isMaxTypeLong(maxType))
				mbo.setValue(col, struc.getCurrentDataAsLong(col), accessModifier);
			else if (maxType == MaxType.YORN)
				mbo.setValue(col, struc.getCurrentDataAsBoolean(col), accessModifier);
			else
				mbo.setValue(col, struc.getCurrentData(col), accessModifier);
		}
	}

	/** The values of the keys in the current record, as text, in the keys' order. */
	public static String[] getKeyValues(MboSetInfo setInfo, String[] keys, StructureObject struc) throws MXException
	{
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			values[i] = struc.isCurrentDataNull(keys[i]) ? null : struc.getCurrentDataAsString(keys[i]);
		return values;
	}

	/** The key of the current record, its key values joined by commas. */
	public static String getFullKeyValue(MboSetInfo setInfo, String[] keys, StructureData struc) throws MXException
	{
		StringBuilder key = new StringBuilder();
		for (String value : getKeyValues(setInfo, keys, struc.getCurrentObject()))
			key.append(key.length() == 0 ? "" : ",").append(value == null ? "" : value);
		return key.toString();
	}

	/** The key of the current record for a reader: each key's title and value. */
	public static String getDisplayKeyValue(MboSetInfo setInfo, String[] keys, StructureData struc) throws MXException
	{
		String[] values = getKeyValues(setInfo, keys, struc.getCurrentObject());
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < keys.length; i++)
		{
			MboValueInfo info = setInfo.getMboValueInfo(keys[i]);
			// The key name stands in when there is no title. For example, titles Site and Number
			// give "Site=S1, Number=100".
			String title = info == null || info.getTitle() == null ? keys[i] : info.getTitle();
			key.append(i == 0 ? "" : ", ").append(title).append("=").append(values[i] == null ? "" : values[i]);
		}
		return key.toString();
	}
}
