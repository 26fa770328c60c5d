package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A cron task definition (a CRONTASKDEF row): the CronTask class its instances run.
 */
public class CrontaskDef extends Mbo implements CrontaskDefRemote
{
    public CrontaskDef(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
