package psdi.common.emailstner;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An e-mail listener's settings (an INBOUNDCOMMCFG row): the mailbox, its cron task instance, and
 * the OAuth access token it last got.
 */
public class InboundCommCfg extends Mbo implements InboundCommCfgRemote
{
    public InboundCommCfg(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Both setters write with no access check, validation or field action, so a cron run can store
     * a token whatever its user may edit.
     */
    public void setOAuthAccessToken(String token) throws MXException, RemoteException
    {
        setValue("oauthaccesstoken", token, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    public void setOAuthAccessTokenExpDate(Date expires) throws MXException, RemoteException
    {
        setValue("oauthaccesstokendexpdate", expires, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }
}
