package com.ibm.tivoli.maximo.oslc.provider;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.oslc.error.OslcErrorResponse;

import psdi.mbo.Mbo;
import psdi.security.UserInfo;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Turns a failure of a REST request into its error response: a refused login 401, a refused
 * access 403, an unknown resource 404, any other business error 400 and anything else 500, with
 * the message in the user's language.
 */
public class OslcErrorHandler
{
	private UserInfo userInfo;
	private boolean noErrorTracking = false;

	public OslcErrorHandler(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}

	public void setNoErrorTracking(boolean noErrorTracking)
	{
		this.noErrorTracking = noErrorTracking;
	}

	/**
	 * The error response of the failure; with a servlet response it is also sent.
	 */
	public OslcErrorResponse handleError(Throwable t, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		Throwable cause = t;
		// Uses the first MXException in the cause chain, else the deepest cause; a cause that is
		// its own cause stops the walk.
		while (!(cause instanceof MXException) && cause.getCause() != null && cause.getCause() != cause)
			cause = cause.getCause();
		// a number of the request that is none (a record's unique id, a user input): the user's mistake
		if (cause instanceof NumberFormatException)
		{
			String text = String.valueOf(cause.getMessage());
			// Java's message reads For input string: "abc"; the text between the quotes is shown,
			// or the whole message when there are none.
			cause = new MXApplicationException("system", "invalidnumbernum", new Object[] { text.indexOf('"') < 0 ? text
				: text.substring(text.indexOf('"') + 1, text.lastIndexOf('"')) });
		}
		OslcErrorResponse err;
		if (cause instanceof MXException)
		{
			MXException e = (MXException) cause;
			err = new OslcErrorResponse(String.valueOf(statusOf(e)), message(e), e.getErrorGroup() + "#" + e.getErrorKey());
			// Only 500 errors are logged, and not with noErrorTracking; failures that aren't
			// MXExceptions are always logged.
			if (!noErrorTracking && statusOf(e) >= 500)
				OslcUtils.getLogger().error(e.getMessage(), e);
		}
		else
		{
			OslcUtils.getLogger().error(t.getMessage(), t);
			err = new OslcErrorResponse("500", String.valueOf(t.getMessage() != null ? t.getMessage() : t.toString()), null);
		}
		// A committed response can't be reset, so then the error is only returned; reset drops the
		// headers and body written before the failure.
		if (response != null && !response.isCommitted())
		{
			response.reset();
			response.setStatus(Integer.parseInt(err.getStatusCode()));
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			try (OutputStream out = response.getOutputStream())
			{
				out.write(err.toJsonError().serialize().getBytes(StandardCharsets.UTF_8));
			}
		}
		return err;
	}

	private static int statusOf(MXException e)
	{
		// Order matters: login keys win over access, so an access exception with key invaliduser
		// gives 401. Any key containing "notfound", e.g. "recordnotfound", gives 404; other
		// business errors give 400 and system errors 500.
		String key = e.getErrorKey() == null ? "" : e.getErrorKey().toLowerCase();
		if (key.equals("invaliduser") || key.equals("invalidsession") || key.equals("nologin"))
			return HttpServletResponse.SC_UNAUTHORIZED;
		if (e instanceof MXAccessException || key.startsWith("notauthorized"))
			return HttpServletResponse.SC_FORBIDDEN;
		if (key.contains("notfound") || key.equals("invaliduricontext") || key.equals("unknownobject") || key.equals("norelationship"))
			return HttpServletResponse.SC_NOT_FOUND;
		if (e instanceof MXApplicationException)
			return HttpServletResponse.SC_BAD_REQUEST;
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	private String message(MXException e)
	{
		String msg = e.getDisplayMessage();
		return msg != null ? msg : e.getMessage();
	}

	/**
	 * The error of setting one attribute of a record, for the record's "$ATTR_meta".
	 */
	public static JSONObject serializeError(String attrName, Exception e, Mbo mbo, boolean withStack)
	{
		JSONObject jo = new JSONObject();
		// The attribute is lower-cased; other exceptions give only a message, with no reasonCode.
		jo.put("attribute", attrName.toLowerCase());
		if (e instanceof MXException)
		{
			jo.put("message", ((MXException) e).getDisplayMessage());
			jo.put("reasonCode", ((MXException) e).getErrorGroup() + "#" + ((MXException) e).getErrorKey());
		}
		else
			jo.put("message", String.valueOf(e.getMessage()));
		return jo;
	}
}
