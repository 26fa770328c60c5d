package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A security group (a MAXGROUP row): the applications, options and sites its users are granted.
 */
public class MaxGroup extends Mbo
{
    /**
     * Holds no rules of its own; SigOption finds it up its owner chain.
     */
    public MaxGroup(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
