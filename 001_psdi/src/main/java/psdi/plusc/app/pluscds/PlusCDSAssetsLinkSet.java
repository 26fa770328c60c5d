/*
 * A set of asset links. The set calls getMboInstance for each row, so each row is a
 * PlusCDSAssetsLink carrying validateDS.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The data sheets linked to assets (PLUSCDSASSETLINK rows).
 */
public class PlusCDSAssetsLinkSet extends MboSet
{
    public PlusCDSAssetsLinkSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Returns a new link bound to this set.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new PlusCDSAssetsLink(ms);
    }
}
