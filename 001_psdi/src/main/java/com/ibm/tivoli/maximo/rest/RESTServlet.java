/*
 * Turns each HTTP request into a ResourceRequest, runs it through a handler and writes the
 * handler's answer back. service splits the path, finds the handler class for the first segment,
 * reuses or creates the RESTSession kept in the HTTP session, and logs in when that session holds
 * no connected MXSession. It then hands the remaining segments, parameters and headers to a new
 * handler instance. A 304 status or the response bytes go to the client, and anything thrown
 * inside service goes to the error handler.
 */
package com.ibm.tivoli.maximo.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.tivoli.maximo.oslc.provider.OslcErrorHandler;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.websession.WebAppSessionProvider;

/**
 * The older REST API: /maxrest/rest/TYPE/NAME[/ID/...]. The handler of a type is the class of the
 * property mxe.rest.handler.TYPE (mbo: business objects); the user logs in with a MAXAUTH header
 * (base64 "user:password") or _lid/_lpwd and keeps the session; the format comes from _format, or
 * the Accept header, else the resource's default. A POST or PUT carries the attributes as form
 * parameters.
 */
public class RESTServlet extends HttpServlet
{
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			String path = request.getPathInfo();
			List<String> tokens = new ArrayList<String>();
			// Empty segments from leading, trailing or doubled slashes are dropped, so
			// "/mbo//asset/" gives ["mbo", "asset"]. A null path info gives no segments.
			for (String t : (path == null ? "" : path).split("/"))
			{
				if (t.length() > 0)
					tokens.add(t);
			}
			// Both a type and a name are needed, so "/mbo" alone fails here, before any login is
			// tried.
			if (tokens.size() < 2)
				throw new MXApplicationException("rest", "invalidresource", new String[] { String.valueOf(path) });
			// The type is lowercased so that the property key matches whatever case the client
			// used.
			String type = tokens.get(0).toLowerCase();
			String handlerClass = RESTUtil.getProperty("mxe.rest.handler." + type);
			if (handlerClass == null || handlerClass.trim().isEmpty())
				throw new MXApplicationException("rest", "unsupportedresourcetype", new String[] { type });

			// Login comes after the handler check, so an unsupported type is rejected without
			// reading any credentials.
			RESTSession session = restSession(request);
			MXSession mxSession = login(request, session);

			Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
			for (String name : Collections.list(request.getHeaderNames()))
				headers.put(name, Collections.list(request.getHeaders(name)));
			Map<String, String[]> params = new LinkedHashMap<String, String[]>(request.getParameterMap());
			// The handler sees the path without its type: for "/mbo/asset/12" it gets ["asset",
			// "12"].
			ResourceRequest req = new ResourceRequest(type, new ArrayList<String>(tokens.subList(1, tokens.size())), params, new HttpHeaders(headers), session,
					request.getMethod(), format(request), request.getRequestURL().toString());
			req.setClientAddr(request.getRemoteAddr());
			req.setClientHost(request.getRemoteHost());

			ResourceRequestHandler handler;
			try
			{
				// Each request gets a new handler built through its no-argument constructor. Any
				// reflection failure becomes a system error.
				handler = (ResourceRequestHandler) Class.forName(handlerClass.trim()).getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e)
			{
				throw new MXSystemException("system", "noclass", e);
			}
			handler.setHandlerName(type);
			handler.setRoot(true);
			handler.setMXSession(mxSession, mxSession.getUserInfo());
			ResourceResponse resp = handler.handleRequest(req);
			// A not-modified answer sends only the status, with no ETag, content type or body.
			if (resp.isNotModified())
			{
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			if (resp.getETag() != null)
				response.setHeader("ETag", resp.getETag());
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(resp.getMimeType());
			// When there is no data, only the status, ETag and content type are sent.
			if (resp.getResourceData() != null)
			{
				try (OutputStream out = response.getOutputStream())
				{
					out.write(resp.getResourceData());
				}
			}
		}
		catch (Throwable t)
		{
			// Any Throwable, including a failed login or a bad parameter, is written out by the
			// OSLC error handler and does not reach the container.
			new OslcErrorHandler(null).handleError(t, request, response);
		}
	}

	private static RESTSession restSession(HttpServletRequest request)
	{
		// getSession(true) creates the HTTP session when there is none, so REST state carries
		// across requests only while the client returns the session cookie.
		HttpSession http = request.getSession(true);
		RESTSession session = (RESTSession) http.getAttribute(RestConstants.REST_SESSION);
		if (session == null)
		{
			session = new RESTSession();
			http.setAttribute(RestConstants.REST_SESSION, session);
		}
		return session;
	}

	/**
	 * The session's logged in user, else a login with the MAXAUTH header or _lid/_lpwd.
	 */
	private static MXSession login(HttpServletRequest request, RESTSession session) throws MXException, java.rmi.RemoteException
	{
		// An existing connected session wins, and credentials sent with later requests are ignored
		// while it stays connected.
		if (session.getMXSession() != null && session.getMXSession().isConnected())
			return session.getMXSession();
		String user = request.getParameter("_lid");
		String password = request.getParameter("_lpwd");
		String maxAuth = request.getHeader("maxauth");
		if (maxAuth != null)
		{
			// MAXAUTH overrides _lid/_lpwd. The limit of 2 keeps colons in the password, so
			// "u:a:b" gives user "u" and password "a:b". A header with no colon leaves the
			// password null, and the login fails.
			String[] pair = new String(Base64.getDecoder().decode(maxAuth.trim()), StandardCharsets.UTF_8).split(":", 2);
			user = pair[0];
			password = pair.length > 1 ? pair[1] : null;
		}
		if (user == null || password == null)
			throw new MXApplicationException("access", "invaliduser");
		MXSession mxSession = WebAppSessionProvider.getNewWebAppSession();
		mxSession.setUserName(user);
		mxSession.setPassword(password);
		mxSession.setClientAddr(request.getRemoteAddr());
		mxSession.connect();
		// The session is stored only after connect returns, so a failed login leaves nothing
		// behind.
		session.setMXSession(mxSession);
		return mxSession;
	}

	private static String format(HttpServletRequest request)
	{
		// _format wins over Accept. Because json is tested before xml, an Accept that names both
		// gives "json", and one that names neither gives "default".
		String format = request.getParameter("_format");
		if (format != null)
			return format.toLowerCase();
		String accept = request.getHeader("accept");
		if (accept != null && accept.contains("json"))
			return "json";
		if (accept != null && accept.contains("xml"))
			return "xml";
		return "default";
	}
}
