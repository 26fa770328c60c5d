/*
 * Checks and applies the storeroom chosen on a material-use transaction. validate() rejects bad
 * combinations: returns to a location that is not a storeroom, zero balances, soft reservations
 * against hard-reserved stock, and inventory that is missing or in the wrong status. It also
 * leaves the inventory and balance sets in the fields invSet and invBalSet. action() reads those
 * fields, so it depends on validate() having run first on the same instance. It then resets and
 * refills balances, cost, credit account, lot and bin. getList() narrows the storeroom lookup to
 * usable storerooms that stock the item.
 */
package psdi.app.inventory;

import psdi.app.asset.AssetRemote;
import psdi.app.item.Item;
import psdi.app.item.ItemRemote;
import psdi.app.item.ItemSetRemote;
import psdi.app.location.LocationRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.util.MXApplicationException;

public class FldMatUseTransStoreloc extends psdi.app.location.FldLocation
{
   public FldMatUseTransStoreloc(psdi.mbo.MboValue mbv) throws psdi.util.MXException, java.rmi.RemoteException
   {
      super(mbv, "INVENTORY");
   }

   public void validate() throws psdi.util.MXException, java.rmi.RemoteException
   {
      // The base location checks run first; an empty storeroom ends validation after them.
      super.validate();
      if ( getMboValue().isNull())
         return;

      // for asset-owned transactions, a changed storeroom clears the account, bin and lot
      matUse = (MatUseTrans)getMboValue().getMbo();
      if ((matUse.getOwner() != null) && (matUse.getOwner().isBasedOn("ASSET")))
      {
          // Previous and current values are compared as strings, so re-entering the same storeroom
          // keeps the account, bin and lot.
          String prevStoreloc = getMboValue().getPreviousValue().toString();
          String curStoreloc = getMboValue().toString();
          if (!prevStoreloc.equals(curStoreloc)) { //storeloc has been changed
             matUse.setValueNull("glcreditacct", 11L);
             matUse.setValueNull("binnum", 11L);
             matUse.setValueNull("lotnum", 11L);
          }
      }
      String userName = getMboValue().getMbo().getUserName();
      LocationRemote loc = null;
      MboSetRemote locSet = getMboSet();

      // The field's set holds the location matching the entered value; storerooms also go through
      // a per-user store authorization.
      loc = (LocationRemote)locSet.getMbo(0);
      if (loc.isStore())
          loc.authorizeUserStore(userName);
      // if the location is a type other than storeroom, throw an exception when it's a return
      if (!loc.isStore() && (matUse.isReturn()))
      {
          throw new MXApplicationException("inventory","invalidReturn" );
      }
      
      // For a non-storeroom location, a matching bin balance must be above zero; for example, a
      // current balance of 0.0 is refused.
      if (!loc.isStore() && !getMboValue("itemnum").isNull() )
      {
          MboSetRemote tempInvBalSet = null;
          // When no bin is entered, or a lotted item has no lot, this returns null and the balance
          // check is skipped.
          tempInvBalSet = setInvBalancesRelation();
          if (tempInvBalSet != null && ! tempInvBalSet.isEmpty())
          {
              InvBalancesRemote tempInvBal = (InvBalancesRemote)tempInvBalSet.getMbo(0);
              double currentBalance = tempInvBal.getCurrentBalance();
              if ( currentBalance <= 0.0 )
              {
                  throw new MXApplicationException("inventory","matusetransNoBalances" );
              }
          }
      }
      
      if (getMboValue("itemnum").isNull())
         return;

      invSet = matUse.getMboSet("INVENTORY");
      // An item with no inventory record at this location is refused with invbalNotInInventory.
      if (!invSet.isEmpty())
      {
         psdi.mbo.Mbo inv = ( psdi.mbo.Mbo )invSet.getMbo(0);

         if ( inv != null )
         {
             // Hard-reservation issuing applies to issues only; a single reservation whose
             // internal type is SOFT or APSOFT blocks the transaction.
             if(inv.getBoolean("hardresissue") && !matUse.isReturn())
             {
               	psdi.mbo.MboSet invreserveSet = ( psdi.mbo.MboSet )matUse.getMboSet("INVRESERVE");
               	if ( invreserveSet == null )
                  	throw new MXApplicationException("WORKORDER","HARDINVENTORY");

               	int i = 0;
               	psdi.mbo.Mbo invres = null;
               	// getMbo returns null past the last row, which ends the loop.
               	while ( ( invres = ( psdi.mbo.Mbo )invreserveSet.getMbo(i++) ) != null )
               	{
                  if ( invres != null )
                  {
                  	String hard = getTranslator().toInternalString("RESTYPE",invres.getString("RESTYPE"));
                  	if ( hard.compareToIgnoreCase( "APSOFT" ) == 0 || hard.compareToIgnoreCase( "SOFT" ) == 0 )
                     	throw new MXApplicationException("WORKORDER","HARDINVENTORY");
                  }
               	}
               	invreserveSet.cleanup();
             }
         }

         // Kept in the field so action() can copy the current balance and physical count.
         invBalSet = setInvBalancesRelation();

	 // Reuses invSet, so action() reads its inventory record from this status-filtered set, not
	 // from the plain INVENTORY set.
	 invSet = matUse.getMboSet("FROMINVENTORYSTATUS");

	 if ( invSet.isEmpty() )
	    {
	         // The item number is read before the delete so it can still go into the message.
	         String[] param = { ((matUse.getString("itemnum"))),"Inventory" };
		 matUse.delete();
		 if   (psdi.util.BidiUtils.isBidiEnabled())
		 {
	             param[0] = psdi.util.BidiUtils.buildAndPush(matUse.getName(), "itemnum", param[0], matUse.getUserInfo().getLangCode());

		 }
		
    		 throw new MXApplicationException("inventory", "ActionNotAllowedInvalidStatus", param);
		 
	    } 
      }
      else
    	  throw new MXApplicationException("inventory","invbalNotInInventory");
   }

   /**
    * Set as a side effect of setInvBalancesRelation() and read later by action() to decide whether
    * to look up a default lot.
    */
   boolean itemIsLotted = false;
   public void action() throws psdi.util.MXException, java.rmi.RemoteException
   {
      matUse = (MatUseTrans)getMboValue().getMbo();
      // Clearing happens before the null check, so blanking the storeroom also blanks the credit
      // account, bin and lot.
      matUse.setValueNull("glcreditacct", 11L);
      matUse.setValueNull("binnum", 11L);
      matUse.setValueNull("lotnum", 11L);

      if (getMboValue().isNull())
      {
         return;
      }
      
      if (!getMboValue("itemnum").isNull())
      {
        // invBalSet stays null when validate() found no bin, and the balance fields are then left
        // untouched.
        if (invBalSet != null && !invBalSet.isEmpty() )
        { 
           InvBalancesRemote invBal = (InvBalancesRemote)invBalSet.getMbo(0);
           matUse.setValue("curbal", invBal.getCurrentBalance(), psdi.mbo.MboConstants.NOACCESSCHECK);
           matUse.setValue("physcnt", invBal.getPhysicalCount(), psdi.mbo.MboConstants.NOACCESSCHECK);
        }

        InventoryRemote inv = (InventoryRemote)invSet.getMbo(0);
        double issueCost = 0.0;
        // A rotating asset sets the issue cost; without one, the condition code decides it. The
        // same cost fills unit cost, actual cost and avgCostAtCreation.
        if (!getMboValue("rotassetnum").isNull())
        {
          AssetRemote rotAsset = (AssetRemote)(matUse.getMboSet("ROTATINGASSET")).getMbo(0);
          issueCost = inv.getDefaultIssueCost(rotAsset);
        } else {
          issueCost = inv.getDefaultIssueCost(matUse.getString("conditioncode"));
        }
        matUse.avgCostAtCreation = issueCost;
        matUse.setValue("unitcost", issueCost, psdi.mbo.MboConstants.NOACCESSCHECK);
        matUse.setValue("actualcost", issueCost, psdi.mbo.MboConstants.NOACCESSCHECK);
		
        // Check if item has any record within invcost. If it has one, set GL Credit account to the valid
        // controlacc in the invcost record; otherwise set it to the default controlacc.
        MboRemote invcost = ((Inventory) inv).getInvCostRecord(matUse.getString("conditioncode"));
        // A cost record for the condition code supplies the control account; otherwise the
        // inventory's own control account is used.
        if (invcost != null)
        {
           matUse.setValue("glcreditacct", invcost.getString("controlacc"), 11L);
        }
        else
        {
           matUse.setValue("glcreditacct", inv.getString("controlacc"), psdi.mbo.MboConstants.NOACCESSCHECK);
        }
        // Defaults are filled only when no bin is set. Lotted items ask the inventory service for
        // a default lot. The inventory's bin is used when the item is not lotted, or when no lot
        // was found and the bin is still empty. Any exception leaves the defaults unset.
        if (matUse.isNull("binnum") )
        {
        	try 
        	{
        		String lotnum = null;
        		if (itemIsLotted )
        		{
                    InventoryServiceRemote invService = (InventoryServiceRemote)((AppService)getMboValue().getMbo().getMboServer()).getMXServer().lookup("INVENTORY");
                    lotnum = invService.getDefaultLotNum(matUse);
                    if (lotnum != null  )
                    {
                        matUse.setValue("lotnum", lotnum, psdi.mbo.MboConstants.NOACCESSCHECK);
                    }
        		}
        		if ( !itemIsLotted || (lotnum == null && matUse.isNull("binnum")))
        		{
        			matUse.setValue("binnum", inv.getString("binnum"), psdi.mbo.MboConstants.NOACCESSCHECK);
        		}
        	}
            catch (Exception e)
            {
                 // default lot and bin are best-effort
            }

        }        
        // Runs last, after glcreditacct has been filled.
        matUse.updateGlAccounts();
      }
   }
   
   /**
    * Picks the balance relation from the entered bin and lot. A lotted item needs both, which
    * gives INVBALANCES_BINLOT; an unlotted item needs only the bin, which gives
    * INVBALANCES_BINNOLOT. An empty relation throws invbalNotInInventory. The method also records
    * whether the item is lotted.
    */
   private MboSetRemote setInvBalancesRelation()throws psdi.util.MXException, java.rmi.RemoteException
   {
     MboSetRemote relation = null;
     MboRemote ownerMbo = getMboValue().getMbo();
     ItemSetRemote itemSet = (ItemSetRemote) ownerMbo.getMboSet("ITEM");
     ItemRemote itemRecord = (Item) itemSet.getMbo(0);
     itemIsLotted = itemRecord.isLotted();
     if ( !getMboValue("binnum").isNull() )
     {
         if (itemIsLotted) {
             if (!getMboValue("lotnum").isNull())
                 relation =  getMboValue().getMbo().getMboSet("INVBALANCES_BINLOT");
         }
         else {
             relation =  getMboValue().getMbo().getMboSet("INVBALANCES_BINNOLOT");
         }
            
         if (relation != null && relation.isEmpty())
         {
             throw new psdi.util.MXApplicationException("inventory","invbalNotInInventory");
         }

     }
       return relation;
   }

   /**
    * Asset-owned transactions are limited to enabled storerooms on active sites. A zombie record
    * gets no site filter. A record with no site is filtered on the profile's default organization,
    * and any other record on its own site.
    */
   public MboSetRemote getList() 
       throws psdi.util.MXException, java.rmi.RemoteException
   {
       MboRemote mbo = getMboValue().getMbo();
       if (mbo.getOwner() instanceof AssetRemote) {
           String lst[] = {"STOREROOM"};
           String typelst = getTranslator().toExternalList("LOCTYPE",lst); 
           String lstWhere = " and disabled = :no "+
                             " and siteid in (select siteid from site where active = :yes)";
           if (getMboValue().getMbo().isZombie())
           {
               setListCriteria(" type  in(" + typelst + ")" + lstWhere);
           }
           else if (getMboValue().getMbo().isNull("siteid"))
           {
               setListCriteria(" type  in(" + 
                    typelst+") and orgid= '"+getMboValue().getMbo().getProfile().getDefaultOrg()+"' " + 
                    lstWhere);
           }
           else
           {
               setListCriteria(" type  in(" + 
                    typelst+") and siteid=:siteid " +
                    lstWhere);                  
           }
       }
           
       // With an item entered, the base list's relationship is extended to locations holding that
       // item in ACTIVE or PENDOBS status, and the item number is bound as parameter 1.
       if (!getMboValue("itemnum").isNull())
      {
         String[] lst = { "ACTIVE", "PENDOBS" };
         String status = getTranslator().toExternalList("ITEMSTATUS",lst);
         MboSetRemote set = super.getList();
         //add inventory itemnum related, criteria
         String crit = set.getRelationship();
         SqlFormat sqf = new SqlFormat(getMboValue().getMbo().getUserInfo(),
            crit + " and location in (select location from inventory where locations.siteid = inventory.siteid and locations.location = inventory.location and itemnum=:1" +
            " and status in (" + status + "))");
         sqf.setObject(1,"INVENTORY","ITEMNUM",getMboValue("itemnum").getString());
         set.setRelationship(sqf.format());
         return set;
      }
      else
         return super.getList();
   }

   /**
    * Filled by validate() and read by action().
    */
   MboSetRemote invSet = null;
   MboSetRemote invBalSet = null;
   MatUseTrans matUse = null;
}
