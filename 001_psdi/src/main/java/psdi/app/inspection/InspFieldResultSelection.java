package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A selected answer of an inspection field result.
 */
public class InspFieldResultSelection extends Mbo implements InspFieldResultSelectionRemote
{
    /**
     * Adds no rules of its own to Mbo.
     */
    public InspFieldResultSelection(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
