/*
 * For multi-tenant databases, checks that each object with extended attributes has a usable
 * per-tenant extension view named entity name plus "EXT_" plus tenant ID. check() first collects
 * the native views missing from the Maximo view list, then calls the inherited check, which runs
 * checkPerConnection. A view in that set is probed with a zero-row select, and a view not in it is
 * reported as missing. Repair SQL comes from Util.createExtensionView and runs on the master
 * connection, which is captured from the first MTConnection seen. When no SQL is produced, the
 * problem is reported without a repair.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.connection.MTConnection;
import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.MultiStepRepair;
import com.ibm.tivoli.maximo.integrity.repair.RepairSQL;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

import psdi.configure.Util;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class VerifyMTExtensionViews extends CheckTenantData {
	
	/**
	 * The contains test below is exact and case sensitive, so the built view name must match the
	 * listed name character for character.
	 */
	protected Set<String> viewsNotFoundInMaximo; // cache to store views not found in maximo
	protected Util util = null;
    /**
     * masterCon and util are set on first use in checkPerConnection and then reused for every
     * later connection and tenant.
     */
    protected Connection masterCon = null;
    
	public VerifyMTExtensionViews(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl) {
		super(mdi, ic, vl);
	}
	
	public void check() throws Exception {
		List<String> listNativeViews = di.getNavtiveViewList();
		List<String> maximoViews = di.getMaximoViewList();
		// Filled before super.check() because checkPerConnection reads this set.
		viewsNotFoundInMaximo = setMinusSet(listNativeViews, maximoViews);
		
		super.check();
	}

	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception {
		if (!di.isMTEnabled()) {
			return;
		}
		
        // Repairs and view generation run against the master database connection
        
		if (masterCon == null) {
			// Only an MTConnection can supply the master context; otherwise masterCon stays null
			// and the next call tries again.
			if (dc instanceof MTConnection) {
				MTConnection mcon = (MTConnection) dc;
				masterCon = mcon.getContextConnection(MTContext.MASTER);
				if (masterCon != null && util == null) {
					util = new Util(masterCon, null, di.getSchema());
				}
			}
		}
		
		 // check for extended objects
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "objectname", "entityname"});
		// The exists clause and distinct list each object with at least one extended=1 attribute
		// once.
		String query = "select distinct " + asd.getSelectColumns() + " from maxobject o where exists (select 1 from maxattribute where extended=1 and objectname=o.objectname)";
		List<AttributeStorage> listExtended = SQLUtility.selectAll(dc, query, asd);

        for (AttributeStorage as : listExtended) {
        	String objectName = as.getString("objectname");
        	String entityname = as.getString("entityname");
        	// For example, entity WORKORDER with tenant 5 gives WORKORDEREXT_5.
        	String viewName = entityname + "EXT_" + currentTenant.getTenantID();
        	
        	if (viewsNotFoundInMaximo.contains(viewName)) {
        		String testSelect = getSelectForExtensionView(dc, objectName, entityname);
        		// The view is reported as invalid only when its probe select fails to run.
        		if (!testcorrectSQL(dc, testSelect)) {
        			List listSQLtoRepair = null;
        			try {
        				// Any exception while building the SQL leaves the list null, so the
        				// problem is reported without a repair.
        				listSQLtoRepair = getSQLforExtensionView(dc, currentTenant.getTenantID(), objectName);
        			} catch (Exception e) { }
					if (listSQLtoRepair != null && listSQLtoRepair.size() > 0) {
						Object []param = { objectName, viewName };
						ICMessage icm = new ICMessage(Level.ERROR, new MXSystemException("configdb", "MTExtensionViewInvalidRepair", param));
		                MultiStepRepair msr = new MultiStepRepair();
		                for (Object sql : listSQLtoRepair) {
		                	// Repairs run on masterCon, not on the tenant connection dc.
		                	msr.add(new RepairSQL(masterCon, (String)sql));
		                }
		                reportProblem(new Report(icm, di, msr, vl));
						continue;
					}else {
						Object []param = { objectName, viewName };
						ICMessage icm = new ICMessage(Level.ERROR, new MXSystemException("configdb", "MTExtensionViewInvalid", param));
						reportProblem(new Report(icm, di, null, vl));
						continue;
					}
        		}
        	} else {
    			// Views not in the native-only set are reported as missing, with a repair when SQL
    			// can be built.
    			List listSQLtoRepair = null;
    			try {
    				listSQLtoRepair = getSQLforExtensionView(dc, currentTenant.getTenantID(), objectName);
    			} catch (Exception e) { }
				if (listSQLtoRepair != null && listSQLtoRepair.size() > 0) {
					Object []param = { objectName, viewName };
					ICMessage icm = new ICMessage(Level.ERROR, new MXSystemException("configdb", "MTExtensionViewMissingRepair", param));
	                MultiStepRepair msr = new MultiStepRepair();
	                for (Object sql : listSQLtoRepair) {
	                	msr.add(new RepairSQL(masterCon, (String)sql));
	                }
	                reportProblem(new Report(icm, di, msr, vl));
					continue;
				}else {
					Object []param = { objectName, viewName };
					ICMessage icm = new ICMessage(Level.ERROR, new MXSystemException("configdb", "MTExtensionViewMissing", param));
					reportProblem(new Report(icm, di, null, vl));
					continue;
				}
        	}
        }
	}
	
	private List getSQLforExtensionView(Connection currentCon, int currentTenantID, String objectName) throws SQLException, RemoteException, MXException {
		// Get the columnnames for the extended attributes
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] {"attributename", "columnname", "entityname"});
		String query = "select " + asd.getSelectColumns() + "  from maxattribute where extended = 1 and objectname = '" + objectName + "'";
		List<AttributeStorage> listExtended = SQLUtility.selectAll(currentCon, query, asd);

		String entityname = null;
		Map<String, String> attrs = new HashMap<>();
		Map<String, Map<String, String>> extAttr = new HashMap<>();
        for (AttributeStorage as : listExtended) {
        	String attributename = as.getString("attributename");
        	String columnname = as.getString("columnname");
        	entityname = as.getString("entityname");
        	attrs.put(attributename, columnname);
        }
        // Keyed by the entityname of the last row read; with no rows the key is null and the inner
        // map is empty.
        extAttr.put(entityname, attrs);
        return util.createExtensionView(objectName, extAttr, masterCon, currentTenantID, false, true);
	}

	private String getSelectForExtensionView(Connection currentCon, String objectName, String entityname) throws SQLException {
		// Get all persistent attributes of the object
		String query = "select attributename from maxattribute where objectname = '" + objectName + "' and entityname is not null order by attributename";
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "attributename" });
		List<AttributeStorage> listAttributes = SQLUtility.selectAll(currentCon, query, asd);

		// Build a test select against the extension view
		StringBuffer viewSQL = new StringBuffer("select ");
		for (AttributeStorage as : listAttributes) {
			viewSQL.append(as.getString("attributename").toLowerCase());
			viewSQL.append(", ");
		}
		viewSQL.append("rowstamp");
		// tenantid is added only if the base table has that column, which is probed with a select
		// that returns no rows.
		if (testcorrectSQL(currentCon, "select tenantid from " + entityname + " where 1=0")) {
			viewSQL.append(", tenantid");
		}
		viewSQL.append(" from ");
		// For example, object ASSET with tenant 5 ends with "from assetext_5 where 1=0". The
		// select returns no rows, so it only tests that the view and its columns resolve.
		viewSQL.append(objectName.toLowerCase());
		viewSQL.append("ext_");
		viewSQL.append(currentTenant.getTenantID());
		viewSQL.append(" where 1=0");

		return viewSQL.toString();
	}

	private boolean testcorrectSQL(Connection dc, String testSQL) {
		boolean test = true;
		try {
			// The result of exists is ignored; only a SQLException marks the SQL as failing.
			SQLUtility.exists(dc, testSQL);
		} catch (SQLException e) {
			test = false;
		}
		return test;
	}
	
	private Set<String> setMinusSet(Collection<String> baseSet, Collection<String> subtractSet) {
		// Works on a new copy, so neither input collection is changed.
		Set<String> ret = new HashSet<>(baseSet);
		ret.removeAll(subtractSet);
		return ret;
	}
	
	public MXException getTitle() {
		return new MXApplicationException("configdb", "VerifyMTExtensionViews");
	}

	public boolean conditionsCheck() throws SQLException {
		return di.isMTEnabled();
	}

	public boolean prerequisitesCheck() {
		return true;
	}
}
