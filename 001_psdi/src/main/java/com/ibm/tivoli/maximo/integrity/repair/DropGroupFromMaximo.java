/*
 * Gives the delete targets for groups: memberships first, then the group rows, using the old table
 * and column names when the database is pre-Merlin.
 */
package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.integrity.DatabaseInformation;

import java.sql.Connection;
import java.util.Collection;

/**
 * Deletes the groups and their memberships.
 */
public class DropGroupFromMaximo extends DeleteByName
{
	private DatabaseInformation di;

	public DropGroupFromMaximo(Collection<String> groups, DatabaseInformation di, Connection con)
	{
		super(groups, con);
		this.di = di;
	}

	protected String[][] getTargets() throws Exception
	{
		if (di.isPreMerlin())
			return new String[][] { { "maxusergroups", "grpname = ?" }, { "maxgroups", "grpname = ?" } };
		return new String[][] { { "groupuser", "groupname = ?" }, { "maxgroup", "groupname = ?" } };
	}
}
