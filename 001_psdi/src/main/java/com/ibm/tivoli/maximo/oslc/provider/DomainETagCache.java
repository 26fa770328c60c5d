package com.ibm.tivoli.maximo.oslc.provider;

import java.util.HashMap;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The entity tags of the domain lookup lists ("DOMAINETAG" cache): a domain keeps its tag until
 * the domain is changed (MaxDomainSet reloads it), then it gets a new one.
 */
public class DomainETagCache implements MaximoCache
{
    private static DomainETagCache instance = null;

    private HashMap<String, String> etags = new HashMap<String, String>();

    /**
     * The counter starts at the creation time in milliseconds, so while the clock moves forward a
     * restarted server does not reissue the tags of an earlier run.
     */
    private long version = System.currentTimeMillis();

    public static synchronized DomainETagCache getInstance()
    {
        if (instance == null)
        {
            instance = new DomainETagCache();
            try
            {
                MXServer server = MXServer.getMXServer();
                // Before the server exists the instance is kept unregistered, and later calls
                // return it without retrying registration.
                if (server != null)
                    server.addToMaximoCache(instance.getName(), instance);
            }
            catch (MXException e)
            {
                // not registered: the tags are then never reloaded by name
            }
        }
        return instance;
    }

    public String getName()
    {
        return "DOMAINETAG";
    }

    public void init() throws MXException
    {
    }

    public synchronized void reload() throws MXException
    {
        // Drops every tag, so the next request for each domain gets a new one.
        etags.clear();
    }

    public synchronized void reload(String key) throws MXException
    {
        if (key != null)
            etags.remove(key.toUpperCase());
    }

    /**
     * The tag of the domain's current values, or null for no domain.
     */
    public synchronized String getDomainETag(String domainId)
    {
        if (domainId == null)
            return null;
        String key = domainId.toUpperCase();
        String etag = etags.get(key);
        if (etag == null)
        {
            // One counter serves all domains, so no two tags are ever equal. A counter of 255
            // gives the tag "100".
            etag = Long.toHexString(++version);
            etags.put(key, etag);
        }
        return etag;
    }
}
