package com.ibm.tivoli.maximo.dbmanage.connection;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import psdi.dbmanage.connection.DatabaseConnection;

/**
 * The connection of a multitenant database: the landlord (MASTER) and the tenants of the TENANT
 * table share the database, each tenant's rows told apart by TENANTID. Statements are run for
 * target contexts, which are written to the SQL log when they change.
 */
public class MTConnection extends DatabaseConnection
{
	/**
	 * Null means that no target context has been set.
	 */
	private List<MTContext> targets = null;

	public MTConnection(Connection con) throws SQLException
	{
		super(con);
	}

	public boolean isMultitenancyEnabled()
	{
		return true;
	}

	/**
	 * The tenants, from the TENANT table.
	 */
	public Set<MTContext> getTenantContexts() throws SQLException
	{
		Set<MTContext> ret = new LinkedHashSet<MTContext>();
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "tenantid", "tenantcode" }, new AttributeClass[] {
				AttributeClass.Integer, AttributeClass.String });
		// Rows come in tenantid order, and the set keeps it. Rows with a repeated tenantid
		// collapse into one, since contexts are equal by id.
		for (AttributeStorage as : SQLUtility.selectAll(this, "select tenantid, tenantcode from tenant order by tenantid", asd))
			ret.add(new MTContext(as.getInt("tenantid").intValue(), as.getString("tenantcode")));
		return ret;
	}

	/**
	 * The landlord and every tenant.
	 */
	public Set<MTContext> getAllContexts() throws SQLException
	{
		Set<MTContext> ret = new LinkedHashSet<MTContext>();
		// MASTER comes first. A tenant row with id 0 equals MASTER and is not added again.
		ret.add(MTContext.MASTER);
		ret.addAll(getTenantContexts());
		return ret;
	}

	public List<MTContext> getTargetContext()
	{
		return targets;
	}

	public void setTargetContexts(List<MTContext> contexts)
	{
		targets = contexts;
	}

	public void setTargetContext(MTContext context)
	{
		targets = context == null ? null : java.util.Collections.singletonList(context);
		// Only this setter writes the change to the SQL log; setTargetContexts does not.
		log("MTConnection.setContext", context);
	}

	/**
	 * A connection whose statements run for the context (the same database).
	 */
	public Connection getContextConnection(MTContext context) throws SQLException
	{
		// The new wrapper runs on the same underlying connection, so it shares this connection's
		// transaction. This connection's own targets are left as they are.
		MTConnection c = new MTConnection(delegate);
		c.targets = java.util.Collections.singletonList(context);
		return c;
	}
}
