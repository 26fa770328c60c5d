package com.ibm.tivoli.maximo.messagehub;

import psdi.iface.mic.MicUtil;

/**
 * Hands out producers of the message hub that mxe.messagehub.url names (with a name,
 * mxe.messagehub.NAME.url); none when no hub is set.
 */
public class MessageHubProviderFactory
{
	private static final MessageHubProviderFactory instance = new MessageHubProviderFactory();

	public static MessageHubProviderFactory getInstance()
	{
		return instance;
	}

	public MessageHubProducer getMessageHubProducer(String name)
	{
		// A name of "east" reads mxe.messagehub.east.url.
		String url = MicUtil.getProperty(name == null ? "mxe.messagehub.url" : "mxe.messagehub." + name + ".url");
		// A blank value counts as unset. Each call builds a new producer on the trimmed URL.
		return url == null || url.trim().isEmpty() ? null : new MessageHubProducer(url.trim());
	}
}
