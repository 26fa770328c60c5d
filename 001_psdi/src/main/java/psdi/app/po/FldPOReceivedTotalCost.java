package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Computes the PO's received total cost. It adds material receipts to service receipts, then
 * subtracts invoice amounts already counted on service lines that also carry a receipt.
 */
public class FldPOReceivedTotalCost extends MboValueAdapter {

	public FldPOReceivedTotalCost(MboValue mbv) throws MXException {
		super(mbv);
	}

	@Override
	public void initValue() throws MXException, RemoteException
	{
		MboSetRemote servReceiptsSet = null;
		MboSetRemote matReceiptsSet = null;

	    try
	    {
			MboRemote poRemote = getMboValue().getMbo();
			// New POs and POs under revision keep their current value. Receipts are summed only
			// for saved POs outside a revision.
			if(!poRemote.toBeAdded() && !MXServer.getBulletinBoard().isPosted("po.REVISEPO", poRemote.getUserInfo()))
			{
				String[] costInvoiceTypes = {"POCOST", "INVOICE"};
				// Turns the internal issue types into a list of external values, which is placed
				// straight into the IN clause below.
				String poCostInvoice = getTranslator().toExternalList("ISSUETYP", costInvoiceTypes, poRemote);
				String compStatus = getTranslator().toExternalList("RECEIPTSTATUS", "COMP", poRemote);

				//receipts
				SqlFormat sqf = new SqlFormat(poRemote, "ponum = :ponum and positeid=:siteid and courier is null and issuetype not in (" + poCostInvoice + ") " +
															"and (issuetype not in (select value from synonymdomain where domainid='ISSUETYP' and maxvalue in ('SHIPTRANSFER', 'TRANSFER')) or ponum is not null) " +
															"and ((fromsiteid != positeid or issuetype not in (select value from synonymdomain where domainid='ISSUETYP' and maxvalue in ('SHIPTRANSFER', 'TRANSFER'))) " +
															"  or (fromsiteid = positeid and issuetype in (select value from synonymdomain where domainid='ISSUETYP' and maxvalue in ('SHIPTRANSFER', 'TRANSFER')) and receiptref is null and status in (" + compStatus + "))) " +
															"and not (issuetype in (select value from synonymdomain where domainid='ISSUETYP' and maxvalue in ('SHIPTRANSFER', 'TRANSFER')) and fromsiteid != positeid and receiptref is not null)");

				// Material receipts exclude cost and invoice types and courier rows. Transfers
				// from another site that already reference a receipt are also left out. Same-site
				// transfers count only when complete and not yet referenced.
				matReceiptsSet = poRemote.getMboSet("$getMatRecTransForRTC", "MATRECTRANS", sqf.format());

				//no material receipts, material cost stays 0
				double alreadyReceivedMaterialLineCost = 0.0;
				// The sum is taken only when rows exist, so an empty set contributes 0.
				if(!matReceiptsSet.notExist())
				{
					 alreadyReceivedMaterialLineCost = matReceiptsSet.sum("currencylinecost");
				}

				// receipt or invoiced cost for 'SERVRECTRANS'
				double alreadyReceivedServiceLineCost = 0.0;
				//all service receipts of the PO except cost invoices
				SqlFormat sqf2 = new SqlFormat(poRemote, "ponum = :ponum and positeid=:siteid and issuetype not in (select value from synonymdomain where domainid='ISSUETYP' and maxvalue='POCOST')");

				// Service receipts exclude only POCOST. Both INVOICE and RECEIPT rows are in this
				// sum, which is why invoices on received lines are deducted below.
				servReceiptsSet = poRemote.getMboSet("$getServRecTransForRTC", "SERVRECTRANS", sqf2.format());
				if(!servReceiptsSet.notExist())
				{
					alreadyReceivedServiceLineCost = servReceiptsSet.sum("currencylinecost");

					//For PO lines that have both a receipt and an invoice service receipt,
					//deduct the invoice currencylinecost.

					String invoiceSql = "ponum=:ponum and positeid=:siteid "
							+ "and issuetype in (select value from synonymdomain where domainid='ISSUETYP' and maxvalue in ('INVOICE','RECEIPT'))";
					SqlFormat sqfi = new SqlFormat(poRemote, invoiceSql);
					MboSetRemote servRecInvoiceSet = poRemote.getMboSet("$getServRecTransInvoice", "SERVRECTRANS", sqfi.format());
					// This ordering keeps rows of the same line next to each other. The loop below
					// detects a new line only when consecutive rows differ, so it depends on this
					// order.
					servRecInvoiceSet.setOrderBy("ponum,polinenum,porevisionnum,positeid");
					servRecInvoiceSet.reset();

					double deductInvoiceVariance=0.0;
					boolean lghasInvoice = false;
					boolean lghasReceipt = false;
					boolean lghasNegInvoice = false;
					double onOrderInvoice = 0.0;


					String OprevPonum = null;
					int  OprevPOLinenum = 0;
					int OprevPORevisionnum = 0;
					String OprevPOSiteid = null;

					//Search the invoice/receipt set line by line
					int i=0;
					// Walks the rows until getMbo returns null past the end. For each line group
					// it records whether a receipt and an invoice were seen and totals the invoice
					// amounts. Example: a line with a receipt of 100 and an invoice of 100 adds
					// 200 to the sum above; 100 is deducted, leaving 100.
					while (true)
					{
					MboRemote servRec = servRecInvoiceSet.getMbo(i);

					//exit the while loop
					if (servRec == null) {
						break;
					}

					String issueType = getTranslator().toInternalString("ISSUETYP", servRec.getString("issuetype"));
					String ponum = servRec.getString("ponum");
					int polinenum = servRec.getInt("polinenum");
					int porevisionnum = servRec.getInt("porevisionnum");
					String positeid = servRec.getString("positeid");

					//setup the first set initial values
					if(i==0) {
						OprevPonum = ponum;
						OprevPOLinenum = polinenum;
						OprevPORevisionnum = porevisionnum;
						OprevPOSiteid = positeid;
					}

					//if the line number and site are the same lets see we have SR invoices and Receipt on the same line
					if(ponum.equalsIgnoreCase(OprevPonum) && (polinenum == OprevPOLinenum) &&
							(porevisionnum == OprevPORevisionnum) && positeid.equalsIgnoreCase(OprevPOSiteid)) {
						//we found a Receipt and Invoice let accumulate the invoice amount deductible
						//if we find a negative Invoice only issue the receipt Cost by setting the HasINvoice flag to false;
						if(issueType.equalsIgnoreCase("RECEIPT")) {
							lghasReceipt = true;
						}
						//lets get the currency line cost if Invoiced.
						if(issueType.equalsIgnoreCase("INVOICE")) {
							lghasInvoice = true;

							//if one of the Invoicing line is negative we need to add back the receipt cost
							if(servRec.getDouble("currencylinecost") <0) {
								//lets set the has Invoice to false
								lghasInvoice = false;
								lghasNegInvoice = true;
								} else {
									//accumulate the valid invoice variance
									onOrderInvoice += servRec.getDouble("currencylinecost");
								}
							}
						//We have a new set of SR so let see what was the previous invoice and add it to the Deduction
						} else {
							//if we found a receipt and an invoice before, deduct the invoice amount
							if(lghasReceipt && lghasInvoice && !lghasNegInvoice) {
								deductInvoiceVariance+=onOrderInvoice;
							}
							lghasReceipt = false;
							lghasInvoice = false;
							lghasNegInvoice = false;
							onOrderInvoice = 0.0;
							if(issueType.equalsIgnoreCase("RECEIPT")) {
								lghasReceipt = true;
							}
							if(issueType.equalsIgnoreCase("INVOICE")) {
								lghasInvoice = true;
								//if one of the Invoicing line is negative we need to add back the receipt cost
								if(servRec.getDouble("currencylinecost") <0) {
									//lets set the has Invoice to false
									lghasInvoice = false;
									lghasNegInvoice = true;
									} else {
										onOrderInvoice += servRec.getDouble("currencylinecost");
									}
								}
							}
						//we keep the previous values for comparison on the next record.
						OprevPonum = ponum;
						OprevPOLinenum = polinenum;
						OprevPORevisionnum = porevisionnum;
						OprevPOSiteid = positeid;
						//increment for next record
						i++;
					}

					//lets see if we need to deduct the last invoice client Receipt set
					if(lghasReceipt && lghasInvoice && !lghasNegInvoice) {
						deductInvoiceVariance+=onOrderInvoice;
					}
					alreadyReceivedServiceLineCost = alreadyReceivedServiceLineCost-deductInvoiceVariance;
					servRecInvoiceSet.setFlag(DISCARDABLE, true);
				}
				double alreadyReceivedLineCost = alreadyReceivedMaterialLineCost + alreadyReceivedServiceLineCost;

				poRemote.setValue("receivedtotalcost", alreadyReceivedLineCost, 11L);
			}
	    }
	    catch(Exception e)
	    {
	    	// the received total cost is left unset on errors
	    }
	    finally {
			   // Both summed sets are closed on every path, including when the catch above
			   // swallows an error.
			   if(matReceiptsSet!=null)
				   matReceiptsSet.close();
			   if(servReceiptsSet!=null)
				   servReceiptsSet.close();
		}
	}
}
