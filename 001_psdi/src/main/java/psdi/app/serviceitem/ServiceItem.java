package psdi.app.serviceitem;

import java.rmi.RemoteException;

import psdi.app.item.Item;
import psdi.mbo.MboSet;

/**
 * An item that is a service.
 */
public class ServiceItem extends Item
{
    /**
     * Holds no rules of its own beyond those of Item.
     */
    public ServiceItem(MboSet ms) throws RemoteException
    {
        super(ms);
    }
}
