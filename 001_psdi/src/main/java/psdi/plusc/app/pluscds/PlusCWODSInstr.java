/*
 * Subclass of PlusCDSInstr with no behavior of its own, reached remotely through
 * PlusCWODSInstrRemote; its constructor only passes the set up.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.util.MXException;

public class PlusCWODSInstr extends PlusCDSInstr implements PlusCWODSInstrRemote
{
    public PlusCWODSInstr(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
