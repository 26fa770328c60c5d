/*
 * Checks maxtable's unique-column settings on one connection in three steps. First it lists tables
 * that should have a uniquecolumnname but lack one, reported as ERROR. Next
 * findMissingUniqueIndexes lists tables whose unique column has no matching index, reported as
 * WARN. Last, when the upgrade version is V7500 or later, it lists tables whose unique column is
 * not BIGINT, also as WARN. Each step reports at most one message, which holds a list of table
 * names and carries no repair.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.connection.MTStorageType;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class VerifyUniqueColumnIndex extends CheckTenantData
{
	/** Constructor - pass to super */
	public VerifyUniqueColumnIndex(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
	{
		super(mdi, ic, vl);
	}


	/** Check the table configuration unique column exists and is indexed, a bigint is preferred */
	@Override
	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
	{
		// Report on any missing uniquecolumnname's
		String query = "select tablename from maxtable where uniquecolumnname is null and isaudittable = 0 and \n" +
				"	((textsearchenabled = 1) or tablename in (select objectname from maxobject where mainobject = 1) " +
				"or tablename in (select objectname from maxattribute where isldowner = 1))" ;
		// Audit tables are skipped. A table is required to have a unique column when it is
		// text-search enabled, is a main object, or owns an attribute with isldowner = 1.
		List<String> noUniqueColumn = SQLUtility.listAllStrings( dc, query );
		
		if (!noUniqueColumn.isEmpty())
		{
			ICMessage imsg = new ICMessage( Level.ERROR, "NOUNIQUECOLUMN" );
			imsg.addToList( noUniqueColumn );
			reportProblem( new Report( imsg, di, null, vl ) );
		}

	
		// Report on no index for uniquecolumnname
		findMissingUniqueIndexes( dc );
		
		// report on uniquecolumnname being bigint - only for V7500 or later
		String maxUpg = di.getMaxUpgVersion();
		// This is a plain String comparison, so "V7510" passes and "V7116" does not, character by
		// character.
		if (maxUpg.compareTo( "V7500" ) >= 0)
		{
			// Joins each table to the attribute row of its own unique column and reports the table
			// when that attribute's maxtype is anything but BIGINT.
			String select = "select t.tablename from maxtable t, maxattribute a \n" +
					"where t.tablename = a.objectname and t.uniquecolumnname = a.attributename \n" +
					"and t.uniquecolumnname is not null and a.maxtype != 'BIGINT' \n" +
					"order by t.tablename";
			List<String> badUniqueMaxtype = SQLUtility.listAllStrings(dc, select );
			if (!badUniqueMaxtype.isEmpty())
			{
				ICMessage icm2 = new ICMessage( Level.WARN, "UNIQUECOLUMNNOTBIGINT" );
				icm2.addToList( badUniqueMaxtype );	
				reportProblem( new Report( icm2, di, null, vl ) );
			}
		}
	}
	

	/**
	 * Report on tables where there is no index for its uniquecolumnname
	 */
	private void findMissingUniqueIndexes(Connection dc) throws Exception
	{
		// Find any table where the uniquecolumnname does not have an index
		AttributeStorageDefinition asd = new AttributeStorageDefinition( new String[] {"tablename","uniquecolumnname"} );
		// storagetype is selected only under multitenancy, because the loop reads it only then;
		// the && there short-circuits before getInt otherwise.
		if (di.isMTEnabled()) 
			asd.addDefinition("storagetype", AttributeClass.Integer);
		List<AttributeStorage> tableUniqueList = SQLUtility.selectAll( dc, "select " +
				asd.getSelectColumns() + " from maxtable where uniquecolumnname is not null", asd );
		// Collects table names with no index whose sole key is the unique column at colseq 1. An
		// index that also has keys beyond position 1 does not count.
		LinkedList<String> noUniqueIndex = new LinkedList<String>();

		/** find unique index string 1 single column - normal table */
		String findUniqueIndex = 
			"select name, uniquerule, clusterrule, required, textsearch from maxsysindexes where tbname = ? and \n" +
			"	1 = (select count(*) from maxsyskeys where ixname = maxsysindexes.name\n" +
			"	and (colname = ? and colseq=1) )\n" +
			"	and not exists (select 1 from maxsyskeys where ixname=maxsysindexes.name and colseq > 1)";
		
		/** find unique index string 2 columns - mt table */
		String findUniqueIndexMT = null;
		// Tenant-stored tables instead need an index with exactly two keys, TENANTID and the
		// unique column, and nothing past position 2. For example, (TENANTID, ASSETUID) matches,
		// while (ASSETUID) alone does not.
		if (di.isMTEnabled())
		{
		   findUniqueIndexMT = 
			"select name, uniquerule, clusterrule, required, textsearch from maxsysindexes where tbname = ? and \n" +
			"	2 = (select count(*) from maxsyskeys where ixname = maxsysindexes.name\n" +
			"	and ((colname = 'TENANTID' ) or (colname = ? )) )\n" +
			"	and not exists (select 1 from maxsyskeys where ixname=maxsysindexes.name and colseq > 2)";
		}

		/** open the statements and find any missing indexes */
		PreparedStatement ps = dc.prepareStatement( findUniqueIndex );
		PreparedStatement psmt = null;
		if (di.isMTEnabled())
		{
			psmt = dc.prepareStatement( findUniqueIndexMT );
		}
		for (AttributeStorage as : tableUniqueList)
		{
			PreparedStatement toUse = ps;
			// Non-system storage types use the two-key statement; system tables, and every table
			// when multitenancy is off, use the single-key one. Both statements take table then
			// column, so the same setString calls fit either.
			if (di.isMTEnabled() && MTStorageType.getMTStorageType( as.getInt("storagetype") ).isNotSystem())
				toUse = psmt;
			
			// Check if index exists
			toUse.setString(1, as.getString("tablename") );
			toUse.setString(2, as.getString("uniquecolumnname"));
			ResultSet rs = toUse.executeQuery();
			// Any returned row counts as a match; uniquerule and the other selected index columns
			// are not inspected.
			if (!rs.next())
			{
				noUniqueIndex.add( as.getString("tablename") );
			}
		}
		ps.close();
		if (psmt != null) psmt.close();
		
		// Report on the missing indexes
		if (!noUniqueIndex.isEmpty())
		{
			ICMessage imsg = new ICMessage( Level.WARN, "NOUNIQUECOLUMNINDEX" );
			imsg.addToList( noUniqueIndex );
			reportProblem( new Report( imsg, di, null, vl ) );
		}
	}


	@Override
	public MXException getTitle() {
		return new MXApplicationException("configdb", "mxuniqueid");
	}

	/**
	 * This check is allowed to run only after Merlin.
	 */
	@Override
	public boolean conditionsCheck() throws SQLException {
		// Only runs when di.isPreMerlin() is false.
		return ( !di.isPreMerlin());
	}	
	
	@Override
	public boolean prerequisitesCheck() {
		return true;
	}
}
