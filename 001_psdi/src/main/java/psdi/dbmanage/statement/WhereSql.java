package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

/**
 * Builds the text of a where clause: column = value conditions joined by and (the values are
 * marks that SQLUtility binds as parameters).
 */
public class WhereSql
{
	private String prefix;
	private StringBuilder conditions = new StringBuilder();

	public WhereSql()
	{
		this("");
	}

	/**
	 * The prefix (such as " where ") is put in front of the conditions.
	 */
	public WhereSql(String prefix)
	{
		this.prefix = prefix;
	}

	public void addColumnStringValue(String column, String value)
	{
		// The first condition gets no " and "; each later one is joined to those before it.
		if (conditions.length() > 0)
			conditions.append(" and ");
		// A null value becomes "is null", since "= null" matches no row in SQL.
		conditions.append(column).append(value == null ? " is null" : " = " + SQLUtility.bind(value));
	}

	public String generateWhereSql()
	{
		return prefix + conditions;
	}
}
