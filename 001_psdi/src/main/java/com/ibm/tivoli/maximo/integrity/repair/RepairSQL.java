package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.integrity.Repair;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * A repair that runs one SQL statement, with its parameter values if it has any.
 */
public class RepairSQL implements Repair
{
	private Connection con;
	private String sql;
	private Object[] params;

	public RepairSQL(Connection con, String sql, Object... params)
	{
		this.con = con;
		this.sql = sql;
		this.params = params;
	}

	public String getSql()
	{
		return sql;
	}

	public void doRepair() throws Exception
	{
		PreparedStatement ps = con.prepareStatement(sql);
		try
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			// execute runs any kind of statement. Parameters are set by position in the order
			// given, with their SQL type left to the driver.
			ps.execute();
		}
		finally
		{
			ps.close();
		}
	}
}
