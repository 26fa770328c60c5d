/*
 * Checks that the HTTP handler, given HTTPMaximoExit, posts a publish channel's message to the
 * REST path of the channel's object structure and fails on an error reply. A channel row naming
 * MXAPIPERSON is inserted first. A local JDK HttpServer then records each request URI and replies
 * 400 with an Error JSON when the body contains BAD, or 200 with {} otherwise. The same metadata
 * map drives two sends: the first checks the exact path and query string, and the second must
 * throw an MXException whose cause carries the server's message. The server is stopped in finally
 * whether or not the asserts pass.
 */
package psdi.iface.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * A publish channel's message sent by an HTTP endpoint with the HTTPMaximoExit: it goes to the
 * REST API of another server (URL/STRUCTURE?action=importfile&lean=1), and an error reply with an
 * Error message fails the send.
 */
public class HTTPMaximoExitTest
{
	@Test
	public void sendsToTheStructureOfTheChannelAndFailsOnAnErrorReply() throws Exception
	{
		MXServerFixture.start();
		// The connection is taken by the admin's connection key and handed back through
		// freeConnection with the same key after the commit.
		Connection c = MXServer.getMXServer().getDBManager().getConnection(MXServerFixture.admin().getConnectionKey());
		c.createStatement().executeUpdate("insert into maxifaceout (ifacename, intobjectname, publishjson) values ('PERSONPUB', 'MXAPIPERSON', 1)");
		c.commit();
		MXServer.getMXServer().getDBManager().freeConnection(MXServerFixture.admin().getConnectionKey());

		StringBuilder seen = new StringBuilder();
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/os/", exchange -> {
			// Each request appends its URI, so after the first send the buffer holds exactly one
			// path.
			seen.append(exchange.getRequestURI());
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The marker BAD in the posted JSON chooses the error reply, so one handler serves
			// both sends.
			boolean bad = new String(body, StandardCharsets.UTF_8).contains("BAD");
			byte[] reply = (bad ? "{\"Error\":{\"message\":\"person is invalid\"}}" : "{}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(bad ? 400 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try
		{
			Map<String, Object> meta = new HashMap<String, Object>();
			// The URL ends at /api/os/; the expected path shows the exit appending the structure
			// name and action=importfile&lean=1.
			meta.put("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/os/");
			meta.put("HTTPMETHOD", "POST");
			meta.put("HTTPEXIT", HTTPMaximoExit.class.getName());
			// INTERFACE names the channel row inserted above, the only place that ties this send
			// to MXAPIPERSON.
			meta.put("INTERFACE", "PERSONPUB");
			Router.getHandlerImpl("HTTP").invoke(meta, "[{\"personid\":\"P1\"}]".getBytes(StandardCharsets.UTF_8));
			assertEquals("/api/os/MXAPIPERSON?action=importfile&lean=1", seen.toString());
			try
			{
				Router.getHandlerImpl("HTTP").invoke(meta, "[{\"personid\":\"BAD\"}]".getBytes(StandardCharsets.UTF_8));
				fail("an error reply must fail the send");
			}
			catch (MXException e)
			{
				// The server's error text is expected on the exception's cause, not on the
				// MXException itself.
				assertTrue(e.getCause().getMessage().contains("person is invalid"));
			}
		}
		finally
		{
			// A delay of zero stops the server at once.
			server.stop(0);
		}
	}
}
