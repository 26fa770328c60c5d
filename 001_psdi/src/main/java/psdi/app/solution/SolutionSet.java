/*
 * Makes each row of a solution set a Solution object, so rows read or added through it get that
 * class's behavior.
 */
package psdi.app.solution;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Solutions (the SOLUTION object).
 */
public class SolutionSet extends MboSet
{
    public SolutionSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Solution(ms);
    }
}
