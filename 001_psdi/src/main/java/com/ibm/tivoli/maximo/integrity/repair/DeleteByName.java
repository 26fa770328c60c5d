package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.integrity.Repair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;

/**
 * A repair that deletes, for each name, the rows of some tables that a condition on the name selects.
 * Tables the database does not have are passed over.
 */
abstract class DeleteByName implements Repair
{
	protected Connection con;
	protected Collection<String> names;

	DeleteByName(Collection<String> names, Connection con)
	{
		this.names = names;
		this.con = con;
	}

	/**
	 * Pairs of table and condition (one ? for the name): the rows it selects are deleted.
	 */
	protected abstract String[][] getTargets() throws Exception;

	public void doRepair() throws Exception
	{
		for (String[] target : getTargets())
		{
			// The table name is looked up in upper case; a table the database lacks is skipped
			// instead of failing the delete.
			if (!con.getMetaData().getTables(null, null, target[0].toUpperCase(), null).next())
				continue;
			// One statement per table, run once for each name; tables are processed in the order
			// getTargets lists them.
			PreparedStatement ps = con.prepareStatement("delete from " + target[0] + " where " + target[1]);
			try
			{
				for (String name : names)
				{
					ps.setString(1, name);
					ps.executeUpdate();
				}
			}
			finally
			{
				ps.close();
			}
		}
	}
}
