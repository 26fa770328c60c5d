package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;

/**
 * An attribute's definition, read from a MAXATTRIBUTE row (an AttributeStorage) or from a
 * script's attrdef (a StatementElement). The script's names are accepted for the columns they
 * stand for: attribute, object, domain, autokey and haslongdesc for attributename, objectname,
 * domainid, autokeyname and isldowner.
 */
public class AttributeInformation
{
	/**
	 * Pairs of script name, then column name.
	 */
	private static final String[][] ALIASES = { { "attribute", "attributename" }, { "object", "objectname" }, { "domain", "domainid" },
			{ "autokey", "autokeyname" }, { "haslongdesc", "isldowner" } };

	private AttributeStorage storage;
	private StatementElement element;

	public AttributeInformation(AttributeStorage storage)
	{
		this.storage = storage;
	}

	public AttributeInformation(StatementElement element)
	{
		this.element = element;
	}

	public AttributeStorage getStorage()
	{
		return storage;
	}

	private static String column(String name)
	{
		for (String[] a : ALIASES)
			if (a[0].equals(name))
				return a[1];
		return name;
	}

	private static String scriptName(String name)
	{
		for (String[] a : ALIASES)
			if (a[1].equals(name))
				return a[0];
		return name;
	}

	/**
	 * The value as it is held: text from a script, the column's class from a row.
	 */
	public Object get(String name)
	{
		// A name the row lacks gives null, not a failure.
		if (storage != null)
			return storage.hasAttribute(column(name)) ? storage.get(column(name)) : null;
		// The script name is tried first, then the column name. For example, get("attributename")
		// reads attribute, then attributename.
		String v = element.getString(scriptName(name));
		return v != null ? v : element.getString(column(name));
	}

	/**
	 * Sets a value; names the row does not have are passed over.
	 */
	public void set(String name, Object value)
	{
		if (storage != null)
		{
			if (storage.hasAttribute(column(name)))
				storage.set(column(name), value);
		}
		else
			element.set(scriptName(name), value);
	}

	public boolean isSet(String name)
	{
		Object o = get(name);
		// Empty text counts as unset only in a script. A row's empty string is set.
		return o != null && !(o instanceof String && ((String) o).length() == 0 && element != null);
	}

	public boolean isNull(String name)
	{
		return !isSet(name);
	}

	public String getString(String name)
	{
		Object o = get(name);
		return o == null ? null : o.toString();
	}

	public Integer getIntegerObject(String name)
	{
		return (Integer) AttributeClass.Integer.convert(get(name));
	}

	/**
	 * The number; 0 when not set.
	 */
	public int getInt(String name)
	{
		Integer i = getIntegerObject(name);
		return i == null ? 0 : i.intValue();
	}

	public Boolean getBooleanObject(String name)
	{
		return (Boolean) AttributeClass.Boolean.convert(get(name));
	}

	/**
	 * The flag; false when not set.
	 */
	public boolean getBoolean(String name)
	{
		Boolean b = getBooleanObject(name);
		return b != null && b.booleanValue();
	}

	/**
	 * True when both definitions hold the same value (compared in the class) for the name.
	 */
	public boolean matches(String name, AttributeClass attrClass, AttributeInformation other)
	{
		// Both values go through the same class before comparing. Two unset values match.
		Object a = attrClass.convert(get(name));
		Object b = attrClass.convert(other.get(name));
		return a == null ? b == null : a.equals(b);
	}
}
