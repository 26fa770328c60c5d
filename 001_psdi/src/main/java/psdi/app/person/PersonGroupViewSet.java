package psdi.app.person;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The members of the person groups (PERSONGROUPVIEW: each person of a group's team with the
 * person's name and status). A set used as a lookup lists people to choose from and is read only.
 */
public class PersonGroupViewSet extends MboSet implements PersonGroupViewSetRemote
{
	public PersonGroupViewSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	public void setIsLookup(boolean isLookup) throws MXException, RemoteException
	{
		// A lookup makes the whole set read only. Passing false lifts the flag again.
		setFlag(READONLY, isLookup);
	}
}
