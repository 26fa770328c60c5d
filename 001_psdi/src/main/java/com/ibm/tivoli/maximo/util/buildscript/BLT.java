package com.ibm.tivoli.maximo.util.buildscript;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.mbo.MaxSequence;

/**
 * Bulk loads a CSV file (as GenInsertDbc -b writes it) into a table: a header of lines up to the
 * first empty one, the first naming the table; then a line naming the columns, then one line per
 * row. A field may be quoted with " (a doubled "" inside is one "); an empty field is null. The
 * table's unique id column (MAXTABLE) gets new values from its sequence.
 */
public class BLT
{
	private String inputDir;
	private String fileName;
	private Connection con;

	public void setInputDir(String inputDir)
	{
		this.inputDir = inputDir;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void setConnection(DatabaseConnection con)
	{
		this.con = con;
	}

	/**
	 * Loads the file; the number of rows inserted.
	 */
	public int execute() throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(inputDir, fileName)), "UTF-8"));
		int rows = 0;
		try
		{
			// The first line names the table. The loop then skips the rest of the header, up to
			// and including the first empty line.
			String table = in.readLine().trim();
			for (String line = table; line != null && line.trim().length() > 0;)
				line = in.readLine();
			List<String> columns = parse(in.readLine());
			AttributeStorageDefinition asd = AttributeStorageDefinition.getTableASD(con, table);
			String uid = SQLUtility.selectFirstString(con, "select uniquecolumnname from maxtable where tablename = ?", table.toUpperCase());
			// Ids are made only when the table has a unique id column that is one of its
			// attributes and the file does not give it. A file column matches that id only when it
			// is written in lower case.
			boolean newIds = uid != null && asd.hasAttribute(uid) && !columns.contains(uid.toLowerCase());
			if (newIds)
				columns.add(uid.toLowerCase());
			StringBuilder sql = new StringBuilder("insert into " + table.toLowerCase() + " (" + String.join(", ", columns) + ") values (");
			for (int i = 0; i < columns.size(); i++)
				sql.append(i == 0 ? "?" : ", ?");
			PreparedStatement ps = con.prepareStatement(sql.append(")").toString());
			try
			{
				for (String line; (line = in.readLine()) != null;)
				{
					if (line.trim().length() == 0)
						continue;
					List<String> values = parse(line);
					for (int i = 0; i < columns.size(); i++)
					{
						// A short line leaves its missing fields null, and fields beyond the
						// columns are ignored. The id column gets null here and is set just after.
						String v = i < values.size() ? values.get(i) : null;
						ps.setObject(i + 1, v == null ? null : asd.getStorageClass(columns.get(i)).convert(v));
					}
					if (newIds)
						ps.setLong(columns.size(), MaxSequence.generateKey(con, table, uid));
					ps.executeUpdate();
					rows++;
				}
			}
			finally
			{
				ps.close();
			}
		}
		finally
		{
			in.close();
		}
		// The commit comes once, after the last row and after the file is closed.
		con.commit();
		return rows;
	}

	/**
	 * Splits a line at commas outside quotes. An unquoted empty field is null, and a quoted one,
	 * even "", is empty text. Every field is trimmed, quoted ones too. Example: a,"b,""c""",,""
	 * gives a, then b,"c", then null, then empty text.
	 */
	private static List<String> parse(String line)
	{
		List<String> fields = new ArrayList<String>();
		StringBuilder f = new StringBuilder();
		boolean quoted = false, wasQuoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (quoted)
			{
				// A doubled quote inside quotes adds one " and skips the second.
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"')
					f.append(line.charAt(++i));
				else if (c == '"')
					quoted = false;
				else
					f.append(c);
			}
			else if (c == '"')
				quoted = wasQuoted = true;
			else if (c == ',')
			{
				fields.add(f.length() == 0 && !wasQuoted ? null : f.toString().trim());
				f.setLength(0);
				// Whether a field was quoted holds for that field only.
				wasQuoted = false;
			}
			else
				f.append(c);
		}
		fields.add(f.length() == 0 && !wasQuoted ? null : f.toString().trim());
		return fields;
	}
}
