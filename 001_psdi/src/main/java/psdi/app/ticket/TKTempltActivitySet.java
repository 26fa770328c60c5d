package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

/**
 * The activities of a ticket template (TKTEMPLTACTIVITY rows): each becomes a work order of the
 * ticket the template is applied to.
 */
public class TKTempltActivitySet extends MboSet
{
    /**
     * No row class is given here.
     */
    public TKTempltActivitySet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }
}
