package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface InvoiceLineSetRemote extends MboSetRemote
{
	/**
	 * The tax rate (as a fraction) kept on the set for this tax type, code, organization and
	 * date, or null when none is kept yet.
	 */
	public abstract Double getTaxRateForQueryOnly(String typeCode, String taxCode, String orgId, String date) throws MXException, RemoteException;

	/**
	 * Keeps the rate under the same four values the get method reads with; a later call with the
	 * same values replaces it.
	 */
	public abstract void setTaxRateforQueryOnly(String typeCode, String taxCode, String orgId, String date, double taxRate) throws MXException, RemoteException;
}
