package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A set of objects that live only in memory: it fetches nothing, and the work of a dialog is
 * done by execute.
 */
public class NonPersistentMboSet extends MboSet implements NonPersistentMboSetRemote
{
    public NonPersistentMboSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new NonPersistentMbo(ms);
    }

    /**
     * Set by a set whose one object is made on its first use (a dialog opened over it).
     */
    protected boolean setupOnFirstUse = false;

    private boolean setUp = false;

    public void fetchMbos(int toPosition) throws MXException, RemoteException
    {
        super.fetchMbos(toPosition);
        if (setupOnFirstUse && !setUp)
        {
            // The flag is set before setup, so a fetch made inside setup does not run it again. It
            // is never cleared, so setup runs this way once.
            setUp = true;
            setup();
        }
    }

    /**
     * Prepares the set: adds its one object when it has none, and returns it.
     */
    public MboRemote setup() throws MXException, RemoteException
    {
        // An existing object is returned instead of adding another, so repeated calls do not add
        // duplicates.
        if (isEmpty())
            return add();
        return getMbo(0);
    }

    /**
     * Clears the set, and makes its objects again as its init does (for the application set
     * since, as a toolbar's set of an app's reports).
     */
    public void reset() throws MXException, RemoteException
    {
        super.reset();
        // Runs after super.reset, so init starts from an empty set.
        init();
    }

    /**
     * Does the set's work; saves it by default.
     */
    public void execute() throws MXException, RemoteException
    {
        // Subclasses override this to do their work.
        save();
    }
}
