package psdi.server;

import java.rmi.RemoteException;

import psdi.security.UserInfo;

/**
 * Counted flags posted by key, for the current thread or for a user connection.
 */
public interface BulletinBoardServiceRemote extends ServiceRemote
{
    public void post(String key) throws RemoteException;

    /**
     * Without UserInfo, the key applies to the current thread; with it, to that user's connection.
     */
    public void post(String key, UserInfo userInfo) throws RemoteException;

    public boolean isPosted(String key) throws RemoteException;

    public boolean isPosted(String key, UserInfo userInfo) throws RemoteException;

    public void remove(String key) throws RemoteException;

    public void remove(String key, UserInfo userInfo) throws RemoteException;
}
