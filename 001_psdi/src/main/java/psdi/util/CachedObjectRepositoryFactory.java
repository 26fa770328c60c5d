/*
 * Hands out named repositories from one shared factory instance, creating each one the first time
 * its name is asked for. Each repository keeps its entries in a separate map per tenant, and the
 * tenant is read from the server on every call, so one key can hold different values for different
 * tenants. With multi-tenancy off, every entry falls under the tenant "".
 */
package psdi.util;

import java.util.HashMap;

import psdi.server.MXServer;

/**
 * Named repositories of cached objects shared by the server, keyed by tenant where multi-tenancy
 * is on.
 */
public class CachedObjectRepositoryFactory
{
    private static CachedObjectRepositoryFactory instance = new CachedObjectRepositoryFactory();

    private HashMap<String, Repository> repositories = new HashMap<String, Repository>();

    public static CachedObjectRepositoryFactory getInstance()
    {
        return instance;
    }

    /**
     * Synchronized so that two callers asking for a new name at the same moment get the same
     * Repository.
     */
    public synchronized Repository getRepository(String name)
    {
        Repository r = repositories.get(name);
        if (r == null)
        {
            r = new Repository();
            repositories.put(name, r);
        }
        return r;
    }

    /**
     * The cached objects of one repository, by tenant and key.
     */
    public static class Repository
    {
        private HashMap<String, HashMap<Object, Object>> byTenant = new HashMap<String, HashMap<Object, Object>>();

        private static String tenant()
        {
            String t = MXServer.isMTEnabled() ? String.valueOf(MXServer.getTenantContext()) : null;
            return t == null ? "" : t;
        }

        public synchronized Object get(Object key)
        {
            HashMap<Object, Object> m = byTenant.get(tenant());
            return m == null ? null : m.get(key);
        }

        public synchronized void put(Object key, Object value)
        {
            HashMap<Object, Object> m = byTenant.get(tenant());
            // The tenant's map is created on the first put for that tenant, while a get for a
            // tenant without one returns null and creates nothing.
            if (m == null)
                byTenant.put(tenant(), m = new HashMap<Object, Object>());
            m.put(key, value);
        }

        public synchronized void clear()
        {
            byTenant.clear();
        }

        public synchronized void clearTenant()
        {
            // Drops only the current tenant's entries, whereas clear drops those of every tenant.
            byTenant.remove(tenant());
        }
    }
}
