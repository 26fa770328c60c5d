package psdi.app.common.receipt;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Base of the receipt quantity and cost fields that are checked against the PO line's receipt
 * tolerance.
 */
public class FldMatServToleranceQuantityCost extends MboValueAdapter
{
	public FldMatServToleranceQuantityCost(MboValue mbv)
	{
		super(mbv);
	}

	/**
	 * Refuses a receipt above the PO line's ordered amount plus its tolerance.
	 */
	public void validateToleranceCost(String poLineNum, double receivedCost, double toleratedCost, double overCost, double remainingCost)
		throws MXException
	{
		// Always throws. The numbers go into the message as plain text, e.g. 1250.0; callers
		// decide when the tolerance is exceeded.
		Object[] params = { poLineNum, "" + receivedCost, "" + toleratedCost, "" + overCost, "" + remainingCost };
		throw new MXApplicationException("inventory", "ReceiptCostExceedsTolerance", params);
	}
}
