package psdi.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.DatabaseType;
import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.connection.MTStorageType;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.statement.AttributeInformation;
import psdi.dbmanage.statement.DropIndexStatement;
import psdi.dbmanage.statement.Script;
import psdi.util.MXException;

/**
 * The metadata of the installed system (objects, attributes, tables, domains, settings), read and
 * kept in step over a DatabaseConnection.
 */
public class FrameworkData
{
	private DatabaseConnection dc;

	public FrameworkData(DatabaseConnection dc)
	{
		this.dc = dc;
	}

	public boolean exists(String sql) throws SQLException
	{
		return SQLUtility.exists(dc, sql);
	}

	public String selectFirstString(String sql) throws SQLException
	{
		return SQLUtility.selectFirstString(dc, sql);
	}

	public Integer selectFirstInteger(String sql) throws SQLException
	{
		return SQLUtility.selectFirstInteger(dc, sql);
	}

	public Boolean selectFirstBoolean(String sql) throws SQLException
	{
		return SQLUtility.selectFirstBoolean(dc, sql);
	}

	public AttributeStorage selectFirst(String sql, AttributeStorageDefinition asd) throws SQLException
	{
		return SQLUtility.selectFirst(dc, sql, asd);
	}

	public List<AttributeStorage> selectAll(String sql, AttributeStorageDefinition asd) throws SQLException
	{
		return SQLUtility.selectAll(dc, sql, asd);
	}

	public String[] selectAllStrings(String sql) throws SQLException
	{
		List<String> l = SQLUtility.listAllStrings(dc, sql);
		return l.toArray(new String[l.size()]);
	}

	/**
	 * The MAXATTRIBUTE rows the where clause selects, in attribute number order.
	 */
	public List<AttributeInformation> getAttributeDefinitions(String where) throws SQLException
	{
		AttributeStorageDefinition asd = dc.getCompleteAttributeDef();
		List<AttributeInformation> ret = new ArrayList<AttributeInformation>();
		// The where clause goes into the query as text, and attribute numbers order the result.
		for (AttributeStorage as : selectAll("select " + asd.getSelectColumns() + " from maxattribute where " + where + " order by attributeno", asd))
			ret.add(new AttributeInformation(as));
		return ret;
	}

	/**
	 * Links the attribute to its domain (MAXATTRIBUTE and MAXATTRIBUTECFG DOMAINID); the domain
	 * must be defined.
	 */
	public void createMaxDomainLinks(String object, String attribute, String domain, boolean persistent, String domainLink, boolean tenant)
			throws Exception
	{
		// A null domain changes nothing; it does not clear an existing link.
		if (domain == null)
			return;
		// The check comes before any update, so an undefined domain leaves both tables unchanged.
		if (getDomainMaxType(domain) == null)
			throw new MXExceptionWithDefault("scriptrun", "scripterror", "Script Error: {0}", new Object[] { "Domain " + domain + " is not defined." });
		// Domain ids are stored in upper case.
		setDomain(object, attribute, domain.toUpperCase());
	}

	/**
	 * Unlinks the attribute (all the object's attributes when null) from its domain.
	 */
	public void clearMaxDomainLinks(String object, String attribute) throws SQLException
	{
		setDomain(object, attribute, null);
	}

	private void setDomain(String object, String attribute, String domain) throws SQLException
	{
		for (String table : new String[] { "maxattribute", "maxattributecfg" })
		{
			// A table the database lacks is skipped, so the same call works whether or not
			// MAXATTRIBUTECFG exists.
			if (!dc.getDatabaseInformation().hasTable(table))
				continue;
			// With a null attribute the update covers every attribute of the object, and only two
			// parameters are bound.
			PreparedStatement ps = dc.prepareStatement("update " + table + " set domainid = ? where objectname = ?"
					+ (attribute == null ? "" : " and attributename = ?"));
			try
			{
				ps.setString(1, domain);
				ps.setString(2, object.toUpperCase());
				if (attribute != null)
					ps.setString(3, attribute.toUpperCase());
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
	}

	/**
	 * Numbers the object's attributes 1..n again, in their order, after some were dropped.
	 */
	public void renumberMaxAttributes(String object, ArrayList<Integer> dropped) throws SQLException
	{
		if (dropped == null || dropped.isEmpty())
			return;
		// The order is read once, from MAXATTRIBUTE, and applied to both tables, so
		// MAXATTRIBUTECFG takes the same numbering. The dropped list only decides whether to
		// renumber.
		List<String> attrs = SQLUtility.listAllStrings(dc, "select attributename from maxattribute where objectname = ? order by attributeno", object);
		for (String table : new String[] { "maxattribute", "maxattributecfg" })
		{
			if (!dc.getDatabaseInformation().hasTable(table))
				continue;
			PreparedStatement ps = dc.prepareStatement("update " + table + " set attributeno = ? where objectname = ? and attributename = ?");
			try
			{
				// Numbering restarts at 1 for each table. Example: numbers 1, 2, 4, 7 become 1, 2,
				// 3, 4.
				int no = 1;
				for (String attr : attrs)
				{
					ps.setInt(1, no++);
					ps.setString(2, object);
					ps.setString(3, attr);
					ps.executeUpdate();
				}
			}
			finally
			{
				ps.close();
			}
		}
	}

	/**
	 * On a multitenant database the tenants' own attributes of the object follow the added ones:
	 * they are numbered after the last.
	 */
	public void renumberTenantMaxAttributes(String object, ArrayList<Integer> added) throws SQLException
	{
		// This does nothing unless the database is multitenant, something was added, and
		// MAXATTRIBUTE has the EXTENDED column.
		if (!dc.isMultitenancyEnabled() || added.isEmpty() || !dc.hasColumn("MAXATTRIBUTE", "EXTENDED"))
			return;
		// A null EXTENDED counts as a base attribute.
		Integer max = SQLUtility.selectFirstInteger(dc, "select max(attributeno) from maxattribute where objectname = ? and (extended = 0 or extended is null)",
				object);
		List<String> ext = SQLUtility.listAllStrings(dc, "select attributename from maxattribute where objectname = ? and extended = 1 order by attributeno", object);
		// Example: with base attributes up to 40, extended ones at 35 and 38 move to 41 and 42.
		// With no base attributes, numbering starts at 1.
		int no = max == null ? 0 : max.intValue();
		for (String attr : ext)
			SQLUtility.doSql(dc, "update maxattribute set attributeno = ? where objectname = ? and attributename = ?", ++no, object, attr);
	}

	/**
	 * The MAXTABLE row of the table (unique column and, where there is one, storage type); null
	 * when there is none.
	 */
	public AttributeStorage getMaxTableData(String table) throws SQLException
	{
		// STORAGETYPE is read only where the column exists, so the query also runs on schemas
		// without it.
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "tablename", "uniquecolumnname" });
		if (dc.hasColumn("MAXTABLE", "STORAGETYPE"))
			asd.addDefinition("storagetype", AttributeClass.Integer);
		return SQLUtility.selectFirst(dc, "select " + asd.getSelectColumns() + " from maxtable where tablename = ?", asd, table.toUpperCase());
	}

	public MTStorageType getStorageType(String table) throws SQLException
	{
		AttributeStorage as = getMaxTableData(table);
		// Null when the table has no MAXTABLE row or the schema has no STORAGETYPE column.
		return as == null || !as.hasAttribute("storagetype") ? null : MTStorageType.getMTStorageType(as.getInt("storagetype"));
	}

	public String getUniqueIDColumn(String table) throws SQLException
	{
		AttributeStorage as = getMaxTableData(table);
		return as == null ? null : as.getString("uniquecolumnname");
	}

	/**
	 * MAXVARS BASELANGUAGE.
	 */
	public String getBaseLanguageCode() throws SQLException
	{
		return selectFirstString("select varvalue from maxvars where varname = 'BASELANGUAGE'");
	}

	public boolean hasLocalizable() throws SQLException
	{
		return dc.hasColumn("MAXATTRIBUTE", "LOCALIZABLE");
	}

	public boolean hasRestricted() throws SQLException
	{
		return dc.hasColumn("MAXATTRIBUTE", "RESTRICTED");
	}

	public boolean isStringMaxType(String maxtype)
	{
		return DatabaseType.STRINGTYPES.contains(maxtype);
	}

	/**
	 * Types that hold no decimals.
	 */
	public boolean isZeroScaleMaxType(String maxtype)
	{
		// Any type that is neither decimal nor float, character and date types included, counts as
		// zero scale.
		return !DatabaseType.DECIMALTYPES.contains(maxtype) && !DatabaseType.FLOATTYPES.contains(maxtype);
	}

	/**
	 * The length every attribute of the type has; null for the types whose length the definition
	 * gives (character, decimal, encrypted).
	 */
	public Integer getStandardLength(String maxtype, Integer length)
	{
		String t = maxtype.toUpperCase();
		// Types whose length the definition gives return null before any fixed length is looked
		// at.
		if (DatabaseType.TAKESLENGTH.contains(t))
			return null;
		if (t.equals("YORN"))
			return 1;
		// BIGINT is tested before the integer types, so its 19 wins over their 12.
		if (t.equals("BIGINT"))
			return 19;
		if (DatabaseType.INTEGERTYPES.contains(t))
			return 12;
		if (DatabaseType.DATETIMETYPES.contains(t))
			return 10;
		if (DatabaseType.FLOATTYPES.contains(t))
			return 8;
		if (t.equals("CLOB") || t.equals("BLOB") || t.equals("LONGALN"))
			return 32000;
		// Any other type keeps the length passed in, which may be null.
		return length;
	}

	/**
	 * Why the attribute cannot be localized (only persistent character attributes can); null when
	 * it can.
	 */
	public MXException getWhyNotLocalizable(AttributeInformation attr)
	{
		// The attribute must be both persistent and of a character type.
		if (attr.getBoolean("persistent") && isStringMaxType(attr.getString("maxtype")))
			return null;
		return new MXExceptionWithDefault("scriptrun", "NotLocalizable", "Attribute {0} cannot be localized: only persistent character attributes can.",
				new Object[] { attr.getString("attribute") });
	}

	/**
	 * Attributes are not localized unless the script says so.
	 */
	public boolean getLocalizableDefault(AttributeInformation attr)
	{
		return false;
	}

	/**
	 * The type, length and scale a domain gives its attributes; null when the domain is not
	 * defined.
	 */
	public AttributeStorage getDomainMaxType(String domain) throws SQLException
	{
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "maxtype", "length", "scale" }, new AttributeClass[] {
				AttributeClass.String, AttributeClass.Integer, AttributeClass.Integer });
		// Only the first MAXDOMAIN row with the id is returned.
		return SQLUtility.selectFirst(dc, "select maxtype, length, scale from maxdomain where domainid = ?", asd, domain.toUpperCase());
	}

	/**
	 * Drops the indexes of the table that include the column.
	 */
	public void dropIndexesOnColumn(String table, String column, Script script) throws Exception
	{
		// DISTINCT lists each index once even when several key rows match. The exists clause keeps
		// only indexes of this table, matched by index name.
		for (String ix : SQLUtility.listAllStrings(dc, "select distinct ixname from maxsyskeys k where colname = ? and exists (select 1 from maxsysindexes where name = k.ixname and tbname = ?)",
				column.toUpperCase(), table.toUpperCase()))
		{
			// Each index is dropped by a statement of its own within the script.
			DropIndexStatement dis = new DropIndexStatement(script, null);
			dis.set("name", ix);
			dis.run();
		}
	}
}
