package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A relation between two tasks of a work order (WOTASKRELATION): the predecessor task, the
 * successor task, the relation type and its lead/lag hours.
 */
public class WOTaskRelation extends Mbo implements WOTaskRelationRemote
{
    /**
     * Has no logic of its own; its fields and checks come from Mbo.
     */
    public WOTaskRelation(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
