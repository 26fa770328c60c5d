package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Maps a scheduler property to an attribute of an object (SKDPROPERTYMAP).
 */
public class SKDPropertyMap extends Mbo {

    public SKDPropertyMap(MboSet ms) throws RemoteException {
        super(ms);
    }

    /**
     * An object's scheduler attribute may be mapped by one property only: another saved mapping of
     * the same object, scheduler object and scheduler attribute is an error.
     */
    public void checkSKDAttrDuplicates(String objectname, String skdobjectname, String skdattributename) throws MXException, RemoteException {
        // propertyname<>:4 leaves out this record's own property, so checking an already saved
        // mapping does not find itself as a duplicate.
        SqlFormat sqf = new SqlFormat(getUserInfo(), "objectname=:1 and skdobjectname=:2 and skdattributename=:3 and propertyname<>:4");
        sqf.setObject(1, "SKDPROPERTYMAP", "objectname", objectname);
        sqf.setObject(2, "SKDPROPERTYMAP", "skdobjectname", skdobjectname);
        sqf.setObject(3, "SKDPROPERTYMAP", "skdattributename", skdattributename);
        sqf.setObject(4, "SKDPROPERTYMAP", "propertyname", getString("propertyname"));
        MboSetRemote others = getMboSet("$skdattrdupe", "SKDPROPERTYMAP", sqf.format());
        if (!others.isEmpty()) {
            // The message parameters go in order: the scheduler attribute first, then the object
            // name.
            throw new MXApplicationException("scheduler", "skdattrdupe", new Object[] {skdattributename, objectname});
        }
    }
}
