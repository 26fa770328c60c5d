package com.ibm.tivoli.maximo.dbmanage.connection;

/**
 * How a table's rows are held on a multitenant database (MAXTABLE.STORAGETYPE): shared by the
 * system, one set per tenant, template rows copied to tenants, or per tenant and seen by the
 * landlord.
 */
public enum MTStorageType
{
	/**
	 * The numbers are the values stored in MAXTABLE.STORAGETYPE, so changing one changes how
	 * stored rows are read.
	 */
	SYSTEM(1), TENANT(2), TEMPLATE(3), TENANT_MONITOR(4);

	private int tbValue;

	private MTStorageType(int tbValue)
	{
		this.tbValue = tbValue;
	}

	/**
	 * The value kept in MAXTABLE.STORAGETYPE.
	 */
	public int getTbValue()
	{
		return tbValue;
	}

	/**
	 * The type of a MAXTABLE.STORAGETYPE value; null for none.
	 */
	public static MTStorageType getMTStorageType(Integer value)
	{
		if (value == null)
			return null;
		for (MTStorageType t : values())
			if (t.tbValue == value.intValue())
				return t;
		// An unknown number gives null.
		return null;
	}

	/**
	 * The type of a script's storagetype text (its name or number); TENANT when none is given.
	 */
	public static MTStorageType getMTStorageType(String value)
	{
		if (value == null || value.trim().length() == 0)
			return TENANT;
		for (MTStorageType t : values())
			if (t.name().equalsIgnoreCase(value.trim()))
				return t;
		// For example, "template" and "3" both give TEMPLATE. Text that is neither a name nor a
		// number throws NumberFormatException.
		return getMTStorageType(Integer.valueOf(value.trim()));
	}

	public boolean isNotSystem()
	{
		return this != SYSTEM;
	}

	public boolean isTenant()
	{
		return this == TENANT || this == TENANT_MONITOR;
	}

	public boolean isTemplate()
	{
		return this == TEMPLATE;
	}

	/**
	 * True when the table holds a TENANTID column that is not one of its attributes.
	 */
	public boolean hasHiddenTenantID()
	{
		// These are the same types as isNotSystem covers.
		return this != SYSTEM;
	}
}
