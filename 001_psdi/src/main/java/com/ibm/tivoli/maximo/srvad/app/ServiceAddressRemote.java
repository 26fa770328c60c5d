package com.ibm.tivoli.maximo.srvad.app;

import com.ibm.tivoli.maximo.map.interfaces.GISable;

/**
 * Remote interface of a service address (object SERVICEADDRESS).
 */
public interface ServiceAddressRemote extends GISable
{
}
