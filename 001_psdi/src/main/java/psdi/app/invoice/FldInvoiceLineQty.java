package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * The quantity (INVOICEQTY) of an invoice line: entered after the unit cost, it gives the line
 * cost, as the unit cost does when entered after it (FldInvoiceLineUnitCost).
 */
public class FldInvoiceLineQty extends MboValueAdapter
{
    public FldInvoiceLineQty(MboValue mbv)
    {
        super(mbv);
    }

    public void action() throws MXException, RemoteException
    {
        super.action();
        // Both values are needed; if either is blank, the line cost keeps its value. Example: 4 at
        // 2.50 gives 10.00.
        if (!getMboValue().isNull() && !getMboValue("unitcost").isNull())
            getMboValue("linecost").setValue(MXMath.multiply(getMboValue().getDouble(), getMboValue("unitcost").getDouble()), 2L);
    }
}
