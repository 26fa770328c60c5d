/*
 * Reads every base-table row into a map from its id (the key columns plus the key) to its parent
 * key, then empties the ancestor table. For each record it walks up the parent chain, inserting
 * one row per step with the step count as hierarchylevels. The parents met along the way are
 * collected; when a flag column is named, the flag is cleared on every row and then set on those
 * parents.
 */
package com.ibm.tivoli.maximo.integrity.repair;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.Repair;
import com.ibm.tivoli.maximo.integrity.ReportCollector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import psdi.mbo.MaxSequence;

/**
 * Rebuilds a hierarchy's ancestor table from its base table: every record gets one row for
 * itself (level 0) and one for each record above it, up the parent chain; the has-children flag
 * is set on the records that are someone's parent.
 */
public class RefillAncestorTable implements Repair
{
	private DatabaseInformation di;
	private Connection con;
	private String baseTable;
	private String ancTable;
	private String key;
	private String parent;
	private String hasChildrenFlag;
	private String[] keyCol;

	public RefillAncestorTable(ReportCollector rc, DatabaseInformation di, Connection con, String baseTable, String ancTable, String key,
			String parent, String hasChildrenFlag, String... keyCol)
	{
		this.di = di;
		this.con = con;
		this.baseTable = baseTable;
		this.ancTable = ancTable;
		this.key = key;
		this.parent = parent;
		this.hasChildrenFlag = hasChildrenFlag;
		this.keyCol = keyCol;
	}

	public void doRepair() throws Exception
	{
		// the records, by their scope (the key columns) and key
		HashMap<List<String>, String> parents = new HashMap<List<String>, String>();
		HashSet<List<String>> haveChildren = new HashSet<List<String>>();
		StringBuilder cols = new StringBuilder();
		for (String k : keyCol)
			cols.append(k).append(", ");
		Statement s = con.createStatement();
		try
		{
			ResultSet rs = s.executeQuery("select " + cols + key + ", " + parent + " from " + baseTable);
			while (rs.next())
			{
				List<String> id = new ArrayList<String>();
				// The key columns come first, then the key, with the parent at position
				// keyCol.length + 2; for example, with keyCol {orgid, siteid} the id is [orgid,
				// siteid, key].
				for (int i = 1; i <= keyCol.length + 1; i++)
					id.add(rs.getString(i));
				parents.put(id, rs.getString(keyCol.length + 2));
			}
		}
		finally
		{
			s.close();
		}
		// Every row is deleted before the refill, so afterwards the table holds only what this run
		// inserts.
		SQLUtility.doSql(con, "delete from " + ancTable);
		String uid = SQLUtility.selectFirstString(con, "select uniquecolumnname from maxtable where tablename = ?", ancTable.toUpperCase());
		// The unique id column is filled only when MAXTABLE names one and the table actually has
		// it; otherwise the insert leaves it out.
		if (uid != null && !di.hasTableColumn(ancTable, uid))
			uid = null;
		StringBuilder ins = new StringBuilder("insert into " + ancTable + " (" + cols + key + ", ancestor, hierarchylevels");
		ins.append(uid == null ? ") values (" : ", " + uid + ") values (");
		// keyCol.length + 3 placeholders cover the key columns, the key, the ancestor and the
		// level, with one more added for the unique id; the trailing ", " is then cut off.
		for (int i = 0; i < keyCol.length + 3; i++)
			ins.append("?, ");
		ins.append(uid == null ? "" : "?, ");
		ins.setLength(ins.length() - 2);
		ins.append(")");
		PreparedStatement ps = con.prepareStatement(ins.toString());
		try
		{
			for (List<String> id : parents.keySet())
			{
				List<String> cur = id;
				HashSet<List<String>> seen = new HashSet<List<String>>();
				// The walk stops when the current id has no base row, has been seen before (a
				// cycle), or has a null parent. For example, C under B under A gives the rows (C,
				// C, 0), (C, B, 1) and (C, A, 2).
				for (int level = 0; cur != null && parents.containsKey(cur) && seen.add(cur); level++)
				{
					for (int i = 0; i < keyCol.length; i++)
						ps.setString(i + 1, id.get(i));
					ps.setString(keyCol.length + 1, id.get(keyCol.length));
					ps.setString(keyCol.length + 2, cur.get(keyCol.length));
					ps.setInt(keyCol.length + 3, level);
					if (uid != null)
						ps.setLong(keyCol.length + 4, MaxSequence.generateKey(con, ancTable, uid));
					ps.executeUpdate();
					String p = parents.get(cur);
					if (p == null)
						break;
					// The parent is looked up in the same scope as the child; only the key part
					// changes.
					List<String> up = new ArrayList<String>(cur.subList(0, keyCol.length));
					up.add(p);
					// A parent is marked even when it has no base row; its update then matches
					// nothing.
					haveChildren.add(up);
					cur = up;
				}
			}
		}
		finally
		{
			ps.close();
		}
		if (hasChildrenFlag != null)
			updateHasChildren(haveChildren);
	}

	private void updateHasChildren(HashSet<List<String>> haveChildren) throws Exception
	{
		StringBuilder where = new StringBuilder(" where " + key + " = ?");
		for (String k : keyCol)
			where.append(" and ").append(k).append(" = ?");
		// Every flag is cleared first, so a record that no longer has children ends up at 0.
		SQLUtility.doSql(con, "update " + baseTable + " set " + hasChildrenFlag + " = 0");
		PreparedStatement ps = con.prepareStatement("update " + baseTable + " set " + hasChildrenFlag + " = 1" + where);
		try
		{
			for (List<String> id : haveChildren)
			{
				// Parameters follow the order of the where clause: the key first, then the key
				// columns.
				ps.setString(1, id.get(keyCol.length));
				for (int i = 0; i < keyCol.length; i++)
					ps.setString(i + 2, id.get(i));
				ps.executeUpdate();
			}
		}
		finally
		{
			ps.close();
		}
	}
}
