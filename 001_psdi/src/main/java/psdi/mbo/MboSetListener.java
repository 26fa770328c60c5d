/*
 * Receives the changes of a set it listens to: added and removed objects come with their position,
 * and modified ones without.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Listens to the changes of an MboSetListenable.
 */
public interface MboSetListener
{
    public void addedMbo(MboRemote mbo, int position) throws MXException, RemoteException;

    public void removedMbo(MboRemote mbo, int position) throws MXException, RemoteException;

    public void modifiedMbo(MboRemote mbo) throws MXException, RemoteException;
}
