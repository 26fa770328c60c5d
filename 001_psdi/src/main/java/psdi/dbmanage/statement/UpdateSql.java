package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the text of an update: column = value assignments after a prefix (such as "update
 * maxtable set "); values are marks that SQLUtility binds as parameters when the text runs.
 */
public class UpdateSql
{
	private String prefix;
	/**
	 * Keys are lower case, so setting a column again replaces its earlier value.
	 */
	protected LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public UpdateSql()
	{
		this("");
	}

	public UpdateSql(String prefix)
	{
		this.prefix = prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * A text value, quoted.
	 */
	public void addColumnStringValue(String column, String value)
	{
		values.put(column.toLowerCase(), SQLUtility.bind(value));
	}

	/**
	 * A value written as it is: a flag as 1 or 0, a number, null, or text that is already SQL.
	 */
	public void addColumnValue(String column, Object value)
	{
		values.put(column.toLowerCase(), literal(value));
	}

	/**
	 * Every value the row holds, text quoted.
	 */
	public void setColumnValues(AttributeStorage as)
	{
		for (Iterator<String> i = as.getNameIterator(); i.hasNext();)
		{
			String name = i.next();
			// Attributes not set are left out rather than written as null.
			if (!as.isSet(name))
				continue;
			if (as.getAttrClass(name) == AttributeClass.String)
				addColumnStringValue(name, as.getString(name));
			else
				addColumnValue(name, as.get(name));
		}
	}

	/**
	 * Adds the column when the new definition's value differs from the old one's; a column the new
	 * definition was given no value for (not even null) keeps its value.
	 */
	public void updateValue(String column, AttributeInformation newInfo, AttributeInformation oldInfo, AttributeClass attrClass)
	{
		// Nothing is added when the values match, or when the new definition's storage does not
		// hold the column.
		if (newInfo.matches(column, attrClass, oldInfo) || newInfo.getStorage() != null && !newInfo.getStorage().holds(column))
			return;
		Object v = attrClass.convert(newInfo.get(column));
		if (attrClass == AttributeClass.String)
			addColumnStringValue(column, (String) v);
		else
			addColumnValue(column, v);
	}

	public boolean isEmpty()
	{
		return values.isEmpty();
	}

	public boolean hasValueFor(String column)
	{
		return values.containsKey(column.toLowerCase());
	}

	public String generateUpdateSql()
	{
		StringBuilder sb = new StringBuilder(prefix);
		String sep = "";
		for (Map.Entry<String, String> e : values.entrySet())
		{
			sb.append(sep).append(e.getKey()).append(" = ").append(e.getValue());
			sep = ", ";
		}
		return sb.toString();
	}

	static String literal(Object value)
	{
		// A String is taken as SQL text already; anything else is bound as a parameter.
		return value instanceof String ? (String) value : SQLUtility.bind(value);
	}
}
