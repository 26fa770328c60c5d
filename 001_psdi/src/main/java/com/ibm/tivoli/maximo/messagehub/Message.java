package com.ibm.tivoli.maximo.messagehub;

import java.util.HashMap;
import java.util.Map;

/**
 * A message for the message hub: its headers and its data.
 */
public class Message
{
	private final Map<String, String> headers;
	private final byte[] data;

	public Message(Map<String, String> headers, byte[] data)
	{
		// Null headers become an empty map, so getHeaders never returns null. The data may stay
		// null.
		this.headers = headers == null ? new HashMap<String, String>() : headers;
		this.data = data;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public byte[] getData()
	{
		return data;
	}
}
