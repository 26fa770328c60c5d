/*
 * A set whose rows are created as InboundCommCfg objects.
 */
package psdi.common.emailstner;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * E-mail listener settings (the INBOUNDCOMMCFG object).
 */
public class InboundCommCfgSet extends MboSet
{
    public InboundCommCfgSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Every row this set makes is an InboundCommCfg, so rows can be cast to InboundCommCfgRemote.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new InboundCommCfg(ms);
    }
}
