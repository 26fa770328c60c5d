/*
 * Governs the quantity-to-receive field of a service receipt transaction. When an existing record
 * loads, the field is seeded from quantity. When the field changes, the new value is copied back
 * into quantity and the line cost is recalculated. Validation totals the other transactions for
 * the same PO line in the record's own set, so that returns or voids cannot exceed what was
 * received. Issue types are read through the ISSUETYP translator, and the PO and PO line come from
 * the record.
 */
package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldServRecTransQtyToReceive extends MboValueAdapter
{
    public FldServRecTransQtyToReceive(MboValue mbv) throws MXException
    {
     super(mbv);
    }

    public void initValue() throws MXException, RemoteException
    {
        MboRemote servRecTrans = getMboValue().getMbo();
        // Only records already saved are seeded here, so new records keep their own values.
        if (!servRecTrans.toBeAdded())
        {
            // An empty quantity leaves qtytoreceive null rather than zero.
            if (servRecTrans.getString("quantity").equals(""))
                servRecTrans.setValueNull("qtytoreceive", 11L);
            else
                servRecTrans.setValue("qtytoreceive",servRecTrans.getDouble("quantity"), 11L);

            // Once qtytoreceive has a value, line cost becomes read-only because it is derived
            // from quantity.
            if (!getMboValue().getString().equalsIgnoreCase(""))
                servRecTrans.setFieldFlag("currencylinecost", READONLY, true);
        }
    }

    public void action() throws MXException, RemoteException
    {
        MboRemote servRecTrans = getMboValue().getMbo();
        // Quantity is set first because the cost calculation at the end of this method reads it.
        servRecTrans.setValue("quantity",getMboValue().getDouble(), NOACCESSCHECK);
        if (!getMboValue().getString().equalsIgnoreCase(""))
            servRecTrans.setFieldFlag("currencylinecost", READONLY, true);

        // This is the same record as servRecTrans, held as Mbo to reach its translator.
        Mbo serviceReceipt = getMboValue().getMbo();

        String sIssueType = serviceReceipt.getTranslator().toInternalString("ISSUETYP", serviceReceipt.getString("issuetype"));

        boolean returnLineCostIsSet=false;

        if (sIssueType.equalsIgnoreCase("RETURN") || sIssueType.equalsIgnoreCase("VOIDRECEIPT"))
        {
            MboSetRemote originalReceiptSet = serviceReceipt.getMboSet("ORIGINALRECEIPT");
            if(!originalReceiptSet.isEmpty())
            {
                MboRemote originalReceipt = originalReceiptSet.getMbo(0);
                if (originalReceipt!=null)
                {
                    // Only an exact reversal copies the original cost; for example, an original
                    // quantity of 5 against this quantity of -5 turns an original line cost of 200
                    // into -200.
                    if (originalReceipt.getDouble("quantity")==serviceReceipt.getDouble("quantity")*-1)
                    {
                        serviceReceipt.setValue("currencylinecost", (originalReceipt.getDouble("currencylinecost") * (-1)), NOACCESSCHECK);
                        returnLineCostIsSet=true;
                    }
                }
            }
        }

        // Otherwise cost is quantity times unit cost, for example -2 times 30 gives -60.
        if (!returnLineCostIsSet)
            servRecTrans.setValue("currencylinecost", servRecTrans.getDouble("quantity") * servRecTrans.getDouble("currencyunitcost"), NOACCESSCHECK);
    }

    public void validate() throws MXException, RemoteException
    {
        super.validate();
        // A null value skips every check below.
        if (getMboValue().isNull())
            return;

        ServRecTrans servMbo = (ServRecTrans)getMboValue().getMbo();
        String sIssueType = servMbo.getTranslator().toInternalString("ISSUETYP", servMbo.getString("issuetype"));

        boolean costReturnOnly=false;
        MboValue mbv = getMboValue();
        // A zero entered over a null previous value normally ends validation. Only a RETURN with a
        // nonzero line cost and a null quantity goes on, marked as a cost-only return.
        if ( mbv.getDouble()==0 && mbv.getPreviousValue().isNull())
        {
            /* allow returns when monetary amount only; so allow processing to continue */
            if ( !sIssueType.equalsIgnoreCase("RETURN") || ( servMbo.getDouble("currencylinecost")==0 || !servMbo.isNull("quantity") ))
                return;
            else
                costReturnOnly=true;
        }


        PORemote po = servMbo.getPO();
        POLineRemote poLineMbo = servMbo.getPOLine();

        double receiptQty = getMboValue().getDouble();

        MboSetRemote thisMboSet = servMbo.getThisMboSet();
        String polinenum = servMbo.getString("polinenum");
        double receivedQty = 0;
        double returnedQty = 0;
        double receivedLineCost=0;
        double returnedLineCost=0;


        MboRemote servRecRemote;

        boolean dupVoid=false;

        // A negative receipt is refused against a positive order quantity when a PO line number is
        // present.
        if (sIssueType.equals("RECEIPT")&& receiptQty < 0 && poLineMbo.getDouble("orderqty")>0 && !polinenum.equals(""))
               throw new MXApplicationException("po","nonNegativeQty");

        // Totals are checked only when there is a PO line number and the entry is a return, a
        // negative quantity on a positive order, or a void on a negative order.
        if ((sIssueType.equals("RETURN") || ( receiptQty<0 && poLineMbo.getDouble("orderqty")>0 )
                || (sIssueType.equals("VOIDRECEIPT") && (receiptQty<0 && poLineMbo.getDouble("orderqty")<0) ))
                && !polinenum.equals(""))
        {
            if (sIssueType.equalsIgnoreCase("RETURN") && receiptQty>0 && poLineMbo.getDouble("orderqty")>0)
                throw new MXApplicationException("inventory","ReturnMustBeLessZero");

            // The loop walks each transaction in the record's own set until getMbo returns null,
            // keeping only those with the same PO line number.
            for (int i = 0; (servRecRemote=thisMboSet.getMbo(i)) != null; i++)
            {
                if (servRecRemote.getString("polinenum").equals(polinenum))
                {

                    String servIssueType = ((ServRecTrans)servRecRemote).getTranslator().toInternalString("ISSUETYP", servRecRemote.getString("issuetype"));
                    // Invoices count toward neither total.
                    if ( servIssueType.equalsIgnoreCase("INVOICE"))
                        continue;

                    // Voids sharing this record's receipt reference are counted, and a second
                    // match raises the error.
                    if (sIssueType.equals("VOIDRECEIPT") && servMbo.getLong("receiptref")==servRecRemote.getLong("receiptref") )
                    {
                        if ( dupVoid )   /* catch only two voids max for one receipt */
                            throw new MXApplicationException("inventory","returnMoreThanReceipt");

                        dupVoid=true;
                    }


                    // On lines with a negative order quantity, negative entries add to the
                    // received total.
                    if (servRecRemote.getDouble("QTYTORECEIVE")<0 && poLineMbo !=null
                            && poLineMbo.getDouble("orderqty")<0)
                        receivedQty += servRecRemote.getDouble("QTYTORECEIVE");
                    else if ( servIssueType.equals("RETURN") || servIssueType.equals("VOIDRECEIPT") || servRecRemote.getDouble("QTYTORECEIVE")<0 )
                    {
                        // The user must hold the signature option for this return or void before
                        // returns are totalled.
                        if (sIssueType.equals("RETURN"))
                            servMbo.getOwner().sigOptionAccessAuthorized("SRVRETURN");
                        else if (sIssueType.equals("VOIDRECEIPT"))
                            servMbo.getOwner().sigOptionAccessAuthorized("VOIDRECEIPT");

                        returnedQty += servRecRemote.getDouble("QTYTORECEIVE");
                        returnedLineCost += servRecRemote.getDouble("currencylinecost");
                    }
                    else if (servIssueType.equals("RECEIPT"))
                    {
                        receivedQty += servRecRemote.getDouble("QTYTORECEIVE");
                        receivedLineCost += servRecRemote.getDouble("currencylinecost");
                    }
                    else if (servIssueType.equals("TRANSFER") && po.isInternal())
                        receivedQty += servRecRemote.getDouble("QTYTORECEIVE");
                }
            }

			/* check the receipts for the return value */
			returnedQty = returnedQty * (-1);
			// Negating lets returns be compared with receipts; for example, 10 received against
			// returns of -4 and -7 gives 11 returned, which is more than 10 and fails. Cost is
			// compared only for cost-only returns.
			returnedLineCost = returnedLineCost * (-1);

			if (returnedQty > receivedQty ||  (costReturnOnly && (returnedLineCost > receivedLineCost)))
				throw new MXApplicationException("inventory", "returnMoreThanReceipt");
		}
	}
}
