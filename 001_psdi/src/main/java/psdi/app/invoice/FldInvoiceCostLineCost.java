/*
 * Field logic for the line cost of a cost record owned by an invoice line, whose own owner is an
 * Invoice. init locks the field when the owning line has an invoice quantity. validate caps its
 * magnitude at the line's cost. action derives percentage, and quantity when the line has one,
 * from the new cost: if the non-deleted records' costs sum to the line cost, this record takes the
 * remainder of 100 percent and of the line quantity, otherwise it gets a proportional share. It
 * then refreshes the display copies, negated on credit invoices.
 */
package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

public class FldInvoiceCostLineCost extends MboValueAdapter
{
  public FldInvoiceCostLineCost(MboValue mbv)
  {
    super(mbv);
  }

  @Override
public void init()
    throws MXException, RemoteException
  {
    super.init();
    // Once the owning line carries a quantity, the cost can't be edited directly here.
    if(!getMboValue().getMbo().getOwner().isNull("invoiceqty")) {
      getMboValue().setReadOnly(true);
    }
  }

  /**
  * the absolute line cost may not exceed the absolute line cost of the owning invoice line
  */
  @Override
public void validate()
    throws MXException, RemoteException
  {                                                                                                    
    super.validate();
    InvoiceCost invCost = (InvoiceCost) getMboValue().getMbo();
    MboRemote invLine = invCost.getOwner();

    // With no line cost on the owning line there is nothing to cap against, so any value passes.
    if(invLine.isNull("LineCost")) {
      return;
    }                                     
    // Magnitudes are compared so credit lines with negative costs work too, e.g. 120 against a
    // line cost of -100 fails.
    if(Math.abs(getMboValue().getDouble()) > Math.abs(invLine.getDouble("LineCost"))) {
      throw new MXApplicationException("invoice", "LineCostSumInvalid");
    }
  }

  /**
  * recalculates percentage, and quantity when the invoice line has one, from the line cost
  * percentage of the others has to add up a 100,
  */
  @Override
public void action()
    throws MXException, RemoteException
  {
    super.action();
    MboRemote ownerInvLine = getMboValue().getMbo().getOwner();
    double invoiceLineLineCost = ownerInvLine.getDouble("linecost");
    double invoiceLineQty = ownerInvLine.getDouble("invoiceqty");
    getMboValue("percentage").getDouble();
    // The previous value lets the quantity branch skip recalculation when the cost did not
    // actually change.
    double prevLineCost = getMboValue().getPreviousValue().asDouble();
    double currLineCost = getMboValue().getDouble();
    double invoiceCostPercentage = 0;
    double invoiceCostQty = 0;
    double totalInvCostLineCost = 0;

    // percentage
    MboSetRemote invoiceCostMboSet = getMboValue().getMbo().getThisMboSet();

    if(!invoiceCostMboSet.isEmpty()) {
      MboRemote cost = null;
      for (int i = 0; (cost = invoiceCostMboSet.getMbo(i)) != null; ++i) {
        // Records marked for deletion are excluded, and the current record is included in all
        // three sums.
        if(!cost.toBeDeleted()){
          totalInvCostLineCost = MXMath.add(totalInvCostLineCost, cost.getDouble("linecost"));
          invoiceCostPercentage = MXMath.add(invoiceCostPercentage, cost.getDouble("percentage"));
          invoiceCostQty = MXMath.add(invoiceCostQty, cost.getDouble("quantity"));

        }
      }
    }
    // Removing this record's own share leaves the other records' totals, e.g. percentages 30, 20
    // and own 50 leave 50.
    invoiceCostPercentage = MXMath.subtract(invoiceCostPercentage, getMboValue().getMbo().getDouble("percentage"));
    invoiceCostQty = MXMath.subtract(invoiceCostQty, getMboValue().getMbo().getDouble("quantity"));

    Invoice invoice = (Invoice)ownerInvLine.getOwner();
    MboRemote invCost = getMboValue().getMbo();

    // if invoiceqty is null, only the percentage follows the linecost
    if(ownerInvLine.isNull("invoiceqty")) {
        // When the costs exactly match the line cost, taking the remainder keeps percentages
        // summing to exactly 100 without rounding drift.
        if(totalInvCostLineCost == invoiceLineLineCost) {
          getMboValue("percentage").setValue(100-invoiceCostPercentage, 11L);
        }
      else {
        // Proportional share, e.g. cost 25 of a line cost 200 gives 12.5.
        getMboValue("Percentage").setValue((currLineCost/invoiceLineLineCost)*100, 11L);
      }
    } else {
      if(prevLineCost != currLineCost) {
        if(totalInvCostLineCost == invoiceLineLineCost) {
          getMboValue("percentage").setValue(100-invoiceCostPercentage, 11L);
          getMboValue("quantity").setValue(invoiceLineQty-invoiceCostQty, 11L);
        } else {
          getMboValue("Percentage").setValue((currLineCost/invoiceLineLineCost)*100, 11L);
          // Uses the percentage just set above, e.g. 12.5 percent of quantity 8 gives 1.
          getMboValue("quantity").setValue(invoiceLineQty*(getMboValue("percentage").getDouble()/100), 11L);
        }
        if (invoice.isCreditInvoice()) {
          invCost.setValue("qtyforui", invCost.getDouble("quantity")*(-1), 11L);
        }
        else {
          invCost.setValue("qtyforui", invCost.getDouble("quantity"), 11L);
        }
      }
    }

    // The display cost is refreshed in every branch, unlike the display quantity.
    if (invoice.isCreditInvoice()) {
      invCost.setValue("linecostforui", invCost.getDouble("linecost")*(-1), 11L);
    }
    else {
      invCost.setValue("linecostforui", invCost.getDouble("linecost"), 11L);
    }
  }

}
