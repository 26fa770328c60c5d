/*
 * Fills a service receipt from the PO line chosen by number, or removes its child receipts when
 * the number is cleared. action checks that the line exists and is a service line. It creates
 * child lines for receipt-type transactions and then derives quantity to receive, currency and
 * base line costs, and unit costs. It also sets site, remark, commodity and status, and locks the
 * distribution fields. It reads the shared per-user bulletin board postings po.ALLOWOVERREC and
 * po.DONTCHECKFORNEGATIVE, and it removes the latter once its assignment is done.
 */
package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.app.po.FldPOLineNum;
import psdi.app.po.POLineRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldServRecTransPoLinenum extends FldPOLineNum
{
	public FldServRecTransPoLinenum(MboValue mbv) throws MXException, RemoteException
	{
		super(mbv);
	}

	public void action() throws MXException, RemoteException
	{
		ServRecTrans servMbo = (ServRecTrans)getMboValue().getMbo();
		if (getMboValue().isNull())
		{
			// Clearing the line number deletes child receipt lines and skips every derived value.
			servMbo.deleteChildReceipts();
			return;
		}
		MboRemote poLineMbo = servMbo.getPOLine();
		// A number with no matching line on the PO raises InvalidPOLineNum, naming the entered
		// value and the PO number.
		if (poLineMbo == null)
		{
			MboRemote poMbo = servMbo.getPO();
			String thisVal = getMboValue().getString();
			Object params[] = (new Object[]
			{
				thisVal + " ", poMbo.getString("ponum")
			});
			throw new MXApplicationException("po", "InvalidPOLineNum",params);
		}
		// If the cached line's number differs from the entered one, the line is fetched again so
		// that every later step uses the newly chosen line.
		if (!poLineMbo.getString("polinenum").equals(getMboValue().getString()))
			poLineMbo = servMbo.refetchPOLine();
		if (!((POLineRemote) poLineMbo).isServiceType())
			throw new MXApplicationException("labor", "receiveonlyservice");
		String internalValue = servMbo.getTranslator().toInternalString("ISSUETYP",servMbo.getString("issuetype"),servMbo);
		// Child material and service lines are created only when a PO number is set and the
		// internal issue type is RECEIPT, RETURN or VOIDRECEIPT.
		if (!servMbo.getString("ponum").equalsIgnoreCase("") && 
				(internalValue.equalsIgnoreCase("RECEIPT") || 
						internalValue.equalsIgnoreCase("RETURN") ||
						internalValue.equalsIgnoreCase("VOIDRECEIPT")
						))
		{
			servMbo.createChildMatServLines();
		}
		// prorated is true only when the line prorates service and its loaded cost is exactly 0.
		servMbo.setValue("prorated", poLineMbo.getBoolean("prorateservice") && poLineMbo.getDouble("loadedcost") == 0.0D, NOACCESSCHECK);
		servMbo.setValue("siteid", poLineMbo.getString("tositeid"), 11L);
		servMbo.receiptDetails();
		double qty;
		if (!poLineMbo.isNull("ORDERQTY"))
		{
			// An over-received line gives a negative remaining quantity. When over-receipt is
			// posted this becomes 0, otherwise the negative value is kept. If the order quantity
			// is null, QTYTORECEIVE is not set here.
			qty = servMbo.getRemainingQty();
			if (qty < 0.0D && MXServer.getBulletinBoard().isPosted("po.ALLOWOVERREC", servMbo.getUserInfo()))
				servMbo.setValue("QTYTORECEIVE", 0.0D, 11L);
			else
				servMbo.setValue("QTYTORECEIVE", qty, 11L);
		}
		servMbo.setValue("CURRENCYLINECOST", 0.0D, 11L);
		double lineCost = servMbo.getRemainingCurrencyLineCost();
		// The posting is in force only for the single CURRENCYLINECOST assignment that follows,
		// and it is removed right after.
		MXServer.getBulletinBoard().post("po.DONTCHECKFORNEGATIVE", servMbo.getUserInfo());
		servMbo.setValue("CURRENCYLINECOST", lineCost, 10L);
		MXServer.getBulletinBoard().remove("po.DONTCHECKFORNEGATIVE", servMbo.getUserInfo());
		// Base line cost is currency line cost times the exchange rate, so 100 at 1.2 gives 120.
		// linecost2 is set only when exchangerate2 is nonzero.
		servMbo.setValue("LINECOST", lineCost * getMboValue("exchangerate").getDouble(), 3L);    
		double exchangeRate2 = getMboValue("exchangerate2").getDouble();
		if (exchangeRate2 != 0.0D)   {
			servMbo.setValue("linecost2", exchangeRate2 * servMbo.getDouble("currencyLineCost"), NOACCESSCHECK);
		}
		// Unit costs are defaulted only for receipts with an empty belongsto. Returns and void
		// receipts take unit cost from the original receipt found through receiptref.
		if (servMbo.getString("belongsto").equals(""))
		{
			MboRemote originalReceipt = null;
			if (internalValue.equalsIgnoreCase("RETURN") || 
					internalValue.equalsIgnoreCase("VOIDRECEIPT"))
			{
				MboSetRemote origSet = servMbo.getMboSet("$_OriginalReceipt","SERVRECTRANS","servrectransid=:receiptref");
				originalReceipt = origSet.getMbo(0);
			}
			// With no quantity, unitcost is derived only when both the currency unit cost and the
			// exchange rate are nonzero; for example, 10 at 1.5 gives 15.
			if (servMbo.isNull("quantity"))
			{
				if (originalReceipt != null)
					servMbo.setValue("currencyunitcost", originalReceipt.getDouble("currencyunitcost"), 11L);
				else
					servMbo.setValue("currencyunitcost", poLineMbo.getDouble("unitcost"), 11L);
				if (servMbo.getDouble("currencyunitcost") != 0.0D &&
						!servMbo.isNull("exchangerate") &&
						servMbo.getDouble("exchangerate") != 0.0D)
				{
					double unitcost = servMbo.getDouble("currencyunitcost") *
							servMbo.getDouble("exchangerate");
					servMbo.setValue("unitcost", unitcost, 11L);
				}
			}
			else
			if (originalReceipt != null) {
				servMbo.setValue("currencyunitcost", originalReceipt.getDouble("currencyunitcost"), NOACCESSCHECK);
			} else if (servMbo.getDouble("quantity") == poLineMbo.getDouble("orderqty")) {
				servMbo.setValue("currencylinecost", poLineMbo.getDouble("linecost"), NOACCESSCHECK);
				servMbo.setValue("currencyunitcost", poLineMbo.getDouble("unitcost"), 11L);
				servMbo.setValue("unitcost", servMbo.getDouble("exchangerate") * servMbo.getDouble("currencyunitcost"), NOACCESSCHECK);
			} else {
				servMbo.setValue("currencyunitcost", poLineMbo.getDouble("unitcost"), NOACCESSCHECK);
			}
		}
		servMbo.setValue("remark", poLineMbo.getString("remark"), 11L);
		servMbo.setValue("positeid", poLineMbo.getString("siteid"), 11L);
		servMbo.setValue("commodity", poLineMbo.getString("commodity"), 11L);
		servMbo.setValue("commoditygroup", poLineMbo.getString("commoditygroup"), 11L);
		// These distribution fields become read-only because the receipt follows the PO line.
		servMbo.setFieldFlag("wonum", READONLY, true);
		servMbo.setFieldFlag("taskid", READONLY, true);
		servMbo.setFieldFlag("location", READONLY, true);
		servMbo.setFieldFlag("assetnum", READONLY, true);
		servMbo.setFieldFlag("gldebitacct", READONLY, true);
		// Status is the external default value for WINSP when the line requires inspection, and
		// for COMP otherwise.
		if (((POLineRemote) poLineMbo).isInspectionRequired())
			servMbo.setValue("status", getTranslator().toExternalDefaultValue("RECEIPTSTATUS", "WINSP", poLineMbo), NOACCESSCHECK);
		else
			servMbo.setValue("status", getTranslator().toExternalDefaultValue("RECEIPTSTATUS", "COMP", poLineMbo), NOACCESSCHECK);
		
		if (!servMbo.isNull("quantity"))
		{
			// Receipts that carry a quantity lock rejectcost and percentage.
			servMbo.setFieldFlag("rejectcost", READONLY, true);
			servMbo.setFieldFlag("percentage", READONLY, true);
		}
		if (servMbo.isNull("quantity"))
			servMbo.setFieldFlag("qtytoreceive", READONLY, true);
		// With no quantity, qtytoreceive keeps READONLY unless over-receipt is posted. That posting
		// is removed here, so it applies to one action only.
		if (servMbo.isNull("quantity") && MXServer.getBulletinBoard().isPosted("po.ALLOWOVERREC", servMbo.getUserInfo()))
		{
			servMbo.setFieldFlag("qtytoreceive", READONLY, false);
			MXServer.getBulletinBoard().remove("po.ALLOWOVERREC", servMbo.getUserInfo());
		}
	}
}
