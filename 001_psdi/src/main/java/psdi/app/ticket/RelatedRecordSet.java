/*
 * A set of RELATEDRECORD rows, each made as a RelatedRecord so relateGlobal can be called on it.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Related records (the RELATEDRECORD object).
 */
public class RelatedRecordSet extends MboSet
{
    public RelatedRecordSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Always returns a RelatedRecord bound to ms.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new RelatedRecord(ms);
    }
}
