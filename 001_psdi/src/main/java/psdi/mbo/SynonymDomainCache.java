package psdi.mbo;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The descriptions of the synonym domains' values, in the user's language: the server's
 * SYNDATA cache (SynonymDomainCacheImpl).
 */
public class SynonymDomainCache
{
    /**
     * One instance, created when the class loads. It holds no state and looks up the server's
     * SYNDATA cache on each call.
     */
    private static SynonymDomainCache instance = new SynonymDomainCache();

    public static SynonymDomainCache getInstance()
    {
        return instance;
    }

    public String getDescForValue(String domainId, String orgid, String siteid, String value, UserInfo userInfo)
        throws MXException
    {
        SynonymDomainCacheImpl impl = (SynonymDomainCacheImpl) MXServer.getMXServer().getFromMaximoCache("SYNDATA");
        // The argument order differs: value comes before orgid and siteid here.
        return impl.getDescForValue(domainId, value, orgid, siteid, userInfo);
    }
}
