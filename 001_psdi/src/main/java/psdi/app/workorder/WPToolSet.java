/*
 * Tracks the tool lines planned for a work order and ties them to inventory reservations kept
 * under the owning work order. createInvReserves works on each tool row whose WONUM matches the
 * owner, and deleteInvReserves clears REQUESTNUM on those rows. updateInvReserve finds one row's
 * reservation through findReservation, which prefers previous field values so that a row whose
 * work order or request number was just changed still reaches its old reservation. The
 * findByAttribute lookups walk the set with moveFirst/moveNext, which moves the set's current
 * position, and match on ITEMNUM plus crew, crew type or labor reference.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.app.inventory.InvReserveSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetListenable;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXException;
import psdi.util.MaxType;

public class WPToolSet extends WPItemSet implements WPToolSetRemote, MboSetListenable
{
  public WPToolSet(psdi.mbo.MboServerInterface ms) throws MXException, RemoteException
  {
    super(ms);
  }

  /**
   * This returns a MboRemote instance (WPTool) to be added to the WPToolSet.
   *
   * @param ms
   * @throws MXException
   * @throws RemoteException
   * @return MboRemote
   */
  protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
  {
    // Each row the framework creates for this set is a WPTool, which the casts in the loops below
    // depend on.
    return new psdi.app.workorder.WPTool(ms);
  }

  /**
   * Acts only while the set holds no rows. When the owning work order was not marked duplicated
   * and its estimated tool cost reads 0, the cost is stored as 0 without access checks and made
   * read-only.
   */
  protected void clearIfFirst() throws MXException, RemoteException
  {
    if (count() == 0)
    {
      MboRemote owner = getOwner();
      if (!((WO) owner).getDuplicated())
      {
        if (owner.getDouble("EstToolCost") == 0.0)
        {
          owner.setValue("EstToolCost", 0, MboConstants.NOACCESSCHECK);
          owner.setFieldFlag("EstToolCost", MboConstants.READONLY, true);
        }
      }
    }
  }
  
  public void createInvReserves(Date asOfDate, boolean createInit) throws MXException, RemoteException
  {
    // An empty set creates nothing and never touches the owner's INVRESERVE relation.
    if (isEmpty())
      return;
    WO woOwner = (WO) getOwner();
    Date requiredDate;
    // Default required date falls back from SchedStart to TargStartDate and then to asOfDate. A
    // row's own RequireDate overrides it, so with SchedStart null and TargStartDate set, a row
    // without RequireDate is reserved for TargStartDate.
    if (!woOwner.isNull("SchedStart"))
      requiredDate = woOwner.getDate("SchedStart");
    else if (!woOwner.isNull("TargStartDate"))
      requiredDate = woOwner.getDate("TargStartDate");
    else
      requiredDate = asOfDate;
    InvReserveSetRemote reserves = (InvReserveSetRemote) woOwner.getMboSet("INVRESERVE");
    WPTool wpt;
    String thisWonum = woOwner.getString("WONUM");
    // Rows whose WONUM differs from the owner's get no reservation from this call.
    for (int i=0; (wpt = (WPTool) getMbo(i)) != null; i++)
      if ((wpt.getString("WONUM")).equals(thisWonum))
      {
        if (wpt.isNull("RequireDate"))
          reserves.addWorkOrderReservation(wpt, createInit, asOfDate, requiredDate);
        else
          reserves.addWorkOrderReservation(wpt, createInit, asOfDate, wpt.getDate("RequireDate"));
      }
  }

  public void deleteInvReserves() throws MXException, RemoteException
  {
    // Reservations go through the owner's INVRESERVETOOL relation first; the loop then clears
    // REQUESTNUM without access checks so the matching rows no longer carry request numbers of
    // removed reservations.
    InvReserveSetRemote reserves = (InvReserveSetRemote) getOwner().getMboSet("INVRESERVETOOL");
    reserves.deleteWorkOrderReservations();
    int x = 0;
    WPTool wpt = (WPTool) getMbo(x);
    // Clear the REQUESTNUM field for all the tools that belong to this work order.
    String wonum = getOwner().getString("WONUM");
    while (wpt != null)
    {
      if ((wpt.getString("WONUM")).equals(wonum))
        wpt.setValueNull("REQUESTNUM", MboConstants.NOACCESSCHECK);
      x++;
      wpt = (WPTool) getMbo(x);
      }
  }

  /**
   * Returns null when the work order can't be resolved, isn't approved or no request number is
   * known; otherwise returns the first INVRESERVE row of that work order with an equal REQUESTNUM.
   */
  public MboRemote findReservation(WPTool wpt) throws MXException, RemoteException
  {
    MboValue wonum = wpt.getMboValue("WONUM");
    // The previous WONUM wins over the current one, so a row just moved from work order 1001 to
    // 1002 is still searched for in 1001's reservations.
    MaxType preValue = wonum.getPreviousValue();
    String wonumToUse;
    if (!preValue.isNull())
      wonumToUse = preValue.asString();
    else
      wonumToUse = wpt.getString("WONUM");
    WO owner = (WO) ((WO)wpt.getOwner()).getWoFromCombined(wonumToUse);
    if (owner == null)
      return null;
    if (!owner.isApproved())
      return null;
    String requestNum = wpt.getString("REQUESTNUM");
    // For direct-request rows the previous REQUESTNUM likewise wins, letting a changed request
    // number still find the old reservation.
    if (wpt.getBoolean("DIRECTREQ"))
    {
      MboValue request = wpt.getMboValue("REQUESTNUM");
      MaxType prevval = request.getPreviousValue();
      if (!prevval.isNull())
        requestNum = prevval.asString();
    }
    // Null or empty request number means no reservation to look for.
    if ((requestNum == null) || (requestNum.equals("")))
      return null;
    MboSetRemote reserves = owner.getMboSet("INVRESERVE");
    int x = 0;
    MboRemote reservation = reserves.getMbo(x);
    while (reservation != null)
    {
      if (reservation.getString("REQUESTNUM").equals(requestNum))
        return reservation;
      x++;
      reservation = reserves.getMbo(x);
    }
    return null;
  }
  
  public void updateInvReserve(WPTool wpt) throws MXException, RemoteException
  {
    // No update for work orders that can't be resolved, aren't approved or have HistoryFlag set,
    // nor for completed ones when the WOSTATUSCLEARRESV setting for their org/site is COMPLETE.
    WO wo = (WO) ((WO)wpt.getWoOwner()).getWoFromCombined(wpt.getString("WONUM"));
    if (wo == null)
      return;
    
    if (!wo.isApproved())
      return;
    
    if (wo.getBoolean("HistoryFlag"))
      return;
    if((wo.getInternalStatus()).equals("COMP")){
    	MaxVarServiceRemote mvsr = wo.getMboServer().getMaxVar();
    	String mvcr = mvsr.getString("WOSTATUSCLEARRESV", wo.getOrgSiteForMaxvar("WOSTATUSCLEARRESV"));
    	if ("COMPLETE".equals(mvcr))
    		return;
    }
    
    // findReservation's result, possibly null, is handed to updateWpmReservation unchanged.
    MboRemote reservation = findReservation(wpt);
    // createInit is true only for internal status INPRG or COMP.
    boolean createInit = wo.getInternalStatus().equals("INPRG") || wo.getInternalStatus().equals("COMP");
    Date requiredDate;
    // Order differs from createInvReserves: the tool's RequireDate first, then SchedStart,
    // TargStartDate, and the server's current date last.
    if (!wpt.isNull("RequireDate"))
      requiredDate = wpt.getDate("RequireDate");
    else if (!wo.isNull("SchedStart"))
      requiredDate = wo.getDate("SchedStart");
    else if (!wo.isNull("TargStartDate"))
      requiredDate = wo.getDate("TargStartDate");
    else
      requiredDate = MXServer.getMXServer().getDate();
    InvReserveSetRemote reserves = (InvReserveSetRemote) wo.getMboSet("INVRESERVE");
    reserves.updateWpmReservation(reservation, wpt, createInit, requiredDate);
  }

  /**
   * Returns the first row with this ITEMNUM. A row marked for deletion is returned only when
   * tobedeleted is true; otherwise the scan moves past it. Null or empty attrValue gives null.
   */
  public MboRemote findByAttributeTool(String attrValue, boolean tobedeleted) throws MXException, RemoteException 
  {
    if (attrValue != null && !attrValue.equals(""))
    {
       for (MboRemote mbo = moveFirst(); mbo != null; mbo = moveNext())
       {
          if (mbo.getString("ITEMNUM").equals(attrValue))
          {
             if (!mbo.toBeDeleted())
                return mbo;
             else if (tobedeleted)
                return mbo;
          }
       }
    }
    return null;
  }

  /**
   * Null wplaboruid gives null; otherwise a Vector, possibly empty, of each row whose WPLABORREF
   * equals it exactly.
   */
  public Vector findByAttributeToolsForWPLabor(String wplaboruid) throws MXException, RemoteException 
  {
    if (wplaboruid == null) 
      return null;
    Vector v = new Vector();
    for (MboRemote mbo = moveFirst(); mbo != null; mbo = moveNext()) 
    {
      if (mbo.getString("WPLABORREF").equals(wplaboruid)) 
        v.add(mbo);
    }
    return v;
}

  /**
   * Only rows with an AMCREW match. A null crew accepts any crew; otherwise crew and WPLABORREF
   * must both match, ignoring case. Deleted rows are handled as in findByAttributeTool.
   */
  public MboRemote findByAttributeToolForCrew(String attrValue, boolean tobedeleted, String crew, String wplaboruid) throws MXException, RemoteException {
    if (attrValue != null && !attrValue.equals("")) {
      for (MboRemote mbo = moveFirst(); mbo != null; mbo = moveNext()) {
        if (mbo.getString("ITEMNUM").equals(attrValue) && (!mbo.isNull("AMCREW") && (crew == null || (crew.equalsIgnoreCase(mbo.getString("AMCREW")) && wplaboruid.equalsIgnoreCase(mbo.getString("WPLABORREF")))))) {
          if (!mbo.toBeDeleted())
            return mbo;
          else if (tobedeleted)
            return mbo;
        }
      }
    }
    return null;
  }
  /**
   * Opposite crew test: with a non-null crew only rows assigned to a different crew match, and
   * WPLABORREF is not compared.
   */
  public MboRemote findByAttributeToolNotForCrew(String attrValue, boolean tobedeleted, String crew) throws MXException, RemoteException {
    if (attrValue != null && !attrValue.equals("")) {
      for (MboRemote mbo = moveFirst(); mbo != null; mbo = moveNext()) {
        if (mbo.getString("ITEMNUM").equals(attrValue) && (!mbo.isNull("AMCREW") && (crew == null || !crew.equalsIgnoreCase(mbo.getString("AMCREW"))))) {
          if (!mbo.toBeDeleted())
            return mbo;
          else if (tobedeleted)
            return mbo;
        }
      }
    }
    return null;
  }


  /**
   * Same rule as findByAttributeToolNotForCrew, applied to AMCREWTYPE.
   */
  public MboRemote findByAttributeToolNotForCrewType(String attrValue, boolean tobedeleted, String crewtype) throws MXException, RemoteException {
    if (attrValue != null && !attrValue.equals("")) {
      for (MboRemote mbo = moveFirst(); mbo != null; mbo = moveNext()) {
        if (mbo.getString("ITEMNUM").equals(attrValue) && (!mbo.isNull("AMCREWTYPE") && (crewtype == null || !crewtype.equalsIgnoreCase(mbo.getString("AMCREWTYPE"))))) {
          if (!mbo.toBeDeleted())
            return mbo;
          else if (tobedeleted)
            return mbo;
        }
      }
    }
    return null;
  }
  /**
   * Crew-type counterpart of findByAttributeToolForCrew: a non-null crewtype must equal AMCREWTYPE
   * and wplaboruid must equal WPLABORREF, both ignoring case.
   */
  public MboRemote findByAttributeToolForCrewType(String attrValue, boolean tobedeleted, String crewtype, String wplaboruid) throws MXException, RemoteException {
    if (attrValue != null && !attrValue.equals("")) {
      for (MboRemote mbo = moveFirst(); mbo != null; mbo = moveNext()) {
        if (mbo.getString("ITEMNUM").equals(attrValue) && (!mbo.isNull("AMCREWTYPE") && (crewtype == null || (crewtype.equalsIgnoreCase(mbo.getString("AMCREWTYPE")) && wplaboruid.equalsIgnoreCase(mbo.getString("WPLABORREF")))))) {
          if (!mbo.toBeDeleted())
            return mbo;
          else if (tobedeleted)
            return mbo;
        }
      }
    }
    return null;
  }



}
