package com.ibm.tivoli.maximo.rest;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;

/**
 * A REST request: its headers, query parameters and HTTP method, the formats of its body and of
 * its response (from the Content-Type and Accept headers), and the REST session bound to its HTTP
 * session. Subclasses name the MIME type maps, the default format and the session binding name.
 */
public abstract class BaseResourceRequest implements Serializable, RestConstants
{
	/**
	 * transient: after deserialization there is no servlet request, so the session getters use
	 * restSession instead.
	 */
	protected transient HttpServletRequest request = null;
	protected Map<String, String[]> queryParams = null;
	protected HttpHeaders headerParams = null;
	protected Map<String, Object> requestMIMETypePropertyMap = null;
	protected String requestFormat = null;
	protected String responseFormat = null;
	protected String requestMIMEType = null;
	protected String httpMethod = null;
	private String clientAddr = null;
	private String clientHost = null;
	private transient RESTSession restSession = null;

	public BaseResourceRequest(Map<String, List<String>> headers, Map<String, String[]> queryParams, String httpMethod, String clientAddr, String clientHost) throws MXException
	{
		this.headerParams = new HttpHeaders(headers);
		// The map is copied, so later changes to the caller's map do not reach this request.
		// LinkedHashMap keeps the caller's order.
		this.queryParams = queryParams == null ? new HashMap<String, String[]>() : new LinkedHashMap<String, String[]>(queryParams);
		// Uppercased so the isX checks match any case; with no method the request counts as GET.
		this.httpMethod = httpMethod == null ? "GET" : httpMethod.toUpperCase();
		this.clientAddr = clientAddr;
		this.clientHost = clientHost;
		// This runs inside the constructor, before subclass fields are initialized. The subclass's
		// map and default-format getters must not depend on its own instance fields.
		setupFormats();
	}

	public BaseResourceRequest(HttpServletRequest request) throws MXException
	{
		// request is set only after this(...), so setupFormats works from the copied headers
		// alone.
		this(readHeaders(request), new HashMap<String, String[]>(request.getParameterMap()), request.getMethod(), request.getRemoteAddr(), request.getRemoteHost());
		this.request = request;
	}

	private static Map<String, List<String>> readHeaders(HttpServletRequest request)
	{
		Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		Enumeration<String> names = request.getHeaderNames();
		// A container may return null for the header names, giving an empty header map.
		while (names != null && names.hasMoreElements())
		{
			String name = names.nextElement();
			headers.put(name, Collections.list(request.getHeaders(name)));
		}
		return headers;
	}

	/**
	 * The response format is that of the first Accept type known to the response map; the request
	 * format that of the Content-Type, whose parameters (as in "application/json;lean=1") are kept
	 * as MIME type properties. Either falls back to the default format.
	 */
	private void setupFormats() throws MXException
	{
		String accept = headerParams.getSingleHeader("accept");
		if (accept != null)
		{
			for (String type : accept.split(","))
			{
				// Accept order decides, not q weights, and parameters are dropped.
				// "text/html;q=0.1, application/json" picks text/html if it is known.
				String mime = type.split(";")[0].trim().toLowerCase();
				String format = getResponseFormatMimeTypeMap().get(mime);
				if (format != null)
				{
					responseFormat = format;
					break;
				}
			}
		}
		if (responseFormat == null)
			responseFormat = getDefaultFormat();

		String contentType = headerParams.getSingleHeader("content-type");
		if (contentType != null)
		{
			String[] parts = contentType.split(";");
			// Example: "application/json; charset=utf-8; lean=1" gives MIME type application/json
			// and properties charset=utf-8 and lean=1. Property names are lowercased, values kept
			// as written, and parts without "=" are skipped.
			requestMIMEType = parts[0].trim().toLowerCase();
			requestFormat = getRequestFormatMimeTypeMap().get(requestMIMEType);
			for (int i = 1; i < parts.length; i++)
			{
				int eq = parts[i].indexOf('=');
				if (eq < 0)
					continue;
				// The property map stays null when there are no parameters.
				if (requestMIMETypePropertyMap == null)
					requestMIMETypePropertyMap = new HashMap<String, Object>();
				requestMIMETypePropertyMap.put(parts[i].substring(0, eq).trim().toLowerCase(), parts[i].substring(eq + 1).trim());
			}
		}
		if (requestFormat == null)
			requestFormat = getDefaultFormat();
	}

	/** MIME type to the format name of a response. */
	public abstract Map<String, String> getResponseFormatMimeTypeMap();

	/** MIME type to the format name of a request body. */
	public abstract Map<String, String> getRequestFormatMimeTypeMap();

	/** The format when the headers name none that is known. */
	public abstract String getDefaultFormat();

	/** The HTTP session attribute under which the REST session is kept. */
	protected abstract String getSessionBindingName();

	public String getQueryParam(String name)
	{
		String[] values = queryParams == null ? null : queryParams.get(name);
		// A repeated parameter yields only its first value.
		return values == null || values.length == 0 ? null : values[0];
	}

	public boolean getBooleanQueryParam(String name, boolean defaultValue)
	{
		String value = getQueryParam(name);
		// Absent, blank or unparseable values all give the default.
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		try
		{
			return MXFormat.stringToBoolean(value);
		}
		catch (MXException e)
		{
			return defaultValue;
		}
	}

	/**
	 * The whole number value of a query parameter, or null when it is absent.
	 */
	public Integer getIntegerQueryParam(String name) throws MXException
	{
		String value = getQueryParam(name);
		if (value == null || value.trim().length() == 0)
			return null;
		try
		{
			// Values outside int range also fail and are reported as an invalid number.
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new MXApplicationException("oslc", "invalidnumber", new Object[] { name, value });
		}
	}

	public Map<String, String[]> getQueryParams()
	{
		return queryParams;
	}

	public HttpHeaders getHeaderParams()
	{
		return headerParams;
	}

	public String getHttpMethod()
	{
		return httpMethod;
	}

	public boolean isGET()
	{
		return "GET".equals(httpMethod);
	}

	public boolean isDELETE()
	{
		return "DELETE".equals(httpMethod);
	}

	public boolean isPOST()
	{
		return "POST".equals(httpMethod);
	}

	public boolean isPUT()
	{
		return "PUT".equals(httpMethod);
	}

	public boolean isPATCH()
	{
		// A POST carrying "x-method-override: PATCH" is both isPOST and isPATCH.
		return "PATCH".equals(httpMethod) || "PATCH".equalsIgnoreCase(headerParams.getSingleHeader("x-method-override"));
	}

	public String getRequestFormat()
	{
		return requestFormat;
	}

	public String getResponseFormat()
	{
		return responseFormat;
	}

	public String getRequestMIMEType()
	{
		return requestMIMEType;
	}

	public String getClientAddr()
	{
		return clientAddr;
	}

	public String getClientHost()
	{
		return clientHost;
	}

	public Principal getPrincipal()
	{
		return request == null ? null : request.getUserPrincipal();
	}

	/**
	 * The tenant a multi-tenant request names, by header or query parameter.
	 */
	public String getRequestTenantCode()
	{
		String tenant = headerParams.getSingleHeader("tenantcode");
		// The header wins over the query parameter.
		return tenant != null ? tenant : getQueryParam("tenantcode");
	}

	/**
	 * The user the registration user acts for.
	 */
	public String getForUser()
	{
		String forUser = headerParams.getSingleHeader("foruser");
		return forUser != null ? forUser : getQueryParam("foruser");
	}

	/**
	 * The REST session bound to the HTTP session of this request, or the one set on a request
	 * made without a servlet request.
	 */
	public RESTSession getRESTSession()
	{
		if (request == null)
			return restSession;
		// getSession(false): looking up never creates an HTTP session.
		HttpSession session = request.getSession(false);
		return session == null ? null : (RESTSession) session.getAttribute(getSessionBindingName());
	}

	public void setRESTSession(RESTSession restSession)
	{
		this.restSession = restSession;
	}

	/**
	 * Takes the REST session off the HTTP session; the HTTP session itself stays.
	 */
	public void unbindRESTSession()
	{
		if (request == null)
		{
			restSession = null;
			return;
		}
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			session.removeAttribute(getSessionBindingName());
			// The MXSession attribute goes too, so the session keeps no server session.
			session.removeAttribute("MXSession");
		}
	}

	public MXSession getMXSession()
	{
		RESTSession session = getRESTSession();
		return session == null ? null : session.getMXSession();
	}

	/**
	 * The user of the logged in session, else the user of the API key the session was opened with.
	 */
	public UserInfo getUserInfo()
	{
		RESTSession session = getRESTSession();
		if (session == null)
			return null;
		// A logged-in session's user comes before the API key's user.
		if (session.getMXSession() != null && session.getMXSession().getUserInfo() != null)
			return session.getMXSession().getUserInfo();
		return session.getApiUserInfo();
	}

}
