package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONObject;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * A cache that adds its data for a key to the JSON of an API response.
 * <p>
 * Written by part A as the kernel's SynonymDomainCacheImpl implements it, to let the kernel
 * build; it belongs to part F, which completes it.
 */
public interface APIDataCache
{
    /**
     * Writes the cache's data for key into jo. ExtendedPropertyHandler passes "DOMAIN:VALUE" or
     * "~NULL~" as the key, once for each attribute on a synonym domain.
     */
    public void processAPIRequest(String key, UserInfo userInfo, JSONObject jo) throws MXException, RemoteException;
}
