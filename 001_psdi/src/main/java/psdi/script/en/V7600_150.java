/*
 * Runs the attribute number integrity check as soon as it is constructed. The instance is passed
 * to the check as its ReportCollector, so each report comes back through report, which logs it and
 * runs its repair if one is given.
 */
package psdi.script.en;

import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.Repair;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.check.VerifyAttributeNumbers;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.Logger;

import psdi.util.MXApplicationException;

public class V7600_150 implements ReportCollector
{
	public V7600_150(Connection con, HashMap params, PrintStream ps) throws Exception
	{
		// setup 
		DatabaseInformation mdi = new DatabaseInformation(con);
		mdi.setPendingChanges(false);
		// Both streams of the logger go to standard output.
		ValidateLogger vl = new ValidateLogger(System.out, System.out);
		new VerifyAttributeNumbers(mdi,this,vl).doCheck();
	}
	
	public void report(Report report) throws Exception
	{
		report.logReport();
		Repair repair = report.getRepair();
		if (repair != null)
		{
			// A repairing message is logged before each repair runs, so the log shows which report
			// the repair belongs to.
			Logger.getLogger("comment").info(new MXApplicationException("configdb","repairing"));
			repair.doRepair();
		}

	}
}
