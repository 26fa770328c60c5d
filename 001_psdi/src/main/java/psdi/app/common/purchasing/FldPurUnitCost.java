/*
 * Keeps a purchasing line's order quantity and line cost consistent with its unit cost whenever
 * the unit cost changes. A null unit cost sets line cost to zero, except that a service line with
 * no order quantity keeps its line cost. A negative unit cost on a PO or PR line raises
 * "mustbepositive". Otherwise, a zero quantity with a nonzero line cost gives quantity = line cost
 * / unit cost; in all other cases line cost is set to unit cost × quantity.
 */
package psdi.app.common.purchasing;

import java.rmi.RemoteException;

import psdi.app.po.POLineRemote;
import psdi.app.pr.PRLineRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

public class FldPurUnitCost extends MboValueAdapter
{

	/**
	 * Constructor
	 */
	public FldPurUnitCost(MboValue mbv) throws MXException
	{
		super(mbv);
	}

	public void action() throws MXException, RemoteException
	{
		super.action();
		MboRemote purcLineRemote = getMboValue().getMbo();
		// The line type is translated to its internal value so the SERVICE/STDSERVICE checks hold
		// whatever synonym the line shows.
		String maxLineType = getTranslator().toInternalString("linetype", purcLineRemote.getString("linetype"));
		if (getMboValue().isNull())
		{
			if (maxLineType.equals("SERVICE") || maxLineType.equals("STDSERVICE"))
			{
				if (!purcLineRemote.isNull("orderqty"))
				{
					this.getMboValue("linecost").setValue(0.0, 2L);
				}
			}
			else
			{
				this.getMboValue("linecost").setValue(0.0, 2L);
			}
		}
		else
		{
			// A negative unit cost is only rejected on PO and PR lines
			if (!((purcLineRemote instanceof POLineRemote || purcLineRemote instanceof PRLineRemote) && getMboValue().getDouble() < 0))
			{
				double qty = 0;
				double lineCost = 0;
				// Example: orderqty 0, linecost 50, unitcost 10 gives orderqty 5; line cost is not
				// rewritten in this branch.
				if (purcLineRemote.getDouble("orderqty") == 0 && purcLineRemote.getDouble("linecost") != 0)
				{
					purcLineRemote.setValue("orderqty", MXMath.divide(purcLineRemote.getDouble("linecost"), purcLineRemote.getDouble("unitcost")));
				}
				else
				{
					if ((maxLineType.equals("SERVICE") || maxLineType.equals("STDSERVICE")) && purcLineRemote.getDouble("orderqty") == 0)
					{
						// A service line with zero quantity defaults to 1, so its line cost
						// becomes equal to the unit cost.
						purcLineRemote.setValue("orderqty", 1.0, NOACCESSCHECK);
					}

					qty = this.getMboValue("orderqty").getDouble();
					lineCost = MXMath.multiply(this.getMboValue().getDouble(), qty);
					// The bulletin-board entry, keyed by this user's info, is present only while
					// line cost is written; the finally block removes it even if the write throws.
					MXServer.getBulletinBoard().post("po.SETVALUEFROMUNITCOST", purcLineRemote.getUserInfo());
					try
					{
						MboValue lineMbv = this.getMboValue("linecost");
						boolean returnFlag = false;
						// NOSETVALUE is cleared only for this one write of a different, modified line
						// cost, and restored afterwards.
						if (lineCost != lineMbv.getDouble() && lineMbv.isModified() && lineMbv.isFlagSet(NOSETVALUE))
						{
							lineMbv.setFlag(NOSETVALUE, false);
							returnFlag = true;
						}
						this.getMboValue("linecost").setValue(lineCost, 2L);
						if (returnFlag == true)
						{
							lineMbv.setFlag(NOSETVALUE, true);
						}
					}
					finally
					{
						MXServer.getBulletinBoard().remove("po.SETVALUEFROMUNITCOST", purcLineRemote.getUserInfo());
					}

				}
			}
			else
			{
				Object[] params = { getMboValue().getColumnTitle() };
				throw new MXApplicationException("system", "mustbepositive", params);
			}
		}
	}

}
