package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.app.common.TransactionGLMerger;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * A material request: lines of items, materials or services wanted for a work order, asset or
 * location, taken from a storeroom or ordered directly.
 */
public class MR extends StatefulMbo implements MRRemote
{
	public MR(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	protected StatusHandler getStatusHandler()
	{
		return new StatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException
	{
		return getMboSet("MRSTATUS");
	}

	public String getStatusListName()
	{
		return "MRSTATUS";
	}

	public boolean isDraft() throws MXException, RemoteException
	{
		return getInternalStatus().equals("DRAFT");
	}

	public boolean isWAPPR() throws MXException, RemoteException
	{
		return getInternalStatus().equals("WAPPR");
	}

	public boolean isAPPR() throws MXException, RemoteException
	{
		return getInternalStatus().equals("APPR");
	}

	/**
	 * The storeroom that the request's lines are taken from by default.
	 */
	public String getDefaultStoreLoc() throws MXException, RemoteException
	{
		return getString("storeloc");
	}

	public String getDefaultStoreLocSite() throws MXException, RemoteException
	{
		return getString("storelocsiteid");
	}

	/**
	 * Sets the attribute of every line to the request's value.
	 */
	public void copyToMRLines(String attributeName, long accessModifier) throws MXException, RemoteException
	{
		MboSetRemote lines = getMboSet("MRLINE");
		for (MboRemote line = lines.moveFirst(); line != null; line = lines.moveNext())
		{
			line.setValue(attributeName, getString(attributeName), accessModifier);
			((MRLine) line).updateGlAccount();
		}
	}

	/**
	 * The GL debit account of the request, from its work order, asset and location.
	 */
	public void updateGlAccount() throws MXException, RemoteException
	{
		TransactionGLMerger glm = new TransactionGLMerger(this);
		glm.setWonum(getString("wonum"));
		glm.setAssetnum(getString("assetnum"));
		glm.setLocation(getString("location"));
		setValue("gldebitacct", glm.getMergedDebitGLAccount(), 11L);
	}
}
