/*
 * Names the single delete target: the MAXUSER rows whose userid matches each given name.
 */
package com.ibm.tivoli.maximo.integrity.repair;

import java.sql.Connection;
import java.util.Collection;

/**
 * Deletes the MAXUSER rows of the users.
 */
public class DropUserFromMaxUser extends DeleteByName
{
	public DropUserFromMaxUser(Collection<String> users, Connection con)
	{
		super(users, con);
	}

	protected String[][] getTargets()
	{
		return new String[][] { { "maxuser", "userid = ?" } };
	}
}
