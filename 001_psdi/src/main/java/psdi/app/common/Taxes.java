/*
 * Computes one tax amount for a line. The constructor replaces the default of 5 tax codes with the
 * NUMBEROFTAXCODES setting; on failure it prints the stack trace and keeps 5. With a tax code,
 * calculateTax takes the rate as a percentage divided by 100 and applies it to linecost plus any
 * earlier taxes flagged for inclusion. Without a code, receipts and invoice lines reuse the PO
 * line's tax-to-cost ratio. findTypeCode pulls the tax number out of an attribute name.
 */
package psdi.app.common;

import java.rmi.RemoteException;

import psdi.app.financial.FinancialServiceRemote;
import psdi.app.invoice.InvoiceLineSetRemote;
import psdi.app.po.POLineRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * Calculate taxes.
 */
public class Taxes 
{
    MboRemote mbo = null;
	/**
	 * FldCommonTax sizes its tax array from this per-instance value.
	 */
	public int NUMBEROFTAXCODES = 5;
	/**
	 * In findTypeCode, names of length 8 or 4 take one digit at index 3, and other lengths take
	 * two. Examples: "tax1code" and "tax1" give "1", "tax10" gives "10".
	 */
	int lengthofTax = 8;
	int startWith = 3;
	int endWith = 4;

	private Taxes() 
	{
	}


    public Taxes( MboRemote mbo )
    {
        this.mbo = mbo;
		try
		{
			NUMBEROFTAXCODES = ((Mbo)mbo).getMboServer().getMaxVar().getInt("NUMBEROFTAXCODES",null);
		}
		catch(MXException me)
		{
			me.printStackTrace();
		}
		catch(RemoteException re)
		{
			re.printStackTrace();
		}
    }

    public double calculateTax( double linecost, String taxCode, int whichTax) throws MXException, RemoteException 
	{
			// Tax numbers of zero or below always yield 0.
			if (whichTax<=0)
			{	return 0.0;	}
			else if (taxCode==null || taxCode.equals(""))
			{
				String name = mbo.getName();
				if (name.equalsIgnoreCase("QUOTATIONLINE"))
				{	return 0.0;}
				else if (!name.equals("SERVRECTRANS") && !name.equals("MATRECTRANS") && !name.equals("INVOICELINE"))
				{	return 0.0;}
				else if (!mbo.isNull("ponum") && !mbo.isNull("polinenum"))
				{
					String siteidWhere = "";
					// Receipts also filter on the PO line's site, taken from positeid.
					if (name.equals("SERVRECTRANS") || name.equals("MATRECTRANS"))
					{	siteidWhere=" and siteid=:3";}
					SqlFormat sqf = new SqlFormat(mbo,"ponum = :1 and polinenum = :2 and revisionnum = :4"+siteidWhere);
					sqf.setObject(1,"POLINE","ponum",mbo.getString("ponum"));
					sqf.setObject(2,"POLINE","polinenum",mbo.getString("polinenum"));
					sqf.setInt(4,mbo.getInt("porevisionnum"));
					if (!siteidWhere.equals(""))
					{
						sqf.setObject(3,"POLINE","siteid",mbo.getString("positeid"));
					}
					MboSetRemote poLineSet = null;

					try
					{
						// Invoice lines use their POLINE relationship, while receipts build a
						// separate set from the formatted where clause.
						if (mbo.isBasedOn("INVOICELINE"))
						{
							poLineSet=mbo.getMboSet("POLINE");
						}
						else
						{
							poLineSet=mbo.getMboSet("__matServTrans_POLIne","POLINE",sqf.format());
						}
						POLineRemote poline = (POLineRemote) poLineSet.getMbo(0);
						if (poline == null)
						{	return 0.0;}
						String currentTax="tax"+whichTax;
						// A PO line that has its own code for this tax, or no tax value,
						// contributes 0.
						if (!poline.isNull(currentTax+"code") || poline.isNull(currentTax))
						{	return 0.0;}
						double poLineCost=poline.getDouble("linecost");
						if (poLineCost==0)
						{	return 0;}

						// Example: PO tax 8 on PO linecost 100 gives a ratio of 0.08, so a receipt
						// linecost of 50 yields 4.
						return MXMath.multiply(MXMath.divide(poline.getDouble("tax"+whichTax),poline.getDouble("linecost")),linecost);	//voucher/po use the same ratio

					}
					finally
					{	if (poLineSet!=null && !name.equals("INVOICELINE"))
					{	poLineSet.cleanup();	}}

				}
				else
				{	return 0.0;}
			}
			else
			{
				String typeCode = new Integer(whichTax).toString();
				FinancialServiceRemote financial = (FinancialServiceRemote) MXServer.getMXServer().lookup("FINANCIAL");
				// includeTax is indexed by tax number and tells which earlier taxes this one
				// applies on top of.
				boolean[] includeTax  = financial.getIncludeTax(mbo.getUserInfo(), typeCode, mbo.getString ("orgid"),mbo);
				double taxRateforThisTaxCode = 0;

				if (mbo.isBasedOn("INVOICELINE"))
				{
					String currentDate = SqlFormat.getDateFunction(MXServer.getMXServer().getDate());
					// A null result means the rate is not cached yet, so it is fetched, divided by
					// 100 and stored for this type, code, org and date.
					Double taxRate = ((InvoiceLineSetRemote)mbo.getThisMboSet()).getTaxRateForQueryOnly(typeCode,taxCode,mbo.getString("orgID"), currentDate);
					if(taxRate == null)
					{
						taxRateforThisTaxCode = financial.getTaxRate( mbo.getUserInfo(), typeCode, taxCode, mbo.getString( "orgid" ));
						taxRateforThisTaxCode = MXMath.divide( taxRateforThisTaxCode, 100 );
						((InvoiceLineSetRemote)mbo.getThisMboSet()).setTaxRateforQueryOnly(typeCode,taxCode,mbo.getString("orgID"), currentDate, taxRateforThisTaxCode);
					}
					else
					{
						taxRateforThisTaxCode = taxRate.doubleValue();
					}
				}
				else
				{
					taxRateforThisTaxCode = financial.getTaxRate( mbo.getUserInfo(), typeCode, taxCode, mbo.getString( "orgid" ));
					taxRateforThisTaxCode = MXMath.divide( taxRateforThisTaxCode, 100 );
				}
	
				// Example: tax3 at 10% with includeTax[1] true, includeTax[2] false, linecost 100
				// and tax1 = 5 gives (100 + 5) × 0.10 = 10.5.
				for( int i=whichTax-1; i>0; --i ) /*walk back over the earlier taxes that this tax is applied on top of*/
				{            
					if( includeTax[ i ] ) 			//if the tax to be included is true.
							linecost = MXMath.add( linecost, mbo.getDouble ("tax"+( new Integer( i)).toString())); // add the tax to the linecost and recalc.
				}
				return MXMath.multiply( linecost, taxRateforThisTaxCode );

			}
	}

	public int findTypeCode(String thisAttrName) throws MXException, RemoteException
	{
		int length = thisAttrName.length();
		String taxCodeNum;
		if(length == lengthofTax || length== lengthofTax - endWith)
		{
			taxCodeNum = thisAttrName.substring(startWith,endWith);

		}
		else
		{
			taxCodeNum = thisAttrName.substring(startWith,endWith+1);
		}
		String whichTaxCode = "-1";
		int i;
		for( i=1; i<= NUMBEROFTAXCODES; i++ ) 
		{
			whichTaxCode = new Integer( i).toString();
			if(taxCodeNum.equals(whichTaxCode))
				break;
		}
		// When nothing matches, the loop ends with i at NUMBEROFTAXCODES + 1, so the result is one
		// past the count. -1 comes back only when NUMBEROFTAXCODES is below 1.
		if(whichTaxCode.equals("-1"))
			return -1;
		else
			return( i);
	}
}
