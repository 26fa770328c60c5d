package psdi.webclient.beans.linear;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** Groups the records of a data set by their id attribute, labelled by its label attribute. */
class DefaultItemGrouper implements DataItemGrouper
{
	private final DataSet dataSet;

	private final Map<String, DataItem> items = new HashMap<String, DataItem>();

	DefaultItemGrouper(DataSet dataSet)
	{
		this.dataSet = dataSet;
	}

	public DataItem getItem(String key, MboRemote mbo) throws RemoteException, MXException
	{
		DataItem item = items.get(key);
		if (item == null)
		{
			// The label comes from the first record of the key only. Without a label attribute,
			// the key itself is the label.
			String label = dataSet.labelAttr == null ? key : mbo.getString(dataSet.labelAttr);
			item = new DataItem(key, label, dataSet.session.getUserInfo().getLocale());
			items.put(key, item);
		}
		return item;
	}
}
