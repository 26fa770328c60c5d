/*
 * Subclass of PlusCDS that adds no behavior; its constructor only hands the MboSet to PlusCDS.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.util.MXException;

public class PlusCWODS extends PlusCDS
{
    public PlusCWODS(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
