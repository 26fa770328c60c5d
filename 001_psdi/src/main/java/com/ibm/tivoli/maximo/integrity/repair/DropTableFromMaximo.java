/*
 * Lists, for each table name, the metadata rows to delete; the base class runs the targets in this
 * order and skips tables the database lacks.
 */
package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.integrity.DatabaseInformation;

import java.sql.Connection;
import java.util.Collection;

/**
 * Removes the metadata of tables the database does not hold: their objects, attributes, indexes,
 * sequences and relationships.
 */
public class DropTableFromMaximo extends DeleteByName
{
	public DropTableFromMaximo(Collection<String> tables, DatabaseInformation di, Connection con)
	{
		super(tables, con);
	}

	protected String[][] getTargets()
	{
		// maxsyskeys comes before maxsysindexes because its condition finds index names through
		// the maxsysindexes rows, which would already be gone otherwise.
		return new String[][] { { "maxattribute", "entityname = ?" }, { "maxattributecfg", "entityname = ?" }, { "maxobject", "entityname = ?" },
				{ "maxobjectcfg", "entityname = ?" }, { "maxtable", "tablename = ?" }, { "maxtablecfg", "tablename = ?" },
				{ "maxsyskeys", "ixname in (select name from maxsysindexes where tbname = ?)" },
				{ "maxsysindexes", "tbname = ?" }, { "maxsequence", "tbname = ?" }, { "maxrelationship", "child = ?" } };
	}
}
