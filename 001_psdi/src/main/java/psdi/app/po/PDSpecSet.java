package psdi.app.po;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.SpecificationMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The specifications (attribute values of the item's class) of purchasing, request and invoice
 * lines (PDSPEC).
 */
public class PDSpecSet extends SpecificationMboSet
{
	public PDSpecSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * Every row this set creates is a PDSpec. Everything else comes from SpecificationMboSet.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new PDSpec(ms);
	}
}
