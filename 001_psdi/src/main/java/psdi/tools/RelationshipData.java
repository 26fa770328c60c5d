package psdi.tools;

/**
 * A logical relationship found from an object's key: the object whose columns hold the key, those
 * columns, and how many rows of it one key value has.
 */
public class RelationshipData implements Comparable<RelationshipData>
{
	private String objectName;
	private String keys;
	private String description;
	private String number;

	/**
	 * number is text, such as 1 to many.
	 */
	public RelationshipData(String objectName, String keys, String description, String number)
	{
		this.objectName = objectName;
		this.keys = keys;
		this.description = description;
		this.number = number;
	}

	public String getObjectName()
	{
		return objectName;
	}

	public String getKeys()
	{
		return keys;
	}

	public String getDescription()
	{
		return description;
	}

	public String getNumber()
	{
		return number;
	}

	/**
	 * Ordering and set identity use object and keys only; description and number are ignored.
	 */
	public int compareTo(RelationshipData o)
	{
		int c = objectName.compareTo(o.objectName);
		return c != 0 ? c : keys.compareTo(o.keys);
	}
}
