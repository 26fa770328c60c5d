package psdi.iface.mos;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The outbound rules of an object structure, asked for each record written: whether to write it
 * (MosConstants codes), values that replace the record's own, and attributes to leave out. The
 * schema holds no processing rules, conditions or structure scripts, so every record is written
 * with its own values.
 */
public class MosSerializerImpl implements MosConstants
{
	private MosInfo mosInfo;
	private MboRemote primaryMbo = null;

	public MosSerializerImpl(MosInfo mosInfo)
	{
		this.mosInfo = mosInfo;
	}

	/**
	 * The record of the structure's primary object being written; the rules of its children are
	 * asked in its context.
	 */
	public void setOSPrimaryMbo(MboRemote mbo)
	{
		this.primaryMbo = mbo;
	}

	public MboRemote getOSPrimaryMbo()
	{
		return primaryMbo;
	}

	public int applyAPICondition(MboRemote mbo, MosDetailInfo mdi) throws MXException, RemoteException
	{
		return PROCESS;
	}

	public int checkBusinessRules(MboRemote mbo, MosDetailInfo mdi, Map<String, Object> overrideValues) throws MXException, RemoteException
	{
		return PROCESS;
	}

	public int scriptSkipMboRules(MboRemote mbo, MosDetailInfo mdi) throws MXException, RemoteException
	{
		return PROCESS;
	}

	public void scriptOverrideRules(MboRemote mbo, MosDetailInfo mdi, Map<String, Object> overrideValues) throws MXException, RemoteException
	{
	}

	/**
	 * The attributes of the record that are not written (the structure's excluded attributes are
	 * not among its columns at all).
	 */
	public Set<String> getColumnsToSkip(MboRemote mbo) throws MXException, RemoteException
	{
		return new HashSet<String>();
	}

	public Set<String> scriptSkipColRules(MboRemote mbo, MosDetailInfo mdi, Set<String> colsToSkip) throws MXException, RemoteException
	{
		return colsToSkip;
	}

	public void postSerializationRules(MboRemote mbo, MosDetailInfo mdi) throws MXException, RemoteException
	{
	}
}
