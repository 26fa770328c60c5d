package psdi.common.role;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A role of type CUSTOM is resolved by the class its VALUE names, which implements this: the
 * person or person group the role stands for on a record, and their mail addresses.
 */
public interface CustomRoleInterface
{
    /**
     * The person or person group the role resolves to on the record.
     */
    public MboRemote evaluateCustomRole(MaxRole role, MboRemote mbo) throws MXException, RemoteException;

    /**
     * The mail addresses the role reaches on the record.
     */
    public String[] evaluateToEmail(MaxRole role, MboRemote mbo) throws MXException, RemoteException;
}
