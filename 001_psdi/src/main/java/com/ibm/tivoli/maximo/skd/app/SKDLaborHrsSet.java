package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A scheduler project's labor hours (SKDLABORHRS) by craft and day, week and month, as Calculate
 * Labor Hours makes them: a calculation replaces the rows of the one before, so rows added to the
 * set are saved in place of the ones it held.
 */
public class SKDLaborHrsSet extends MboSet {

    public SKDLaborHrsSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new Mbo(ms);
    }

    public void save(long accessModifier) throws MXException, RemoteException {
        // A new row means a calculation ran. Every row read from the database is then deleted, so
        // only the new rows remain after the save. With no new rows the save goes as usual.
        boolean calculated = false;
        for (int i = 0; getMbo(i) != null; i++) {
            calculated |= getMbo(i).toBeAdded();
        }
        for (int i = 0; calculated && getMbo(i) != null; i++) {
            MboRemote row = getMbo(i);
            if (!row.toBeAdded()) {
                row.delete(NOACCESSCHECK);
            }
        }
        super.save(accessModifier);
    }
}
