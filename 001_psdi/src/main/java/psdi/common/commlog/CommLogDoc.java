package psdi.common.commlog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A document sent or received with a communication (a COMMLOGDOCS row).
 */
public class CommLogDoc extends Mbo
{
    public CommLogDoc(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * How the document is reached (FILE, URL, ...).
     */
    public String getURLType() throws MXException, RemoteException
    {
        // Returned as stored, with no case change and no check against known types.
        return getString("urltype");
    }
}
