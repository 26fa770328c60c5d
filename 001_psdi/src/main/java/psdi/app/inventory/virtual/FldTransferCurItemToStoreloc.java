/*
 * Validates and acts on the destination storeroom of a current-item transfer. validate checks that
 * the entered location belongs to a stocking organization, exists at the destination site, is
 * authorized for the user, and holds no inventory for the item in a blocked status. action then
 * fills the debit account, bin and conversion from the destination location and its inventory.
 * getList offers only storerooms, filtered by destination site and by the item's inventory status
 * there. action reads the location that validate stored, so validate must run on the same value
 * first.
 */
package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.app.inventory.Inventory;
import psdi.app.inventory.ToolInv;
import psdi.app.location.FldCrossSiteLocation;
import psdi.app.location.LocationRemote;
import psdi.app.location.LocationSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldTransferCurItemToStoreloc extends FldCrossSiteLocation
{

    /**
     * The transfer record owning this field; each method reloads it before use.
     */
    MboRemote transfer=null;
    /**
     * Destination location found by validate and read by action for its control accounts.
     */
    LocationRemote toLoc=null;
    /**
     * Extra authorization clause that getList appends to the lookup's where clause when it is
     * non-empty.
     */
    String authSql=null;
    public FldTransferCurItemToStoreloc(MboValue mbv)
        throws MXException, RemoteException
    {
        // The lookup copies a chosen location's siteid and location into tositeid and tostoreloc.
        super(mbv, "CROSSSITEINVENTORY_NOHOLDING");
        String target[] = {
            "tositeid", "tostoreloc"
        };
        String source[] = {
            "siteid", "location"
        };
        setLookupKeyMapInOrder(target, source);
    }

    public void initValue()
        throws MXException, RemoteException
    {
        transfer=getMboValue().getMbo();
    }

    public void validate()
        throws MXException, RemoteException
    {
        transfer=getMboValue().getMbo();
    
        // The organization owning the entered location must be a stocking organization
       SqlFormat sqlfmt = new SqlFormat( "orgid in (select orgid from locations where location=:1)" );
        sqlfmt.setObject(1, "locations", "location", mboValue.getString());
	    // Naming the set after the entered location gives each entered value its own set.
	    MboSet itemOrgSet = (MboSet)transfer.getMboSet("$invuseline_"+mboValue.getString(), "organization", sqlfmt.format());
        Mbo itemOrg = null;
        
         if(itemOrgSet != null)
         {
              itemOrg  = (Mbo)itemOrgSet.getMbo(0);
            }
        String status = null;
       
        // When no matching organization exists or its category has no internal value, the stocking
        // check is skipped.
        if(itemOrg != null)
        {
         status = itemOrg.getTranslator().toInternalString("CATEGORY",itemOrg.getString("category"));
        }
        if(itemOrg != null && status!=null)
        {
            if(itemOrg == null || status.compareToIgnoreCase("STK")!=0)
            {
                Object param[] = { mboValue.getString() };
                throw new MXApplicationException("common", "nonstockorg", param);
            }
        }
        super.validate();
        // Clearing the value also clears the destination bin, lot, condition code and debit
        // account.
        if(getMboValue().isNull())
        {
            transfer.setValueNull("tobin", 11L);
            transfer.setValueNull("tolot", 11L);
            transfer.setValueNull("conditioncode", 11L);
            transfer.setValueNull("gldebitacct", NOACCESSCHECK);
            return;
        }
        String location = getMboValue().getString();
         if(transfer.isNull("tositeid"))
            throw new MXApplicationException("inventory", "siteundefined");
            
             // The destination must exist as a location at the destination site. For example, a
             // storeroom code that exists only at another site fails here with
             // invalidlocationsite.
             MboSetRemote destLocMbo = transfer.getMboSet("$TransferCurItem_ToStorelocSet", "LOCATIONS", "location=:tostoreloc and siteid = :tositeid");
                    
            if(destLocMbo.isEmpty())
            {
                String params[] = {
                    location, transfer.getString("tositeid")
                };
                throw new MXApplicationException("locations", "invalidlocationsite", params);
            }
            
        toLoc = (LocationRemote)destLocMbo.getMbo(0);
        if(toLoc.isStore())
            toLoc.authorizeUserStore(transfer.getUserInfo().getUserName());
        // Destination inventory in PLANNING, PENDING or OBSOLETE status blocks the transfer. A
        // storeroom with no inventory record for the item passes.
        if(!transfer.isNull("itemnum"))
        {
            MboSetRemote invSet = transfer.getMboSet("$TOINVENTORY", "INVENTORY", "itemnum = :itemnum and location = :tostoreloc and itemsetid = :itemsetid and siteid = :tositeid");
            MboRemote inv = invSet.getMbo(0);
            if(inv != null)
            {
                String maxStatus = getTranslator().toInternalString("ITEMSTATUS", inv.getString("status"));
                if(maxStatus.equals("PLANNING") || maxStatus.equals("PENDING") || maxStatus.equals("OBSOLETE"))
                {
                    String param[] = {
                        getMboValue().getMbo().getString("itemnum"), inv.getString("status")
                    };
                    throw new MXApplicationException("inventory", "ActionNotAllowedStatus", param);
                }
            }
        }
    }

    public void action()
        throws MXException, RemoteException
    {
        if(getMboValue().isNull())
            return;
        super.action();
        transfer=getMboValue().getMbo();
        // The location's tool control account is used when the transfer's owner is tool inventory,
        // and its control account otherwise. For a stocked item this default is then replaced by
        // the inventory account below.
        if((getMboValue().getMbo().getOwner() instanceof ToolInv))
            transfer.setValue("gldebitacct", toLoc.getString("toolcontrolacc"), 11L);
        else
            transfer.setValue("gldebitacct", toLoc.getString("controlacc"), 11L);
        if(getMboValue("itemnum").isNull())
            return;
        MboRemote inv = transfer.getMboSet("$TransferCurItem_ToStoreloc", "INVENTORY", "itemnum=:itemnum and itemsetid = :itemsetid and location=:tostoreloc and siteid = :tositeid").getMbo(0);
        if(inv != null)
        {
            // The control account of the cost record for the transfer's condition code is
            // preferred over the inventory's own control account.
            MboRemote invcost = ((Inventory)inv).getInvCostRecord(transfer.getString("conditioncode"));
            if(invcost != null)
                transfer.setValue("gldebitacct", invcost.getString("controlacc"), 11L);
            else
                transfer.setValue("gldebitacct", inv.getString("controlacc"), 11L);
            try
            {
                transfer.setValue("tobin", inv.getString("binnum"), NOACCESSCHECK);
            }
            catch(Exception ex) { }
            ((TransferCurItem)transfer).setConversionFactor();
            // The conversion is made read-only when source and destination are the same storeroom
            // at the same site, compared without regard to case. For example, ST1 at SITE1 to st1
            // at site1 locks it.
            if(transfer.getString("fromstoreloc").equalsIgnoreCase(transfer.getString("tostoreloc")) && transfer.getString("siteid").equalsIgnoreCase(transfer.getString("tositeid")))
                transfer.setFieldFlag("conversion", READONLY, true);
            else
                transfer.setFieldFlag("conversion", READONLY, false);
        } else
        {
            // With no inventory for the item at the destination, no bin is proposed and the
            // conversion is reset to 1.
            transfer.setValue("tobin", "", NOACCESSCHECK);
            transfer.setValue("conversion", 1, 11L);
        }
    }

    public MboSetRemote getList()
        throws MXException, RemoteException
    {
        LocationSet locSet = (LocationSet)super.getList();
        locSet.setFlag(DISCARDABLE, true);
        // The storeroom filter and site QBE are set up again only when authSql is still null or
        // tositeid differs from its previous value.
        if(authSql == null || !getMboValue("tositeid").getPreviousValue().toString().equals(getMboValue("tositeid").toString()))
        {
            locSet.setQbeExactMatch(true);
            String storeroom = getMboValue().getMbo().getTranslator().toExternalList("LOCTYPE", "STOREROOM");
            locSet.setWhere("type in (" + storeroom + ")");
            if(!getMboValue("tositeid").isNull())
                locSet.setQbe("siteid", getMboValue("tositeid").getString());
            if(authSql != null && !authSql.equals(""))
                authSql = " and " + authSql;
        }
        // The returned list is a fresh query built from the base relationship plus the
        // authorization, site and item clauses, in that order.
        String sqlToReturn = locSet.getRelationship();
        if(authSql != null && !authSql.equals(""))
            sqlToReturn = locSet.getRelationship() + authSql;
        if(!getMboValue("tositeid").isNull())
        {
            SqlFormat sqf = new SqlFormat(locSet.getUserInfo(), " and siteid=:1");
            sqf.setObject(1, "LOCATIONS", "SITEID", getMboValue("tositeid").getString());
            sqlToReturn = sqlToReturn + sqf.format();
        }
        transfer=getMboValue().getMbo();
        // With an item entered, a storeroom is listed when it has no inventory record for the
        // item, or when its record's status is ACTIVE or PENDOBS. This is narrower than validate,
        // which only rejects PLANNING, PENDING and OBSOLETE.
        if(!transfer.isNull("itemnum"))
        {
            String statusList[] = {
                "ACTIVE", "PENDOBS"
            };
            String status = getTranslator().toExternalList("ITEMSTATUS", statusList);
            String sql = null;
            SqlFormat sqf = null;
            // Without a destination site, the inventory subqueries match the item in a location of
            // that code at any site.
            if(!transfer.isNull("tositeid"))
            {
                sql = "  and ( ( not exists ( select 1 from inventory where itemnum = :1 and location = locations.location and siteid = :2 and itemsetid = :3 ))";
                sql = sql + " or ( exists ( select 1 from inventory where itemnum = :1 and location = locations.location and siteid = :2 and itemsetid =:3 and status in (" + status + "))) )";
                sqf = new SqlFormat(getMboValue().getMbo().getUserInfo(), sql);
                sqf.setObject(1, "ITEM", "ITEMNUM", transfer.getString("itemnum"));
                sqf.setObject(2, "SITE", "SITEID", transfer.getString("tositeid"));
                sqf.setObject(3, "ITEM", "ITEMSETID", transfer.getString("itemsetid"));
            } else
            {
                sql = "  and ( ( not exists ( select 1 from inventory where itemnum =:1 and location = locations.location and itemsetid=:2))";
                sql = sql + " or ( exists ( select 1 from inventory where itemnum=:1 and location=locations.location and itemsetid =:2 and status in (" + status + "))) )";
                sqf = new SqlFormat(getMboValue().getMbo().getUserInfo(), sql);
                sqf.setObject(1, "ITEM", "ITEMNUM", transfer.getString("itemnum"));
                sqf.setObject(2, "ITEM", "ITEMSETID", transfer.getString("itemsetid"));
            }
            sqlToReturn = sqlToReturn + sqf.format();
        }
        return getMboValue().getMbo().getMboSet("$authorizedStoresForTransfer", "LOCATIONS", sqlToReturn);
    }
}
