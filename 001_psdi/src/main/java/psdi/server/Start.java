package psdi.server;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the server: reads maximo.properties, creates the schema on an empty database, starts
 * MXServer (services, cron tasks) and serves the web application (WEB-INF/web.xml of the
 * mxe.webapp.dir folder) on localhost, port mxe.http.port (8080), which is also that of the REST
 * hrefs (mxe.oslc.webappurl) unless that is set.
 */
public class Start
{
    public static void main(String[] args) throws Exception
    {
        MXServer mx = MXServer.getMXServer();
        try
        {
            mx.start();
        }
        catch (psdi.util.MXException e)
        {
            // the message's text is read while the server can still reach MAXMESSAGES
            throw new Exception(e.getMessage(), e);
        }
        // A relative folder resolves against the working folder, so the default only fits a run
        // from the folder above 001_psdi.
        String dir = mx.getProperty("mxe.webapp.dir", "001_psdi/src/main/webapp");
        Server jetty = new Server();
        ServerConnector http = new ServerConnector(jetty);
        http.setHost("localhost");
        http.setPort(Integer.parseInt(mx.getProperty("mxe.http.port", "8080")));
        jetty.addConnector(http);
        WebAppContext app = new WebAppContext(new File(dir).getAbsolutePath(), "/");
        // Parent-first loading: classes on both the server's class path and the webapp's resolve
        // to the server's, so both share MXServer's static state.
        app.setParentLoaderPriority(true);
        jetty.setHandler(app);
        // Stops MXServer when the JVM exits, such as on Ctrl-C while join blocks.
        Runtime.getRuntime().addShutdownHook(new Thread(mx::stop));
        // Must come before getLocalPort is read below, which gives the bound port only once the
        // connector is open.
        jetty.start();
        // the REST records' hrefs point at this server unless a setting says otherwise
        if (mx.getProperty("mxe.oslc.webappurl") == null)
            System.setProperty("mxe.oslc.webappurl", "http://localhost:" + http.getLocalPort() + "/oslc/");
        System.out.println("Serving http://localhost:" + http.getLocalPort() + "/");
        // Blocks the main thread until Jetty stops.
        jetty.join();
    }
}
