/*
 * Sets up the inherited configuration-table comparison for object definitions, naming MAXOBJECT as
 * the table, OBJECTNAME as the key that pairs rows, and MAXOBJECTID as a column left out of the
 * comparison.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Compares the object definitions (MAXOBJECT) with their configuration copies (MAXOBJECTCFG).
 */
public class CheckMaxObjectCfg extends ConfigTableCheck
{
	public CheckMaxObjectCfg(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
	{
		super(mdi, ic, vl);
		setTableAndKeys("MAXOBJECT", "OBJECTNAME");
		setColumnsToIgnore("MAXOBJECTID");
	}

	public MXException getTitle()
	{
		// The report heading is read from the configdb message group.
		return new MXApplicationException("configdb", "checkmaxobjectcfg");
	}
}
