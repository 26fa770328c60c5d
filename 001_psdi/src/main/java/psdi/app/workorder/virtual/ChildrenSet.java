/*
 * Work order set that tells its registered listeners of changes to its rows: an added row after it
 * is created, a removed row after it is gone, and a changed row only when reportModifiedMbo is
 * called.
 */
package psdi.app.workorder.virtual;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.workorder.WOSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetListenable;
import psdi.mbo.MboSetListener;
import psdi.util.MXException;

/**
 * The child work orders of a work order (the CHILDREN relationship): a work order set that tells
 * its listeners (the work plan views) of each child added, removed or changed.
 */
public class ChildrenSet extends WOSet implements MboSetListenable
{
    private Vector<MboSetListener> listeners = new Vector<MboSetListener>();

    public ChildrenSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    public void addListener(MboSetListener listener) throws MXException, RemoteException
    {
        // A listener already registered is not added twice, so it hears each event once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(MboSetListener listener) throws MXException, RemoteException
    {
        listeners.remove(listener);
    }

    public void reportModifiedMbo(MboRemote mbo) throws MXException, RemoteException
    {
        // Loops over a copy so a listener may register or unregister during a callback without
        // breaking the iteration.
        for (MboSetListener l : new Vector<MboSetListener>(listeners))
            l.modifiedMbo(mbo);
    }

    public MboRemote addAtIndex(long accessModifier, int index) throws MXException, RemoteException
    {
        MboRemote child = super.addAtIndex(accessModifier, index);
        for (MboSetListener l : new Vector<MboSetListener>(listeners))
            l.addedMbo(child, index);
        return child;
    }

    public void remove(int index) throws MXException, RemoteException
    {
        // Read before the removal, while the index still points at this child; when nothing is
        // there, no listener is told.
        MboRemote child = getMbo(index);
        super.remove(index);
        if (child != null)
            for (MboSetListener l : new Vector<MboSetListener>(listeners))
                l.removedMbo(child, index);
    }
}
