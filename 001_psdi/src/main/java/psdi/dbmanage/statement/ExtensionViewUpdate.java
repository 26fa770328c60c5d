/*
 * Acts as an MboChangeListener for an object, but only executeUpdate and dropTable do any work.
 * executeUpdate rebuilds, for each tenant of the multitenant connection, the extension view over
 * the object's extended attributes, read from MAXATTRIBUTE. dropTable drops each tenant's view.
 * The add, drop and rebuild notices are ignored, since the views are made anew from the metadata
 * once the table's changes are done.
 */
package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.connection.MTConnection;
import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;

import java.util.HashMap;
import java.util.Map;

import psdi.dbmanage.connection.DatabaseConnection;

/**
 * Keeps the tenants' extension views of an object (ENTITYEXT_tenant) in step with its table.
 */
public class ExtensionViewUpdate implements MboChangeListener
{
	private String objectName;
	private boolean isView;
	private DatabaseConnection dc;

	public ExtensionViewUpdate(String objectName, boolean isView, DatabaseConnection dc)
	{
		this.objectName = objectName;
		this.isView = isView;
		this.dc = dc;
	}

	public void addAttribute(String attribute, boolean persistent)
	{
	}

	public void dropAttribute(String attribute, boolean persistent)
	{
	}

	public void onTableRebuild()
	{
	}

	/**
	 * Makes each tenant's extension view again, when the object has extended attributes.
	 */
	public void executeUpdate() throws Exception
	{
		// An object that is itself a view gets no extension view rebuild.
		if (isView)
			return;
		Map<String, String> attrs = new HashMap<String, String>();
		// Maps each extended attribute name to its column name, taken from the first row of a
		// second query on the same object and attribute.
		for (String a : SQLUtility.listAllStrings(dc, "select attributename from maxattribute where objectname = ? and extended = 1", objectName))
			attrs.put(a, SQLUtility.listAllStrings(dc, "select columnname from maxattribute where objectname = ? and attributename = ?", objectName, a).get(0));
		// With no extended attributes nothing is rebuilt, so an object never extended gets no
		// extension views.
		if (attrs.isEmpty())
			return;
		Map<String, Map<String, String>> ext = new HashMap<String, Map<String, String>>();
		ext.put(objectName, attrs);
		// The tenant list comes from the multitenant connection that dc wraps; every tenant's view
		// is made from the same map.
		MTConnection mtc = dc.unwrap(MTConnection.class);
		for (MTContext tenant : mtc.getTenantContexts())
			dc.getConfigureUtil().createExtensionView(objectName, ext, dc, tenant.getTenantID(), true, true);
	}

	/**
	 * Drops every tenant's extension view of the object.
	 */
	public void dropTable(Script script) throws Exception
	{
		MTConnection mtc = dc.unwrap(MTConnection.class);
		for (MTContext tenant : mtc.getTenantContexts())
			dc.doSql("drop view " + objectName.toLowerCase() + "ext_" + tenant.getTenantID(), true);
	}
}
