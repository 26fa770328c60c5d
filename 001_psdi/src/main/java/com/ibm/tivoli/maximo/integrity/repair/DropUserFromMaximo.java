package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.integrity.DatabaseInformation;

import java.sql.Connection;
import java.util.Collection;

/**
 * Takes the users out of every group (GROUPUSER, or MAXUSERGROUPS before the object metadata).
 */
public class DropUserFromMaximo extends DeleteByName
{
	private DatabaseInformation di;

	public DropUserFromMaximo(Collection<String> users, DatabaseInformation di, Connection con)
	{
		super(users, con);
		this.di = di;
	}

	protected String[][] getTargets() throws Exception
	{
		// Pre-Merlin memberships are in MAXUSERGROUPS under usrname; later ones are in GROUPUSER
		// under userid.
		if (di.isPreMerlin())
			return new String[][] { { "maxusergroups", "usrname = ?" } };
		return new String[][] { { "groupuser", "userid = ?" } };
	}
}
