package com.ibm.tivoli.maximo.watson.texttospeech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import psdi.iface.router.Router;
import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * The WATSONTTS endpoint, as an audio-guided inspection form reaches it through the router,
 * posts the text to the speech service on this machine and gives back its audio.
 */
public class TTSHandlerTest {

	private static HttpServer server;
	/**
	 * Written by the stub's handler and read by the test after invoke returns; each call
	 * overwrites them.
	 */
	private static String auth, query, body;
	/**
	 * Shared response status; each test sets it before invoking, since the tests don't reset it
	 * otherwise.
	 */
	private static int status = 200;

	@BeforeClass
	public static void setUp() throws Exception {
		MXServerFixture.start();
		// Port 0 lets the system choose a free port, read back below to build the endpoint URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/synthesize", ex -> {
			auth = ex.getRequestHeaders().getFirst("Authorization");
			query = ex.getRequestURI().getQuery();
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// The whole request body is drained before responding so it can be compared as one
			// string.
			in.transferTo(b);
			body = b.toString("UTF-8");
			byte[] audio = "RIFFaudio".getBytes("UTF-8");
			// The length is the audio's byte count; with status 401 the same bytes are sent, and
			// the handler must still raise an error rather than return them.
			ex.sendResponseHeaders(status, audio.length);
			OutputStream out = ex.getResponseBody();
			out.write(audio);
			out.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/synthesize";
		Connection c = DBManager.server().newConnection();
		PreparedStatement ps = c.prepareStatement("insert into maxendpointdtl (endpointname, property, value) values ('WATSONTTS', ?, ?)");
		// Endpoint settings the test expects to see in the outgoing request: URL, credentials,
		// output format, and a voice for the EN language code that text() sends.
		String[][] props = { { "URL", url }, { "USERNAME", "u" }, { "PASSWORD", "p" }, { "AUDIOFORMAT", "audio/wav" }, { "VOICE_EN", "en-US_Voice" } };
		for (String[] p : props) {
			ps.setString(1, p[0]);
			ps.setString(2, p[1]);
			ps.executeUpdate();
		}
		c.commit();
		c.close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop(0);
		Connection c = DBManager.server().newConnection();
		c.createStatement().executeUpdate("delete from maxendpointdtl where endpointname = 'WATSONTTS'");
		c.commit();
		c.close();
	}

	/**
	 * Builds the invoke payload with a fixed EN language code and the text to speak.
	 */
	private static Map<String, Object> text(String text) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("langcode", "EN");
		m.put("text", text);
		return m;
	}

	@Test
	public void speaksTextInTheLanguagesVoice() throws Exception {
		status = 200;
		byte[] audio = Router.getHandler("WATSONTTS").invoke(text("Check the valve"), null);
		assertArrayEquals("RIFFaudio".getBytes("UTF-8"), audio);
		assertEquals("Basic dTpw", auth);
		// The query must combine VOICE_EN and AUDIOFORMAT, and the body must carry the text as a
		// JSON object.
		assertEquals("voice=en-US_Voice&accept=audio/wav", query);
		assertEquals("{\"text\":\"Check the valve\"}", body);
	}

	@Test
	public void failedServiceCallIsAnError() throws Exception {
		status = 401;
		try {
			Router.getHandler("WATSONTTS").invoke(text("x"), null);
			fail("a refused call gave audio");
		} catch (MXApplicationException e) {
			// A 401 from the service surfaces as an MXApplicationException with key configure.
			assertEquals("configure", e.getErrorKey());
		}
	}
}
