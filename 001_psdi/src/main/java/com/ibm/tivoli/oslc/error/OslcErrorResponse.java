package com.ibm.tivoli.oslc.error;

import com.ibm.json.java.JSONObject;

/**
 * An error of the REST API as the client gets it: the HTTP status, the message and the reason
 * code (the message group and key of a business error).
 */
public class OslcErrorResponse
{
	private String statusCode;
	private String message;
	private String reasonCode;

	public OslcErrorResponse(String statusCode, String message, String reasonCode)
	{
		this.statusCode = statusCode;
		this.message = message;
		this.reasonCode = reasonCode;
	}

	public String getStatusCode()
	{
		return statusCode;
	}

	public String getMessage()
	{
		return message;
	}

	public String getReasonCode()
	{
		return reasonCode;
	}

	/**
	 * {"Error": {"message", "reasonCode", "statusCode"}}.
	 */
	public JSONObject toJsonError()
	{
		JSONObject error = new JSONObject();
		error.put("message", message);
		// The reasonCode key is left out when it is null, while message and statusCode are always
		// put.
		if (reasonCode != null)
			error.put("reasonCode", reasonCode);
		error.put("statusCode", statusCode);
		JSONObject jo = new JSONObject();
		jo.put("Error", error);
		return jo;
	}
}
