package com.ibm.tivoli.maximo.dbmanage.connection;

/**
 * The context statements run in on a multitenant database: the master or one tenant.
 */
public class MTContext
{
	/** The landlord (master) context. */
	public static final MTContext MASTER = new MTContext(0, "MASTER");

	private int tenantID;
	private String tenantCode;

	public MTContext(int tenantID, String tenantCode)
	{
		this.tenantID = tenantID;
		this.tenantCode = tenantCode;
	}

	public int getTenantID()
	{
		return tenantID;
	}

	public String getTenantCode()
	{
		return tenantCode;
	}

	public boolean isMaster()
	{
		// The master is the context with tenant id 0, whatever its code.
		return tenantID == MASTER.tenantID;
	}

	public boolean equals(Object o)
	{
		// Equality is by tenant id alone and the code is ignored, so any context with id 0 equals
		// MASTER.
		return o instanceof MTContext && ((MTContext) o).tenantID == tenantID;
	}

	public int hashCode()
	{
		// The hash is the id, matching equals.
		return tenantID;
	}

	public String toString()
	{
		return tenantCode + " (" + tenantID + ")";
	}
}
