/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no registry serves: the common
 * supertype of JSONObject and JSONArray, written from the calls the server makes on it.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;

/** A JSON object or array that can write itself out as JSON text. */
public interface JSONArtifact
{
	/** Writes compact JSON text to the stream, in UTF-8. */
	public default void serialize(OutputStream os) throws IOException
	{
		JSON.toStream(os, this, false);
	}

	/** Writes JSON text to the stream, in UTF-8; indented when verbose. */
	public default void serialize(OutputStream os, boolean verbose) throws IOException
	{
		JSON.toStream(os, this, verbose);
	}

	/** Returns compact JSON text. */
	public default String serialize() throws IOException
	{
		return JSON.toText(this, false);
	}

	/** Returns JSON text, indented when verbose. */
	public default String serialize(boolean verbose) throws IOException
	{
		return JSON.toText(this, verbose);
	}
}
