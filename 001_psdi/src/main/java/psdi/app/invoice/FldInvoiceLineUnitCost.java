package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The <code>FldInvoiceLineUnitCost</code> class provides field level business logic for the unit cost
 * of the Invoice <code>INVOICELINE</code> object.
 */
public class FldInvoiceLineUnitCost extends MboValueAdapter
{
  /**
   * Constructs a <code>FldInvoiceLineUnitCost</code> object for the specified field.
   *
   * @param mbv	An instance of <code>MboValue</code> which is the owner for this field.
   */
  public FldInvoiceLineUnitCost(MboValue mbv)
  {
    super(mbv);
  }

  @Override
public void init()
    throws MXException, RemoteException
  {
    super.init();
    if(!this.getMboValue("ponum").isNull()) {
      MboRemote poLine = getMboValue().getMbo().getMboSet("POLINE").getMbo(0);
      // A PO line with zero order quantity and zero unit cost makes the unit cost read-only.
      if(poLine != null && poLine.getDouble("orderqty") == 0 && poLine.getDouble("unitcost") == 0) {
        getMboValue().setReadOnly(true);
      }
    }
  }


  /**
   * Rejects a negative unit cost on a credit invoice, keeps <code>LINECOST</code> and
   * <code>INVOICEQTY</code> in step with the unit cost, and copies the unit cost into
   * the <code>INVOICECOST</code> lines that are not marked for deletion.
   * 
   * @exception MXException A generic Exception thrown to indicate general exceptions.
   * @exception RemoteException A RemoteException exception can also get thrown by inherited methods.
   */
  @Override
public void action()
    throws MXException, RemoteException
  {
    super.action();
    double unitCost = getMboValue().getDouble();
    MboRemote invoice = getMboValue().getMbo().getOwner();
    
    // The document type is translated to its internal value before comparing, so any synonym of
    // CREDIT is caught.
    if ((unitCost < 0) && getTranslator().toInternalString("INVTYPE", invoice.getString("DOCUMENTTYPE"),invoice).equalsIgnoreCase("CREDIT")) {
        Object p[] = {
            getMboValue().getColumnTitle()
          };
        throw new MXApplicationException("system", "mustbepositive", p);
    }

    if(!getMboValue().isNull() && !getMboValue("invoiceqty").isNull()) {
      double quantity = getMboValue("invoiceqty").getDouble();
      // The line cost is unit cost times quantity: 2.5 times 4 gives 10.
      getMboValue("linecost").setValue(unitCost*quantity, 2L);
      getMboValue().setValue(unitCost, 11L);
    }
    else if(unitCost != 0.0 && getMboValue("invoiceqty").isNull() && !getMboValue("linecost").isNull()) {
      getMboValue("invoiceqty").setValue(getMboValue("linecost").getDouble()/unitCost, 2L);
    }

    MboSetRemote invCostSet = getMboValue().getMbo().getMboSet("INVOICECOST");
    MboRemote invCost = null;
    for (int i = 0; (invCost = invCostSet.getMbo(i)) != null; ++i) {
      // Cost lines marked for deletion keep their old unit cost.
      if(invCost.toBeDeleted()) {
        continue;
      }

      // A null unit cost is passed on to the cost lines as null rather than as zero.
      if(getMboValue().isNull()) {
        invCost.setValueNull("unitcost", 11L);
        }
      else {
        invCost.setValue("unitcost", unitCost, NOACCESSCHECK);
        }
    }
  }

}
