package com.ibm.tivoli.maximo.dbmanage.connection;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import psdi.util.DoubleKey;

/**
 * The errors of one statement run in several contexts, each with the context it failed in.
 */
public class MTSQLException extends SQLException
{
	/**
	 * Holds one entry per failed context, in the order they were added.
	 */
	private List<DoubleKey<MTContext, SQLException>> errors = new LinkedList<DoubleKey<MTContext, SQLException>>();

	public MTSQLException(String reason)
	{
		super(reason);
	}

	public void addException(MTContext context, SQLException e)
	{
		errors.add(new DoubleKey<MTContext, SQLException>(context, e));
	}

	public List<DoubleKey<MTContext, SQLException>> getExceptionsWithContext()
	{
		// The list itself is returned, not a copy, so changes to it show here.
		return errors;
	}
}
