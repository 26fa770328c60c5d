/*
 * Lets remote callers read a domain's type translated to its internal DOMTYPE value.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A domain (a MAXDOMAIN row).
 */
public interface MaxDomainRemote extends MboRemote
{
    public String getInternalDomainType() throws MXException, RemoteException;
}
