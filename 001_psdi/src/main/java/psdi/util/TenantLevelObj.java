/*
 * Keeps one value per tenant in a map keyed by the current tenant context, using the key "" when
 * multi-tenancy is off. Every method is synchronized so that threads can share the map.
 */
package psdi.util;

import java.util.HashMap;

import psdi.server.MXServer;

/**
 * A value kept once per tenant (one value when multi-tenancy is off).
 */
public class TenantLevelObj<T>
{
    private HashMap<String, T> values = new HashMap<String, T>();

    private String tenant()
    {
        String t = MXServer.isMTEnabled() ? String.valueOf(MXServer.getTenantContext()) : null;
        return t == null ? "" : t;
    }

    public synchronized T get()
    {
        return values.get(tenant());
    }

    public synchronized void set(T value)
    {
        values.put(tenant(), value);
    }

    public synchronized void clearTenant()
    {
        values.remove(tenant());
    }
}
