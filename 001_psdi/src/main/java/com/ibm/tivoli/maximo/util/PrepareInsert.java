package com.ibm.tivoli.maximo.util;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs one prepared insert or update statement many times, each with a row of values in the
 * given classes; the rows are sent in batches of 500.
 */
public class PrepareInsert
{
	private static final int BATCH = 500;
	private PreparedStatement ps;
	private AttributeClass[] classes;
	private int pending = 0;

	public PrepareInsert(Connection con, String sql, AttributeClass[] classes) throws SQLException
	{
		this.ps = con.prepareStatement(sql);
		this.classes = classes;
	}

	public void insert(Object[] values) throws SQLException
	{
		// The values go by position: values[i] goes to parameter i+1 and is converted by
		// classes[i].
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, classes[i].convert(values[i]));
		ps.addBatch();
		// Every 500th row sends the batch, so at most 500 rows wait; close sends the rest.
		if (++pending >= BATCH)
			flush();
	}

	private void flush() throws SQLException
	{
		if (pending > 0)
			ps.executeBatch();
		pending = 0;
	}

	/**
	 * Sends the rows still pending and closes the statement.
	 */
	public void close() throws SQLException
	{
		try
		{
			// The statement is closed even when sending the last rows fails.
			flush();
		}
		finally
		{
			ps.close();
		}
	}
}
