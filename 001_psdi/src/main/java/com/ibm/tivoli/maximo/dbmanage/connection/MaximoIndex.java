package com.ibm.tivoli.maximo.dbmanage.connection;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.util.Arrays;
import java.util.List;

/**
 * Queries on the index metadata (MAXSYSINDEXES and its key columns in MAXSYSKEYS).
 */
public class MaximoIndex
{
	/** The columns the index queries select. */
	public static final AttributeStorageDefinition MSI_Store = new AttributeStorageDefinition(new String[] { "name", "uniquerule",
			"clusterrule", "required", "textsearch" }, new AttributeClass[] { AttributeClass.String, AttributeClass.String,
			AttributeClass.Boolean, AttributeClass.Boolean, AttributeClass.Boolean });

	/**
	 * A query for the indexes of the table whose keys are exactly the columns; with inOrder the
	 * columns must also be in that key order.
	 */
	public static String findIndexQuery(String table, boolean inOrder, List<String> columns)
	{
		// Table and column names are bound upper-cased. The text holds value marks, so it has to
		// run through SQLUtility.
		StringBuilder sb = new StringBuilder(select(table));
		for (int i = 0; i < columns.size(); i++)
		{
			sb.append(" and exists (select 1 from maxsyskeys where ixname = i.name and colname = ").append(SQLUtility.bind(columns.get(i).toUpperCase()));
			if (inOrder)
				sb.append(" and colseq = ").append(i + 1);
			sb.append(")");
		}
		// The count rules out indexes with extra keys. For example, columns A and B match keys {A,
		// B} but not {A, B, C}; an empty list matches only indexes with no keys.
		sb.append(" and ").append(columns.size()).append(" = (select count(*) from maxsyskeys where ixname = i.name)");
		return sb.toString();
	}

	/**
	 * A query for the indexes of the table that meet the condition and whose keys are exactly
	 * the columns, in any order.
	 */
	public static String findIndexQuery(String table, String condition, String[] columns)
	{
		// The first " where " is always the select's own, since bound values hold no spaces. The
		// condition is used as replacement text, so a $ or backslash in it is read specially.
		return findIndexQuery(table, false, Arrays.asList(columns)).replaceFirst(" where ", " where " + condition + " and ");
	}

	private static String select(String table)
	{
		return "select " + MSI_Store.getSelectColumns() + " from maxsysindexes i where tbname = " + SQLUtility.bind(table.toUpperCase());
	}
}
