/*
 * A custom condition that holds only for a desktop record whose map provider is not OPENMAPS; it
 * can be evaluated one record at a time but cannot be turned into a where clause.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.common.condition.CustomCondition;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class IsEnabledMapTips implements CustomCondition
{
	
	public boolean evaluateCondition(MboRemote mbo, Object param)throws java.rmi.RemoteException, psdi.util.MXException 
	{
		boolean isDesktop = !mbo.getBoolean("ismobile");

		String mapProvider =  mbo.getString("mapprovider");
		// equals is case sensitive, so only the exact text OPENMAPS counts as the open maps
		// provider.
		boolean isOpenMaps = mapProvider.equals("OPENMAPS");

		if(isDesktop && !isOpenMaps)
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}

	@Override
	public String toWhereClause(Object param, MboSetRemote msr)
			throws MXException, RemoteException
	{
		
		// Throwing here keeps the condition out of set-level qualification; callers must use
		// evaluateCondition on each record.
		throw new psdi.util.MXApplicationException("condition", "CannotBeUsedAsQualified");
		
	}
}
