package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The qualifications a crew requires: each of one position, or of a number (QUANTITY) of the
 * crew's positions.
 */
public class AMCrewQualSet extends MboSet implements AMCrewQualSetRemote
{
	public AMCrewQualSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		// Rows are plain Mbos with no logic of their own.
		return new Mbo(ms);
	}

	/**
	 * The first qualification, not marked to be deleted, required of the given position.
	 */
	public MboRemote findByPosition(String position) throws MXException, RemoteException
	{
		MboRemote qual;
		for (int i = 0; (qual = getMbo(i)) != null; i++)
		{
			// Position must not be null. Rows marked to be deleted are skipped, so pending
			// deletions never match.
			if (!qual.toBeDeleted() && position.equals(qual.getString("position")))
				return qual;
		}
		return null;
	}

	/**
	 * The first qualification, not marked to be deleted, required of at least the given number
	 * of positions.
	 */
	public MboRemote findByQuantity(int quantity) throws MXException, RemoteException
	{
		MboRemote qual;
		for (int i = 0; (qual = getMbo(i)) != null; i++)
		{
			// Matches a quantity equal to or greater than the one asked for.
			if (!qual.toBeDeleted() && qual.getInt("quantity") >= quantity)
				return qual;
		}
		return null;
	}

	/**
	 * Lowers to the given number of positions the quantity of each qualification that requires
	 * more.
	 */
	public void adjustQualQuantities(int positions) throws MXException, RemoteException
	{
		MboRemote qual;
		for (int i = 0; (qual = getMbo(i)) != null; i++)
		{
			// Example: a quantity of 5 with 3 positions becomes 3. Rows at or below the limit, and
			// deleted rows, are left unchanged.
			if (!qual.toBeDeleted() && qual.getInt("quantity") > positions)
				qual.setValue("quantity", positions, 11L);
		}
	}
}
