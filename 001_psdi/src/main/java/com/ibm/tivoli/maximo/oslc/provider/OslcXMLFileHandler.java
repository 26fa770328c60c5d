package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;

/**
 * Writes records of an object structure as XML: a root element named after the structure with one
 * element a record (named after its object) holding an element for each attribute of the
 * structure's primary object (or those oslc.select names) with its value in the integration
 * format.
 */
public class OslcXMLFileHandler
{
	private MboRemote mbo;
	private MboSetRemote mboSet;

	public OslcXMLFileHandler(MboRemote mbo, MboSetRemote mboSet)
	{
		this.mbo = mbo;
		this.mboSet = mboSet;
	}

	public OslcResourceResponse handleRequest(String osName, OslcRequest request) throws MXException, RemoteException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
		MosDetailInfo primary = mosInfo.getPrimaryMosDetailInfo();
		String select = request.getQueryParam("oslc.select");
		// The root is named after the structure, as "MXASSETSet".
		Element root = new Element(osName.toUpperCase() + "Set");
		// A null set means the one record (mbo) is written. Otherwise the set is walked from its
		// first record.
		if (mboSet == null)
			root.addContent(record(mbo, primary, select));
		else
		{
			for (MboRemote m = mboSet.moveFirst(); m != null; m = mboSet.moveNext())
				root.addContent(record(m, primary, select));
		}
		return new OslcResourceResponse(XMLUtils.convertDocumentToBytes(new Document(root)), "application/xml", null);
	}

	private static Element record(MboRemote m, MosDetailInfo mdi, String select) throws MXException, RemoteException
	{
		Element rec = new Element(mdi.getObjectName());
		for (Iterator<String> it = mdi.getColumns().keySet().iterator(); it.hasNext();)
		{
			String col = it.next();
			// oslc.select is read as a comma list. It is upper-cased, its spaces are dropped and
			// it is wrapped in commas, so "assetnum, siteid" becomes ",ASSETNUM,SITEID," and
			// ASSETNUM can't match ASSETNUMX. A select of "*" or none keeps every column.
			if (select != null && !select.trim().equals("*") && !("," + select.toUpperCase().replace(" ", "") + ",").contains("," + col + ","))
				continue;
			MboValueInfo mvi = mdi.getColumns().get(col).getMboValueInfo();
			// Non-persistent attributes and null values get no element at all, so a null value
			// looks the same as an unselected column.
			if (!mvi.isPersistent() || m.isNull(col))
				continue;
			Element e = new Element(col);
			e.setText(ConversionUtil.getMboValueAsXMLValue(col, m, mvi.getTypeAsInt()));
			rec.addContent(e);
		}
		return rec;
	}
}
