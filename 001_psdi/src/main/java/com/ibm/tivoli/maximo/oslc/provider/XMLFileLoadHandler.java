package com.ibm.tivoli.maximo.oslc.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Loads an XML file of records into an object structure: each element under the root is a record,
 * and each of its elements an attribute and its value.
 */
public class XMLFileLoadHandler extends FlatFileLoadHandler
{
	public XMLFileLoadHandler(String osName)
	{
		super(osName);
	}

	public JSONArray loadData(byte[] data, OslcRequest request) throws MXException, RemoteException
	{
		return load(readXMLRecords(data), request);
	}

	/** The records of an XML file: each child of its root a record, their leaf elements its attributes. */
	public List<JSONObject> readXMLRecords(byte[] data) throws MXException
	{
		Element root;
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Any DTD or external entity the document names is read as empty, so the parser never
			// fetches it.
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			root = builder.build(new ByteArrayInputStream(data)).getRootElement();
		}
		catch (JDOMException | IOException e)
		{
			// Parse and read errors both become the "invalidxml" error, carrying the parser's
			// message.
			throw new MXApplicationException("oslc", "invalidxml", new String[] { e.getMessage() }, e);
		}
		List<JSONObject> records = new ArrayList<JSONObject>();
		for (Object r : root.getChildren())
		{
			JSONObject record = new JSONObject();
			for (Object a : ((Element) r).getChildren())
			{
				Element attribute = (Element) a;
				// Only leaf elements with non-blank text become attributes, so an empty element
				// leaves the attribute unset rather than clearing it. A repeated element keeps its
				// last value.
				if (attribute.getChildren().isEmpty() && !attribute.getTextTrim().isEmpty())
					record.put(attribute.getName().toLowerCase(), attribute.getTextTrim());
			}
			// A child with no usable attributes is still added, as an empty record.
			records.add(record);
		}
		return records;
	}
}
