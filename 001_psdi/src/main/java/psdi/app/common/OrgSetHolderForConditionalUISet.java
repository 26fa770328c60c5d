package psdi.app.common;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The set of a dialog's holder of the organizations its records belong to
 * (OrgSetHolderForConditionalUI): its one object is made on first use.
 */
public class OrgSetHolderForConditionalUISet extends NonPersistentMboSet
{
	public OrgSetHolderForConditionalUISet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
		// The set makes its one holder record when first used, so callers find one without adding
		// it.
		setupOnFirstUse = true;
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		// Each record of the set is an OrgSetHolderForConditionalUI.
		return new OrgSetHolderForConditionalUI(ms);
	}
}
