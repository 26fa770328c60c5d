package psdi.common.expbuilder;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The expression builder's set.
 */
public interface ExpressionBuilderSetRemote extends MboSetRemote
{
    /**
     * The object whose attributes and relationships the builder offers.
     */
    public String getTreeObject() throws MXException, RemoteException;

    /**
     * True when a related attribute is written as a subselect rather than a :relationship.attribute
     * bind.
     */
    public boolean isSubselectsOn() throws MXException, RemoteException;
}
