/*
 * Acts as a browser for the UI tests: it starts the web application from src/main/webapp once per
 * JVM, in Jetty on localhost, after starting the fixture server, and sends HTTP requests to it.
 * Each instance has its own cookie store and so its own server session, and it follows redirects.
 * login reads the login page's stamp and posts it back with the credentials; event posts a form
 * for UI session 1; upload sends a multipart file with the event in the query string; send returns
 * raw bytes for binary replies.
 */
package psdi.webclient;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import psdi.server.MXServerFixture;

/**
 * A browser for the UI tests: the web application served as the start serves it, on a free port
 * of localhost, over the test server; the client keeps its cookies and follows redirects.
 */
public class UIClient
{
    /**
     * Shared by all instances and set once on first use; every request path is appended to it.
     */
    private static String base;

    /**
     * A new CookieManager per instance keeps each client's session cookie apart, so two clients
     * are two sessions.
     */
    private HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Synchronized so that concurrent first calls start only one Jetty server.
     */
    public static synchronized String base() throws Exception
    {
        if (base == null)
        {
            MXServerFixture.start();
            Server jetty = new Server();
            // No port is set, so Jetty binds a free one, read back after start.
            ServerConnector connector = new ServerConnector(jetty);
            connector.setHost("localhost");
            jetty.addConnector(connector);
            WebAppContext app = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
            // Parent-first class loading makes the web application use the test's classes, and
            // with them the fixture server started above.
            app.setParentLoaderPriority(true);
            jetty.setHandler(app);
            jetty.start();
            base = "http://localhost:" + connector.getLocalPort();
        }
        return base;
    }

    public HttpResponse<byte[]> send(String path, String form) throws Exception
    {
        // A null form sends a GET; otherwise the form is posted URL-encoded.
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base() + path));
        if (form != null)
            r.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        return http.send(r.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public String get(String path) throws Exception
    {
        return new String(send(path, null).body(), StandardCharsets.UTF_8);
    }

    public String post(String path, String form) throws Exception
    {
        return new String(send(path, form).body(), StandardCharsets.UTF_8);
    }

    /**
     * Sends a file as the "value" of a multipart form, with the event and its target.
     */
    public String upload(String event, String target, String fileName, String content) throws Exception
    {
        // The nanoTime value makes the boundary unlikely to occur inside the content.
        String boundary = "b" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"value\"; filename=\"" + fileName
            + "\"\r\nContent-Type: text/xml\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        // The body is multipart, so the event, target and session go in the query string instead.
        HttpRequest r = HttpRequest.newBuilder(URI.create(base() + "/ui/?event=" + enc(event) + "&targetid=" + enc(target) + "&uisessionid=1"))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
        return http.send(r, HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Signs in from the login page; answers the page that comes back.
     */
    public String login(String user, String password) throws Exception
    {
        // The stamp must be posted back with the credentials; without it the login page cannot be
        // answered.
        String page = get("/ui/");
        Matcher m = Pattern.compile("name=\"loginstamp\" value=\"([^\"]*)\"").matcher(page);
        if (!m.find())
            throw new AssertionError("no login page: " + page);
        return post("/ui/", "login=jsp&loginstamp=" + m.group(1) + "&username=" + enc(user) + "&password=" + enc(password));
    }

    /**
     * An event of the UI session 1 ("event", "targetid", "value" and more name=value pairs).
     */
    public String event(String event, String target, String value, String... more) throws Exception
    {
        // Every event names UI session 1 and gets back the page or JSON that the event renders.
        StringBuilder form = new StringBuilder("uisessionid=1&event=" + enc(event));
        if (target != null)
            form.append("&targetid=").append(enc(target));
        if (value != null)
            form.append("&value=").append(enc(value));
        // Extra pairs are appended as given, so callers encode them, as in
        // "qbe_subject=Two+plans".
        for (String p : more)
            form.append('&').append(p);
        return post("/ui/", form.toString());
    }

    public static String enc(String s)
    {
        // Form encoding, so a space becomes "+" and "<" becomes "%3C".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
