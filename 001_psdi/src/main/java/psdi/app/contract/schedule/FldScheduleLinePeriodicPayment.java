/*
 * Keeps a schedule line's cost in step with its periodic payment when the line sits under a lease
 * view. A null payment zeroes both payment and line cost. Otherwise the cost is the payment
 * divided by the lease rate factor, or the payment times the number of payments when the lease
 * view itself belongs to a LEASEVIEW record. For revised schedules (revision above zero), the
 * summed cost of the scheduled invoice lines is added on top.
 */
package psdi.app.contract.schedule;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;
import psdi.util.MXMath;

public class FldScheduleLinePeriodicPayment extends MboValueAdapter
{
  public FldScheduleLinePeriodicPayment(MboValue mbv)
  {
    super(mbv);
  }

  public void action() throws MXException, RemoteException
  {
    super.action();
    MboRemote scheduleLine = getMboValue().getMbo();
    MboRemote owner = scheduleLine.getOwner();
    if ((owner instanceof SchLeaseViewRemote)) {
      // A cleared payment is stored as zero and the line cost is zeroed with it, skipping the rest
      // of the calculation.
      if (getMboValue().isNull()) {
        getMboValue().setValue(0.0D);
        getMboValue("linecost").setValue(0.0D);
        return;
      }
      double periodicPayment = getMboValue().getDouble();
      double leaseRateFactor = owner.getDouble("leaseratefactor");
      double lineCost = 0.0D;
      MboRemote leaseOwner = owner.getOwner();
      // Outside a lease view, a zero lease rate factor leaves line cost untouched rather than dividing by zero.
      if ((leaseRateFactor == 0.0D) && !((leaseOwner != null) && (leaseOwner.isBasedOn("LEASEVIEW")))) {
        return;
      }
      // With payment 100 and factor 0.02 this gives 5000; a zero factor can only reach here under
      // a LEASEVIEW owner, where the result is replaced below anyway.
      lineCost = (leaseRateFactor == 0.0D) ? 0.0D : MXMath.divide(periodicPayment, leaseRateFactor); double numOfPaymentLineCost = lineCost;
      // Under a LEASEVIEW owner the cost becomes payment times NUMOFPAYMENTS, e.g. 100 × 36 =
      // 3600, which replaces the divided value.
      if ((leaseOwner != null) && (leaseOwner.isBasedOn("LEASEVIEW"))) {
        double numofPayments = leaseOwner.getDouble("NUMOFPAYMENTS");
        numOfPaymentLineCost = MXMath.multiply(periodicPayment, numofPayments);
      }
      if (lineCost != numOfPaymentLineCost) {
        lineCost = numOfPaymentLineCost;
      }
      // Only a revised schedule carries invoice lines already scheduled, and their line cost sum
      // is added to the new cost.
      if (scheduleLine.getInt("schedulerev") > 0) {
        MboSetRemote invoiceLineSet = ((ScheduleLine)scheduleLine).getScheduledInvoiceLines();
        if (!invoiceLineSet.isEmpty()) {
          lineCost = MXMath.add(lineCost, invoiceLineSet.sum("linecost"));
        }
      }
      // NOACCESSCHECK lets the derived cost be written even when the field is read-only to the
      // user.
      scheduleLine.setValue("linecost", lineCost, NOACCESSCHECK);
    }
  }
}
