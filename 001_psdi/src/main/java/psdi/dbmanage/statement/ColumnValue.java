package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import org.jdom.Element;

/**
 * The values of a row as insert script parts (columnvalue elements, the value in an attribute
 * named for its kind: string, number, date or boolean) or as a CSV line.
 */
public class ColumnValue
{
	/**
	 * The kind of a class as insert scripts name it.
	 */
	public static String kind(AttributeClass c)
	{
		// Any class not listed here is a string.
		switch (c)
		{
			case Integer:
			case Long:
			case Double:
				return "number";
			case Date:
			case Time:
			case DateTime:
				return "date";
			case Boolean:
				return "boolean";
			default:
				return "string";
		}
	}

	/**
	 * Adds a columnvalue for the index-th column with the value.
	 */
	public static void add(Element insertRow, AttributeStorageDefinition asd, String value, int index)
	{
		Element cv = new Element("columnvalue");
		// For example, a Long column ASSETID holding 12 gives column="ASSETID" number="12".
		cv.setAttribute("column", asd.getNames()[index].toUpperCase());
		cv.setAttribute(kind(asd.getClasses()[index]), value);
		insertRow.addContent(cv);
	}

	/**
	 * Adds a columnvalue for every column the row has a value for.
	 */
	public static void addAll(Element insertRow, AttributeStorageDefinition asd, AttributeStorage as)
	{
		String[] names = asd.getNames();
		// An unset value gives no columnvalue, so the insert leaves that column out.
		for (int i = 0; i < names.length; i++)
			if (as.isSet(names[i]))
				add(insertRow, asd, as.getString(names[i]), i);
	}

	/**
	 * The row's values separated by commas: text in quotes (a quote doubled), no value empty.
	 */
	public static String createCSV(AttributeStorageDefinition asd, AttributeStorage as)
	{
		StringBuilder sb = new StringBuilder();
		String[] names = asd.getNames();
		for (int i = 0; i < names.length; i++)
		{
			// The comma comes before the unset check, so each value keeps its place. For example,
			// A, unset, 5 gives "A",,5.
			if (i > 0)
				sb.append(',');
			if (!as.isSet(names[i]))
				continue;
			String v = as.getString(names[i]);
			// Only String values are quoted. For example, He said "hi" becomes "He said ""hi""".
			if (asd.getClasses()[i] == AttributeClass.String)
				sb.append('"').append(v.replace("\"", "\"\"")).append('"');
			else
				sb.append(v);
		}
		return sb.toString();
	}
}
