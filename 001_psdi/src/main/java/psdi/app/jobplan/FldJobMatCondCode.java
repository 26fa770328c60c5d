/*
 * Condition-code field for a job plan material line. Changing the value makes the JobItem
 * recalculate its unit cost. The value list is narrowed to the item's condition codes that have a
 * cost row at the chosen storeroom and site. Those rows come from the LIFO/FIFO cost table or the
 * regular cost table, according to the item's cost type at that location.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.app.inventory.FldInvConditionCode;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class FldJobMatCondCode extends FldInvConditionCode
{
	public FldJobMatCondCode(MboValue mbv) throws MXException
	{
		super(mbv);
	}

	/**
	 * Reprices the line after the condition code changes.
	 */
	public void action() throws MXException, RemoteException
	{
		((JobItem)this.getMboValue().getMbo()).setUnitCost();
	}

	public MboSetRemote getList() throws MXException, RemoteException {  
                String where;
		MboRemote jobMat = this.getMboValue().getMbo();
                // Without a storeroom or an item there is no cost row to filter by, so the
                // inherited list is returned.
                if(jobMat.isNull("location"))
			return super.getList();	
		if (jobMat.isNull("itemnum") || jobMat.isNull("location"))
			return super.getList();

                // Only the first INVENTORYSTATUS row is read. When there is none, or its COSTTYPE
                // is anything but LIFO or FIFO (compared ignoring case), codes are filtered
                // through invcost.
                MboRemote itemCostTypeMbo = jobMat.getMboSet("INVENTORYSTATUS").getMbo(0);
                if (itemCostTypeMbo != null)
                    {
                        String itemCostType = itemCostTypeMbo.getString("COSTTYPE");
                        if (itemCostType.equalsIgnoreCase("LIFO") ||
                            itemCostType.equalsIgnoreCase("FIFO"))
                            {
                                where = "itemnum=:1 and itemsetid=:2 and conditioncode in (select invlifofifocost.conditioncode from invlifofifocost where itemcondition.itemnum=invlifofifocost.itemnum and itemcondition.itemsetid=invlifofifocost.itemsetid and itemcondition.conditioncode=invlifofifocost.conditioncode and invlifofifocost.location=:3 and invlifofifocost.siteid=:4)";
                            }
                        else
                            {
                                where = "itemnum=:1 and itemsetid=:2 and conditioncode in (select invcost.conditioncode from invcost where itemcondition.itemnum=invcost.itemnum and itemcondition.itemsetid=invcost.itemsetid and itemcondition.conditioncode=invcost.conditioncode and invcost.location=:3 and invcost.siteid=:4)";
                            }
                    }
                else
                    {
                            where = "itemnum=:1 and itemsetid=:2 and conditioncode in (select invcost.conditioncode from invcost where itemcondition.itemnum=invcost.itemnum and itemcondition.itemsetid=invcost.itemsetid and itemcondition.conditioncode=invcost.conditioncode and invcost.location=:3 and invcost.siteid=:4)";
                    }
		                SqlFormat sqf = new SqlFormat(jobMat, where);
		sqf.setObject(1, "INVENTORY", "ITEMNUM", jobMat.getString("itemnum"));
		sqf.setObject(2, "INVENTORY", "ITEMSETID", jobMat.getString("itemsetid"));
		sqf.setObject(3, "INVENTORY", "LOCATION", jobMat.getString("location"));
		// The site bound to :4 comes from storelocsite, the storeroom's site, not from the line's
		// own siteid.
		sqf.setObject(4, "INVENTORY", "SITEID", jobMat.getString("storelocsite"));
		MboSetRemote listSet = jobMat.getMboSet("$_itemconditionstoreloc", "ITEMCONDITION", sqf.format());
                // Clearing first and then setting the formatted clause makes the field's list
                // criteria match the set just built.
                this.setListCriteria((String)null);
                this.setListCriteria(sqf.format());
		return listSet;
	}	
}
