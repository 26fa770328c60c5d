package com.ibm.tivoli.maximo.oslc.provider;

import java.io.IOException;
import java.util.List;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The UI label texts of an application (route bauitext, served without login):
 * GET /oslc/bauitext/APP[/PROPERTY[/ID]] answers the texts of the app, of one of its properties or
 * one text, in the language of _lang (else the base language), from OslcUITextProvider.
 */
public class UITextRouteHandler extends AbstractRouteHandler
{
	@Override
	public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, IOException
	{
		List<String> path = request.getResourcePath();
		// The path must hold the route and an app. The route alone is refused, and the route's
		// token is named in the message.
		if (path.size() < 2)
			throw new MXApplicationException("oslc", "invaliduricontext", new String[] { path.get(0) });
		OslcUITextProvider provider = new OslcUITextProvider(request, request.getQueryParam("_lang"));
		// A property or id that is left out is passed as null. For example, bauitext/APP answers
		// every text of the app.
		return okJSONResponse(provider.getLabelBytes(path.get(1), path.size() > 2 ? path.get(2) : null, path.size() > 3 ? path.get(3) : null));
	}
}
