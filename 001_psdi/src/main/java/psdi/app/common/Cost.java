package psdi.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * Loaded cost and prorated cost of purchasing lines and receipts. The loaded cost is the line
 * cost plus the prorated cost plus those taxes that the organization's tax types load onto the
 * cost (LOADISSUE for direct issue lines, LOADSTORE for storeroom lines).
 */
public class Cost
{
	public Cost()
	{
	}

	/**
	 * taxes is indexed by tax type code. Slot 0 is never added, and codes at or past the array's
	 * length are skipped: with 6 slots, codes 1 to 5 count.
	 */
	public double calcLoadedCost(UserInfo userInfo, double lineCost, double prorateCost, double[] taxes, boolean issue, String orgId, MboRemote mbo)
		throws MXException, RemoteException
	{
		double loadedCost = MXMath.add(lineCost, prorateCost);
		SqlFormat sqf = new SqlFormat(userInfo, "orgid = :1");
		sqf.setObject(1, "TAXTYPE", "ORGID", orgId);
		MboSetRemote taxTypes = mbo.getMboSet("$loadedcosttaxtype", "TAXTYPE", sqf.format());
		// The loop ends at the first missing record.
		for (int i = 0; taxTypes.getMbo(i) != null; i++)
		{
			MboRemote taxType = taxTypes.getMbo(i);
			int typeCode = taxType.getInt("typecode");
			if (typeCode > 0 && typeCode < taxes.length && taxType.getBoolean(issue ? "loadissue" : "loadstore"))
				loadedCost = MXMath.add(loadedCost, taxes[typeCode]);
		}
		return loadedCost;
	}

	/**
	 * The share of the PO line's prorated cost that a material receipt takes: by quantity
	 * received over quantity ordered.
	 */
	public double calcMatRecProrateCost(MboRemote matRec) throws MXException, RemoteException
	{
		MboRemote poLine = matRec.getMboSet("POLINE").getMbo(0);
		// A missing PO line or a zero order quantity gives no share, and this keeps the divide
		// from a zero divisor.
		if (poLine == null || poLine.getDouble("orderqty") == 0)
			return 0;
		// Prorated cost 100 with 3 of 10 received gives 30.
		return MXMath.divide(MXMath.multiply(poLine.getDouble("proratecost"), matRec.getDouble("quantity")), poLine.getDouble("orderqty"));
	}

	/**
	 * The share of the PO line's prorated cost that a service receipt takes: by line cost
	 * received over the line cost ordered.
	 */
	public double calcServRecProrateCost(MboRemote servRec) throws MXException, RemoteException
	{
		MboRemote poLine = servRec.getMboSet("POLINE").getMbo(0);
		if (poLine == null || poLine.getDouble("linecost") == 0)
			return 0;
		// Prorated cost 50 with 400 of a 1000 line cost received gives 20.
		return MXMath.divide(MXMath.multiply(poLine.getDouble("proratecost"), servRec.getDouble("linecost")), poLine.getDouble("linecost"));
	}

	/**
	 * The loaded cost of a prorated service receipt with its prorated cost added back.
	 */
	public double determineLoadedCostIfProrated(MboRemote servRec) throws MXException, RemoteException
	{
		return MXMath.add(servRec.getDouble("loadedcost"), servRec.getDouble("proratecost"));
	}
}
