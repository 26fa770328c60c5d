package psdi.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * Helpers for the numbered tax attributes (TAX1 .. TAXn, TAX1CODE .. TAXnCODE, ...), where n is
 * the NUMBEROFTAXCODES system variable.
 */
public class TaxUtility
{
	/**
	 * One shared instance made on the first call, so NUMBEROFTAXCODES is read only once.
	 */
	private static TaxUtility taxUtility = null;

	private int numberOfTaxes = 5;

	private TaxUtility()
	{
		try
		{
			// Any failure reading the variable keeps the count at 5.
			numberOfTaxes = MXServer.getMXServer().getMaxVar().getInt("NUMBEROFTAXCODES", null);
		}
		catch (Exception e)
		{
			// the default count of 5 stays
		}
	}

	/**
	 * Synchronized so that two first calls still make only one instance.
	 */
	public static synchronized TaxUtility getTaxUtility()
	{
		if (taxUtility == null)
			taxUtility = new TaxUtility();
		return taxUtility;
	}

	public int getNumberofTaxes()
	{
		return numberOfTaxes;
	}

	/**
	 * Sets prefix1 (or prefix1 .. prefixn when allTaxes) of the record to the value.
	 */
	public void setTaxattrValue(MboRemote mbo, String attrPrefix, boolean value, boolean allTaxes, long accessModifier)
		throws MXException, RemoteException
	{
		// Names are the prefix plus a number: "TAX" with 5 taxes gives TAX1 to TAX5. Without
		// allTaxes only TAX1 is set.
		for (int i = 1; i <= (allTaxes ? numberOfTaxes : 1); i++)
			mbo.setValue(attrPrefix + i, value, accessModifier);
	}

	/**
	 * Sets prefix1 .. prefixn of the record to null.
	 */
	public void nullAllTaxcodes(MboRemote mbo, String attrPrefix, long accessModifier)
		throws MXException, RemoteException
	{
		for (int i = 1; i <= numberOfTaxes; i++)
			mbo.setValueNull(attrPrefix + i, accessModifier);
	}

	/**
	 * Sets each base tax of the target to the source's tax times the exchange rate.
	 */
	public void setBaseTaxes(MboRemote target, MboRemote source, String taxPrefix, String baseTaxPrefix, double exchangeRate, long accessModifier)
		throws MXException, RemoteException
	{
		for (int i = 1; i <= numberOfTaxes; i++)
			target.setValue(baseTaxPrefix + i, MXMath.multiply(source.getDouble(taxPrefix + i), exchangeRate), accessModifier);
	}
}
