package psdi.webclient.beans.linear;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** Gathers the records of a data set into items, one item a key. */
public interface DataItemGrouper
{
	/** The item of the key, made for the record when the key has none yet. */
	DataItem getItem(String key, MboRemote mbo) throws RemoteException, MXException;
}
