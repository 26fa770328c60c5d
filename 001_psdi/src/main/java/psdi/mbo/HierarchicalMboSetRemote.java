package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A set of hierarchical business objects.
 */
public interface HierarchicalMboSetRemote extends MboSetRemote
{
    /**
     * Makes the set the level of a hierarchy that the parent value names, for the tree whose
     * node (object, unique id) is given.
     */
    public void setHierarchy(String objectName, String uniqueId, String parent) throws MXException, RemoteException;
}
