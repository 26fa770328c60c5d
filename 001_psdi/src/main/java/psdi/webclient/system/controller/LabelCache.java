package psdi.webclient.system.controller;

import java.util.HashMap;

/**
 * The labels of an app (or of the libraries), by control id and property.
 */
public class LabelCache extends HashMap<String, Object>
{
	private String name;

	public LabelCache(String name)
	{
		this.name = name;
	}

	public LabelCache(int size, String name)
	{
		super(size);
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public static String makeUniqueKey(String id, String property)
	{
		// For example, id "name" and property "label" give the key "name:label".
		return id + ":" + property;
	}

	/**
	 * The label's text, or null when the cache has none.
	 */
	public String getString(String id, String property)
	{
		Object label = get(makeUniqueKey(id, property));
		// An entry may be a repository id, a locale string or a plain value. A repository id with
		// no text gives null.
		if (label instanceof MaxLabelStr)
		{
			return ((MaxLabelStr) label).getString();
		}
		if (label instanceof LocaleString)
		{
			return ((LocaleString) label).getValue();
		}
		return label == null ? null : label.toString();
	}
}
