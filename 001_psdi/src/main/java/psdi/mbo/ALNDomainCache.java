package psdi.mbo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The descriptions of the ALN domains' values (ALNDOMAIN).
 */
public class ALNDomainCache implements MaximoCache
{
    private static ALNDomainCache instance = new ALNDomainCache();

    private HashMap<String, String> descriptions = new HashMap<String, String>();

    public static ALNDomainCache getInstance()
    {
        return instance;
    }

    public String getName()
    {
        return "ALNDOMAINCACHE";
    }

    public void init()
    {
    }

    public synchronized void reload()
    {
        descriptions.clear();
    }

    /**
     * Any key clears the whole cache.
     */
    public synchronized void reload(String key)
    {
        descriptions.clear();
    }

    /**
     * The description of the value: the row of the site, else of the organization, else the one
     * of neither; null when there is none.
     */
    public synchronized String getDescForValue(String domainId, String orgid, String siteid, String value,
        UserInfo userInfo) throws MXException
    {
        // Null parts become "null" in the key, so a null site and a site named "null" share an
        // entry.
        String k = domainId + "|" + orgid + "|" + siteid + "|" + value;
        if (!descriptions.containsKey(k))
        {
            try
            {
                // Ordered site row, then organization row, then the row of neither; only the first
                // row is used.
                List<Object[]> r = DBManager.query("select description from ALNDOMAIN"
                    + " where domainid = ? and value = ? and (siteid = ? or (siteid is null and orgid = ?)"
                    + " or (siteid is null and orgid is null))"
                    + " order by case when siteid is not null then 0 when orgid is not null then 1 else 2 end",
                    domainId, value, siteid, orgid);
                // A miss is cached as null, which is why containsKey, not get, decides whether to
                // query.
                descriptions.put(k, r.isEmpty() ? null : (String) r.get(0)[0]);
            }
            catch (SQLException e)
            {
                throw new MXSystemException("system", "sql", e);
            }
        }
        return descriptions.get(k);
    }
}
