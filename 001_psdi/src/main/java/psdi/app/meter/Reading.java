package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A reading of a meter on an asset or location, taken on a date by an inspector.
 */
public class Reading extends Mbo implements ReadingRemote
{
    /**
     * Adds no rules of its own; all behaviour comes from Mbo.
     */
    public Reading(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
