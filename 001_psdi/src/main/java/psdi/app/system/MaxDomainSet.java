package psdi.app.system;

import com.ibm.tivoli.maximo.oslc.provider.DomainETagCache;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Design to access maximo domain (index table)
 *
 */
public class MaxDomainSet extends MboSet implements MaxDomainSetRemote
{
	static final long serialVersionUID = 1158193445024168121L;

	/**
	 * constructor
	 */
	public MaxDomainSet(MboServerInterface ms) throws RemoteException 
	{
		super(ms);
	}

	/*
	 * get MaxDomain instance
	 */
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxDomain(ms);
	}
	
	/*
	 * This method will reload the cache during commit
	 * for a particular updated domain(both ALN & Numeric)
	 */
	@Override
	public void commit() throws MXException, RemoteException 
	{
		super.commit();
		if(MicUtil.getBooleanProperty("mxe.oslc.cachedomainlookup", false)) 	{
			// With no current row the whole domain lookup cache is reloaded; otherwise only the
			// current domain is reloaded.
			if(getMbo() == null) {
				MXServer.getMXServer().reloadMaximoCache(DomainETagCache.getInstance().getName(), true);
			}
			else {
				MXServer.getMXServer().reloadMaximoCache(DomainETagCache.getInstance().getName(), this.getMbo().getString("domainid"), true);
			}
		}
	}

}
