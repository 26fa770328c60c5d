/*
 * Keeps a purchasing line consistent after its order quantity changes, covering unit cost, line
 * cost, the quantities on the cost lines and the receipt tolerance fields. When the quantity is
 * cleared, costs are nulled. On a PO line that already has completed material receipts, the clear
 * is instead rolled back and rejected. Otherwise a zero quantity becomes 1, and whichever of unit
 * cost or line cost is missing is derived from the other. For PO lines, the new total is then
 * checked against the received quantity before receipt status and tolerances are recomputed.
 */
package psdi.app.common.purchasing;

import java.rmi.RemoteException;

import psdi.app.po.POLine;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.app.pr.PRLineRemote;
import psdi.app.rfq.QuotationLineRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXMath;

/**
 * All cross-field work runs in action, after the new quantity has been stored on the line.
 */
public class FldPurOrderQty extends psdi.mbo.MboValueAdapter
{


	public FldPurOrderQty(MboValue mbv) throws MXException
	{
		super(mbv);
	}

	/**
	 * Nothing is checked here, so null and zero quantities both reach action and are handled
	 * there.
	 */
	public void validate()
			throws MXException, RemoteException
	{
	}

	public void action()
			throws MXException, RemoteException
	{
		MboRemote mbo = getMboValue().getMbo();
		// The internal value is used so that the SERVICE and STDSERVICE checks match whatever
		// synonym the line shows.
		String linetype = getTranslator().toInternalString("linetype", mbo.getString("linetype"));
		UserInfo userInfo = getMboValue().getMbo().getUserInfo();
		boolean isInteractive = userInfo.isInteractive();

		if (getMboValue().isNull())
		{
			// A cleared quantity on a service line (not a quotation line) clears the unit cost and
			// the quantity on the first cost record. Quotation lines and non-service types take
			// the else branch.
			if (!(mbo instanceof QuotationLineRemote) && (linetype.equals("SERVICE") || linetype.equals("STDSERVICE")))
			{
				getMboValue("unitcost").setValueNull(2L);
				MboRemote cost = null;
				if (mbo instanceof POLineRemote)
					cost = mbo.getMboSet("POCOST").getMbo(0);
				else if (mbo instanceof PRLineRemote)
					cost = mbo.getMboSet("PRCOST").getMbo(0);
				cost.setValueNull("quantity", 11L);
			}
			else
			{
				if (mbo.isBasedOn("POLine"))
				{
					POLineRemote poln = (POLineRemote) mbo;
					double receivedqty = 0.0;
					// Selects completed receipts for this line and site that went to the line's
					// store location, or that were direct issues with no store location, skipping
					// rows that have a belongsto value.
					SqlFormat sqf = new SqlFormat(poln, "ponum = :ponum and polinenum = :polinenum and belongsto is null and positeid = :siteid and status in (select value from synonymdomain where domainid='RECEIPTSTATUS' and maxvalue='COMP') and (tostoreloc = :storeloc or (tostoreloc is null and issue=1))");
					// The polineid in the set name gives each line its own receipt set.
					MboSetRemote matrecs = poln.getMboSet("$getMatRecTrans" + poln.getLong("polineid"), "matrectrans", sqf.format());
					MboRemote matrec = null;
					for (int i = 0; (matrec = matrecs.getMbo(i)) != null; i++)
					{
						receivedqty = MXMath.add(receivedqty, matrec.getDouble("quantity"));
					}

					// a line that already has receipts cannot have its quantity cleared
					if (receivedqty != 0.0)
					{
						PORemote po = (PORemote) poln.getOwner();
						// Received quantity is shown in order units; for example, 24 received with
						// conversion 12 shows as 2.
						double displayreceivedqty = MXMath.divide(receivedqty, poln.getDouble("conversion"));
						Object[] params = {MXFormat.amountToString(poln.getDouble("orderqty")),
								MXFormat.amountToString(displayreceivedqty), po.getString("ponum")};
						// The previous quantity and costs are written back before throwing, so the
						// line is left unchanged.
						double prevqty = getMboValue().getPreviousValue().asDouble();
						double prevunitcost = getMboValue("unitcost").getDouble();
						double prevlinecost = getMboValue("linecost").getDouble();
						getMboValue("orderqty").setValue(prevqty, 11L);
						getMboValue("unitcost").setValue(prevunitcost, 11L);
						getMboValue("linecost").setValue(prevlinecost, 2L);
						throw new MXApplicationException("po", "qtycannotlessthanreceivedPND", params);
					}
				}
				// Without receipts, a cleared quantity leaves no unit cost and a line cost of 0.
				getMboValue("unitcost").setValueNull(2L);
				getMboValue("linecost").setValue(0.0, 2L);
			}

			if (mbo instanceof POLineRemote)
			{
				// The tolerance quantity depends on the order quantity, so it cannot stand once
				// the quantity is null.
				mbo.setValueNull("receipttolqty", 11L);
				// On an internal PO, all three tolerance fields are locked.
				if (mbo.getOwner() != null && mbo.getOwner().isBasedOn("PO") && mbo.getOwner().getBoolean("internal"))
				{
					String[] internalReadOnly = {"receipttolerance", "receipttolqty", "receipttolamt"};
					mbo.setFieldFlag(internalReadOnly, READONLY, true);
				}
				else
				{
					if (!mbo.isNull("receipttolerance"))
					{
						// Tolerance amount is tolerance percent times line cost over 100; for
						// example, 10 percent of 500 gives 50.
						mbo.setValue("receipttolamt", MXMath.divide(MXMath.multiply(mbo.getDouble("receipttolerance"),
								getMboValue("linecost").getDouble()), 100.0), 11L);
					}
					// With no quantity, only the amount form of the tolerance stays editable.
					mbo.setFieldFlag("receipttolqty", READONLY, true);
					mbo.setFieldFlag("receipttolamt", READONLY, false);
				}
			}
			return;
		}

		double linecost = 0.0;
		double unitcost = getMboValue("unitcost").getDouble();
		double orderqty = getMboValue().getDouble();

		// a zero quantity is replaced by 1
		if (orderqty == 0.0)
		{
			// Outside an interactive session the field may carry NOSETVALUE, which is lifted just
			// long enough to write 1 and then restored to what it was.
			if (!isInteractive)
			{
				boolean nosetOrderQty = getMboValue("orderqty").isFlagSet(NOSETVALUE);
				getMboValue().getMbo().setFieldFlag("orderqty", NOSETVALUE, false);
				getMboValue("orderqty").setValue(1.0, 11L);
				getMboValue().getMbo().setFieldFlag("orderqty", NOSETVALUE, nosetOrderQty);
			}
			else
			{
				getMboValue("orderqty").setValue(1.0, 11L);
			}
			orderqty = 1.0;
		}

		// These are captured after any zero-to-1 step but before costs are recomputed, and are
		// used to roll back on the PNDREV error paths below.
		double prevqty = getMboValue().getPreviousValue().asDouble();
		double prevunitcost = getMboValue("unitcost").getDouble();
		double prevlinecost = getMboValue("linecost").getDouble();

		// With no unit cost, it is derived as line cost divided by quantity, so 100 over 4 gives
		// 25. Otherwise line cost is unit cost times quantity, so 25 times 4 gives 100.
		if (getMboValue("unitcost").isNull())
		{
			linecost = getMboValue("linecost").getDouble();
			getMboValue("unitcost").setValue(MXMath.divide(linecost, orderqty), 11L);
		}
		else
		{
			linecost = MXMath.multiply(unitcost, orderqty);
			// The key is posted for this user only while line cost is being set, and the finally
			// removes it even if setValue throws.
			MXServer.getBulletinBoard().post("po.SETVALUEFROMUNITCOST", mbo.getUserInfo());
			try
			{
				getMboValue("linecost").setValue(linecost, 2L);
			}
			finally
			{
				MXServer.getBulletinBoard().remove("po.SETVALUEFROMUNITCOST", mbo.getUserInfo());
			}
		}

		// True only in an interactive session on a non-quotation line where both quantity and unit
		// cost were null before and now hold values.
		boolean nullQtyNoLongerNull_UpdPRPOCostQty = !(mbo instanceof QuotationLineRemote)
				&& getMboValue().getPreviousValue().isNull() && !getMboValue().isNull()
				&& getMboValue("UNITCOST").getPreviousValue().isNull() && !getMboValue("UNITCOST").isNull()
				&& isInteractive;

		// spread the quantity over the cost lines by their percentage
		if (linecost == 0.0 && unitcost == 0.0 || nullQtyNoLongerNull_UpdPRPOCostQty)
		{
			MboSetRemote costs = null;
			if (mbo instanceof POLineRemote)
				costs = mbo.getMboSet("POCOST");
			else if (mbo instanceof PRLineRemote)
				costs = mbo.getMboSet("PRCOST");

			if (costs != null)
			{
				MboRemote cost = null;
				for (int i = 0; (cost = costs.getMbo(i)) != null; i++)
				{
					// Each cost line receives its share by percentage; for example, quantity 10 at
					// 30 percent gives 3.
					cost.setValue("quantity", orderqty * cost.getDouble("percentage") / 100.0, 11L);
				}
			}
		}

		boolean isGUI = mbo.getUserInfo().isInteractive();
		// For a non-interactive change to an existing PO line, if neither unit cost nor line cost
		// differs from its initial value, unit cost is recomputed as line cost divided by the new
		// quantity.
		if (!isGUI && !mbo.toBeAdded() && getMboValue().getDouble() != 0.0 && mbo instanceof POLine)
		{
			MboValue unitcostMbv = getMboValue("unitcost");
			MboValue linecostMbv = getMboValue("linecost");
			boolean unitcostChanged = false;
			boolean linecostChanged = false;
			if (unitcostMbv.isModified() && unitcostMbv.getInitialValue().asDouble() != unitcostMbv.getDouble())
				unitcostChanged = true;
			if (linecostMbv.isModified() && linecostMbv.getInitialValue().asDouble() != linecostMbv.getDouble())
				linecostChanged = true;

			if (!unitcostChanged && !linecostChanged)
			{
				getMboValue("unitcost").setValue(MXMath.divide(getMboValue("linecost").getDouble(), getMboValue().getDouble()), 11L);
			}
		}

		if (mbo instanceof POLineRemote)
		{
			POLineRemote poln = (POLineRemote) mbo;
			double receivedqty = 0.0;
			// Material lines sum completed receipts with the same query as above. Service lines
			// sum their service receipt quantities, and return early if the quantity is null.
			if (!linetype.equals("SERVICE") && !linetype.equals("STDSERVICE"))
			{
				SqlFormat sqf = new SqlFormat(poln, "ponum = :ponum and polinenum = :polinenum and belongsto is null and positeid = :siteid and status in (select value from synonymdomain where domainid='RECEIPTSTATUS' and maxvalue='COMP') and (tostoreloc = :storeloc or (tostoreloc is null and issue=1))");
				MboSetRemote matrecs = poln.getMboSet("$getMatRecTrans" + poln.getLong("polineid"), "matrectrans", sqf.format());
				MboRemote matrec = null;
				for (int i = 0; (matrec = matrecs.getMbo(i)) != null; i++)
				{
					receivedqty = MXMath.add(receivedqty, matrec.getDouble("quantity"));
				}
			}
			else
			{
				if (poln.isNull("orderqty"))
					return;
				receivedqty = poln.getMboSet("SERVRECTRANS").sum("quantity");
			}

			// The total is in the receipts' units, so an order quantity of 2 with conversion 12
			// gives 24.
			double totalorderqty = poln.getDouble("orderqty") * poln.getDouble("conversion");
			PORemote po = (PORemote) poln.getOwner();
			String postatus = po.getInternalStatus();

			// the ordered quantity may not fall below what has already been received
			if (totalorderqty < 0.0 && totalorderqty > receivedqty)
			{
				if (postatus.equalsIgnoreCase("PNDREV"))
				{
					double displayreceivedqty = MXMath.divide(receivedqty, poln.getDouble("conversion"));
					Object[] params = {MXFormat.amountToString(poln.getDouble("orderqty")),
							MXFormat.amountToString(displayreceivedqty), po.getString("ponum")};
					getMboValue("orderqty").setValue(prevqty, 11L);
					getMboValue("unitcost").setValue(prevunitcost, 11L);
					getMboValue("linecost").setValue(prevlinecost, 2L);
					throw new MXApplicationException("po", "qtycannotlessthanreceivedPND", params);
				}
				throw new MXApplicationException("po", "qtycannotlessthanreceived");
			}
			// A positive total below what was received is rejected; for example, a total of 24
			// against 30 received. On a PNDREV PO the old values are restored and the message
			// carries the figures. Otherwise a plain error is thrown with nothing restored.
			if (totalorderqty > 0.0 && totalorderqty < receivedqty)
			{
				if (postatus.equalsIgnoreCase("PNDREV"))
				{
					double displayreceivedqty = MXMath.divide(receivedqty, poln.getDouble("conversion"));
					Object[] params = {MXFormat.amountToString(poln.getDouble("orderqty")),
							MXFormat.amountToString(displayreceivedqty), po.getString("ponum")};
					getMboValue("orderqty").setValue(prevqty, 11L);
					getMboValue("unitcost").setValue(prevunitcost, 11L);
					getMboValue("linecost").setValue(prevlinecost, 2L);
					throw new MXApplicationException("po", "qtycannotlessthanreceivedPND", params);
				}
				throw new MXApplicationException("po", "qtycannotlessthanreceived");
			}

			// The line's receipt completion is updated first, then the PO's receipt status is
			// determined for this line.
			poln.receiptComplete();
			po.determineReceiptStatus(poln);

			if (mbo.getOwner() != null && mbo.getOwner().isBasedOn("PO") && mbo.getOwner().getBoolean("internal"))
			{
				String[] internalReadOnly = {"receipttolerance", "receipttolqty", "receipttolamt"};
				mbo.setFieldFlag(internalReadOnly, READONLY, true);
			}
			else
			{
				// A missing tolerance is defaulted from the first item organization record and the
				// first inventory vendor record.
				if (poln.isNull("receipttolerance"))
				{
					((PurchasingLineMbo) mbo).setReceiptTolerance(mbo.getMboSet("ITEMORGINFO").getMbo(0),
							mbo.getMboSet("INVVENDOR").getMbo(0));
				}
				if (!poln.isNull("receipttolerance"))
				{
					// Tolerance quantity is tolerance percent times quantity over 100; for
					// example, 5 percent of 200 gives 10.
					poln.setValue("receipttolqty", MXMath.divide(MXMath.multiply(poln.getDouble("receipttolerance"),
							getMboValue().getDouble()), 100.0), 11L);
				}
				// When the quantity was null before, this undoes the null-quantity state. The
				// amount is cleared and the tolerance quantity becomes the editable field.
				if (getMboValue().getPreviousValue().isNull())
				{
					poln.setValueNull("receipttolamt", 11L);
					poln.setFieldFlag("receipttolqty", READONLY, false);
					poln.setFieldFlag("receipttolamt", READONLY, true);
				}
			}
		}
	}
}
