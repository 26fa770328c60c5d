/*
 * Gives the delete targets for the groups' authorizations: one table keyed by name on a pre-Merlin
 * database, otherwise application and site authorizations keyed by group name.
 */
package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.integrity.DatabaseInformation;

import java.sql.Connection;
import java.util.Collection;

/**
 * Deletes the authorizations (applications and sites) granted to the groups.
 */
public class DropGroupFromMaximoSecurity extends DeleteByName
{
	private DatabaseInformation di;

	public DropGroupFromMaximoSecurity(Collection<String> groups, DatabaseInformation di, Connection con)
	{
		super(groups, con);
		this.di = di;
	}

	protected String[][] getTargets() throws Exception
	{
		if (di.isPreMerlin())
			return new String[][] { { "maxuserauth", "name = ?" } };
		return new String[][] { { "applicationauth", "groupname = ?" }, { "siteauth", "groupname = ?" } };
	}
}
