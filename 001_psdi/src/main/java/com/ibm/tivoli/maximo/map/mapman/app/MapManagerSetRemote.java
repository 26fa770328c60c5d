package com.ibm.tivoli.maximo.map.mapman.app;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of the map manager records.
 */
public interface MapManagerSetRemote extends MboSetRemote
{
}
