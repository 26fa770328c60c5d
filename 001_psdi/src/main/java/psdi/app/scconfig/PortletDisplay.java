package psdi.app.scconfig;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A colour condition of a result-set portlet (a PORTLETDISPLAY row): rows whose attribute meets the expression show in the colour.
 */
public class PortletDisplay extends Mbo
{
    /**
     * Holds no rules of its own beyond those of Mbo.
     */
    public PortletDisplay(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
