/*
 * Finds groups of application records in maxapps that share both module and menu position, and
 * reports them as one problem with one list entry per shared pair. The check runs only when
 * di.isPreMerlin() is true, and it offers no automatic repair.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.IntegrityCheck;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.SQLException;
import java.util.List;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class VerifyAppMenuPositions extends IntegrityCheck
{
	public VerifyAppMenuPositions(DatabaseInformation di, ReportCollector rc, ValidateLogger vl)
	{
		super(di, rc, vl);
	}

	public MXException getTitle()
	{
		return new MXApplicationException("configdb", "verifymenu");
	}

	public boolean conditionsCheck() throws SQLException
	{
		// The conditions count as met only for a pre-Merlin database. VerifyAutoKeyColumns uses
		// the opposite test.
		return di.isPreMerlin();
	}

	public boolean prerequisitesCheck()
	{
		return true;
	}

	protected void check() throws Exception
	{
		// Group By with Having count(*) > 1 returns each shared pair once, however many apps share
		// it. For example, three apps in one module at position 2 give a single row.
		String sql = "Select module, menupos From maxapps Group By module, menupos Having count(*) > 1";
		String[] names = { "module", "menupos" };
		// The types line up with the names by index, so module is stored as a string and menupos
		// as an integer, matching the getString and getInt reads below.
		AttributeClass[] storage = { AttributeClass.String, AttributeClass.Integer };
		AttributeStorageDefinition asd = new AttributeStorageDefinition(names, storage);
		List<AttributeStorage> dups = SQLUtility.selectAll(di.getConnection(), sql, asd);
		// An empty result means nothing is reported.
		if (!dups.isEmpty())
		{
			MXException mxe = new MXApplicationException("configdb", "DUPMENUPOS");
			ICMessage icm = new ICMessage(mxe);
			for (AttributeStorage as : dups)
			{
				MXException item = new MXApplicationException("system", "validate08", new Object[] {as.getString("module"), as.getInt("menupos")});
				icm.addToList(item);
			}
			// The null repair argument means the duplicates are only reported, never changed
			// automatically.
			Report report = new Report(icm, di, null, vl);
			reportProblem(report);
		}
	}
}
