/*
 * Keeps a purchasing line's cost, unit cost and order quantity consistent when the line cost field
 * is checked or changed, for PO, PR and quotation lines. validate applies only to service PO lines
 * with no quantity when the PO uses line cost: the cost may not drop below the received total, and
 * receipt completion and status are then re-evaluated. action first settles a null cost, quantity
 * sign and unit cost, then runs the inherited action. Quotation lines then get base currency costs
 * and taxes; other lines get a second currency cost, the header pre-tax total and their cost split
 * rows updated by percentage.
 */
package psdi.app.common.purchasing;

import java.rmi.RemoteException;

import psdi.app.common.TaxUtility;
import psdi.app.common.receipt.FldMatServLineCost;
import psdi.app.currency.CurrencyServiceRemote;
import psdi.app.po.PO;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.app.pr.PRRemote;
import psdi.app.rfq.QuotationLineRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXMath;

public class FldPurLineCost extends FldMatServLineCost
{
  public FldPurLineCost(MboValue mbo)
    throws MXException
  {
    super(mbo);
  }

  public void validate()
    throws MXException, RemoteException
  {
    MboRemote mbo = getMboValue().getMbo();
    if (mbo instanceof POLineRemote)
    {
      POLineRemote poline = (POLineRemote) mbo;
      if (!poline.isNull("orderqty"))
        return;
      // Only service and standard service lines are checked here; other line types pass without
      // checks.
      String lineType = getTranslator().toInternalString("linetype",poline.getString("linetype"));
      if (!lineType.equals("SERVICE") && !lineType.equals("STDSERVICE"))
        return;
      PO po = (PO) mbo.getOwner();
      String useLoadedCost = po.useLineOrLoadedCost();
      if (useLoadedCost.equalsIgnoreCase("LINECOST"))
      {
        if (!poline.doPOLineReceiptsExist())
          return;
        double linecost = poline.getDouble("linecost");
        double totalreceived = poline.getDouble("receivedtotalcost");
        // For example, a line cost of 80 against 100 already received is rejected, and the message
        // shows the formatted 100.
        if (linecost < totalreceived)
        {
          Object[] params = {MXFormat.amountToString(totalreceived)};
          throw new MXApplicationException("po","costcannotlessthanreceived", params);
        }
        PORemote por = (PORemote) poline.getOwner();
        // Runs only after the cost passed the check, so receipt completion and the PO's receipt
        // status are worked out from the accepted cost.
        poline.receiptComplete();
        por.determineReceiptStatus(poline);
      }
    }
  }

  public void action()
    throws MXException, RemoteException
  {
    MboRemote parentmbo = getMboValue().getMbo();
    String lineType = getTranslator().toInternalString("linetype", parentmbo.getString("linetype"));
    double oldcost;
    // A null cost becomes 0. Service lines also lose any order quantity and return at once. Other
    // lines carry on, taking a zero quantity if a unit cost exists but the quantity is null.
    if (getMboValue().isNull())
    {
      if (lineType.equals("SERVICE") || lineType.equals("STDSERVICE"))
      {
        if (!getMboValue("orderqty").isNull())
        {
          getMboValue("orderqty").setValueNull();
          getMboValue().setValue(0.0D);
          return;
        }
        getMboValue().setValue(0.0D);
        return;
      }

      getMboValue().setValue(0.0D);
      if ((getMboValue("orderqty").isNull()) && (!getMboValue("unitcost").isNull()))
      {
        getMboValue("orderqty").setValue((double)0, 2L); //passing in zero, so don't need MXMath
      }
    }
    double oldunitcost = getMboValue("unitcost").getDouble();
    double oldorderqty = getMboValue("orderqty").getDouble();
    if ((parentmbo instanceof POLineRemote) && (getMboValue("orderqty").isNull()) && (!getMboValue("receipttolerance").isNull()))
    {
      // For example, a 10 percent tolerance on a 500 cost stores a tolerance amount of 50.
      oldcost = parentmbo.getDouble("receipttolerance") * getMboValue().getDouble() / 100.0D;
      parentmbo.setValue("receipttolamt", oldcost, 11L);
    }
    
    // Non-service lines with zero unit cost and zero quantity get no unit cost derivation or cost
    // spreading.
    if (((!lineType.equals("SERVICE") && (!lineType.equals("STDSERVICE")))) &&
        (oldunitcost == 0.0D) && (oldorderqty == 0.0D)) {
      return;
    }
    MboRemote mr = getMboValue().getMbo();
    Mbo owner = (Mbo)mr.getOwner();

    double newcost = getMboValue().getDouble();
    // A negative cost flips a positive quantity, so cost -200 with quantity 4 gives quantity -4,
    // and oldorderqty holds -4 for the later division.
    if ((newcost < 0.0D) && (oldorderqty > 0.0D))
    {
      oldorderqty = MXMath.multiply(mr.getDouble("orderqty"), -1.0D);
      mr.setValue("orderqty", oldorderqty, 11L);
    }

    // Unit cost is derived as cost over quantity, e.g. 300 over 3 gives 100, unless either
    // bulletin board flag is posted for this user.
    if ((mr.getDouble("orderqty") != 0.0D) && 
     (newcost != 0.0D) && 
     (!MXServer.getBulletinBoard().isPosted("po.SETVALUEFROMUNITCOST", mr.getUserInfo())) && 
     (!MXServer.getBulletinBoard().isPosted("po.SETUNITCOSTFROMCONTRACT", mr.getUserInfo())))
    {
      double unitcost = newcost / mr.getDouble("orderqty");
      mr.setValue("unitcost", unitcost, 11L);
    }
    if (getMboValue().getDouble() == 0.0D)
    {
      
    	 mr.setValue("unitcost", (double)0, NOACCESSCHECK);//passing in zero, so don't need MXMath
    }

    // A missing or zero former unit cost is filled from the new cost and the quantity as it stands
    // after any sign flip.
    if ((oldorderqty != 0.0D) && (
     (getMboValue("unitcost").isNull()) || (oldunitcost == 0.0D)))
    {
      mr.setValue("unitcost", newcost / oldorderqty, 11L);
    }
    
    // Called only after unit cost and quantity are settled, so the inherited logic reads the final
    // values.
    super.action();

    if ((mr instanceof QuotationLineRemote))
    {
      mr = getMboValue().getMbo();
      // Lines still being added return before any base currency values are set.
      if (mr.toBeAdded())
      {
        return;
      }

      MboRemote mbo = mr.getOwner();

      CurrencyServiceRemote crs = (CurrencyServiceRemote)MXServer.getMXServer().lookup("CURRENCY");
      String basecurrencycode = crs.getBaseCurrency1(mbo.getString("orgid"), mbo.getUserInfo());

      String tempCC = mbo.getString("CURRENCYCODE");
      mbo.setValue("CURRENCYCODE", basecurrencycode, 11L);
      mbo.setValue("CURRENCYCODE", tempCC, 3L);

      double exchangerate = mbo.getDouble("exchangerate");
     
      TaxUtility taxUtil = TaxUtility.getTaxUtility();
      // Same currency as base means a rate of 1, whatever the header's stored rate is.
      if (tempCC.equalsIgnoreCase(basecurrencycode))
      {
        exchangerate = 1.0D;
      }
      // A zero rate with no exchange date nulls base costs and base taxes. With a date, the rate
      // is looked up for that date.
      if (exchangerate == 0.0D)
      {
        if (mbo.isNull("EXCHANGEDATE"))
        {
          mr.setValueNull("BASEUNITCOST", NOACCESSCHECK);
          mr.setValueNull("BASELINECOST", NOACCESSCHECK);
          taxUtil.nullAllTaxcodes(mr, "BASETAX", 2L);
          return;
        }
        exchangerate = crs.getCurrencyExchangeRate(mbo.getUserInfo(), tempCC, basecurrencycode, mbo.getDate("EXCHANGEDATE"), mbo.getString("orgid"));
      }

      // For example, a unit cost of 10 at rate 1.5 gives a base unit cost of 15.
      mr.setValue("BASEUNITCOST", MXMath.multiply(mr.getDouble("UNITCOST"), exchangerate), NOACCESSCHECK);
      mr.setValue("BASELINECOST", MXMath.multiply(mr.getDouble("LINECOST"), exchangerate), NOACCESSCHECK);
      taxUtil.setBaseTaxes(mr, mr, "TAX", "BASETAX", exchangerate, 2L);
    }
    else
    {
      // A null header rate counts as 0, and then no second currency cost is written.
      double exchangerate = 0.0D;
   
      if (!owner.isNull("exchangerate"))
      {
        exchangerate = owner.getMboValue("exchangerate").getDouble();
      }

      double exchangerate2 = 0.0D;

      if (!owner.isNull("exchangerate2"))
      {
        exchangerate2 = owner.getMboValue("exchangerate2").getDouble();
      }

      // For example, a cost of 100 at a second rate of 0.8 stores 80 in linecost2.
      if (exchangerate2 != 0.0D)
      {
        mr.setValue("linecost2", newcost * owner.getMboValue("exchangerate2").getDouble(), NOACCESSCHECK);
      }

      double total = 0.0D;
      Mbo p = (Mbo)getMboValue().getMbo().getOwner();
      MboValue lineMbo = getMboValue();
      MboRemote m = null;
      MboSetRemote mset = null;
      // PR totals add each line by hand, skipping lines with no cost and lines marked for
      // deletion.
      if ((p instanceof PRRemote))
      {
        MboSetRemote ms = lineMbo.getMbo().getThisMboSet();
        int count = ms.count();
        for (int i = 0; i < count; i++)
        {
          m = ms.getMbo(i);
          if ((m.isNull("linecost")) || (m.toBeDeleted())) {
            continue;
          }
          total += m.getDouble("linecost");
        }
        p.setValue("preTaxTotal", total, NOACCESSCHECK);
        mset = mr.getMboSet("PRCOST");
      }
      else if ((p instanceof PORemote))
      {
        // The owner's POLINE set has its query-by-example reset before the line set is summed.
        MboSetRemote pset = owner.getMboSet("POLINE");
        pset.resetQbe();

        MboSetRemote ms = lineMbo.getMbo().getThisMboSet();
        total = ms.sum("linecost");
        p.setValue("preTaxTotal", total, NOACCESSCHECK);
        mset = mr.getMboSet("POCOST");
      }

      // Each cost split row gets its percentage share of cost, loaded cost and quantity. For
      // example, 25 percent of a 1000 cost and a quantity of 8 gives 250 and 2.
      int i = 0;
      while ((m = mset.getMbo(i)) != null)
      {
        m.setValue("linecost", getMboValue().getDouble() * m.getDouble("percentage") / 100.0D, 11L);
        m.setValue("loadedcost", mr.getDouble("loadedcost") * m.getDouble("percentage") / 100.0D, 11L);
        if (!mr.isNull("orderqty"))
        {
          m.setValue("quantity", mr.getDouble("orderqty") * m.getDouble("percentage") / 100.0D, 11L);
        }
        i++;
      }
    }
  }
  
}
