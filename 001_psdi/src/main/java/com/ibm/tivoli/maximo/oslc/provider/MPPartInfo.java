package com.ibm.tivoli.maximo.oslc.provider;

import java.io.Serializable;

/**
 * One part of a multipart/form-data request: its content type and its bytes.
 */
public class MPPartInfo implements Serializable
{
	private String contentType;
	private byte[] data;

	/**
	 * The array is held as passed, so a caller's changes show through.
	 */
	public MPPartInfo(String contentType, byte[] data)
	{
		this.contentType = contentType;
		this.data = data;
	}

	public String getContentType()
	{
		return contentType;
	}

	public byte[] getData()
	{
		return data;
	}
}
