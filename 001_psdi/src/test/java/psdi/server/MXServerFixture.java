package psdi.server;

import java.util.Properties;

import psdi.security.SecurityService;
import psdi.security.UserInfo;

/**
 * The server for tests: an in-memory H2 database (Oracle mode) that the schema loader fills from
 * every db/*.sql, and MXServer started on it, once per test run.
 */
public class MXServerFixture
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open. NON_KEYWORDS
     * lets columns such as crontaskparam.value keep these names. DEFAULT_NULL_ORDERING=HIGH sorts
     * nulls the way Oracle does.
     */
    public static final String URL = "jdbc:h2:mem:maximo;MODE=Oracle;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH;"
        + "NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,INTERVAL";

    /**
     * The started server.
     */
    public static synchronized MXServer start() throws Exception
    {
        MXServer mx = MXServer.getMXServer();
        if (!mx.isStarted())
        {
            Properties p = MXServer.loadProperties();
            p.setProperty("mxe.db.url", URL);
            p.setProperty("mxe.db.user", "sa");
            p.setProperty("mxe.db.password", "");
            // No cron task runs on its own schedule. Tests start tasks with runNow, or lift this
            // setting.
            p.setProperty("mxe.crontask.donotrun", "ALL");
            p.setProperty("mxe.oslc.webappurl", "http://localhost:8080/oslc/");
            mx.setConfig(p);
            mx.start();
        }
        return mx;
    }

    /**
     * The administrator's UserInfo.
     */
    public static UserInfo admin() throws Exception
    {
        return ((SecurityService) start().lookup("SECURITY")).getSystemUserInfo();
    }
}
