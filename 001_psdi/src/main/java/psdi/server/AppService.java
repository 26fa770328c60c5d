package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Date;
import java.util.Properties;

import psdi.mbo.MaximoDD;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.ProfileRemote;
import psdi.security.SecurityServiceRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Base of the services named in MAXSERVICE: the server creates each with its MXServer
 * constructor, names it and calls init() at start. It is the server of the sets of the objects
 * whose MAXOBJECT.SERVICENAME names it, and passes their calls on to its MXServer.
 */
public class AppService implements AppServiceRemote, Service, MboServerInterface
{
    protected MXServer mxServer = null;
    protected String url = null;
    private String name = null;

    /**
     * Uses the running server's MXServer.
     */
    public AppService() throws RemoteException
    {
        this(MXServer.getMXServer());
    }

    public AppService(MXServer mxServer) throws RemoteException
    {
        this.mxServer = mxServer;
    }

    public MXServer getMXServer()
    {
        // With no server given, each call falls back to the running server.
        return mxServer == null ? MXServer.getMXServer() : mxServer;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException
    {
        return getMXServer().getMboSet(objectName, userInfo);
    }

    public MboSetRemote getMboSet(String objectName, UserInfo userInfo, MboRemote owner) throws MXException, RemoteException
    {
        return getMXServer().getMboSet(objectName, userInfo, owner);
    }

    public MaxVarServiceRemote getMaxVar() throws RemoteException
    {
        return getMXServer().getMaxVar();
    }

    public MaximoDD getMaximoDD()
    {
        return getMXServer().getMaximoDD();
    }

    public MboSetInfo getMboSetInfo(String objectName)
    {
        return getMXServer().getMboSetInfo(objectName);
    }

    public Connection getDBConnection(ConnectionKey key) throws RemoteException
    {
        return getMXServer().getDBConnection(key);
    }

    public void freeDBConnection(ConnectionKey key) throws RemoteException
    {
        getMXServer().freeDBConnection(key);
    }

    public String getSchemaOwner() throws RemoteException
    {
        return getMXServer().getSchemaOwner();
    }

    public Date getDate() throws RemoteException
    {
        return getMXServer().getDate();
    }

    public String getProperty(String name) throws RemoteException
    {
        return getMXServer().getProperty(name);
    }

    public ProfileRemote getProfile(UserInfo userInfo) throws MXException, RemoteException
    {
        return ((SecurityServiceRemote) getMXServer().lookup("SECURITY")).getProfile(userInfo);
    }

    /**
     * The logger maximo.service.NAME.
     */
    public MXLogger getServiceLogger()
    {
        // A service named "ASSET" logs to maximo.service.ASSET. Before setName, the logger is
        // maximo.service.null.
        return MXLoggerFactory.getLogger("maximo.service." + name);
    }

    /**
     * The named where clause (see initCriteriaList), or null.
     */
    public String getCriteria(String name) throws MXException, RemoteException
    {
        // The table is built on the first call only, so later changes made by initCriteriaList are
        // not seen.
        if (criteria == null)
        {
            criteria = new java.util.Hashtable();
            initCriteriaList(criteria);
        }
        return (String) criteria.get(name);
    }

    private java.util.Hashtable criteria = null;

    /**
     * Fills the service's named where clauses; services that have some override this.
     */
    public void initCriteriaList(java.util.Hashtable criteriaTable) throws MXException, RemoteException
    {
    }

    /**
     * True when the user may call the service's method (they carry no rights of their own).
     */
    public boolean checkSecurity(String methodName, UserInfo userInfo) throws MXException, RemoteException
    {
        // By default every user may call every method; a service that restricts access overrides
        // this.
        return true;
    }

    public void configure(Properties configData)
    {
    }

    public void init()
    {
    }

    public void restart() throws RemoteException
    {
    }

    public void destroy()
    {
    }

    public boolean isAppService()
    {
        return true;
    }

    public String getURL()
    {
        return url;
    }

    public void setURL(String url)
    {
        this.url = url;
    }
}
