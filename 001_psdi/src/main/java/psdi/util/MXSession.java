package psdi.util;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.TimeZone;

import psdi.mbo.MaxMessage;
import psdi.mbo.MboSetRemote;
import psdi.security.ProfileRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MXServerRemote;

/**
 * A client's session with the server: set the user name and password (and the client's locale,
 * language and host), connect, then open sets and look up services as that user.
 */
public class MXSession
{
    private String userName = null;
    private String password = null;
    private String tenant = null;
    private String forUser = null;
    private String langCode = null;
    private Locale locale = null;
    private TimeZone timeZone = null;
    private String clientHost = null;
    private String clientAddr = null;
    private UserInfo userInfo = null;

    /**
     * Each call makes a new, unconnected session; nothing is shared between them.
     */
    public static MXSession getSession()
    {
        return new MXSession();
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        // Once connected, the name comes from the UserInfo. After setForUser, that is the acting
        // user's name, not the one set here.
        return userInfo != null ? userInfo.getUserName() : userName;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setTenant(String tenant)
    {
        this.tenant = tenant;
    }

    public String getTenant()
    {
        return tenant;
    }

    /**
     * Connects as this user instead of the one logging in (an administrator acting for a user).
     */
    public void setForUser(String user)
    {
        forUser = user;
    }

    public void setLangCode(String langCode)
    {
        this.langCode = langCode;
        // Once connected, the change is also pushed into the live UserInfo. A null leaves its
        // current value unchanged.
        if (userInfo != null && langCode != null)
            userInfo.setLangCode(langCode);
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
        if (userInfo != null && locale != null)
            userInfo.setLocale(locale);
    }

    public Locale getLocale()
    {
        // Before connect, an unset locale falls back to the JVM default.
        return userInfo != null ? userInfo.getLocale() : locale == null ? Locale.getDefault() : locale;
    }

    public void setTimeZone(TimeZone timeZone)
    {
        this.timeZone = timeZone;
        if (userInfo != null && timeZone != null)
            userInfo.setTimeZone(timeZone);
    }

    public void setClientHost(String host)
    {
        clientHost = host;
    }

    public void setClientAddr(String addr)
    {
        clientAddr = addr;
    }

    private SecurityService security() throws RemoteException
    {
        return (SecurityService) MXServer.getMXServer().lookupLocal("SECURITY");
    }

    /**
     * Logs the user in with the password set.
     */
    public void connect() throws MXException, RemoteException
    {
        UserInfo ui = security().authenticateUser(userName, password);
        // The login's own name and password are authenticated first. The session then holds
        // forUser's UserInfo, not the login's.
        if (forUser != null)
            ui = security().authenticateUser(forUser, true);
        connected(ui);
    }

    /**
     * Connects as the self-registration user (mxe.system.reguser; none is set until an
     * administrator sets it), whatever user the request names.
     */
    public void connectAsRegUser(String user) throws MXException, RemoteException
    {
        connectTrusted(MXServer.getMXServer().getProperty("mxe.system.reguser"));
    }

    /**
     * Connects as a user the server itself vouches for (a session token's), in a session that
     * checks out its token licences as a password login does.
     */
    public void connectTrusted(String user) throws MXException, RemoteException
    {
        connected(security().openSession(security().authenticateUser(user, true)));
    }

    private void connected(UserInfo ui)
    {
        // Settings made before connect are applied here, because until now their setters had no
        // UserInfo to push into.
        if (langCode != null)
            ui.setLangCode(langCode);
        if (locale != null)
            ui.setLocale(locale);
        if (timeZone != null)
            ui.setTimeZone(timeZone);
        ui.setMXServer(MXServer.getMXServer());
        ui.setInteractive(true);
        // The password is cleared once a connection is made, so a later connect() needs
        // setPassword again.
        password = null;
        userInfo = ui;
    }

    public boolean isConnected()
    {
        return userInfo != null;
    }

    public void disconnect() throws MXException, RemoteException
    {
        // When not connected, only the reference is cleared and the server is not called.
        if (userInfo != null)
        {
            security().logout(userInfo);
            MXServer.getMXServer().clearUserInput(userInfo);
        }
        userInfo = null;
    }

    /**
     * False: an administrator's logout of the user is not kept.
     */
    public boolean hasAdminLogout() throws MXException
    {
        return false;
    }

    public UserInfo getUserInfo()
    {
        return userInfo;
    }

    public MXServerRemote getMXServerRemote()
    {
        return MXServer.getMXServer();
    }

    /**
     * The server's setting of the name.
     */
    public String getProperty(String propName) throws MXException, RemoteException
    {
        return MXServer.getMXServer().getProperty(propName);
    }

    public MboSetRemote getMboSet(String objectName) throws MXException, RemoteException
    {
        return MXServer.getMXServer().getMboSet(objectName, userInfo);
    }

    public <T> T lookup(String serviceName) throws RemoteException
    {
        return MXServer.getMXServer().lookupLocal(serviceName);
    }

    public ProfileRemote getProfile() throws MXException, RemoteException
    {
        return security().getProfile(userInfo);
    }

    public String getMessage(String group, String key) throws MXException, RemoteException
    {
        MaxMessage m = MXServer.getMXServer().getMaxMessageCache().getMaxMessage(group, key);
        // A missing message still yields text that names it, as "group#key".
        return m == null ? group + "#" + key : m.getMessage();
    }
}
