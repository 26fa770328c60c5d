package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A set of records kept between the requests of a stable paging (by its stable id, in the "oslc"
 * timed resource cache): the set, its count taken when it was kept, the index of the last record
 * a page gave out and the highest rowstamp written.
 */
public class MboSetResource
{
	private MboSetRemote mboSet;
	private int totalCount;
	/**
	 * -1 until a page has given out a record.
	 */
	private int lastAccessedCount = -1;
	/**
	 * null until a rowstamp is set.
	 */
	private Long maxRowStamp = null;

	public MboSetResource(MboSetRemote mboSet) throws MXException, RemoteException
	{
		this.mboSet = mboSet;
		// Counted once here, so later changes to the set do not change the total.
		this.totalCount = mboSet.count();
	}

	public MboSetRemote getMboSet()
	{
		return mboSet;
	}

	public int getTotalCount()
	{
		return totalCount;
	}

	public int getLastAccessedCount()
	{
		return lastAccessedCount;
	}

	public void setLastAccessedCount(int lastAccessedCount)
	{
		this.lastAccessedCount = lastAccessedCount;
	}

	public Long getMaxRowStamp()
	{
		return maxRowStamp;
	}

	public void setMaxRowStamp(Long maxRowStamp)
	{
		this.maxRowStamp = maxRowStamp;
	}
}
