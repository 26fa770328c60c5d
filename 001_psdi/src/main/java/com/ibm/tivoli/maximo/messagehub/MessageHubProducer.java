/*
 * Sends each message over one shared HttpClient and turns a failed call, or a status of 300 or
 * more, into an MXSystemException; after close, send fails with msghubclosed.
 */
package com.ibm.tivoli.maximo.messagehub;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Sends messages to the topics of a message hub over its REST interface: a message is a POST of
 * its data to HUB_URL/topics/TOPIC, its headers as HTTP headers.
 */
public class MessageHubProducer
{
	private final String url;
	private HttpClient client = HttpClient.newHttpClient();

	public MessageHubProducer(String url)
	{
		// The trailing slash lets paths join cleanly, so "hub" and "hub/" both give
		// "hub/topics/T".
		this.url = url.endsWith("/") ? url : url + "/";
	}

	public void send(String topic, Message message) throws MXException
	{
		if (client == null)
			throw new MXSystemException("iface", "msghubclosed");
		// A null body is sent as zero bytes, and message headers are added after Content-Type
		// rather than replacing it.
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url + "topics/" + topic))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofByteArray(message.getData() == null ? new byte[0] : message.getData()));
		for (Map.Entry<String, String> h : message.getHeaders().entrySet())
			r.header(h.getKey(), h.getValue());
		try
		{
			HttpResponse<String> resp = client.send(r.build(), HttpResponse.BodyHandlers.ofString());
			// Redirect statuses count as failures, and the reply's status and body go into the
			// exception.
			if (resp.statusCode() >= 300)
				throw new MXSystemException("iface", "msghubsend", new Object[] { topic, resp.statusCode() + " " + resp.body() });
		}
		catch (IOException | InterruptedException e)
		{
			throw new MXSystemException("iface", "msghubsend", new Object[] { topic, e.getMessage() }, e);
		}
	}

	public void close()
	{
		// Dropping the client is the whole close; send checks for null and then refuses.
		client = null;
	}
}
