package psdi.security;

import java.rmi.RemoteException;

import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The security service: users and their profiles.
 */
public interface SecurityServiceRemote extends AppServiceRemote
{
    /**
     * One profile per session's connection key. It is built on the first call and then reused.
     */
    public ProfileRemote getProfile(UserInfo userInfo) throws MXException, RemoteException;
}
