package psdi.security;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import psdi.app.tokenlic.TokenLicenseUtil;
import psdi.iface.mic.IntegrationContext;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The SECURITY service: authenticates users against MAXUSER (active users; the password is kept
 * as its SHA-256 hex digest) and builds their UserInfo from MAXUSER, PERSON, SITE and
 * ORGANIZATION, and their Profile.
 */
public class SecurityService extends AppService implements SecurityServiceRemote
{
    private UserInfo systemUserInfo = null;
    /**
     * Keyed by the session's ConnectionKey. An entry lives until removeProfile, which logout
     * calls.
     */
    private HashMap<ConnectionKey, Profile> profiles = new HashMap<ConnectionKey, Profile>();

    public SecurityService() throws RemoteException
    {
    }

    public SecurityService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    /**
     * The user the server works as (mxe.adminuserloginid, MAXADMIN by default).
     */
    public synchronized UserInfo getSystemUserInfo() throws MXException, RemoteException
    {
        // Built once. The method is synchronized so two threads can't each build one.
        if (systemUserInfo == null)
        {
            String admin = getMXServer().getProperty("mxe.adminuserloginid", "MAXADMIN");
            systemUserInfo = userInfo(admin, false);
            // If the admin login id has no active MAXUSER row, a bare UserInfo is made with just
            // the upper-cased name and the base language.
            if (systemUserInfo == null)
            {
                UserLoginDetails d = new UserLoginDetails();
                d.userName = d.loginID = d.loginUserName = admin.toUpperCase();
                d.baseLang = d.defaultLang = baseLang();
                systemUserInfo = new UserInfo(d);
            }
        }
        return systemUserInfo;
    }

    /**
     * The UserInfo of a user (by user id), without a password.
     */
    public UserInfo getUserInfo(String userid) throws MXException, RemoteException
    {
        // Looked up by user id, not login id, ignoring case.
        UserInfo ui = userInfo(userid, true);
        if (ui == null)
            throw new MXAccessException("access", "invaliduser");
        return ui;
    }

    /**
     * Logs a user in by login id; trusted means the caller vouches for the user (cron tasks run
     * as their run-as user), so no password is asked.
     */
    public UserInfo authenticateUser(String loginid, boolean trusted) throws MXException, RemoteException
    {
        UserInfo ui = userInfo(loginid, false);
        // An untrusted call is refused even for a known, active user.
        if (ui == null || !trusted)
            throw new MXAccessException("access", "invaliduser");
        return ui;
    }

    /**
     * Logs a user in by login id and password. The session gets a MAXSESSION id and checks out
     * its token licences (TokenLicenseUtil.loginUser); a login without a licence is refused.
     */
    public UserInfo authenticateUser(String loginid, String password) throws MXException, RemoteException
    {
        UserInfo ui = userInfo(loginid, false);
        // A null password is refused before the database is read.
        if (ui == null || password == null)
            throw new MXAccessException("access", "invaliduser");
        try
        {
            // The user was found by login id, but the password row is read by the user id of that
            // row.
            List<Object[]> r = db().select("select password from maxuser where userid = ?", ui.getUserName());
            // The stored value must equal the SHA-256 hex digest of the given password, and a null
            // stored value never matches. An unknown user, an inactive user and a wrong password
            // all give the same invaliduser error.
            if (r.isEmpty() || r.get(0)[0] == null || !r.get(0)[0].equals(digest(password)))
                throw new MXAccessException("access", "invaliduser");
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        return openSession(ui);
    }

    /**
     * Opens the session of a user logged in (by password, API key, self-registration or session
     * token): it gets a MAXSESSION id and checks out its token licences (TokenLicenseUtil.loginUser);
     * a login without a licence is refused.
     */
    public UserInfo openSession(UserInfo ui) throws MXException, RemoteException
    {
        try
        {
            // The session id is taken from maxsessionseq before the licence checkout, which needs
            // it.
            ui.setMaxSessionID(((Number) db().select("select maxsessionseq.nextval from dual").get(0)[0]).longValue());
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        // Any non-zero result refuses the login.
        if (TokenLicenseUtil.loginUser(ui.getUserName(), ui.getMaxSessionID()) != 0)
            throw new MXAccessException("access", "nolicense");
        return ui;
    }

    /**
     * Ends a user session: its profile is forgotten and its token licences checked in.
     */
    public void logout(UserInfo userInfo) throws MXException, RemoteException
    {
        // The profile is dropped before the licences are checked in.
        removeProfile(userInfo);
        TokenLicenseUtil.logOutUser(userInfo.getUserName(), userInfo.getMaxSessionID());
    }

    /**
     * Logs in the user that the API key of the current request (the integration context's
     * "apikey") maps to.
     */
    public UserInfo authenticateApiKey() throws MXException, RemoteException
    {
        IntegrationContext ic = IntegrationContext.getCurrentContext();
        // With no integration context the key is null, which is refused as invalidapikey.
        return userOfApiKey(ic == null ? null : (String) ic.getProperty("apikey"));
    }

    /**
     * The same for a tenant (there is one tenant).
     */
    public UserInfo authenticateApiKey(String tenantCode) throws MXException, RemoteException
    {
        return authenticateApiKey();
    }

    /**
     * Checks the API key, then logs in as the user asked for.
     */
    public UserInfo authenticateApiKey(String tenantCode, String asUser) throws MXException, RemoteException
    {
        // The key's own user is logged in only to check the key. The result is the user asked for,
        // logged in as trusted.
        authenticateApiKey();
        return authenticateUser(asUser, true);
    }

    /**
     * The user an API key (APIKEYTOKEN.APIKEY) maps to, in a session of its own (openSession).
     */
    private UserInfo userOfApiKey(String apiKey) throws MXException, RemoteException
    {
        try
        {
            List<Object[]> r = db().select("select usermapper from apikeytoken where apikey = ?", apiKey);
            // A null key and a key with no row both give invalidapikey.
            if (apiKey == null || r.isEmpty())
                throw new MXAccessException("access", "invalidapikey");
            // The USERMAPPER value is looked up as a login id and must belong to an active user.
            return openSession(authenticateUser((String) r.get(0)[0], true));
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    /**
     * The application server's single sign-on token: there is none without an application server
     * doing the login, so nothing is checked.
     */
    public void validateLtpaToken(HttpServletRequest request) throws RemoteException
    {
    }

    public void invalidateLtpaToken(HttpServletRequest request) throws MXException, RemoteException
    {
    }

    public synchronized ProfileRemote getProfile(UserInfo userInfo) throws MXException, RemoteException
    {
        // Synchronized because the map is a plain HashMap, and two threads must not build two
        // profiles for one key.
        Profile p = profiles.get(userInfo.getConnectionKey());
        if (p == null)
        {
            p = new Profile(userInfo);
            profiles.put(userInfo.getConnectionKey(), p);
        }
        return p;
    }

    /**
     * Forgets the profile of a user session (at logout).
     */
    public synchronized void removeProfile(UserInfo userInfo)
    {
        profiles.remove(userInfo.getConnectionKey());
    }

    /**
     * password must not be null. The result is lower-case hex with two digits per byte, 64
     * characters in all; a byte 0x0a gives "0a".
     */
    public static String digest(String password)
    {
        try
        {
            StringBuffer b = new StringBuffer();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private DBManager db()
    {
        return DBManager.server();
    }

    private String baseLang()
    {
        try
        {
            List<Object[]> r = db().select("select varvalue from maxvars where varname = 'BASELANGUAGE'");
            // No BASELANGUAGE row, a null value or a database error all give EN.
            return r.isEmpty() || r.get(0)[0] == null ? "EN" : (String) r.get(0)[0];
        }
        catch (SQLException e)
        {
            return "EN";
        }
    }

    /**
     * The UserInfo of an active MAXUSER row, found by user id (byUserid) or login id; null when
     * there is none.
     */
    private UserInfo userInfo(String id, boolean byUserid) throws MXException
    {
        // A null id finds no user.
        if (id == null)
            return null;
        try
        {
            // Both the column and the id are compared in upper case, and only ACTIVE status
            // counts. When several rows match, the first is used.
            List<Object[]> r = db().select("select u.userid, u.loginid, u.personid, u.defsite, u.defstoreroom,"
                + " u.querywithsite, u.screenreader, p.displayname, p.firstname, p.lastname, p.title, p.language,"
                + " p.locale, p.timezone, p.primaryemail, p.primaryphone, p.city, p.postalcode, p.country,"
                + " p.stateprovince from maxuser u left outer join person p on u.personid = p.personid where "
                + (byUserid ? "upper(u.userid)" : "upper(u.loginid)") + " = ? and upper(u.status) = 'ACTIVE'",
                id.toUpperCase());
            if (r.isEmpty())
                return null;
            Object[] row = r.get(0);
            UserLoginDetails d = new UserLoginDetails();
            d.userName = (String) row[0];
            d.loginID = (String) row[1];
            // The login user name is the login id.
            d.loginUserName = d.loginID;
            d.personId = (String) row[2];
            // The insert site starts as the default site. insertOrg below starts as defaultOrg in
            // the same way.
            d.defaultSite = d.insertSite = (String) row[3];
            d.defaultStoreroom = (String) row[4];
            d.queryWithSite = row[5] != null && ((Number) row[5]).intValue() == 1;
            d.screenReader = row[6] != null && ((Number) row[6]).intValue() == 1;
            d.displayName = (String) row[7];
            d.firstName = (String) row[8];
            d.lastName = (String) row[9];
            d.title = (String) row[10];
            d.defaultLang = (String) row[11];
            d.defaultLocaleStr = (String) row[12];
            d.defaultTZStr = (String) row[13];
            d.email = (String) row[14];
            d.phone = (String) row[15];
            d.city = (String) row[16];
            d.postalcode = (String) row[17];
            d.country = (String) row[18];
            d.stateprovince = (String) row[19];
            d.baseLang = baseLang();
            d.schemaOwner = getMXServer().getProperty("mxe.db.schemaowner");
            // The org, item set, company set and base currency all come from the default site.
            // Without a default site, or with an unknown one, they stay null.
            if (d.defaultSite != null)
            {
                List<Object[]> s = db().select("select s.orgid, s.description, o.itemsetid, o.companysetid,"
                    + " o.basecurrency1 from site s left outer join organization o on s.orgid = o.orgid"
                    + " where s.siteid = ?", d.defaultSite);
                if (!s.isEmpty())
                {
                    d.defaultOrg = d.insertOrg = (String) s.get(0)[0];
                    d.defaultSiteDescription = (String) s.get(0)[1];
                    d.insertItemSet = (String) s.get(0)[2];
                    d.insertCompanySet = (String) s.get(0)[3];
                    d.baseCurrency = (String) s.get(0)[4];
                }
            }
            UserInfo ui = new UserInfo(d);
            // Locale and time zone are set only when PERSON has them. TimeZone.getTimeZone falls
            // back to GMT for an id it does not know.
            if (d.defaultLocaleStr != null)
                ui.setLocale(d.defaultLocaleStr);
            if (d.defaultTZStr != null)
                ui.setTimeZone(TimeZone.getTimeZone(d.defaultTZStr));
            return ui;
        }
        catch (SQLException | RemoteException e)
        {
            // A RemoteException from the server is wrapped in the same system/sql error.
            throw new MXSystemException("system", "sql", e);
        }
    }
}
