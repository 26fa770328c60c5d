package com.ibm.tivoli.maximo.util.mbo;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Lets a for-each loop run over the records of a set, fetched in order by getMbo(i).
 * Each instance hands out one cursor: iterator() creates it on the first call and returns it afterwards.
 */
public class IterableMboSet implements Iterable<MboRemote> {

    private final MboSetRemote set;

    private Iterator<MboRemote> cursor;

    public IterableMboSet(MboSetRemote set) {
        this.set = set;
    }

    /**
     * The cursor is shared. A second for-each over the same instance carries on where the first
     * stopped, and yields nothing once the first has run to the end.
     */
    public Iterator<MboRemote> iterator() {
        if (cursor == null) {
            cursor = newCursor();
        }
        return cursor;
    }

    private Iterator<MboRemote> newCursor() {
        return new Iterator<MboRemote>() {
            int index = 0;
            // The first record is read when the cursor is created, so a failure to read the set
            // shows up in iterator(), not in hasNext().
            MboRemote next = fetch(0);

            public boolean hasNext() {
                return next != null;
            }

            public MboRemote next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                MboRemote current = next;
                next = fetch(++index);
                return current;
            }
        };
    }

    MboRemote fetch(int i) {
        try {
            return set.getMbo(i);
        } catch (MXException | RemoteException e) {
            // Iterator methods cannot throw checked exceptions, so the failure is wrapped
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
