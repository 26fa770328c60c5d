package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Repair;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.DropUserFromMaxUser;
import com.ibm.tivoli.maximo.integrity.repair.DropUserFromMaximo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * User privileges/groups checks.  Roughly:
 * <ul>
 * <li> There should be a matching maxuser entry for each groupuser entry 
 * <li> There should be a matching groupuser entry for each maxuser entry
 * </ul>
 */
public class CheckUserPrivs extends CheckTenantData
{
	public CheckUserPrivs(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl )
	{
		super(mdi,ic,vl);
	}
	
	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception {
		// Lists groupuser user ids with no maxuser row. The repair removes these users from
		// Maximo.
		String sql="Select Distinct userid From groupuser Where userid not in (Select userid from maxuser) order by 1";
		List<String> badUserIDs = SQLUtility.listAllStrings(dc,sql);
		
		if( !badUserIDs.isEmpty() ) {
			// report the results of the analysis
			// and create a repair for the situation
			MXException mxe = new MXSystemException("configdb",
				"MAXPRIVSWOUSER", new Object[] { "groupuser" } );
			ICMessage icm = new ICMessage( Level.ERROR, mxe );
			for( String badID : badUserIDs ) {
				icm.addToList(badID);
			}
			
			Repair repair = new DropUserFromMaximo(badUserIDs, di, dc); 
			reportProblem(new Report(icm,di,repair,vl));
		}
		
		// now check the inverse: non-deleted maxuser entries without a groupuser
		
		String query = "Select userid From maxuser Where not exists (Select 1 from groupuser where userid=maxuser.userid) "
			+"and status not in (select value from synonymdomain where domainid='MAXUSERSTATUS' and maxvalue='DELETED') order by 1"; 
		
		List<String> missGroupUser = SQLUtility.listAllStrings(dc,query);
		if( !missGroupUser.isEmpty() ) {
			// report the missing groupuser entries
			ICMessage icm = new ICMessage( Level.ERROR, "USERWOMAXPRIVS" );
			for( String badID : missGroupUser ) {
				icm.addToList(badID);
			}
			
			// This repair only removes the maxuser entries, unlike the broader removal above.
			Repair repair = new DropUserFromMaxUser(missGroupUser, dc); 
			reportProblem(new Report(icm,di,repair,vl));
		}
	}
	
	public boolean conditionsCheck() throws SQLException
	{
		return true;
	}

	public MXException getTitle()
	{
		return new MXApplicationException("configdb","secureusers");
	}

	public boolean prerequisitesCheck()
	{
		return true; 
	}

}
