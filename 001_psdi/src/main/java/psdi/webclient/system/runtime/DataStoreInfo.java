package psdi.webclient.system.runtime;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.erm.UIERMAttribute;

/**
 * A data store of a page's autofill information: the attributes whose values it sets and those
 * that filter it, each mapped to the data store's attribute.
 */
public class DataStoreInfo
{
	private String id;
	/**
	 * Both maps iterate in the order the attributes were added.
	 */
	private Map<UIERMAttribute, String> setValues = new LinkedHashMap<UIERMAttribute, String>();
	private Map<UIERMAttribute, String> filters = new LinkedHashMap<UIERMAttribute, String>();

	public DataStoreInfo(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public Map<UIERMAttribute, String> getSetValueMap()
	{
		return setValues;
	}

	public Map<UIERMAttribute, String> getFilterMap()
	{
		return filters;
	}

	public JSONObject getAsJSON(PageInstance page)
	{
		JSONObject json = new JSONObject();
		JSONObject sv = getSetValuesAsJSON(page);
		JSONObject f = getFiltersAsJSON(page);
		// Empty sections are left out, so a store with neither section gives {}.
		if (sv != null)
		{
			json.put("setvalues", sv);
		}
		if (f != null)
		{
			json.put("filters", f);
		}
		return json;
	}

	public JSONObject getSetValuesAsJSON(PageInstance page)
	{
		return toJSON(setValues, page);
	}

	public JSONObject getFiltersAsJSON(PageInstance page)
	{
		return toJSON(filters, page);
	}

	/**
	 * Each data store attribute with the components that take the value of its attribute.
	 */
	private JSONObject toJSON(Map<UIERMAttribute, String> map, PageInstance page)
	{
		// Only an empty map gives null. A non-empty map whose attributes have no components on
		// this page gives {}, which getAsJSON still adds.
		if (map.isEmpty())
		{
			return null;
		}
		JSONObject json = new JSONObject();
		for (Map.Entry<UIERMAttribute, String> e : map.entrySet())
		{
			JSONArray components = e.getKey().createTakesValueList(page);
			if (components != null)
			{
				// When two attributes map to the same data store attribute, the later one replaces
				// the earlier.
				json.put(e.getValue(), components);
			}
		}
		return json;
	}
}
