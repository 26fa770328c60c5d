package psdi.app.common.purchasing;

import java.rmi.RemoteException;

import psdi.app.inventory.FldInvConditionCode;
import psdi.app.inventory.InvCost;
import psdi.app.inventory.Inventory;
import psdi.app.po.POLineRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Field class for the condition code on a purchasing line; on change it refreshes vendor values
 * and the GL debit account from inventory.
 */
public class FldPurConditionCode extends FldInvConditionCode
{
    public FldPurConditionCode(MboValue mbv)
    throws MXException
    {
        super(mbv);
        
    }

    public void action()
    throws MXException, RemoteException
    {
        MboRemote popr = getMboValue().getMbo();

        //Don't do anything if item number is empty
        if (popr.getString("itemnum").equals("")) return;

        //if conditioncode is changed then reset back to the default
        if ( popr.getString("contractrefnum").equals(""))
            ((PurchasingLineMbo) popr).getInvVendorValues(true);

                // No storeroom, so no inventory record to look up
                if(popr.getString("storeloc").equals("")){
                             return;
                }


        //Get to the Inventory level
        Inventory inv = (Inventory) getInventory();

        // No inventory row for this item, storeroom and site leaves the GL debit account
        // unchanged.
        if (inv == null) return;

        // An empty condition code takes the control account from the inventory row; otherwise it
        // comes from the cost record for that condition.
        if (popr.getString("conditioncode").equals("")){
            popr.setValue("gldebitacct", inv.getString("controlacc"), NOACCESSCHECK);
        }
        else {
            MboRemote oinvc = inv.getInvCostRecord(popr.getString("conditioncode"));
            if (oinvc != null)
                popr.setValue("gldebitacct", oinvc.getString("controlacc"), NOACCESSCHECK);

        //If this is an internal Purchase Requisition then we must reset
        //garbage in the gldebitaccountcode that was the last account code from
        //the source site.  The code below looks up the inventory rec for the site where the
        //items will be received from.
            MboRemote og = popr.getOwner();
            // Only an internal owner re-reads inventory at the owner's storeroom and site, and
            // then the unit cost comes from the condition's cost record.
            if (og != null && og.getBoolean("internal") == true) {
                SqlFormat sqfi = new SqlFormat(popr, "itemnum=:1 and itemsetid=:2 and location=:3 and siteid=:4");
                sqfi.setObject(1, "inventory", "itemnum", popr.getString("itemnum"));
                sqfi.setObject(2, "inventory", "itemsetid", popr.getString("itemsetid"));
                sqfi.setObject(3, "inventory", "location", og.getString("storeloc"));
                sqfi.setObject(4, "inventory", "siteid", og.getString("storelocsiteid"));
                MboSetRemote invSource = popr.getMboSet("$internalpo", "INVENTORY", sqfi.format());
                // The source inventory found here replaces the earlier inventory row; only the
                // first match is used.
                inv = (Inventory) invSource.getMbo(0);
                if (inv != null )
                    ((PurchasingLineMbo) popr).setUnitCost(true, ((InvCost) oinvc).getDefaultIssueCost());
              }
        }
    }


    /**
     * Returns the first inventory row for the line's item, item set, storeroom and site, or null
     * when none matches.
     */
    private MboRemote getInventory()
    throws MXException, RemoteException
    {
    
        
        SqlFormat sqf;
        MboSetRemote invSet;
        
        MboRemote powo = getMboValue().getMbo();
        String sSiteId=null;
        // PO lines look up inventory at the receiving site in tositeid; other lines use their own
        // siteid.
        if(powo instanceof POLineRemote){
            
             sSiteId=powo.getString("tositeid");
        }
        else{
             sSiteId=powo.getString("siteid");
        }
        
        sqf = new SqlFormat(powo, "itemnum = :1 and itemsetid = :2 and location = :3 and siteid = :4");
        sqf.setObject(1, "inventory", "itemnum", powo.getString("itemnum"));
        sqf.setObject(2, "inventory", "itemsetid", powo.getString("itemsetid"));
        sqf.setObject(3, "inventory", "location", powo.getString("storeloc"));
        sqf.setObject(4, "inventory", "siteid", sSiteId);
        invSet = powo.getMboSet("$inventory", "INVENTORY", sqf.format());
        
        return invSet.getMbo(0);


    }    

}
