/*
 * Holds SKDDATAVALOPTION records, each built as SKDDataValOption, so every record in the set can
 * run the tab validations.
 */
package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The validation options of scheduler projects (SKDDATAVALOPTION).
 */
public class SKDDataValOptionSet extends MboSet {

    public SKDDataValOptionSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        // Any other record class here would lose the methods of SKDDataValOptionRemote.
        return new SKDDataValOption(ms);
    }
}
