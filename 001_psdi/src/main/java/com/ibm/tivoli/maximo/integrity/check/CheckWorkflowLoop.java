package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This integrity check looks for loops in workflows.  For each active
 * main process, the sub-processes of its active revision are collected
 * and handed to the loop checking code.
 */
public class CheckWorkflowLoop extends CheckTenantData
{
	/**
	 * Kept locally so it can be passed to WFLoopCheck.
	 */
	private ReportCollector ic;

	public CheckWorkflowLoop(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
	{
		super(mdi,ic,vl);
		this.ic=ic;
	}

	// Sets up access to attribute storage
	private static final String names[] =
	{
		"processname",
		"processrev"
	};

	private static final AttributeClass storage[] =
	{
		AttributeClass.String,
		AttributeClass.Integer
	};

	private static final AttributeStorageDefinition asd =
		new AttributeStorageDefinition(names,storage);
		
	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception {
		// get the collection of active processes
		List<AttributeStorage> activeProcesses;
		activeProcesses=SQLUtility.selectAll(dc,
			"select processname, processrev from wfprocess where active = 1", asd);

		// find the active revision of each main process
		Map<AttributeStorage,Integer> activations = new HashMap<AttributeStorage,Integer>();
		for( AttributeStorage key: activeProcesses ) {
			StringBuilder buf = new StringBuilder();
			buf.append("select max(revision) from wfrevision where processname = '");
			buf.append(key.getString("processname"));
			buf.append("' and processrev = ");
			buf.append(key.getInt("processrev"));
			buf.append(" and processname = mainprocess");

			// The value is whatever SQLUtility.selectFirstInteger returns for the max() query, and
			// it is appended to the next query as is.
			Integer activation = SQLUtility.selectFirstInteger(dc,buf.toString());
			activations.put(key, activation);
		}

		// now, with the active revisions, get all the the sub-processes
		// associated with that revision of the parent
		for( Map.Entry<AttributeStorage, Integer> entry : activations.entrySet() ) {

			String mainProcessName = entry.getKey().getString("processname");
			Integer activation     = entry.getValue();
			List<AttributeStorage> processList = null;

			StringBuilder buf = new StringBuilder();
			buf.append("select processname, processrev from wfrevision ");
			buf.append("where mainprocess = '");
			buf.append(mainProcessName);
			buf.append("' and revision = ");
			buf.append(activation);

			processList = SQLUtility.selectAll(dc, buf.toString(), asd);

			// for each of the sub-processes, get the list of processes
			// used by that sub-process
			Map<String,Set<String>> processSubProcess = new HashMap<String,Set<String>>();
			for( AttributeStorage process : processList ) {
				String processName = process.getString("processname");
				Integer processRev = process.getInt("processrev");

				String query = "select subprocessname from wfsubprocess where " +
					"processname = '"+processName+"' and processrev = "+processRev;

				Set<String> subprocessSet = new HashSet<String>(SQLUtility.listAllStrings(dc,query));
				processSubProcess.put(processName,subprocessSet);
			}

			// now that I have the processes and the sub-processes,
			// send them to the loop checking code
			WFLoopCheck check = new WFLoopCheck(mainProcessName,processSubProcess,di,ic);
			// Each main process is checked separately, against only the processes of its active
			// revision.
			check.doCheck();
		}
	}

	public MXException getTitle()
	{
		return new MXApplicationException("configdb","chkworkflowloop");
	}

	public boolean conditionsCheck() throws SQLException
	{
		return true;
	}

	public boolean prerequisitesCheck()
	{
		return true;
	}

}
