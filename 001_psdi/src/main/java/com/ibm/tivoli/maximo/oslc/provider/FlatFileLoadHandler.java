package com.ibm.tivoli.maximo.oslc.provider;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.iface.mic.MicService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Loads a file of records (comma separated, the first line naming the attributes) into an object
 * structure: each line is added or updated on its own, and the result of each line is answered in
 * the order of the file.
 */
public class FlatFileLoadHandler
{
	protected final String osName;

	public FlatFileLoadHandler(String osName)
	{
		this.osName = osName;
	}

	public JSONArray loadFlatData(byte[] data, OslcRequest request) throws MXException, RemoteException
	{
		// Comma delimits values and a double quote qualifies them.
		return load(readFlatRecords(data, ',', '"'), request);
	}

	/** The records of a flat file, its first line naming the attributes, its values split at the delimiter. */
	public List<JSONObject> readFlatRecords(byte[] data, char delimiter, char qualifier)
	{
		List<List<String>> rows = parse(new String(data, StandardCharsets.UTF_8), delimiter, qualifier);
		List<JSONObject> records = new ArrayList<JSONObject>();
		// Row 0 holds the attribute names. Values past the header are dropped, and attributes past
		// a short line are left out.
		for (int r = 1; r < rows.size(); r++)
		{
			JSONObject record = new JSONObject();
			for (int c = 0; c < rows.get(0).size() && c < rows.get(r).size(); c++)
			{
				// An empty value is left out rather than set empty. Names are trimmed and
				// lower-cased, values kept as read.
				if (!rows.get(r).get(c).isEmpty())
					record.put(rows.get(0).get(c).trim().toLowerCase(), rows.get(r).get(c));
			}
			records.add(record);
		}
		return records;
	}

	/** Writes each record in its own transaction; a record that fails answers its error. */
	protected JSONArray load(List<JSONObject> records, OslcRequest request) throws MXException, RemoteException
	{
		JSONArray results = new JSONArray();
		// A failing record does not stop the ones after it, so result i always answers record i.
		for (JSONObject record : records)
		{
			JSONObject result = new JSONObject();
			try
			{
				Long id = loadRecord(record, request.getUserInfo(), request, true);
				JSONObject meta = new JSONObject();
				meta.put("status", "200");
				// The structure may answer no unique id, and then none is given.
				if (id != null)
					meta.put("id", id);
				result.put("_responsemeta", meta);
			}
			catch (MXException e)
			{
				JSONObject error = new JSONObject();
				error.put("message", e.getMessage());
				error.put("reasonCode", e.getErrorGroup() + "#" + e.getErrorKey());
				result.put("Error", error);
			}
			results.add(result);
		}
		return results;
	}

	/**
	 * Writes one record through the structure in a transaction of its own, committed, or rolled back
	 * when commit is false or the record fails (its error is thrown). The unique id of the record.
	 */
	public Long loadRecord(JSONObject record, UserInfo userInfo, OslcRequest request, boolean commit) throws MXException, RemoteException
	{
		MXTransaction trans = MXServer.getMXServer().createMXTransaction();
		try
		{
			// "Sync" adds the record or updates the one with the same keys.
			Long id = ((MicService) MXServer.getMXServer().lookup("MIC")).processOSLCAsJSON(record, osName, "Sync", userInfo, trans, null, "leanjson", request);
			if (commit)
				trans.commit();
			else
				trans.rollback();
			return id;
		}
		catch (MXException e)
		{
			// Rolled back before rethrowing, so a failed record leaves nothing in its transaction.
			trans.rollback();
			throw e;
		}
	}

	/** The lines of the text, each split into its values; a qualified value may hold delimiters, doubled qualifiers and line ends. */
	private static List<List<String>> parse(String text, char delimiter, char qualifier)
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (quoted)
			{
				// A doubled qualifier inside quotes gives one: "a""b" reads as a"b.
				if (ch == qualifier && i + 1 < text.length() && text.charAt(i + 1) == qualifier)
					value.append(text.charAt(++i));
				else if (ch == qualifier)
					quoted = false;
				else
					value.append(ch);
			}
			else if (ch == qualifier)
				quoted = true;
			else if (ch == delimiter)
			{
				row.add(value.toString());
				value.setLength(0);
			}
			else if (ch == '\n' || ch == '\r')
			{
				// "\r\n" counts as one line end, as does a lone "\r".
				if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
					i++;
				row.add(value.toString());
				value.setLength(0);
				// A blank line is skipped; a line of only delimiters is kept as empty values.
				if (!(row.size() == 1 && row.get(0).isEmpty()))
					rows.add(row);
				row = new ArrayList<String>();
			}
			else
				value.append(ch);
		}
		// The last line counts even without a line end.
		row.add(value.toString());
		if (!(row.size() == 1 && row.get(0).isEmpty()))
			rows.add(row);
		return rows;
	}
}
