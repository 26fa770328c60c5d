package com.ibm.tivoli.maximo.dbmanage;

import java.util.HashSet;

/**
 * A set of strings compared without regard to case (they are held in upper case).
 */
public class StringHashSet extends HashSet<String>
{
	public StringHashSet(String[] values)
	{
		for (String v : values)
			add(v);
	}

	public boolean add(String s)
	{
		// Null is held as null.
		return super.add(s == null ? null : s.toUpperCase());
	}

	public boolean contains(Object o)
	{
		// Anything that is not a String is looked up unchanged; of those, only null can match.
		return super.contains(o instanceof String ? ((String) o).toUpperCase() : o);
	}
}
