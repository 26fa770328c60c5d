/*
 * Reports every attribute mapped to its table's language column whose field class is empty or does
 * not contain FldLangCode. The query runs once per connection, narrowed by the inherited tenant
 * clause and skipping audit tables. Each hit becomes a report with no repair: ERROR for imported
 * attributes, WARN otherwise. The check runs only on databases that are not pre-Merlin and have no
 * pending changes.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class VerifyLangColumnClass extends CheckTenantData {

	public VerifyLangColumnClass(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl) {
		super(mdi, ic, vl);
	}

	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception {
		// A null classname is tested on its own because "not like" alone drops rows whose
		// classname is null.
		String sql = "select a.objectname as objectname, attributename, a.classname as classname, imported from maxattribute a, maxtable t, maxobject o where a.entityname = t.tablename and o.entityname = t.tablename and a.columnname = t.langcolumnname and (a.classname is null or a.classname not like '%FldLangCode%') and isaudittable = 0" + getTenantClause("a");
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "objectname", "attributename", "classname" });
		// Declared as Boolean so getBoolean can read it below; the other three columns are read as
		// strings.
		asd.addDefinition("imported", AttributeClass.Boolean);
		List<AttributeStorage> list = SQLUtility.selectAll(dc, sql, asd);
		for (AttributeStorage as : list) {
			String fieldname = as.getString("objectname") + "." + as.getString("attributename");
			String classname = as.getString("classname");
			boolean imported = as.getBoolean("imported");
			
			MXException mxe = new MXApplicationException("configdb", "notlangcodeclass", new Object[] { fieldname, classname });
			Level level = Level.WARN;
			// Imported attributes are raised from WARN to ERROR; all others stay at WARN.
			if (imported) {
			    level = Level.ERROR;
			}
			ICMessage icm = new ICMessage(level, mxe);
			// The null repair means the problem is only reported and nothing is fixed
			// automatically.
			reportProblem(new Report(icm, di, null, vl));
		}
	}
	
	public MXException getTitle() {
		return null;
	}

	public boolean conditionsCheck() throws SQLException {
		return !di.isPreMerlin();
	}

	public boolean prerequisitesCheck() {
		// Skipped while the database still has pending changes.
		return !di.hasPendingChanges();
	}
}
