/*
 * Field logic for the line cost of material and service receipts, also run for other purchasing
 * records and told apart by object name. validate checks a quantity-less service receipt's cost
 * against what remains on its PO line, with receipt tolerance and exchange rate. For returns and
 * voids it also checks that net receipts for that PO line are not negative. action recomputes
 * taxes, prorate cost, loaded cost and their currency forms. For a top-level receipt it then
 * spreads the cost over the child receipts, using the PO cost lines of the latest approved or
 * in-progress PO revision.
 */
package psdi.app.common.receipt;

import java.rmi.RemoteException;

import psdi.app.common.Cost;
import psdi.app.common.TaxUtility;
import psdi.app.common.Taxes;
import psdi.app.inventory.MatRecTransRemote;
import psdi.app.invoice.InvoiceRemote;
import psdi.app.labor.ServRecTrans;
import psdi.app.labor.ServRecTransRemote;
import psdi.app.labor.ServRecTransSet;
import psdi.app.po.POLineRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

public class FldMatServLineCost extends FldMatServToleranceQuantityCost
{
    
    /**
     * Constructor
     *
     */
    public FldMatServLineCost(MboValue mbv)
    {
        super(mbv);
    }
    
    /**
     * Validates the lineCost of a service receipt without quantity
     * against the remaining cost of the PO line and its receipt tolerance
     *
     */
    public void validate()
    throws MXException, RemoteException
    {
        Mbo mbo = getMboValue().getMbo();
		double receivedLinecost = getMboValue().getDouble();
        double remainingLinecost = 0;
		double receivedCost = 0;
		// Only service receipts whose quantity is null or zero are checked; all other records pass
		// without a check.
		if(mbo instanceof ServRecTransRemote && (mbo.getMboValue("quantity").isNull() || mbo.getDouble("quantity") == 0 ) ) {
			MboRemote poLine = ((ServRecTrans)mbo).getPOLine();
			String issueType = mbo.getTranslator().toInternalString("ISSUETYP", mbo.getString("issuetype"));
		
		if(!issueType.equalsIgnoreCase("INVOICE") && poLine != null) {
			// Remaining cost is in PO terms and is scaled by the exchange rate when compared.
			// Example at rate 1: linecost 1000, received 700, tolerance 50 gives remaining 300. A
			// receipt of 400 exceeds 350 and goes to validateToleranceCost; 320 only warns; 300
			// passes.
			remainingLinecost = MXMath.subtract(poLine.getDouble("linecost"), poLine.getDouble("receivedtotalcost"));
			// A null exchange rate leaves the factor at 1.
			double exchangeRate =1;
			
			if(!getMboValue("exchangerate").isNull()) {
				exchangeRate = getMboValue("exchangerate").getDouble();
				}
				if(!poLine.isNull("RECEIPTTOLAMT"))
					{				
					double receiptTolerance = poLine.getDouble("RECEIPTTOLAMT");
					// Any earlier over-receipt amount is cleared before it is evaluated again.
					getMboValue("COSTOVERRECEIVED").setValueNull(3L);
					if(receivedLinecost > MXMath.multiply(MXMath.add(remainingLinecost, receiptTolerance), exchangeRate)) {
						// PO line number, received cost, line cost plus tolerance, excess over
						// remaining plus tolerance, and remaining plus tolerance; the last three
						// are not scaled by the exchange rate.
						super.validateToleranceCost(poLine.getString("polinenum"),
											receivedLinecost,
											MXMath.add(poLine.getDouble("linecost") , receiptTolerance),
											MXMath.subtract(receivedLinecost , MXMath.add(remainingLinecost, receiptTolerance)),
											MXMath.add(remainingLinecost, receiptTolerance)
										);
						}
					// Within the tolerance but above the remaining cost: warn only
					else if(receivedLinecost <= MXMath.multiply(MXMath.add(remainingLinecost, receiptTolerance), exchangeRate)
							&& receivedLinecost > MXMath.multiply(remainingLinecost, exchangeRate)) {
							
							Object[] params = { "" + receivedLinecost, poLine.getString("polinenum"),	poLine.getString("linecost"),"" + (receivedLinecost-remainingLinecost) };
							
							((ServRecTransSet)mbo.getThisMboSet()).addWarning(new MXApplicationException("inventory",
	                                "OrderCostExceeded", params));											
						}
					}
				else if(receivedLinecost > MXMath.multiply(remainingLinecost, exchangeRate)) {
					Object[] params = { "" + receivedLinecost, poLine.getString("polinenum"), poLine.getString("linecost"), "" + (receivedLinecost-remainingLinecost) };				
					((ServRecTransSet)mbo.getThisMboSet()).addWarning(new MXApplicationException("inventory",
						"OrderCostExceeded", params));
				}

		// Sums LINECOST over every row of this set on the same PO line whose type is RECEIPT,
		// RETURN or VOIDRECEIPT, this row included. Example: receipt 100 and return -120 net -20,
		// which raises returnMoreThanReceipt.
		if((issueType.equalsIgnoreCase("RETURN") ||issueType.equalsIgnoreCase("VOIDRECEIPT")) && mbo.getMboValue("quantity").isNull()) {
			MboSetRemote thisMboSet = mbo.getThisMboSet();
            for(int i=0; ;i++)
            {
				MboRemote servRecRemote = thisMboSet.getMbo(i);
                if(servRecRemote == null) {
                    break;
                }
                if(servRecRemote.getString("polinenum").equals(poLine.getString("polinenum")) ){
					String servIssueType = 	((ServRecTrans)servRecRemote).getTranslator().toInternalString("ISSUETYP",servRecRemote.getString("issuetype"));
		            	if(servIssueType.equals("RETURN") || servIssueType.equals("VOIDRECEIPT") || servIssueType.equals("RECEIPT"))
						receivedCost += servRecRemote.getDouble("LINECOST");
				}
			}
			if(receivedCost < 0) throw new MXApplicationException("inventory", "returnMoreThanReceipt");
		}
		}
	   }
	}
    
    /**
     * Recalculates taxes, prorate cost and loaded cost of the receipt
     * and distributes the line cost to the child receipts by PO cost line
     *
     */
    public void action()
    throws MXException, RemoteException
    {
        // A null line cost triggers no recalculation.
        if(getMboValue().isNull()) {
            return;
        }
        //getting parent Mbo
        MboRemote mbo = getMboValue().getMbo();
        double lineCost = getMboValue().getDouble();
        boolean issue = true;
        String mboName = mbo.getName();
        
        //NO ACTION if record is ADDED to RECEIPTS through INVOICE
        if(mbo.toBeAdded() && mboName.equalsIgnoreCase("SERVRECTRANS") && lineCost == 0 )
        {
            MboRemote owner = mbo.getOwner();
            if(owner != null && owner instanceof InvoiceRemote) return;
        }
        
        //Checking whether it is issue or return
        if(mboName.equals("MATRECTRANS") || mboName.equals("POLINE") || mboName.equals("PRLINE"))
        {
			issue = mbo.getBoolean("issue");
        }
        
        if(mboName.equals("INVOICELINE"))
        {
			MboSetRemote poLineSet = mbo.getMboSet("POLINE");
            if(!poLineSet.isEmpty())
            {
				MboRemote poLine = poLineSet.getMbo(0);
                issue = poLine.getBoolean("issue");
            }
        }
        
		// -1 means that no prorate cost was taken from an original receipt.
		double prorateCostForReturn = -1;
		// Taxes and costs are not recalculated for receipts of issue type INVOICE
		if(!((mbo instanceof MatRecTransRemote || mbo instanceof ServRecTransRemote) && getTranslator().toInternalString("ISSUETYP", mbo.getString("issuetype")).equalsIgnoreCase("INVOICE"))) {
		Taxes tax = new Taxes(mbo);
		TaxUtility taxUtility = TaxUtility.getTaxUtility();
		// Tax slots run from 1 to the number of taxes; slot 0 is never set here and stays 0.
		double taxes[] = new double[taxUtility.getNumberofTaxes() + 1];
		MboSetRemote originalReceiptSet = null;
		boolean inspReqNotReturn = false;
		// Set for a new material receipt that references another receipt and is not a return or
		// void, when its PO line needs inspection or it is a transfer of a rotating item.
		if(mbo instanceof MatRecTransRemote && mbo.toBeAdded() && !mbo.isNull("receiptref")) {
			POLineRemote poLineMbo = (POLineRemote)((ReceiptMbo)mbo).getPOLine();
			if(poLineMbo != null) {
				boolean isApprovingRotating = (!mbo.isNull("itemnum") && mbo.getBoolean("ITEM.rotating") && (getTranslator().toInternalString("ISSUETYP", mbo.getString("issuetype"))).equalsIgnoreCase("TRANSFER"));
				inspReqNotReturn = (poLineMbo.isInspectionRequired() || isApprovingRotating) && !(getTranslator().toInternalString("ISSUETYP", mbo.getString("issuetype"),mbo)).equalsIgnoreCase("RETURN") && !(getTranslator().toInternalString("ISSUETYP", mbo.getString("issuetype"),mbo)).equalsIgnoreCase("VOIDRECEIPT"); // if inspection required on PO or transfer of a rotating item
			}
		}
		// For these receipts, and for every return or void, taxes are copied from the original
		// receipt instead of being calculated.
		if((mbo instanceof MatRecTransRemote || mbo instanceof ServRecTransRemote) && (inspReqNotReturn || (getTranslator().toInternalString("ISSUETYP", mbo.getString("issuetype"))).equalsIgnoreCase("RETURN") || (getTranslator().toInternalString("ISSUETYP", mbo.getString("issuetype"))).equalsIgnoreCase("VOIDRECEIPT"))) {
			try {
				originalReceiptSet=mbo.getMboSet("ORIGINALRECEIPT");
				if(!originalReceiptSet.isEmpty()) {
					MboRemote originalReceipt = originalReceiptSet.getMbo(0);
					double ratio = 1.0;
					double originalRecQty = originalReceipt.getDouble("quantity");
					double thisReturnQty = Math.abs(mbo.getDouble("quantity"));
					if(originalRecQty!=thisReturnQty) {
						// Taxes scale with the quantity ratio. Example: original 10, return -4
						// gives ratio 0.4, so a tax of 20 becomes -8, or +8 when inspection
						// applies. If the original is -10 and this quantity is +4, the -0.4 ratio
						// is flipped to 0.4.
						ratio = thisReturnQty/originalRecQty;
						String issueType = getTranslator().toInternalString("ISSUETYP", mbo.getString("issuetype"));
						if(ratio<0 && issueType.equalsIgnoreCase("RETURN") && originalRecQty<0 && mbo.getDouble("quantity")>0)//Return issue to positive
							ratio = ratio*(-1);
					}
					for(int j=1; j<taxes.length; j++) {
						String taxAmount = "tax" + j;
						taxes[j] = originalReceipt.getDouble(taxAmount);
						String taxCode = "tax" + j + "code";
						taxes[j] = originalReceipt.getDouble(taxAmount)*ratio*-1;

						//If inspection is required on PO (or transfer of a rotating item),
						//the tax amounts keep the sign of the original receipt.
						if (inspReqNotReturn) {
							taxes[j] = originalReceipt.getDouble(taxAmount)*ratio;
						}
						mbo.setValue(("tax" + j), taxes[j], NOACCESSCHECK);
						mbo.setValue(("tax" + j + "code"), originalReceipt.getString(taxCode), NOACCESSCHECK);	
						// Currency tax is the tax divided by the exchange rate, for receipt
						// records only.
						if(mboName.equals("MATRECTRANS") || mboName.equals("SERVRECTRANS"))
							mbo.setValue(("currencytax" + j), MXMath.divide(taxes[j],mbo.getDouble("exchangerate")), NOACCESSCHECK);
					}
					if(mboName.equalsIgnoreCase("MATRECTRANS")) {
						POLineRemote poLineMbo = (POLineRemote)((ReceiptMbo)mbo).getPOLine();
						if(poLineMbo != null) {
							if(mbo.getBoolean("prorated") && originalReceipt.getDouble("proratecost") != 0) {
								// The return takes the original receipt's prorate cost, scaled by
								// the ratio and negated; it is used below unless it is zero.
								prorateCostForReturn = originalReceipt.getDouble("proratecost") * ratio * -1;
							}
						}
					}
				}
			} catch(Throwable e){}
		}
		// Taxes are calculated from line cost only when ORIGINALRECEIPT was never fetched. Once
		// that set is fetched, even if empty, the record's tax fields are left unchanged and the
		// array holds only what was copied.
		if(originalReceiptSet == null) {
			for(int i=1; i<taxes.length; i++)
			{
				String whichTaxCode = "tax" + i + "code";
				MboRemote owner = mbo.getOwner();
				if(owner != null && owner.isBasedOn("INVOICE"))
				{
					// A reverse invoice keeps the negation of the record's current tax instead of
					// recalculating it.
					if(((InvoiceRemote)owner).isReverseInvoice())
					{
						taxes[i] = MXMath.negate(mbo.getDouble("tax" + i));
					}
					else
					{
						taxes[i] = tax.calculateTax(lineCost, mbo.getString(whichTaxCode), i);
					}
				}
				else
				{
					taxes[i] = tax.calculateTax(lineCost, mbo.getString(whichTaxCode), i);
				}
				mbo.setValue(("tax" + i), taxes[i], NOACCESSCHECK);	
				if(mboName.equals("MATRECTRANS") || mboName.equals("SERVRECTRANS"))
					mbo.setValue(("currencytax" + i), MXMath.divide(taxes[i],mbo.getDouble("exchangerate")), NOACCESSCHECK);
				// The tax is read back after the write, so the array holds the value as stored for
				// the loaded-cost calculation.
				taxes[i] = mbo.getDouble("tax" + i);
			}
		}
        // Quotation lines get taxes only, with no prorate or loaded cost.
        if(mboName.equalsIgnoreCase("QUOTATIONLINE"))
            return;
		Cost cost = new Cost();
			double prorateCost = 0;
		// Non-transfer material receipts take the return's prorate cost when it is available;
		// otherwise it is calculated and multiplied by the exchange rate. Transfers keep 0.
		if(mboName.equals("MATRECTRANS") && !((MatRecTransRemote) mbo).isTransfer()) {//Only for material receipts, for transfer prorateCost should remain at 0
						//if it is return/void receipt, use the prorate cost directly from the associated receival
						if(prorateCostForReturn!=-1 && prorateCostForReturn!=0)
							prorateCost = prorateCostForReturn;
						else {
					prorateCost = cost.calcMatRecProrateCost(mbo);
							prorateCost = prorateCost*mbo.getDouble("exchangerate");
						}
				mbo.setValue("proratecost", prorateCost, NOACCESSCHECK);
					}
                
			if(mboName.equals("SERVRECTRANS") && mbo.getBoolean("prorated")) {
					prorateCost = cost.calcServRecProrateCost(mbo);
					prorateCost = prorateCost*mbo.getDouble("exchangerate");
				mbo.setValue("proratecost", prorateCost, NOACCESSCHECK);
					}
                
				double loadedCost = 0;
				// Prorated service receipts pass a prorate cost of 0 to the loaded cost and store
				// the prorated figure separately in temploadedcost.
				if((mbo instanceof ServRecTransRemote) && mbo.getBoolean("prorated")){
			loadedCost = cost.calcLoadedCost(mbo.getUserInfo(), lineCost, 0, taxes, issue, mbo.getString("orgid"),mbo);
				}
				else{
                loadedCost = cost.calcLoadedCost(mbo.getUserInfo(), lineCost, prorateCost, taxes, issue, mbo.getString("orgid"),mbo);
				}
				 mbo.setValue("loadedcost", loadedCost, NOACCESSCHECK);
			if((mbo instanceof ServRecTransRemote) && mbo.getBoolean("prorated")){
				 mbo.setValue("temploadedcost", cost.determineLoadedCostIfProrated(mbo), NOACCESSCHECK);
				}
			if(mboName.equals("MATRECTRANS") || mboName.equals("SERVRECTRANS"))
				mbo.setValue("currencyloadedcost", loadedCost/mbo.getDouble("exchangerate"), NOACCESSCHECK);
		}
				
			// Distribution runs only for receipt records with an empty belongsto, that is, parent
			// receipts, and it runs even when the tax block above was skipped.
			if((getMboValue().getMbo() instanceof MatRecTransRemote) || (getMboValue().getMbo() instanceof ServRecTransRemote)) {
			if(!mbo.getString("belongsto").equals("")) {				
				return;
			}
						
			SqlFormat sqf = new SqlFormat(mbo, "ponum=:ponum and siteid=:positeid and status in (select value from synonymdomain where domainid='POSTATUS' and (maxvalue='APPR' or maxvalue='INPRG'))");
            MboSetRemote poSetRemote = mbo.getMboSet("$getPOSet","PO", sqf.format());			
			// Sorting by revision descending and resetting puts the highest matching PO revision
			// at row 0.
			poSetRemote.setOrderBy("revisionnum desc");
            poSetRemote.reset();
            MboRemote poRemote = poSetRemote.getMbo(0);
            MboRemote poLineRemote = null;
			if(poRemote != null) {
				SqlFormat sqf1 = new SqlFormat(mbo, "ponum=:ponum and polinenum=:polinenum and siteid=:positeid and revisionnum=:1");
				sqf1.setInt(1, poRemote.getInt("REVISIONNUM"));							
				poLineRemote =  poRemote.getMboSet("$getPOLineSet","POLINE", sqf1.format() ).getMbo(0);
			}	
            if(poLineRemote != null)
            {
                MboSetRemote receiptSetRemote = null;
                if(mboName.equals("SERVRECTRANS")) {
                   receiptSetRemote = mbo.getMboSet("SERVRECTRANS"); 
                }
				else {
				 	receiptSetRemote = mbo.getMboSet("MATRECTRANS");
                }
                MboSetRemote poCostSetRemote = poLineRemote.getMboSet("POCOST");
                
                // For each child receipt, the inner loop uses the child's own PO cost reference if
                // it has one. Otherwise it walks the POCOST lines in order to the first whose
                // debit account matches the child's. The break ends the loop after one match, or
                // when the cost lines run out.
                for(int i=0; ;i++) {
                    MboRemote childReceiptRemote = receiptSetRemote.getMbo(i);
                    if(childReceiptRemote == null) break;
                    
                    for(int j=0; ;j++){					
					MboRemote poCostRemote = ((ReceiptMbo)childReceiptRemote).getPOCostReference();
						if(poCostRemote == null) {
						poCostRemote = poCostSetRemote.getMbo(j);
						}
						if(poCostRemote != null) {
							if(((ReceiptMbo)childReceiptRemote).getPOCostReference() == null && !poCostRemote.getString("gldebitacct").equalsIgnoreCase(childReceiptRemote.getString("gldebitacct")))
								continue;
							// Without an order quantity, the child gets the parent line cost ×
							// percentage/100 and a null quantity. Example: parent 200, percentage
							// 25 gives 50.
							if(poLineRemote.isNull("orderqty")) {
								double percnetage = MXMath.divide(poCostRemote.getDouble("percentage") , 100);
								
								double linecost = mbo.getDouble("linecost");
								childReceiptRemote.setValue("linecost",  MXMath.multiply(linecost, percnetage), NOACCESSCHECK);
							}
							else if(mbo.getDouble("quantity") == poLineRemote.getDouble("orderqty")) {
								childReceiptRemote.setValue("linecost", MXMath.multiply(poCostRemote.getDouble("linecost"),mbo.getDouble("exchangerate")), NOACCESSCHECK);
							}
							// Unit cost is the PO line's unit cost converted by the receipt's
							// exchange rate; material receipts also copy it to actualcost.
							childReceiptRemote.setValue("unitcost",MXMath.multiply(poLineRemote.getDouble("unitcost"),mbo.getDouble("exchangerate")), NOACCESSCHECK);
							if(mboName.equals("MATRECTRANS"))
								childReceiptRemote.setValue("actualcost", childReceiptRemote.getDouble("unitcost"), 11L);
							childReceiptRemote.setValue("currencylinecost", getMboValue("currencylinecost").getDouble()*(poCostRemote.getDouble("percentage") / 100), 11L);
							// A zero exchange rate copies the unit cost instead of dividing by
							// zero.
							if(mbo.getDouble("exchangerate") == 0.0) 
								childReceiptRemote.setValue("currencyunitcost", childReceiptRemote.getDouble("unitcost"), 11L);
							else
								childReceiptRemote.setValue("currencyunitcost", MXMath.divide(childReceiptRemote.getDouble("unitcost"),mbo.getDouble("exchangerate")), 11L);
							// If unit cost came out zero, it is rebuilt from the parent's currency
							// unit cost × exchange rate.
							if(childReceiptRemote.getDouble("unitcost") == 0)
								childReceiptRemote.setValue("unitcost", (getMboValue("currencyunitcost").getDouble() * getMboValue("exchangerate").getDouble()), 11L);
							
							if(poLineRemote.isNull("orderqty"))
							{
								childReceiptRemote.setValueNull("quantity", 11L);
							}							
							else if (mbo.getDouble("quantity") == poLineRemote.getDouble("orderqty")) {
								childReceiptRemote.setValue("quantity",poCostRemote.getDouble("quantity"),11L);
							}
							else {
								// Partial receipt example: parent quantity 4, percentage 25, unit
								// cost 8 gives child quantity 1 and line cost 8.
								childReceiptRemote.setValue("quantity",(mbo.getDouble("quantity") * (poCostRemote.getDouble("percentage") / 100)), 11L);
								childReceiptRemote.setValue("linecost",MXMath.multiply(childReceiptRemote.getDouble("unitcost"), childReceiptRemote.getDouble("quantity")),3L);
								if(!childReceiptRemote.isNull("exchangerate2")) {
									// The second line cost is filled only when a second exchange
									// rate is present.
									childReceiptRemote.setValue("linecost2",childReceiptRemote.getDouble("linecost")*childReceiptRemote.getDouble("exchangerate2"),3L);
								}
							}
						}
						break;
                    }
                }
            }
        }
    }
}
