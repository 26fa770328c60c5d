/*
 * Walks a set by index from zero: hasMoreElements looks at the object at the current index without
 * moving, and nextMbo returns it and moves on.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Walks the objects of a set from the first.
 */
public class MboSetEnumeration
{
    private MboSetRemote set;
    private int index = 0;

    public MboSetEnumeration(MboSetRemote set)
    {
        this.set = set;
    }

    public boolean hasMoreElements() throws MXException, RemoteException
    {
        return set.getMbo(index) != null;
    }

    public MboRemote nextMbo() throws MXException, RemoteException
    {
        return set.getMbo(index++);
    }
}
