/*
 * Exposes only the two OAuth access-token setters, so remote callers can store a new token and its
 * expiry on the row.
 */
package psdi.common.emailstner;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An e-mail listener's settings (an INBOUNDCOMMCFG row).
 */
public interface InboundCommCfgRemote extends MboRemote
{
    public void setOAuthAccessToken(String token) throws MXException, RemoteException;

    public void setOAuthAccessTokenExpDate(Date expires) throws MXException, RemoteException;
}
