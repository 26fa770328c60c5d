package psdi.app.person;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The members of the person groups (PERSONGROUPVIEW) as a session sees them.
 */
public interface PersonGroupViewSetRemote extends MboSetRemote
{
	/**
	 * Whether the set lists people to choose from (a lookup) rather than for editing.
	 */
	public void setIsLookup(boolean isLookup) throws MXException, RemoteException;
}
