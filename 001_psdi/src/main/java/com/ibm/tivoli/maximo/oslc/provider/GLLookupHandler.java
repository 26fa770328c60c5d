package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The list of values of a GL account attribute, segment by segment: the GL components of the
 * first segment, or of the segment after those the account value already fills (segments are
 * separated by the GLCONFIGURE delimiter; an unfilled segment is all "?").
 */
public class GLLookupHandler
{
	private MboSetRemote glComponents;
	private OslcRequest oslcRequest;

	public GLLookupHandler(MboSetRemote glComponents, OslcRequest oslcRequest)
	{
		this.glComponents = glComponents;
		this.oslcRequest = oslcRequest;
	}

	public MboSetRemote lookupSegment() throws MXException, RemoteException
	{
		return segment(1);
	}

	public MboSetRemote lookupSegment(String glValue) throws MXException, RemoteException
	{
		if (glValue == null || glValue.length() == 0)
			return segment(1);
		// Any character but letters, digits and "?" separates segments. "6000-200-???" gives 6000,
		// 200 and ???, so 2 are filled and segment 3 is listed.
		String[] parts = glValue.split("[^A-Za-z0-9?]");
		int filled = 0;
		for (String part : parts)
		{
			if (part.length() == 0 || part.matches("\\?+"))
				break;
			filled++;
		}
		return segment(filled + 1);
	}

	private MboSetRemote segment(int order) throws MXException, RemoteException
	{
		// The same set is requeried and returned on every call, so callers share it.
		glComponents.setQbe("glorder", "=" + order);
		glComponents.reset();
		return glComponents;
	}
}
