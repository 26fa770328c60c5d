/*
 * Set of COMMTEMPLATE records whose factory method makes each row a CommTemplate, so callers can
 * cast rows to send messages.
 */
package psdi.common.commtmplt;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The communication templates (COMMTEMPLATE rows).
 */
public class CommTemplateSet extends MboSet
{
    public CommTemplateSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new CommTemplate(ms);
    }
}
