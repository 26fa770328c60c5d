package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * How positions along a linear asset are measured (LINEARREFMETHOD): its measure, base measure
 * and offset units and its offset references.
 */
public class LinearRefMethod extends Mbo
{
    /**
     * Made for each LINEARREFMETHOD row, and adds nothing to Mbo.
     */
    public LinearRefMethod(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
