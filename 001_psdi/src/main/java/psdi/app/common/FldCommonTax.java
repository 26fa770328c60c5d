/*
 * Handles changes to a tax attribute on PO, PR, contract and invoice lines. action() recomputes
 * the line's loaded cost from linecost, prorate cost and every tax value through
 * Cost.calcLoadedCost, then writes loadedcost. Unless doNotSetTotalTax() was called, it also
 * totals the changed attribute over the lines and writes it to total<attribute> on the header.
 * getRelatedOwner finds that header: it uses the line's owner when it already is the header,
 * otherwise it loads the header by document number. initValue makes the tax field read-only on
 * existing PO lines that are tax exempt or that carry the matching tax code.
 */
package psdi.app.common;

import java.rmi.RemoteException;

import psdi.app.invoice.InvoiceLineRemote;
import psdi.app.invoice.InvoiceRemote;
import psdi.app.po.PORemote;
import psdi.app.pr.PRRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldCommonTax extends MboValueAdapter
{
	/**
	 * Cleared by doNotSetTotalTax(); once false, it stays false for this adapter.
	 */
	private boolean setTotalTax = true;

	public FldCommonTax(MboValue mbv) throws MXException, RemoteException
	{
		super(mbv);
	}

	public void action() throws MXException, RemoteException 
	{
		String thisAttrName = getMboValue().getAttributeName();

		MboRemote currMbo = getMboValue().getMbo();
		MboSetRemote currMboSet = currMbo.getThisMboSet();
		// Resolved before anything is written, so a missing header throws NoOwnerFound before
		// loadedcost changes.
		MboRemote owner = getRelatedOwner(currMbo);
		
		String mboName =  currMbo.getName();

		Taxes tax = new Taxes(currMbo);
		// Slot 0 is unused and slots 1 to NUMBEROFTAXCODES hold tax1 to taxN; with 5 codes the
		// array has 6 entries.
		double[] taxArray = new double[tax.NUMBEROFTAXCODES + 1];
		for (int i = 1; i < taxArray.length; i++) 
			taxArray[i]=currMbo.getDouble("tax"+i);

		boolean issue = false;
		// For these line types issue is read only when it is not null; otherwise it stays false.
		if ((mboName.equals("POLINE") || mboName.equals("PRLINE"))&&(!currMbo.isNull("issue")))
		{
			issue = currMbo.getBoolean("issue");
		}

		// Calc Loaded Cost
		Cost cost = new Cost();
		
		// Contract and PR lines are not prorated
		
		double proratecost = 0.0;
		// PR and contract lines keep a prorate cost of 0.
		if ((!mboName.equals("PRLINE"))&&(!mboName.equals("CONTRACTLINE")))
			proratecost=currMbo.getDouble("proratecost");
		
		// Invoice lines take issue from their linked PO line, and count as issue when there is no
		// PO line.
		if (currMbo instanceof InvoiceLineRemote)	
		{
			MboSetRemote poLineSet=currMbo.getMboSet("POLINE");
			if (poLineSet.isEmpty())
				issue = true;
			else
				issue = poLineSet.getMbo(0).getBoolean("issue");
		}
	
		double loadedCost = 0;
		
		// With prorateservice set, proration is left out by passing 0.0 instead of proratecost.
		if (currMbo instanceof InvoiceLineRemote && currMbo.getBoolean("prorateservice"))
			loadedCost = cost.calcLoadedCost(currMbo.getUserInfo(),currMbo.getDouble("linecost"), 0.0, taxArray, issue, currMbo.getString("orgid"), currMbo);
		else
			loadedCost = cost.calcLoadedCost(currMbo.getUserInfo(),currMbo.getDouble("linecost"), proratecost, taxArray, issue, currMbo.getString("orgid"), currMbo);

		currMbo.setValue("loadedcost",loadedCost, MboConstants.NOACCESSCHECK);

		if (setTotalTax)
		{
			double totaltax = 0;

			if (owner instanceof PORemote)
			{
				// For PO, calculate from POLINE
				owner.getMboSet("POLINE").resetQbe();  //clear the qbe for doing a sum
				currMboSet = currMbo.getThisMboSet();
				totaltax = currMboSet.sum(thisAttrName);
			}
			else if (owner instanceof PRRemote)
			{
				// For PR, calculate from PRLINE
				MboSetRemote lineSet = owner.getMboSet("PRLINE");
				// PR lines are totalled by hand, skipping null values and lines marked for
				// deletion. Example: values 10, null and 5 (deleted) give 10.
				for (int i=0; i<lineSet.count(); i++)
				{
					MboRemote line = lineSet.getMbo(i);
					if ((!line.isNull(thisAttrName)) && (!line.toBeDeleted()))
						totaltax += line.getDouble(thisAttrName);
				}
			}
			else if (owner instanceof InvoiceRemote)
			{
				// For Invoice, calculate from INVOICELINE
				owner.getMboSet("INVOICELINE").resetQbe();  //clear the qbe for doing a sum
				currMboSet = currMbo.getThisMboSet();
				totaltax = currMboSet.sum(thisAttrName);
			}
			else
			{
				// Otherwise sum this Mbo set
				totaltax = currMboSet.sum(thisAttrName);
			}
			
			// Example: a change to tax2 writes the sum into the header's totaltax2.
			owner.setValue("total"+thisAttrName, totaltax, MboConstants.NOACCESSCHECK);
		}
	}

	public void doNotSetTotalTax() throws MXException, RemoteException 
	{
		setTotalTax = false;
	}

	/**
	 * Each line type has its expected header name and key column. For the CONTRACTLINE fallback,
	 * only PURCHVIEW is queried, even though a LEASEVIEW owner is accepted directly.
	 */
	private MboRemote getRelatedOwner(MboRemote mbo) throws MXException, RemoteException  
	{
		MboRemote owner = mbo.getOwner();
		String currMboName = mbo.getName();
		String ownerName = null;
		if (owner != null)
			ownerName = owner.getName();

		String shareMboSetName="";
		String columnName="";

		if (currMboName.equals("POLINE"))
		{
			if (owner != null && ownerName.equals("PO"))
				return owner;
			shareMboSetName = "PO";
			columnName = "ponum";
		}
		else if (currMboName.equals("CONTRACTLINE"))
		{
			if (owner != null && (ownerName.equals("PURCHVIEW") || ownerName.equals("LEASEVIEW")))
				return owner;
			shareMboSetName = "PURCHVIEW";
			columnName = "contractnum";
		}
		else if (currMboName.equals("PRLINE"))
		{
			if (owner != null && ownerName.equals("PR"))
				return owner;
			shareMboSetName = "PR";
			columnName = "prnum";
		}
		else if (currMboName.equals("INVOICELINE"))
		{
			if (owner != null && ownerName.equals("INVOICE"))
				return owner;
			shareMboSetName = "INVOICE";
			columnName = "invoicenum";
		}

		SqlFormat sqf = new SqlFormat(mbo,columnName+" = :1");
		sqf.setObject(1,shareMboSetName,columnName,mbo.getString(columnName));

		// Looks up the header whose key column equals this line's value, through a shared set on
		// the line's own set.
		MboSetRemote mSet = ((Mbo)mbo).getThisMboSet().getSharedMboSet(shareMboSetName,sqf.format());
		// An empty result throws NoOwnerFound with the line and header names.
		if (mSet.isEmpty())
		{
			Object[] params = { currMboName, shareMboSetName };
			throw new MXApplicationException("common", "NoOwnerFound", params);
		}

		return mSet.getMbo(0);
	}

	public void initValue() throws MXException, RemoteException 
	{
		super.initValue();
		MboRemote mboRemote = getMboValue().getMbo();
		// Only existing POLINE records are affected; new, zombie or other records keep their
		// default flags.
		if(mboRemote == null || mboRemote.isZombie() || mboRemote.toBeAdded() || !mboRemote.isBasedOn("POLINE"))
			return ;
		Taxes tax = new Taxes( mboRemote );
		String thisAttrName = getMboValue().getAttributeName();
		// Maps the attribute name to its tax number, for example "tax3" to 3.
		int whichTaxCode = tax.findTypeCode(thisAttrName);
		TaxUtility taxUtil = TaxUtility.getTaxUtility();
		// Numbers above the configured tax count are left alone.
		if(whichTaxCode > taxUtil.getNumberofTaxes( ))
			return;
		// This only ever sets READONLY to true and never clears it.
		if(mboRemote.getBoolean("taxexempt"))
		{
			mboRemote.setFieldFlag("tax"+whichTaxCode,MboConstants.READONLY,true); //DISABLE if Tax exempt is checked.
		}
		else
		{
			if(!mboRemote.isNull("tax"+whichTaxCode+"code"))
				mboRemote.setFieldFlag("tax"+whichTaxCode,MboConstants.READONLY,true); //DISABLE if Tax code has been entered

		}

	}
}
