/*
 * Walks a record set by position: hasNext and next each ask the set for getMbo(index) afresh, so
 * nothing is cached between calls. Checked MXException or RemoteException come out as
 * IllegalStateException.
 */
package com.ibm.tivoli.maximo.util.mbo;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Walks the records of a set in order; remove() takes the record last returned out of the set.
 */
public class MboSetIterator implements Iterator<MboRemote> {

    private final MboSetRemote set;
    private int index = 0;
    private MboRemote last;

    public MboSetIterator(MboSetRemote set) {
        this.set = set;
    }

    public boolean hasNext() {
        try {
            return set.getMbo(index) != null;
        } catch (MXException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public MboRemote next() {
        try {
            last = set.getMbo(index);
        } catch (MXException | RemoteException e) {
            throw new IllegalStateException(e);
        }
        if (last == null) {
            throw new NoSuchElementException();
        }
        index++;
        return last;
    }

    public void remove() {
        if (last == null) {
            throw new IllegalStateException();
        }
        try {
            set.remove(last);
        } catch (MXException | RemoteException e) {
            throw new IllegalStateException(e);
        }
        // Clearing last makes a second remove() without a next() in between throw
        // IllegalStateException.
        last = null;
        // The index steps back one in step with the removal, so the next call asks again for the
        // position the removed record held.
        index--;
    }
}
