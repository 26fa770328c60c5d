package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class PlusCDSAssetsLink extends Mbo implements PlusCDSAssetsLinkRemote
{
    public PlusCDSAssetsLink(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
