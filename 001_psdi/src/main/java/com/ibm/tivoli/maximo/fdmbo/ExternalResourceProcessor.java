/*
 * Builds the resource URL by putting each ":name" place's upper-cased record attribute,
 * URL-encoded as UTF-8, in its place, fetches that URL over HTTP asking for JSON, and parses the
 * bytes. When the resource has an object path and the document is an object, the records come from
 * that path. A positive page size then cuts one page from a JSON array.
 */
package com.ibm.tivoli.maximo.fdmbo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Fetches an external JSON resource for a record: its URL with the record's values in the
 * ":attribute" places, then the records at the resource's object path (JSONPathEvaluator), a page
 * of them when asked.
 */
public class ExternalResourceProcessor
{
	/**
	 * A place is a colon, then a letter or underscore, then letters, digits, underscores or dots,
	 * e.g. ":siteid" or ":asset.num".
	 */
	private static final Pattern PLACE = Pattern.compile(":([A-Za-z_][A-Za-z0-9_.]*)");

	private JSONResourceInfo info;
	private MboRemote mbo;

	public ExternalResourceProcessor(JSONResourceInfo info, MboRemote mbo)
	{
		this.info = info;
		this.mbo = mbo;
	}

	public JSONArtifact processResource() throws MXException, RemoteException
	{
		// A page size of -1 turns paging off, so the whole record set comes back.
		return processResource(-1, 1);
	}

	/**
	 * The records of page pageNum (from 1) of pageSize records (all when pageSize is not positive).
	 */
	public JSONArtifact processResource(int pageSize, int pageNum) throws MXException, RemoteException
	{
		JSONArtifact doc = OslcUtils.bytesToJSON(fetch(url()));
		JSONArtifact records = doc;
		if (info.getObjectPath() != null && doc instanceof JSONObject)
			records = JSONPathEvaluator.parseObjectPath((JSONObject) doc, info.getObjectPath(), -1);
		if (pageSize > 0 && records instanceof JSONArray)
		{
			JSONArray all = (JSONArray) records;
			JSONArray page = new JSONArray();
			// Page numbers below 1 count as 1; e.g. pageSize 10 and pageNum 3 give start 20 and
			// items 20 to 29, fewer or none when the array is shorter.
			int start = (Math.max(pageNum, 1) - 1) * pageSize;
			for (int i = start; i < all.size() && i < start + pageSize; i++)
				page.add(all.get(i));
			return page;
		}
		return records;
	}

	private String url() throws MXException, RemoteException
	{
		Matcher m = PLACE.matcher(info.getUrl());
		StringBuffer url = new StringBuffer();
		while (m.find())
		{
			String value = mbo == null ? "" : mbo.getString(m.group(1).toUpperCase());
			// quoteReplacement stops a $ or backslash in the value from being read as a group
			// reference.
			m.appendReplacement(url, Matcher.quoteReplacement(URLEncoder.encode(value, StandardCharsets.UTF_8)));
		}
		m.appendTail(url);
		return url.toString();
	}

	private static byte[] fetch(String url) throws MXException
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestProperty("Accept", "application/json");
			try (InputStream in = con.getInputStream())
			{
				return XMLUtils.readBinaryData(in);
			}
		}
		catch (IOException e)
		{
			// Any I/O failure, an HTTP error status included, becomes an MXApplicationException
			// naming the URL.
			throw new MXApplicationException("fdmbo", "extresfetchfailed", new String[] { url }, e);
		}
	}
}
