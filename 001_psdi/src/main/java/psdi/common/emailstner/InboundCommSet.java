/*
 * A set whose rows are InboundComm objects, so they can be cast to InboundCommRemote, as
 * LSNRUtil.processMessage does.
 */
package psdi.common.emailstner;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Inbound communications (the INBOUNDCOMM object).
 */
public class InboundCommSet extends MboSet implements InboundCommSetRemote
{
    public InboundCommSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new InboundComm(ms);
    }
}
