package psdi.app.invoice;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The lines of an invoice. It keeps the tax rates its lines looked up, so that many lines with the
 * same tax code ask the financial service once.
 */
public class InvoiceLineSet extends MboSet implements InvoiceLineSetRemote
{
	private HashMap<String, Double> taxRates = new HashMap<String, Double>();

	public InvoiceLineSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new InvoiceLine(ms);
	}

	public Double getTaxRateForQueryOnly(String typeCode, String taxCode, String orgId, String date) throws MXException, RemoteException
	{
		// Null means the rate has not been kept yet, not that the rate is zero.
		return taxRates.get(typeCode + "|" + taxCode + "|" + orgId + "|" + date);
	}

	public void setTaxRateforQueryOnly(String typeCode, String taxCode, String orgId, String date, double taxRate) throws MXException, RemoteException
	{
		// The key joins the four values with "|", so the same tax code in another organization or
		// on another date is kept apart. Nothing here removes an entry, so a rate stays for the
		// life of the set.
		taxRates.put(typeCode + "|" + taxCode + "|" + orgId + "|" + date, taxRate);
	}
}
