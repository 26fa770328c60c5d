/*
 * Recomputes cost figures on a material-use transaction whenever its unit cost changes. A negative
 * unit cost is refused on MATERIAL lines. Line cost uses the absolute quantity for issues and the
 * negated product for returns. For example, a unit cost of 5 gives 15 for an issue of -3 and -15
 * for a return of 3. Line cost stays 0 when quantity or issue type is empty. Currency unit cost is
 * the unit cost divided by a positive exchange rate, so 10 at a rate of 2 gives 5. Otherwise the
 * unit cost is copied unchanged. Actual cost always mirrors the unit cost.
 */
package psdi.app.inventory;

import psdi.util.MXMath;

public class FldMatUseTransUnitCost extends psdi.mbo.MboValueAdapter
{
   public FldMatUseTransUnitCost(psdi.mbo.MboValue mbv) throws psdi.util.MXException
   {
      super(mbv);
   }

   public void action() throws psdi.util.MXException, java.rmi.RemoteException
   {
      MatUseTrans matUse = (MatUseTrans)getMboValue().getMbo();

      double lineCost = 0;
      if ( getMboValue().getDouble() < 0.0 )
      {
         String maxLineType=getTranslator().toInternalString("LINETYPE", matUse.getString("linetype"));
         if (maxLineType!=null && maxLineType.equalsIgnoreCase("MATERIAL"))
            throw new psdi.util.MXApplicationException("inventory", "greaterThanZeroUnitCost");
            }
      // line cost is positive for issues and negated for returns
       if (!matUse.isNull("quantity") && !matUse.isNull("issuetype"))
       {
           if (matUse.isIssue())
            lineCost = MXMath.multiply( getMboValue().getDouble() , Math.abs(matUse.getDouble("quantity")));
           else if (matUse.isReturn())
               lineCost = MXMath.multiply(MXMath.multiply( matUse.getDouble("quantity"), getMboValue().getDouble()), -1.0); 
          }
      double currencyUnitCost = 0;   
      if( !matUse.isNull("exchangerate") && matUse.getDouble("exchangerate") > 0)
      {
          matUse.setValue("currencyunitcost",MXMath.divide(getMboValue().getDouble(), matUse.getDouble("exchangerate")),11L);
      }
      else
       	matUse.setValue("currencyunitcost", getMboValue().getDouble(),11L);
      
      // Transactions that are neither issue nor return use the plain product, with no sign change.
      if (!matUse.isNull("quantity"))
      {
    	  if (matUse.isIssue())
    		  matUse.setValue("currencylinecost", MXMath.multiply(matUse.getDouble("currencyunitcost") , Math.abs(matUse.getDouble("quantity"))),psdi.mbo.MboConstants.NOACCESSCHECK); 
    	  else if (matUse.isReturn())
    		   matUse.setValue("currencylinecost",MXMath.multiply(MXMath.multiply(matUse.getDouble("currencyunitcost") , matUse.getDouble("quantity")), -1.0),psdi.mbo.MboConstants.NOACCESSCHECK);
    	  else
    		  matUse.setValue("currencylinecost", MXMath.multiply( matUse.getDouble("currencyunitcost") , matUse.getDouble("quantity")),psdi.mbo.MboConstants.NOACCESSCHECK);
      }    
        matUse.setValue("linecost",lineCost, psdi.mbo.MboConstants.NOACCESSCHECK);
      
      matUse.setValue("actualcost", getMboValue().getDouble(), psdi.mbo.MboConstants.NOACCESSCHECK);
   }
}
