package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.connection.MTStorageType;

import psdi.configure.Util;
import psdi.dbmanage.connection.DatabaseConnection;

/**
 * A change of a table's storage type on a multitenant database: a table whose rows belong to
 * tenants has a TENANTID column the metadata does not show.
 */
public class MTTableStorageModel
{
	private DatabaseConnection dc;
	private String table;
	private MTStorageType oldStorage;
	private MTStorageType newStorage;

	public MTTableStorageModel(DatabaseConnection dc, Util util, String table, MTStorageType oldStorage, MTStorageType newStorage)
	{
		this.dc = dc;
		this.table = table;
		this.oldStorage = oldStorage;
		this.newStorage = newStorage;
	}

	/**
	 * A table of the system cannot be handed to tenants while it holds rows.
	 */
	public void checkStorageTypeChange() throws Exception
	{
		// This applies only when the TENANTID column appears, moving from none or a visible one to
		// a hidden one, and the table holds at least one row. Other changes are allowed.
		if ((oldStorage == null || !oldStorage.hasHiddenTenantID()) && newStorage != null && newStorage.hasHiddenTenantID()
				&& com.ibm.tivoli.maximo.dbmanage.SQLUtility.exists(dc, "select 1 from " + table))
			throw new Exception("Table " + table + " holds rows; its storage type cannot become " + newStorage + ".");
	}

	/**
	 * True when the table must be rebuilt: its TENANTID column comes or goes.
	 */
	public boolean changeStorageType()
	{
		// A null storage counts as having no hidden TENANTID.
		boolean had = oldStorage != null && oldStorage.hasHiddenTenantID();
		boolean has = newStorage != null && newStorage.hasHiddenTenantID();
		// For example, a change from null to a hidden-TENANTID type gives true, while a change
		// between two hidden types gives false.
		return had != has;
	}

	/**
	 * Adds the landlord's tenant id attribute (LANDLORDTENANTID) as attribute attrno.
	 */
	public static void addLandlordTenantID(DatabaseConnection dc, String objectName, int attrno) throws Exception
	{
		MaxAttrInsert mai = new MaxAttrInsert(dc);
		mai.addColumnStringValue("objectname", objectName);
		mai.addColumnStringValue("attributename", "LANDLORDTENANTID");
		mai.addColumnStringValue("entityname", objectName);
		mai.addColumnStringValue("columnname", "LANDLORDTENANTID");
		mai.addColumnValue("attributeno", Integer.valueOf(attrno));
		mai.addColumnStringValue("maxtype", "INTEGER");
		mai.addColumnValue("length", Integer.valueOf(12));
		mai.addColumnValue("scale", Integer.valueOf(0));
		// MaxAttrInsert stores these flags as 1 and 0.
		mai.addColumnValue("persistent", Boolean.TRUE);
		mai.addColumnValue("required", Boolean.FALSE);
		mai.addColumnStringValue("title", "Landlord Tenant ID");
		mai.execute();
	}
}
