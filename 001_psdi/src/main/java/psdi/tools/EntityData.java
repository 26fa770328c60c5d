/*
 * Holds an object name and its key string, both uppercased, with the relationships found kept
 * sorted. Entities order by object name, then keys.
 */
package psdi.tools;

import java.util.Set;
import java.util.TreeSet;

/**
 * An object, the key its logical relationships go by, and the relationships found.
 */
public class EntityData implements Comparable<EntityData>
{
	private String objectName;
	private String keys;
	/**
	 * The TreeSet judges duplicates by compareTo, so a second relationship with the same object
	 * and keys is not added.
	 */
	private Set<RelationshipData> relationships = new TreeSet<RelationshipData>();

	public EntityData(String objectName, String keys)
	{
		this.objectName = objectName.toUpperCase();
		this.keys = keys.toUpperCase();
	}

	public String getObjectName()
	{
		return objectName;
	}

	public String getKeys()
	{
		return keys;
	}

	public Set<RelationshipData> getRelationships()
	{
		return relationships;
	}

	public void addRelationship(RelationshipData r)
	{
		relationships.add(r);
	}

	public int compareTo(EntityData o)
	{
		int c = objectName.compareTo(o.objectName);
		return c != 0 ? c : keys.compareTo(o.keys);
	}
}
