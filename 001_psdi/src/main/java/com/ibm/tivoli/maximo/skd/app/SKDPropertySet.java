package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The set of the SKDPROPERTY records, made of SKDProperty objects.
 */
public class SKDPropertySet extends MboSet {

    public SKDPropertySet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        // Every row this set fetches or adds is made an SKDProperty.
        return new SKDProperty(ms);
    }
}
