/*
 * Backs a dialog that lists inventory reservations to pick onto usage lines. getMboSetRemote
 * rebuilds the reservation query from the owning usage record's type and the show-all flag, then
 * refetches and re-places the cursor. setValue runs that rebuild when the show-all flag is edited.
 * The filter, scroll and highlight handlers keep the flag on the current row equal to the last
 * chosen value. execute hands the set to the owning usage record.
 */
package psdi.webclient.beans.invusage;

import java.rmi.RemoteException;

import psdi.app.inventory.InvUseRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class InvUseLineSelectReservedItems extends DataBean
{


	boolean showReservation = true;
	boolean noFetch = true;
	/**
	 * A value of -999 means no row has been recorded yet. setValue sets it to the row whose flag
	 * changed.
	 */
	int focusedRow = -999;
	/**
	 * While this is empty, the flag is read from the first record. Once setValue stores a value,
	 * every later rebuild uses that value instead.
	 */
	String showResValue = "";
	boolean prevValue = false;

	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{

		MboSetRemote invReserveSet = super.getMboSetRemote();
		// The where clause is cleared and the set fetched again, so the first record and its owner
		// are read without the previous filter.
		invReserveSet.setWhere("");
		invReserveSet = super.getMboSetRemote();
		MboRemote invReserve = invReserveSet.getMbo(0);
		StringBuilder where = new StringBuilder();
		InvUseRemote owner = invReserve != null ? (InvUseRemote)invReserve.getOwner() : null;
		
		// Issues see only reservations with no PO line and no destination storeroom. Transfers see
		// only those with a destination storeroom. Other usage types get no type filter.
		if(owner != null)
			if(owner.isIssue())
				where.append("ponum is null and polinenum is null and tostoreloc is null");
			else if(owner.isTransfer())				
               where.append("tostoreloc is not null");
		
		if(invReserve != null)
		{
			if(showResValue!=null && !showResValue.equals(""))
         	{
         		if(showResValue.equalsIgnoreCase("true"))
                 prevValue = true;
         		else
         		 prevValue = false;
				
	    		invReserve.setValue("showallreservation",prevValue);
         	}
			else
				prevValue = invReserve.getBoolean("showallreservation");
			
			// With show-all off, rows with nothing left to process are dropped. Example: reserved
			// 10, pending 4, staged 3, shipped 3 leaves 0, so the row is hidden. A transfer row
			// with actualqty 2 is still kept, because 10 - 3 - 3 = 4.
			if(!prevValue)
			{
				showReservation = false;
				
				if(where.length() > 0)
					where.append(" and ");
				String partialTransferWhere="";
				if(owner != null && owner.isTransfer()) {
					// Transfers also keep partially processed reservations that still have quantity left
					partialTransferWhere="((reservedqty - pendingqty - stagedqty - shippedqty > 0) or (actualQty != 0 and (reservedqty  - stagedqty - shippedqty > 0)))";
					
				}
				
				
				if (!partialTransferWhere.equals("")) {
					where.append(partialTransferWhere);
				} else {

					where.append(" reservedqty - pendingqty - stagedqty - shippedqty > 0 ");

				}
				invReserveSet.setWhere(where.toString());
				
			}
		}
		  // Reset refetches the set using whatever where clause was set above.
		  invReserveSet.reset();
		
		invReserve = invReserveSet.getMbo(0);
		if(invReserve != null) 
		{
			// setValue refetches only while noFetch is true, so noFetch is false only for this one
			// write.
			noFetch = false;
	        invReserve.setValue("showallreservation",prevValue);
	        noFetch = true; 
	        if(focusedRow != -999)
	        {
	           if(invReserveSet.getMbo(focusedRow) == null)
	           {
	        	  // Step back page by page until the row exists in the refetched set
	        	  int rowsPerPage = this.rowsperpage;  
	        	  // Example: focused row 45, 20 rows per page and 30 rows fetched. Row 45 is
	        	  // missing and row 25 exists, so the cursor moves to 25.
	        	  int currentRow = focusedRow;
	        	  while(currentRow > 0 && invReserveSet.getMbo(currentRow) == null)
					   currentRow = Math.max(0, currentRow - rowsPerPage);
				   
				   setCurrentRow(currentRow);
			   }
	        }
		}
		app.getDataBean("selectreserveditems").refreshTable();
		if(getCurrentRow() > 0)
			invReserveSet.getMbo(getCurrentRow()).setValue("showallreservation",prevValue);
		return invReserveSet;

		
	}

	/**
	 * Copies the reservation set into usage lines through the owning usage record. It then fires a
	 * structure change on the parent so its table is rebuilt.
	 */
	public synchronized int execute() throws psdi.util.MXException, java.rmi.RemoteException {
      
	  MboSetRemote invReserveSet = super.getMboSetRemote();
      MboRemote owner = invReserveSet.getOwner();
      ((InvUseRemote)owner).copyInvReserveSetForInvUse(invReserveSet);
     
      parent.fireStructureChangedEvent();
      
      return EVENT_HANDLED;
    
    }
	
	public synchronized void setValue(int nRow, String attribute, String value, long accessModifier) throws psdi.util.MXException 
	{
		super.setValue( nRow, attribute, value,accessModifier);
		// Only an edit to the show-all flag made while noFetch is true records the row and the
		// text value and then rebuilds the query.
		if(attribute != null && attribute.equalsIgnoreCase("showallreservation") && noFetch == true)
		{
			try
			{
				focusedRow = nRow;
				showResValue = value;
				getMboSetRemote();
			}
			catch (RemoteException e)
			{
			   handleRemoteException(e);
			}
		}
	}
	
	/**
	 * Writes the last chosen show-all value onto the given row, but only when that row exists and
	 * holds a different value.
	 */
	public void setShowReservation(int row) throws MXException, java.rmi.RemoteException
	{
		try
		{
		      MboSetRemote invReserveSet = super.getMboSet();
		      if (invReserveSet.getMbo(row) != null && invReserveSet.getMbo(row).getBoolean("showallreservation") != prevValue)
		      {
		    	  invReserveSet.getMbo(row).setValue("showallreservation",prevValue);
		      }
		}
		 catch (RemoteException e)
		 {
		    handleRemoteException(e);
		 }
	}
	
	/**
	 * Filtering moves to the first row, so the flag is synced on row 0. The scroll and highlight
	 * handlers below sync the current or chosen row the same way.
	 */
	@Override
    public int filterrows() throws MXException
    {
       super.filterrows();
	   try
	   {
		 setShowReservation(0);
	   }
       catch (RemoteException e)
	   {
	     handleRemoteException(e);
	   }
	   return EVENT_HANDLED;
    }

	@Override
	public int scrollnext() throws MXException
    {
	  super.scrollnext();
	  try
      {
		 setShowReservation(getCurrentRow());
	  }
	  catch (RemoteException e)
	  {
		 handleRemoteException(e);
	   }
	  return EVENT_HANDLED;
    }

	@Override
    public int scrollprev() throws MXException
    {
 	  super.scrollprev();
      try
      {
 		 setShowReservation(getCurrentRow());
 	  }
 	  catch (RemoteException e)
 	  {
 		 handleRemoteException(e);
 	   }
 	 return EVENT_HANDLED; 
    }

	@Override
    public int highlightrow(int row) throws MXException
    {
  	  super.highlightrow(row);
      try
      {
  		 setShowReservation(row);
      }
  	  catch (RemoteException e)
  	  {
  		 handleRemoteException(e);
  	   }
  	  return EVENT_HANDLED; 
    }
}
