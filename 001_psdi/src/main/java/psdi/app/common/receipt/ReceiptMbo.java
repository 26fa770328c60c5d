package psdi.app.common.receipt;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Base of the receipts (material and service) against purchase order lines.
 */
public abstract class ReceiptMbo extends Mbo
{
	public ReceiptMbo(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The PO line received against (PONUM, POLINENUM, POREVISIONNUM, POSITEID), or null.
	 */
	public MboRemote getPOLine() throws MXException, RemoteException
	{
		if (isNull("ponum") || isNull("polinenum"))
			return null;
		SqlFormat sqf = new SqlFormat(this, "ponum = :ponum and polinenum = :polinenum and revisionnum = :porevisionnum and siteid = :positeid");
		return getMboSet("$receiptpoline", "POLINE", sqf.format()).getMbo(0);
	}

	/**
	 * The cost line of the PO line that this receipt was split to (COSTLINENUM), or null.
	 */
	public MboRemote getPOCostReference() throws MXException, RemoteException
	{
		if (isNull("costlinenum"))
			return null;
		SqlFormat sqf = new SqlFormat(this, "ponum = :ponum and polinenum = :polinenum and revisionnum = :porevisionnum and siteid = :positeid and costlinenum = :costlinenum");
		return getMboSet("$receiptpocost", "POCOST", sqf.format()).getMbo(0);
	}
}
