package com.ibm.tivoli.maximo.notification;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Whether a record of an object structure changed since the person last read the structure
 * (ResourceMetaMemoryTable): its CHANGEDATE is later than that read. A record the person never
 * read before counts as touched.
 */
public class RecordTouchedCache
{
	private static final RecordTouchedCache instance = new RecordTouchedCache();

	public static RecordTouchedCache getInstance()
	{
		return instance;
	}

	public boolean isRecordTouched(String osName, long uniqueId, String personId) throws MXException, RemoteException
	{
		// With no earlier read noted since the server started, the record counts as touched.
		Date previous = ResourceMetaMemoryTable.getPreviousAccess(osName, personId);
		if (previous == null)
			return true;
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
		// An unknown structure is never touched.
		if (mosInfo == null)
			return false;
		MboSetRemote set = MXServer.getMXServer().getMboSet(mosInfo.getPrimaryMosDetailInfo().getObjectName(), MXServer.getMXServer().getSystemUserInfo());
		try
		{
			// An object without CHANGEDATE can never count as touched.
			if (set.getMboSetInfo().getMboValueInfo("CHANGEDATE") == null)
				return false;
			MboRemote mbo = set.getMboForUniqueId(uniqueId);
			// A missing record or a null CHANGEDATE is not touched. A CHANGEDATE equal to the
			// earlier read is not after it.
			return mbo != null && !mbo.isNull("CHANGEDATE") && mbo.getDate("CHANGEDATE").after(previous);
		}
		finally
		{
			// The set is closed on every return path, including the early one.
			set.close();
		}
	}
}
