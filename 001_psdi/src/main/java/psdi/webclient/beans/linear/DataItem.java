package psdi.webclient.beans.linear;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An item of the linear visual control: an id, a label and the elements (records) that belong to it,
 * each with the attributes its data set names and the texts of its linear layer.
 */
public class DataItem
{
	private final String id;

	private final String label;

	protected final Locale locale;

	private final List<JSONObject> elements = new ArrayList<JSONObject>();

	public DataItem(String id, String label, Locale locale)
	{
		this.id = id;
		this.label = label;
		this.locale = locale;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Adds the record as an element: the set's element attributes and the attributes its map names (id,
	 * label, M values), and the linear layer texts of the record.
	 */
	public void addElement(DataSet set, MboRemote mbo, CacheLvcMsgDesc lvcInfo) throws RemoteException, MXException
	{
		JSONObject element = new JSONObject();
		// A copy, so adding the mapped attributes leaves the set's own list untouched.
		List<String> attributes = new ArrayList<String>(set.elementAttributes);
		for (String mapped : new String[] { set.idAttr, set.labelAttr, set.descriptionAttr, set.startMAttr, set.endMAttr,
				set.startMAttr2, set.endMAttr2, set.setInfo.elementLabelAttribute })
		{
			// Roles with no mapping (null) are skipped, and an attribute named twice is read once.
			if (mapped != null && !attributes.contains(mapped))
				attributes.add(mapped);
		}
		for (String attribute : attributes)
			element.put(attribute, mbo.getString(attribute));
		// With no cache, or no entry for the record, only the attributes are sent.
		Map<String, String> info = lvcInfo == null ? null : lvcInfo.getLvcInfo(mbo);
		if (info != null)
		{
			for (Map.Entry<String, String> entry : info.entrySet())
				element.put(entry.getKey().toLowerCase(), entry.getValue());
		}
		elements.add(element);
	}

	protected void reset()
	{
		elements.clear();
	}

	public void cleanup()
	{
		elements.clear();
	}

	public JSONObject toJSON()
	{
		JSONObject val = new JSONObject();
		val.put("id", id);
		val.put("label", label);
		// An item with no elements is sent without an "elements" key at all.
		if (!elements.isEmpty())
		{
			JSONArray list = new JSONArray(elements.size());
			list.addAll(elements);
			val.put("elements", list);
		}
		return val;
	}
}
