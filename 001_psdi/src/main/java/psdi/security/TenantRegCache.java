package psdi.security;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;

/**
 * The registered tenants of a multi-tenant server, by user. With multi-tenancy off the one
 * tenant is the server's tenant context.
 */
public class TenantRegCache implements MaximoCache
{
    public String getName()
    {
        return "TENANTREG";
    }

    public void init()
    {
    }

    public void reload()
    {
    }

    public void reload(String key)
    {
    }

    /**
     * The code of the tenant the user belongs to.
     */
    public String getTenantCode(UserInfo userInfo)
    {
        // The user is not looked at: every user gets the server's tenant context as a string.
        return String.valueOf(MXServer.getTenantContext());
    }
}
