package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A value of an ALN domain (an ALNDOMAIN row).
 */
public class ALNValue extends DomainValueMbo
{
    public ALNValue(psdi.mbo.MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The id of a domain value: its domain and value, which are unique together.
     */
    public static String genValueId(MboRemote value) throws MXException, RemoteException
    {
        // The "|" keeps the two parts apart: domain WOSTATUS with value APPR gives
        // "WOSTATUS|APPR".
        return value.getString("domainid") + "|" + value.getString("value");
    }
}
