package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The set of the SKDPROJECT records, made of SKDProject objects.
 */
public class SKDProjectSet extends MboSet {

    public SKDProjectSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        // Every row this set fetches or adds is made an SKDProject.
        return new SKDProject(ms);
    }
}
