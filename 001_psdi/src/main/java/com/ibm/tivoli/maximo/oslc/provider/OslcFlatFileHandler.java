/*
 * Builds the CSV body of a response for a single record or for a whole set, as UTF-8 text/csv.
 * columns picks the attributes, handleRequest writes the header line, and line writes each record
 * using the same column list, so the fields of every line match the header. quote is applied to
 * each header and value.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;

/**
 * Writes records as CSV: one header line (the selected attributes, or their titles with
 * titleasheader=1, followed by the attribute name unless appendattrname=0), then one line for the
 * record or for each record of the set. Values in the user's format; a value with a comma, quote
 * or line break is quoted.
 */
public class OslcFlatFileHandler
{
	private MboRemote mbo;
	private MboSetRemote mboSet;

	public OslcFlatFileHandler(MboRemote mbo, MboSetRemote mboSet)
	{
		this.mbo = mbo;
		this.mboSet = mboSet;
	}

	public OslcResourceResponse handleRequest(String osName, OslcRequest request) throws MXException, RemoteException
	{
		// A single record takes its column metadata from its own set.
		MboSetRemote set = mboSet != null ? mboSet : mbo.getThisMboSet();
		List<MboValueInfo> cols = columns(set, request);
		boolean titles = request.getBooleanQueryParam("titleasheader", false);
		boolean appendName = request.getBooleanQueryParam("appendattrname", true);
		StringBuilder csv = new StringBuilder();
		for (int i = 0; i < cols.size(); i++)
		{
			MboValueInfo mvi = cols.get(i);
			String head = mvi.getAttributeName();
			// With a title "Description" on attribute DESCRIPTION, the header is "Description
			// (DESCRIPTION)", or just "Description" when appendattrname=0. An attribute without a
			// title keeps its name.
			if (titles && mvi.getTitle() != null)
				head = appendName ? mvi.getTitle() + " (" + mvi.getAttributeName() + ")" : mvi.getTitle();
			csv.append(i > 0 ? "," : "").append(quote(head));
		}
		// Lines end in CRLF.
		csv.append("\r\n");
		if (mboSet == null)
			line(csv, mbo, cols);
		else
		{
			// Walks the whole set from the first record, with no paging.
			for (MboRemote m = mboSet.moveFirst(); m != null; m = mboSet.moveNext())
				line(csv, m, cols);
		}
		return new OslcResourceResponse(csv.toString().getBytes(StandardCharsets.UTF_8), "text/csv", null);
	}

	private static void line(StringBuilder csv, MboRemote m, List<MboValueInfo> cols) throws MXException, RemoteException
	{
		for (int i = 0; i < cols.size(); i++)
			csv.append(i > 0 ? "," : "").append(quote(m.isNull(cols.get(i).getAttributeName()) ? "" : m.getString(cols.get(i).getAttributeName())));
		csv.append("\r\n");
	}

	private static List<MboValueInfo> columns(MboSetRemote set, OslcRequest request) throws MXException, RemoteException
	{
		List<MboValueInfo> cols = new ArrayList<MboValueInfo>();
		String select = request.getQueryParam("oslc.select");
		// A missing select or "*" means every persistent attribute, in the set's attribute order.
		if (select != null && !select.trim().equals("*"))
		{
			Map<String, OslcResourceProperty> props = OslcUtils.parseSelect(select);
			for (OslcResourceProperty prop : props.values())
			{
				String name = prop.getIdentifier();
				// A namespace prefix is stripped, so "spi:description" becomes DESCRIPTION. Names
				// the set does not know are skipped silently.
				name = name.indexOf(':') >= 0 ? name.substring(name.indexOf(':') + 1) : name;
				MboValueInfo mvi = set.getMboSetInfo().getMboValueInfo(name.toUpperCase());
				if (mvi != null)
					cols.add(mvi);
			}
		}
		else
		{
			for (Iterator<MboValueInfo> it = set.getMboSetInfo().getAttributes(); it.hasNext();)
			{
				MboValueInfo mvi = it.next();
				if (mvi.isPersistent())
					cols.add(mvi);
			}
		}
		return cols;
	}

	private static String quote(String value)
	{
		// Only a value with a comma, quote, CR or LF is quoted, and its quotes are doubled, so a"b
		// becomes "a""b".
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
			return value;
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
