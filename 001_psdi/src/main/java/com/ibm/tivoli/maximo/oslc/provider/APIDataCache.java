package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONObject;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * A cache that adds its data for a key to the JSON of an API response.
 */
public interface APIDataCache
{
    /**
     * Puts the data cached under the key into jo; userInfo is the user of the API request.
     */
    public void processAPIRequest(String key, UserInfo userInfo, JSONObject jo) throws MXException, RemoteException;
}
