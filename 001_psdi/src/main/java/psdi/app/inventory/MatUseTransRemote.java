package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of a material issue (or return) from a storeroom.
 */
public interface MatUseTransRemote extends MboRemote
{
	/**
	 * Adds to the set a return of this issue's quantity to its storeroom.
	 */
	public abstract MboRemote returnIssue(MboSetRemote returnSet) throws MXException, RemoteException;
}
