package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetListenable;
import psdi.mbo.MboSetListener;
import psdi.util.MXException;

/**
 * The planned lines of a work order, of one kind; the views of the work plan listen to it for
 * lines added, removed or changed.
 */
public class WPItemSet extends MboSet implements MboSetListenable
{
    private Vector<MboSetListener> listeners = new Vector<MboSetListener>();

    public WPItemSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    public void addListener(MboSetListener listener) throws MXException, RemoteException
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(MboSetListener listener) throws MXException, RemoteException
    {
        listeners.remove(listener);
    }

    public void reportModifiedMbo(MboRemote mbo) throws MXException, RemoteException
    {
        for (MboSetListener l : new Vector<MboSetListener>(listeners))
            l.modifiedMbo(mbo);
    }

    public MboRemote addAtIndex(long accessModifier, int index) throws MXException, RemoteException
    {
        MboRemote line = super.addAtIndex(accessModifier, index);
        // a line made on its own names its work order, which a line made under one takes from it
        if (getOwner() == null)
            line.setFieldFlag("wonum", READONLY, false);
        for (MboSetListener l : new Vector<MboSetListener>(listeners))
            l.addedMbo(line, index);
        return line;
    }

    public void remove(int index) throws MXException, RemoteException
    {
        MboRemote line = getMbo(index);
        super.remove(index);
        if (line != null)
            for (MboSetListener l : new Vector<MboSetListener>(listeners))
                l.removedMbo(line, index);
    }
}
