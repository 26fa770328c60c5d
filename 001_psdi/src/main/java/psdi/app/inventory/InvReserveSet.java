/*
 * Creates, updates and deletes inventory reservations for work-order material lines (WPMaterial),
 * purchase order lines and material requisition lines. When the AUTOINVUSE setting is on for the
 * organization and the item's internal type is ITEM, a new reservation also gets an inventory
 * usage header and line, and headers are cached by a store/site key in storeInvUseMap so later
 * reservations with the same key share one header. Issued quantities for a work order are shared
 * out across its WPMaterials through matUseVector and matUseCounter, which getSharedMatUseTransSet
 * seeds and addWorkOrderReservation draws down. Query-by-example values on DisplayWonum and
 * DisplayTaskID are held aside by setQbe and turned into workorder subqueries by getUserWhere.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import psdi.app.integration.IntegrationServiceRemote;
import psdi.app.item.ItemRemote;
import psdi.app.location.LocationRemote;
import psdi.app.site.SiteServiceRemote;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WPMaterial;
import psdi.app.workorder.WPMaterialSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.CombineWhereClauses;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;
import psdi.util.MaxType;

/**
 * An InvReserveSet is a set of reservations created in Inventory.
 * @see psdi.app.workorder.WPMaterial
 * @see psdi.app.inventory.InvReserve
 */
@SuppressWarnings("serial")
public class InvReserveSet extends MboSet implements InvReserveSetRemote
{
	ArrayList<String> inventoryTableContainer = new ArrayList<String>();

	/**
	 * Keyed by inventory usage id; written through putInvUseMap and read through the two
	 * getInvUseMap methods.
	 */
	HashMap<Long, MboRemote> invUseMap = new HashMap<Long, MboRemote>();

	/**
	 * When true, addInvReserveInvUseandLinesWO adds a new usage header even if a reusable ENTERED
	 * one exists in the database; a header already cached in storeInvUseMap is still reused.
	 */
	boolean createNewInvUse = false;

	/**
	 * Usage headers cached for the life of this set, so reservations with the same key share one
	 * header. Keys are "location:storelocsiteid" for non-work-order reservations and
	 * "wonum:siteid:location:storelocsiteid" for work-order ones, where a task uses its parent's
	 * wonum.
	 */
	HashMap<String, MboRemote> storeInvUseMap = new HashMap<String, MboRemote>();

	/**
	 * INVUSELINE sets keyed by "invusenum:orgid:siteid"; the first set seen for a header is kept
	 * and later ones are not stored.
	 */
	HashMap<String, MboSetRemote> storeInvUseLineSetMap = new HashMap<String, MboSetRemote>();
	/**
	 * MATUSETRANS shared sets already seen by getSharedMatUseTransSet, so each set's issued total
	 * is seeded into matUseCounter only once.
	 */
	private Vector<MboSetRemote> matUseVector = new Vector<MboSetRemote>();
	/**
	 * Issued quantity per MATUSETRANS set not yet assigned to a reservation;
	 * addWorkOrderReservation lowers it by each WPMaterial's quantity, and it may go negative.
	 */
	private Hashtable<MboSetRemote, Double> matUseCounter = new Hashtable<MboSetRemote, Double>();
	/**
	 * Work order ids whose existing usage header addInvReserveInvUseandLinesWO must not reuse.
	 */
	ArrayList<Long> deletedInvUse = new ArrayList<Long>();
	/**
	 * Constructor.
	 */
	public InvReserveSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * Gets the InvReserve class
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		// Every record added to this set is an InvReserve, which the casts to InvReserve elsewhere
		// in this class rely on.
		return new InvReserve(ms);
	}

	MboRemote invUse = null;

	/**
	 * Returns null, with nothing added, for a direct requisition, when the owner finds no combined
	 * work order for the wonum, when no inventory matches item, store and item set, when
	 * integration rules apply between the two owner systems, or when issued quantities already
	 * cover the line. Otherwise it reserves the not-yet-issued part of ITEMQTY, copies the new
	 * request number back to the WPMaterial, and may add an inventory usage line.
	 */
	public InvReserveRemote addWorkOrderReservation(MboRemote wpm, boolean createInit, Date requestDate, Date requiredDate)
			throws MXException, RemoteException
	{
		if (wpm.getBoolean("DIRECTREQ"))
		{
			// Needs no inventory reservation
			return null;
		}
		// Look up the matching inventory; without one, or when integration rules apply,
		// no reservation is made here.
		SqlFormat sqf = new SqlFormat(wpm, "itemnum = :itemnum and location = :location and itemsetid = :itemsetid");
		// getMbo(0) gives null when no inventory record matches; that case is handled inside the
		// try below.
		MboRemote invMbo = getSharedMboSet("INVENTORY", sqf.format()).getMbo(0);
		// The owner must be a work order, since the cast fails otherwise; getWoFromCombined
		// resolves the line's wonum, which may name a different work order than the owner.
		MboRemote woOwner = ((WORemote)getOwner()).getWoFromCombined(wpm.getString("WONUM"));
		if (woOwner == null) {
			return null;
		}
		// Any exception from the service lookup or the integration check is printed and then
		// ignored, so creation carries on as if no integration rule applied.
		try
		{
			String woSysID = woOwner.getString("OWNERSYSID");
			IntegrationServiceRemote intServ = (IntegrationServiceRemote)((AppService)getMboServer()).getMXServer()
					.lookup("INTEGRATION");
			if (invMbo == null
					|| intServ.useIntegrationRules(woSysID, invMbo.getString("OWNERSYSID"), "WORES", getUserInfo()))
			{
				// Release from reservation.
				return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		double needreserveqty = 0;
		double issuedQty = 0;
		// A new line with no request number has had nothing issued against it yet, so the full
		// item quantity is reserved.
		if (wpm.isNull("requestnum") && wpm.isNew())
		{
			needreserveqty = wpm.getDouble("ITEMQTY");
		}
		else
		{
			MboSetRemote matUseTransSetRemote = getSharedMatUseTransSet(wpm);
			if (matUseTransSetRemote != null){
				// Draws down the shared issued counter. Example: 5 issued and a line of 3 give a
				// need of 3-5=-2, so nothing is reserved and the counter becomes 2. A next line of
				// 4 then gets a need of 2 with actual quantity 2, and the counter becomes -2.
				Object oQty = matUseCounter.get(matUseTransSetRemote);
				if (oQty != null)
				{
					issuedQty = ((Double)oQty).doubleValue();
				}
				needreserveqty = wpm.getDouble("ITEMQTY") - issuedQty;
				double newQty = issuedQty - wpm.getDouble("itemqty");
				matUseCounter.put(matUseTransSetRemote, new Double(newQty));
			} else {
				// A null set means the issued quantity has already been used up by earlier lines,
				// so the whole quantity is reserved.
				needreserveqty = wpm.getDouble("ITEMQTY");
			}
		}

		// Zero or negative need means issues already cover this line.
		if (needreserveqty <= 0)
		{
			// Needs no inventory reservation
			return null;
		}
		// The issued share goes in as the actual quantity. The reserved quantity is set after
		// creation because this overload does not set it.
		InvReserve newIR = (InvReserve)addWorkOrderReservation(wpm.getString("WONUM"), wpm.getString("ITEMNUM"),
				wpm.getString("ITEMSETID"), wpm.getString("LOCATION"), wpm.getString("storelocsite"), null,
				wpm.getString("DESCRIPTION"), wpm.getBoolean("DIRECTREQ"), createInit, getUserInfo().getPersonId(), requestDate,
				requiredDate, needreserveqty, issuedQty, wpm.getString("conditioncode"),  wpm.getString("issueto"));

		// copy requestnum from the new reservation to the WPMaterial
		wpm.setValue("REQUESTNUM", newIR.getString("REQUESTNUM"), MboConstants.NOACCESSCHECK);
		newIR.setValue("oplocation",  woOwner.getString("location"), 3L);

		// The WPMaterial's display reservation type is turned into its internal value before it is
		// applied to the new reservation.
		String wpIntResType = this.getTranslator().toInternalString("DISPLAYRESTYPE", wpm.getString("restype"));
		newIR.setValue("reservedqty", needreserveqty, MboConstants.NOACCESSCHECK);
		newIR.setInvResType(wpIntResType);

		// AUTOINVUSE is read per organization of the new reservation, and only stocked items of
		// internal type ITEM get a usage line.
		boolean autoInvUse = getMboServer().getMaxVar().getBoolean("AUTOINVUSE", newIR.getString("orgid"));
		ItemRemote itemMbo = (ItemRemote)newIR.getMboSet("ITEM").getMbo(0);
		String itemType = getTranslator().toInternalString("ITEMTYPE", itemMbo.getString("itemtype"));

		if (autoInvUse && itemType.equals("ITEM"))
		{
		    // The work-order variant groups usage headers by work order, using the parent work
		    // order for tasks.
		    addInvReserveInvUseandLinesWO(newIR, "ISSUE");
		}
		
		return newIR;
	}

	/**
	 * Creates a work order reservation without condition code or issue-to.
	 */
	public InvReserveRemote addWorkOrderReservation(String wonum, String itemnum, String itemsetid, String location,
			String storelocsite, String glaccount, String description, boolean directreq, boolean initFlag, String requestedBy,
			Date requestDate, Date requiredDate, double qty, double issueqty) throws MXException, RemoteException
	{
		// Passes null for condition code and issue-to.
		return addWorkOrderReservation(wonum, itemnum, itemsetid, location, storelocsite, glaccount, description, directreq, initFlag, requestedBy, requestDate, requiredDate, qty, issueqty, null,null);
	}

	/**
	 * Fills a new reservation without access checks but does not set reservedqty, which callers
	 * set afterwards. The owner must be a work order, because the fallback GL account, financial
	 * control id and asset number are read from it.
	 */
	public InvReserveRemote addWorkOrderReservation(String wonum, String itemnum, String itemsetid, String location,
			String storelocsite, String glaccount, String description, boolean directreq, boolean initFlag, String requestedBy,
			Date requestDate, Date requiredDate, double qty, double issueqty,String conditionCode, String issueTo) throws MXException, RemoteException
	{
		InvReserveRemote newMbo = (InvReserveRemote)add(MboConstants.NOACCESSCHECK);
		newMbo.setValue("wonum", wonum, 11L);
		newMbo.setValue("directreq",directreq,MboConstants.NOACCESSCHECK );
		newMbo.setValue("itemsetid", itemsetid, MboConstants.NOACCESSCHECK);
		newMbo.setValue("itemnum", itemnum, MboConstants.NOACCESSCHECK);
		newMbo.setValue("storelocsiteid", storelocsite, MboConstants.NOACCESSCHECK);
		newMbo.setValue("location", location, MboConstants.NOACCESSCHECK);
		newMbo.setValue("initflag", initFlag, MboConstants.NOACCESSCHECK);
		newMbo.setValue("requestedby", requestedBy, MboConstants.NOACCESSCHECK);
		newMbo.setValue("requesteddate", requestDate, MboConstants.NOACCESSCHECK);
		newMbo.setValue("requireddate", requiredDate, MboConstants.NOACCESSCHECK);
		newMbo.setValue("issueto",issueTo,MboConstants.NOACCESSCHECK);
		String glAccount = glaccount;
		// A null or empty GL account falls back to the owning work order's account.
		if (glAccount == null||glAccount.equalsIgnoreCase(""))
		{
			MboRemote owningWO = getOwner();
			glAccount = owningWO.getString("glaccount");
		}
		newMbo.setValue("glaccount", glAccount, MboConstants.NOACCESSCHECK);
		// We want to copy the description from the WPMaterial.
		newMbo.setValue("description", description, MboConstants.NOACCESSCHECK);
		newMbo.setValue("actualqty", issueqty, MboConstants.NOACCESSCHECK);
		newMbo.setValue("conditionCode", conditionCode, MboConstants.NOACCESSCHECK);
		newMbo.setValue("fincntrlid", getOwner().getString("fincntrlid"), MboConstants.NOACCESSCHECK);
		// Copy the assetnum from the work order
		MboRemote  woOwner =  ((WORemote)getOwner()).getWoFromCombined(wonum);
		newMbo.setValue("assetnum", woOwner.getString("ASSETNUM"), MboConstants.NOACCESSCHECK);

		return newMbo;
	}

	/**
	 * Create a new <code>InvReserve</code> object for purchase order
	 * reservations.
	 */
	public InvReserveRemote addPOReservation(String ponum, String polinenum, String polineid, String itemnum,
			String itemsetid, String location, String glaccount, String description, boolean directreq, String requestedBy,
			Date requestDate, Date requiredDate, double qty) throws MXException, RemoteException {
		// Passes null for condition code, site and storeroom site.
		return addPOReservation(ponum, polinenum, polineid, itemnum, itemsetid,	location, glaccount, description, directreq, requestedBy, requestDate, requiredDate, qty,null,null,null);
	}
	
	 /**
     * Create a new <code>InvReserve</code> object for purchase order
     * reservations.
     */
	public InvReserveRemote addPOReservation(String ponum, String polinenum, String polineid, String itemnum,
			String itemsetid, String location, String glaccount, String description, boolean directreq, String requestedBy,
			Date requestDate, Date requiredDate, double qty, String conditionCode, String siteID, String storeLocSiteID) throws MXException, RemoteException
			{
		// Unlike the work-order path, add() and most setValue calls here run with normal checks,
		// so a field that fails validation throws partway through filling the record.
		InvReserveRemote newMbo = (InvReserveRemote)add();
		// PO number and line number are set with neither validation nor field actions.
		newMbo.setValue("ponum", ponum, NOVALIDATION_AND_NOACTION);
		newMbo.setValue("polinenum", polinenum, NOVALIDATION_AND_NOACTION);
		newMbo.setValue("itemnum", itemnum);
		newMbo.setValue("itemsetid", itemsetid);
		newMbo.setValue("location", location);
		newMbo.setValue("glaccount", glaccount);
		newMbo.setValue("directreq", directreq);
		newMbo.setValue("requestedby", requestedBy);
		newMbo.setValue("requesteddate", requestDate);
		newMbo.setValue("requireddate", requiredDate);
		newMbo.setValue("polineid", polineid);
		newMbo.setValue("description", description);
		newMbo.setValue("conditionCode", conditionCode, 11L);
		// Key propagation is off only while siteid is set and is turned back on before
		// storelocsiteid.
		newMbo.setPropagateKeyFlag(false);
		newMbo.setValue("siteid", siteID);
		newMbo.setPropagateKeyFlag(true);
		newMbo.setValue("storelocsiteid", storeLocSiteID);
		return newMbo;
			}
	
	
	/**
	 * Reserves the outstanding quantity of a PO line, which is order quantity minus received
	 * quantity. Example: order 10 and one receipt of 12 with conversion 2 give 6 received, so 4 is
	 * reserved and actualqty is 6. Returns null when the line is fully received.
	 */
	public InvReserveRemote addPOReservation(MboRemote poline, String storeLoc, String storeLocSiteID, String glaccount,
			boolean directreq)
			throws MXException, RemoteException
	{
		double rcdQty = 0.0;
		String itemnum = poline.getString("itemnum");
		String ponum = poline.getString("ponum");
		String polinenum = poline.getString("polinenum");
		// Receipts are matched on PO, line, item, receiving storeroom and receiving site.
		SqlFormat sqf = new SqlFormat(poline, "ponum=:1 and polinenum=:2 and itemnum=:3 and tostoreloc=:4 and positeid=:5"); 
		sqf.setObject(1,"MATRECTRANS", "ponum", ponum);
		sqf.setObject(2,"MATRECTRANS", "polinenum",polinenum);
		sqf.setObject(3,"MATRECTRANS", "itemnum",itemnum);
		sqf.setObject(4,"MATRECTRANS", "tostoreloc",poline.getString("storeloc")); 
		sqf.setObject(5,"MATRECTRANS", "positeid",poline.getString("tositeid"));
		 
		// The set name includes the PO number, so each PO gets its own named set on the line.
		MboSetRemote matrecSet = poline.getMboSet("$MatRecTrans" + poline.getString("ponum"), "MATRECTRANS", sqf.format());
		double ordQty = poline.getDouble("orderqty");
		if (!matrecSet.isEmpty())
		{
			int i = 0;
			MboRemote matrec = null;
			double qty = 0;
			while ((matrec = matrecSet.getMbo(i++)) != null)
			{
				qty = matrec.getDouble("quantity");
				// A zero conversion leaves the raw quantity as is and avoids division by zero.
				if(matrec.getDouble("conversion")!= 0.0){
					qty = MXMath.divide(matrec.getDouble("quantity") , matrec.getDouble("conversion") );
				}
				rcdQty += qty;
			}
			if (rcdQty > 0)
			{
				ordQty -= rcdQty;
			}
		}

		// if there is no remaining outstanding quantity to be received, return null
		if (ordQty <= 0)
			return null;

		InvReserveRemote newMbo = (InvReserveRemote)add();
		// When the receiving site differs from the PO site, orgid is set explicitly: from toorgid
		// when it is filled and differs from the PO's org, otherwise from the receiving site's
		// SITE record. If no site is found, orgid stays at its default.
		newMbo.setPropagateKeyFlag(false);
		newMbo.setValue("siteid", poline.getString("tositeid"));
		if (!poline.getString("siteid").equalsIgnoreCase(poline.getString("tositeid")))
		{
			if (!poline.getString("toorgid").equals("")
					&& !poline.getString("toorgid").equalsIgnoreCase(poline.getString("orgid")))
			{
				newMbo.setValue("orgid", poline.getString("toorgid"));
			}
			else
			{
				// get the org of the receiving site
				SqlFormat sqlWhere = new SqlFormat(poline, "siteid=:1");
				sqlWhere.setObject(1, "SITE", "SITEID", poline.getString("tositeid"));
				MboRemote siteMbo = poline.getMboSet("$getOrg", "SITE", sqlWhere.format()).getMbo(0);
				if (siteMbo != null)
					newMbo.setValue("orgid", siteMbo.getString("orgid"));
			}
		}
		newMbo.setPropagateKeyFlag(true);
		newMbo.setValue("storelocsiteid", storeLocSiteID);
		newMbo.setValue("ponum", poline.getString("ponum"), 11L);
		newMbo.setValue("porevisionnum", poline.getInt("revisionnum"), MboConstants.NOACCESSCHECK);
		newMbo.setValue("polinenum", poline.getString("polinenum"), 11L);
		newMbo.setValue("itemnum",poline.getString("itemnum"));
		newMbo.setValue("itemsetid",poline.getString("itemsetid"));
		newMbo.setValue("location", storeLoc);
		newMbo.setValue("glaccount", glaccount, MboConstants.NOACCESSCHECK);
		newMbo.setValue("directreq", directreq);
		newMbo.setValue("requestedby", poline.getString("requestedBy"));
		newMbo.setValue("requesteddate", poline.getDate("enterdate"));
		newMbo.setValue("requireddate", poline.getDate("reqdeliverydate"));
		newMbo.setValue("polineid", poline.getLong("polineid"));
		newMbo.setValue("description", poline.getString("description"));
		// refwo links the reservation to the work order the PO line is for.
		newMbo.setValue("wonum", poline.getString("refwo")); // link the WO number

		newMbo.setValue("conditionCode", poline.getString("conditionCode"), 11L);
		newMbo.setValue("tostoreloc", poline.getString("storeloc"), 11L);

		// Actual quantity is filled only when something has already been received.
		if (rcdQty > 0)
		{
			newMbo.setValue("actualqty", rcdQty, MboConstants.NOACCESSCHECK);
		}
		
		boolean autoInvUse = getMboServer().getMaxVar().getBoolean("AUTOINVUSE", newMbo.getString("orgid"));
		ItemRemote itemMbo = (ItemRemote)newMbo.getMboSet("ITEM").getMbo(0);
		String itemType = this.getTranslator().toInternalString("ITEMTYPE", itemMbo.getString("itemtype"));
		String wpIntResType = this.getTranslator().toInternalString("DISPLAYRESTYPE", poline.getString("restype"));
		// Reserved quantity is the outstanding quantity computed above.
		newMbo.setValue("reservedqty", ordQty, MboConstants.NOACCESSCHECK);
		newMbo.setInvResType(wpIntResType);
		if (autoInvUse && itemType.equals("ITEM"))
		{
		    // PO reservations use the TRANSFER usage type and the non-work-order grouping by
		    // storeroom and site.
		    addInvReserveInvUseandLines(newMbo, "TRANSFER");
		}

		return newMbo;
	}

	/**
         * Create a new <code>InvReserve</code> object for material requisition
         * reservations.
         */
	public InvReserveRemote addMRReservation(MboRemote mrlinMbo, String requestedBy, Date requestDate)
			throws MXException, RemoteException {
		// Copies an MR line into a new reservation and reserves its full qty with no receipt
		// netting. On MXApplicationException the half-filled reservation is deleted before the
		// exception is rethrown; other exceptions leave it in the set.
		InvReserveRemote newMbo = (InvReserveRemote)add();
	    try
	    {
		newMbo.setValue("siteid", mrlinMbo.getString("siteid"), MboConstants.NOACCESSCHECK);
		newMbo.setValue("mrnum", mrlinMbo.getString("mrnum"), 11L);
		newMbo.setValue("mrlinenum", mrlinMbo.getString("mrlinenum"), 11L);
		newMbo.setValue("itemnum",mrlinMbo.getString("itemnum"));
		newMbo.setValue("itemsetid",mrlinMbo.getString("itemsetid"));
		newMbo.setValue("storelocsiteid", mrlinMbo.getString("storelocsite"));
		newMbo.setValue("location", mrlinMbo.getString("storeloc"));
		newMbo.setValue("assetnum", mrlinMbo.getString("assetnum"));
		newMbo.setValue("oplocation", mrlinMbo.getString("location"), 11L);
		newMbo.setValue("wonum",  mrlinMbo.getString("wonum"), 11L);
		newMbo.setValue("directreq", mrlinMbo.getBoolean("directreq"));
		newMbo.setValue("glaccount", mrlinMbo.getString("gldebitacct"), 11L);
		newMbo.setValue("requestedby", requestedBy);
		newMbo.setValue("requesteddate", requestDate);
		newMbo.setValue("requireddate", mrlinMbo.getDate("REQUIREDDATE"));
                newMbo.setValue("description", mrlinMbo.getString("description"));
                newMbo.setValue("conditionCode", mrlinMbo.getString("conditioncode"), 11L);
                newMbo.setValue("reservedqty", mrlinMbo.getDouble("qty"), MboConstants.NOACCESSCHECK);
    		    String wpIntResType = this.getTranslator().toInternalString("DISPLAYRESTYPE", mrlinMbo.getString("restype"));
    		    newMbo.setInvResType(wpIntResType);
    		    boolean autoInvUse = getMboServer().getMaxVar().getBoolean("AUTOINVUSE", newMbo.getString("orgid"));
    			ItemRemote itemMbo = (ItemRemote)newMbo.getMboSet("ITEM").getMbo(0);
    			String itemType = this.getTranslator().toInternalString("ITEMTYPE", itemMbo.getString("itemtype"));
    			if (autoInvUse && itemType.equals("ITEM"))
    			{
    			    // MR reservations use the ISSUE usage type and the storeroom/site grouping.
    			    addInvReserveInvUseandLines(newMbo, "ISSUE");
    			}
                return newMbo;
	    }
	    catch (MXApplicationException mxe)
	    {
	        newMbo.delete();
	        throw mxe;
	    }
	}

	/**
	 * Delegates to the no-argument form, which works on the rows already held by this set.
	 */
	public void deleteWorkOrderReservations(String wonum) throws MXException, RemoteException
	{
		deleteWorkOrderReservations();
	}

	/**
	 * Walks the held rows by index until getMbo returns null, marking for deletion only those tied
	 * to neither an MR nor a PO.
	 */
	public void deleteWorkOrderReservations() throws MXException, RemoteException
	{
		// delete reservations that belong neither to an MR nor to a PO
		Mbo wpm;
		int x = 0;
		for (wpm = (Mbo)getMbo(x); wpm != null; wpm = (Mbo)getMbo(x))
		{
			if (wpm.isNull("MRNUM") && wpm.isNull("PONUM"))
			{
				wpm.delete();
			}
			x++;
		}
		return;
	}

	public void deletePOReservations(String ponum) throws MXException, RemoteException
	{
		// Replaces this set's where clause and requeries before deleting, so afterwards the set
		// holds only that PO's reservations.
		SqlFormat sqf = new SqlFormat(getUserInfo(),"ponum = :1");
		sqf.setObject(1, "INVRESERVE", "PONUM", ponum);
		setWhere(sqf.format());
		reset();
		deleteAll(MboConstants.NOACCESSCHECK);
	}

	public void deleteMRReservations(String mrnum) throws MXException, RemoteException
        {
                // Replaces this set's where clause and requeries, so afterwards the set holds only
                // that MR's reservations.
                SqlFormat sqf = new SqlFormat(getUserInfo(),"mrnum = :1");
                sqf.setObject(1, "INVRESERVE", "MRNUM", mrnum);
                setWhere(sqf.format());
                reset();
                deleteAll(MboConstants.NOACCESSCHECK);
        }

    public void deleteMRReservationsWhenCancel(String mrnum) throws MXException,RemoteException
    {
        // Same as deleteMRReservations except that the SqlFormat is built without user info.
        SqlFormat sqf = new SqlFormat("mrnum = :1");
        sqf.setObject(1, "INVRESERVE", "MRNUM", mrnum);
        setWhere(sqf.format());
        reset();
        deleteAll(MboConstants.NOACCESSCHECK);
    }
	/**
	 * Deletes all reservations that belong to a material requisition.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void deleteAllMRReservations() throws MXException, RemoteException
	{
		// Opposite test to deleteWorkOrderReservations: only rows with an MR number are marked for
		// deletion.
		Mbo mr;
		int x = 0;
		for (mr = (Mbo)getMbo(x); mr != null; mr = (Mbo)getMbo(x))
		{
			if (!mr.isNull("MRNUM"))
			{
				mr.delete();
			}
			x++;
		}
		return;
	}

	/**
	 * Updates the reservation of a WPMaterial. Direct requisitions need no inventory reservation.
	 */
	public void updateWpmReservation(MboRemote reservation, MboRemote wpm,
			boolean createInit, Date requiredDate) throws MXException, RemoteException
	{
		// Chooses one of four cases from the WPMaterial's state: direct requisition, pending
		// delete, newly added, or modified existing. Each case removes, creates or adjusts the
		// matching reservation.
		if (wpm.getBoolean("DIRECTREQ"))
		{ // a Direct Requisition --> no inventory reservation needed.
			// but if the WPMaterial spawned a prior reservation -->
			// we should delete that reservation.
			if (wpm.toBeSaved() && reservation != null && !reservation.toBeDeleted())
			{
				reservation.delete();
				wpm.setValueNull("REQUESTNUM", MboConstants.NOACCESSCHECK);
			}
			return;
		}
		if (wpm.toBeDeleted())
		{
			if (reservation != null)
			{
	                 reservation.delete();
			}
		}
		else if (wpm.toBeAdded())
		{
			if (reservation == null)
			{
				addWorkOrderReservation(wpm, createInit, MXServer.getMXServer().getDate(), requiredDate);
			}
			else if (reservation != null)
			{
				// For a new line that already has a reservation, only quantity and condition code
				// are brought into line. The quantity check is an exact double comparison.
				if (reservation.getDouble("RESERVEDQTY")!=wpm.getDouble("itemqty"))
				{
					reservation.setValue("reservedqty", wpm.getDouble("itemqty"), 11L);
				}
				if(!reservation.getString("conditioncode").equalsIgnoreCase(wpm.getString("conditioncode"))){
					reservation.setValue("conditioncode", wpm.getString("conditioncode"), 11L);
				}
			}
			
			
		}
		else
		{
			// rebuild the reservation when attributes other than the cost ones changed
			if (wpm.toBeSaved())
			{
				// An existing line is rebuilt only when an attribute other than the cost ones has
				// changed (see needToCreateNewInvRes).
				boolean needToCreateNewInvRes = needToCreateNewInvRes(wpm);
				if (needToCreateNewInvRes)
				{
					boolean isOldResBackOrder = false;
					String oldResType = ""; // Used in updatePotentialWpmBackOrderToHard()
					double oldReservedQty = 0; // Used in updatePotentialWpmBackOrderToHard()
					// Only a reservation that already exists in the database is deleted; its
					// back-order flag, internal type and quantity are captured first for the
					// back-order check below.
					if (reservation != null && !reservation.toBeAdded())
					{
						if (reservation.isBasedOn("INVRESERVE"))
						{
							isOldResBackOrder = ((InvReserveRemote)reservation).isBackOrdered();
							oldResType =  getTranslator().toInternalString("RESTYPE",reservation.getString("restype"));
							oldReservedQty = reservation.getDouble("reservedQty");
						}
						reservation.delete();
						wpm.setValueNull("REQUESTNUM", MboConstants.NOACCESSCHECK);
					}
					// A new reservation is made when the line was detached above or its quantity
					// changed.
					if (wpm.isNull("REQUESTNUM") || wpm.isModified("itemqty"))
					{
						InvReserveRemote newIR = addWorkOrderReservation(wpm, createInit, MXServer.getMXServer().getDate(), requiredDate);
						if (newIR != null)
						{
							// If the rebuilt reservation is back ordered and the old one was not,
							// try to turn matching back ordered reservations into hard ones.
							if (newIR.isBackOrdered() && !isOldResBackOrder && !oldResType.equals(""))
							{
								// The old reserved quantity is freed by the delete, so it is added
								// to the available balance when other back orders are rechecked.
								updatePotentialWpmBackOrderToHard(wpm, oldReservedQty);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * DisplayWonum and DisplayTaskID query values are kept here instead of in the normal QBE, and
	 * getUserWhere turns them into workorder subqueries.
	 */
	protected String dispWonumExpr = null;

	protected String dispTaskExpr = null;

	public void setQbe(String attribute, String expression) throws MXException, RemoteException
	{
		if (attribute.equalsIgnoreCase("DisplayWonum"))
		{
			dispWonumExpr = expression;
		}
		else if (attribute.equalsIgnoreCase("DisplayTaskID"))
		{
			dispTaskExpr = expression;
		}
		else
		{
			super.setQbe(attribute, expression);
		}
	}

	/**
	 * Clears both display expressions along with the normal QBE, so they do not carry over into
	 * the next query.
	 */
	public void resetQbe()
	{
		dispWonumExpr = null;
		dispTaskExpr = null;
		super.resetQbe();
	}

	/**
	 * Without display expressions this is the normal user where clause. Otherwise it starts from
	 * the persistent QBE where (or from empty) and adds one "wonum in (...)" subquery built from
	 * the operator and operand of each expression. The site comes from the owner only when the
	 * owner is a location; otherwise it is an empty string.
	 */
	public String getUserWhere(String alias) throws MXException, RemoteException
	{
		// && binds tighter than ||, so this is true when either expression is non-blank.
		boolean hasNonpQbe = dispWonumExpr != null && !dispWonumExpr.equals("") || dispTaskExpr != null
				&& !dispTaskExpr.equals("");
		if (!hasNonpQbe)
		{
			return super.getUserWhere(alias);
		}
		CombineWhereClauses cwc;
		if (!hasQbe())
		{
			cwc = new CombineWhereClauses();
		}
		else
		{
			// start from the where clause of the persistent qbe
			cwc = new CombineWhereClauses(super.getUserWhere(alias));
		}
		MboRemote owner = getOwner();
		String siteid = "";
		if (owner != null && owner instanceof LocationRemote)
		{
			siteid = owner.getString("siteid");
		}
		boolean hasWonumExpr = dispWonumExpr != null && !dispWonumExpr.equals("");
		boolean hasTaskExpr = dispTaskExpr != null && !dispTaskExpr.equals("");
		// exprs are not null/not blank when at this point
		String dispWonumAndOrTaskClause = "";
		String[] operator = new String[2];
		String[] operand = new String[2];
		// The work order expression takes slot 0; the task expression takes slot 1 when a work
		// order expression exists and slot 0 otherwise.
		int opopIndex = 0;
		if (hasWonumExpr)
		{
			// Splits a leading operator from the value. Example: ">=100" gives ">=" and "100",
			// while "pump" gives "" and "PUMP".
			operator[opopIndex] = getOperator(dispWonumExpr.trim());
			operand[opopIndex] = dispWonumExpr.substring(operator[opopIndex].length()).toUpperCase().trim();
			// Text types are quoted as strings and default to a contains match; other types
			// default to equality unquoted.
			switch (((Mbo)getZombie()).getMboValue("DISPLAYWONUM").getType())
			{
				case MaxType.ALN:
				case MaxType.UPPER:
				case MaxType.LOWER:
					// With no operator, a text field defaults to a contains match, so "PUMP"
					// becomes like '%PUMP%'. Single quotes are doubled so the value stays one SQL
					// string.
					if (operator[opopIndex].equals(""))
					{
						operator[opopIndex] = "like";
						operand[opopIndex] = "%" + operand[opopIndex] + "%";
					}
					operand[opopIndex] = "'" + operand[opopIndex].replace("'", "''") + "'";
					break;
				default:
					// Non-text fields default to equality and are left unquoted.
					if (operator[opopIndex].equals(""))
					{
						operator[opopIndex] = "=";
					}
					break;
			}
			// without a task expression, match the work order itself or its tasks
			if (!hasTaskExpr)
			{
				// Matches reservations on the work order itself (not a task) plus those on any
				// task whose parent matches the same condition.
				dispWonumAndOrTaskClause = "wonum in ((select wonum from workorder where wonum " + operator[opopIndex] + " "
						+ operand[opopIndex] + " and istask = :no and siteid = '" + siteid + "')"
						+ " union all (select wonum from workorder where parent " + operator[opopIndex] + " "
						+ operand[opopIndex] + " and istask = :yes and siteid = '" + siteid + "'))";
			}
			opopIndex++;
		}
		if (hasTaskExpr)
		{
			operator[opopIndex] = getOperator(dispTaskExpr.trim());
			operand[opopIndex] = dispTaskExpr.substring(operator[opopIndex].length()).toUpperCase().trim();
			switch (((Mbo)getZombie()).getMboValue("DISPLAYTASKID").getType())
			{
				case MaxType.ALN:
				case MaxType.UPPER:
				case MaxType.LOWER:
					if (operator[opopIndex].equals(""))
					{
						operator[opopIndex] = "like";
						operand[opopIndex] = "%" + operand[opopIndex] + "%";
					}
					operand[opopIndex] = "'" + operand[opopIndex].replace("'", "''") + "'";
					break;
				default:
					if (operator[opopIndex].equals(""))
					{
						operator[opopIndex] = "=";
					}
					break;
			}
			if (!hasWonumExpr)
			{
				// Only a task expression: matches tasks whose taskid meets the condition at the
				// site.
				dispWonumAndOrTaskClause = "wonum in (select wonum from workorder where istask = :yes and taskid "
						+ operator[0] + " " + operand[0] + " and siteid = '" + siteid + "')";
			}
			else
			{
				// Both expressions: slot 0 holds the work order condition, applied to the task's
				// parent, and slot 1 holds the taskid condition.
				dispWonumAndOrTaskClause = "wonum in (select wonum from workorder where parent " + operator[0] + " "
						+ operand[0] + " and istask = :yes and taskid " + operator[1] + " " + operand[1] + " and siteid = '"
						+ siteid + "')";
			}
		}
		cwc.addWhere(dispWonumAndOrTaskClause);
		return cwc.getWhereClause();
	}

	/**
	 * Two-character operators come before their one-character prefixes, so "<=5" yields "<=" and
	 * not "<".
	 */
	private static final String[] EXPRLIST = new String[] { "<=", "<", ">=", ">", "!=", "=" };

	/**
	 * Returns the first listed operator the expression starts with, or an empty string when there
	 * is none; the caller then picks a default by field type.
	 */
	private String getOperator(String expr)
	{
		for (int i = 0; i < EXPRLIST.length; i++)
		{
			if (expr.startsWith(EXPRLIST[i]))
			{
				return EXPRLIST[i];
			}
		}
		return "";
	}

	// Returns the shared issue transaction set of the WPMaterial, or null when its
	// issued quantity has already been used up by other reservations.
	private MboSetRemote getSharedMatUseTransSet(MboRemote wpm) throws MXException, RemoteException
	{
		// Issue transactions are matched on work order, item, item set and site. Storeroom and
		// condition code are matched either by value or by "is null", following the WPMaterial.
		String sql = "refwo=:1 and itemnum=:2 and itemsetid = :3 and tositeid=:4";
		if (!wpm.isNull("location"))
			sql += " and storeloc = :5";
		else
			sql += " and storeloc is null";
		if (!wpm.isNull("conditioncode"))
			sql += " and conditioncode = :6";
		else
			sql += " and conditioncode is null";
       	String useIssuedQtyAgainstReservations = MXServer.getMXServer().getProperty("mxe.app.inventor.useIssuedQtyAgainstReservations");
        // When this property is "1", only transactions for this WPMaterial's wpitemid, or with a
        // negative wpitemid, are counted.
        if ("1".equalsIgnoreCase(useIssuedQtyAgainstReservations))
        	sql += " and (wpitemid=:7 or wpitemid < 0)";        	

		SqlFormat sqf = new SqlFormat(getUserInfo(), sql);
		sqf.setObject(1, "WORKORDER", "WONUM", wpm.getString("wonum"));
		sqf.setObject(2, "ITEM", "ITEMNUM", wpm.getString("itemnum"));
		sqf.setObject(3, "ITEM", "ITEMSETID", wpm.getString("itemsetid"));
		sqf.setObject(4, "SITE", "SITEID", wpm.getString("siteid"));
		if (!wpm.isNull("location"))
				sqf.setObject(5, "LOCATIONS", "LOCATION", wpm.getString("location"));
		if (!wpm.isNull("conditioncode"))
				sqf.setObject(6, "ITEMCONDITION", "CONDITIONCODE", wpm.getString("conditioncode"));
        if ("1".equalsIgnoreCase(useIssuedQtyAgainstReservations))
            sqf.setDouble(7, wpm.getDouble("wpitemid"));
		
		// The lookup goes through the WPMaterial's own set. Repeat lookups share one counter entry
		// only when getSharedMboSet returns the same set for the same query.
		MboSetRemote matUseTransSet = ((MboSet)wpm.getThisMboSet()).getSharedMboSet("MATUSETRANS", sqf.format());
        if (matUseVector.contains(matUseTransSet))
        {
            Object oQty = matUseCounter.get(matUseTransSet);
            double qty = 0.0;
            if (oQty != null)
            {
                qty = ((Double)oQty).doubleValue();
                // A counter at or below zero means the issued quantity is used up, so callers
                // reserve the full line quantity.
                if (qty <= 0)
                {
                    return null;
                }
            }
            return matUseTransSet;
        } 
        else
        {
            matUseVector.add(matUseTransSet);
            // The first sighting seeds the counter with the absolute value of the summed quantity.
            // Example: a sum of -7 gives 7.
            matUseCounter.put(matUseTransSet, new Double(Math.abs(matUseTransSet.sum("quantity"))));
        }
		return matUseTransSet;
	}

	/**
	 * Create an InvUse header and line record for this InvReserve.
	 * Used for non-WO reservations
	 */
	public void addInvReserveInvUseandLines(MboRemote reserve, String useType) throws MXException, RemoteException
	{
		// Looks up or creates the usage header for the reservation's storeroom and storeroom site,
		// adds one usage line for the reservation, and sets pendingqty to the reserved quantity. A
		// null reservation is ignored.
		MboRemote invUseMbo = null;
		if (reserve == null) {
			return;
		}
		
		String storesite = reserve.getString("location") + ":" + reserve.getString("storelocsiteid");
		if (this.storeInvUseMap.containsKey(storesite))
		{
			invUseMbo = this.storeInvUseMap.get(storesite);
		}
		else
		{
			MboRemote owner = getOwner();
			MboSet invUseSet = (MboSet)getMboServer().getMboSet("INVUSE", getUserInfo());
			// The insert site and org come from the storeroom's site, so the header belongs to the
			// store's site and organization rather than the user's defaults.
			invUseSet.setInsertSite(reserve.getString("storelocsiteid"));
			SiteServiceRemote siteService = (SiteServiceRemote)MXServer.getMXServer().lookup("SITE");
			String orgid  = siteService.getOrgForSite(reserve.getString("storelocsiteid"), getUserInfo());
			invUseSet.setInsertOrg(orgid);
			 
			if (owner != null && owner.isBasedOn("PO"))
			{
				invUseMbo = ((InvUseSetRemote)invUseSet).addInvUse(reserve, useType);			
			}
			else
			{
			    invUseMbo = ((InvUseSetRemote)invUseSet).addInvUse(reserve, useType);			   			   
			}
			storeInvUseMap.put(storesite, invUseMbo);
		}			
		((InvUseRemote)invUseMbo).addInvUseLine(reserve);		
		// The header's set joins this set's transaction, so it is saved together with the
		// reservations.
		invUseMbo.getThisMboSet().setMXTransaction(getMXTransaction());
		reserve.setValue("pendingqty", reserve.getDouble("reservedqty"), MboConstants.NOACCESSCHECK);
	}

	/**
	 * Create an InvUse header and line record for this InvReserve.
	 * Used for WO type of reservations
	 */
	public void addInvReserveInvUseandLinesWO(MboRemote reserve, String useType) throws MXException, RemoteException
	{
		// Same job as addInvReserveInvUseandLines but grouped by work order. It uses the cache
		// first, then an ENTERED header in the database for the storeroom, site and work order id,
		// and otherwise creates a new header. A null reservation is ignored.
		MboRemote invUseMbo = null;
		if (reserve == null) {
			return;
		}
		String storesite = "";
		MboRemote owner = getOwner();
		String wonum = "";
		MboRemote wo = reserve.getMboSet("WORKORDER").getMbo(0);
		// If the WORKORDER relationship finds nothing but the reservation has a wonum and the
		// owner is a work order, the owner is used.
		if (wo== null && !reserve.getString("wonum").equals("") && owner != null && owner.isBasedOn("WORKORDER"))
		{
			wo = owner;
		}
		long workorderid = 0;
		if (wo != null)
		{
			// Top-level work order: the key is "wonum:siteid:location:storelocsiteid", for example
			// "WO1:S1:STORE1:S1".
			if (wo.getString("parent").equals(""))
			{
				storesite = wo.getString("wonum") + ":" + reserve.getString("siteid") + ":" +
							reserve.getString("location") + ":" + reserve.getString("storelocsiteid");
				wonum = wo.getString("wonum");
				workorderid = wo.getLong("workorderid");
			}
			else if(wo.getBoolean("isTask"))
			{
				// tasks share the inventory usage of their parent work order
				storesite = wo.getString("parent") + ":" + reserve.getString("siteid") + ":" +
							reserve.getString("location") + ":" + reserve.getString("storelocsiteid");
				wonum = wo.getString("parent");
				SqlFormat sqf1 = new SqlFormat(getUserInfo(),"wonum=:1 and siteid=:2");
				sqf1.setObject(1,"WORKORDER", "WONUM",wonum);
				sqf1.setObject(2,"WORKORDER", "SITEID",reserve.getString("storelocsiteid"));
				MboRemote parentWO = ((Mbo) reserve).getThisMboSet().getSharedMboSet("WORKORDER", sqf1.format()).getMbo(0);
				if(parentWO!=null)
				{
					workorderid = parentWO.getLong("workorderid");
				}
			}
			else
			{
				storesite = wo.getString("wonum") + ":" + reserve.getString("siteid") + ":" +
							reserve.getString("location") + ":" + reserve.getString("storelocsiteid");
				// Not a top-level work order and not a task: the work order's own number and id
				// are used.
				workorderid = wo.getLong("workorderid");			}
		}
		else
		{
			// no work order, so let it use the same invuse
			storesite = reserve.getString("location") + ":" + reserve.getString("storelocsiteid");
		}
		if (this.storeInvUseMap.containsKey(storesite))
		{
			invUseMbo = this.storeInvUseMap.get(storesite);
		}
		else
		{
			
			// Looks for an ENTERED header from the same storeroom and site for this work order id.
			// The set name is unique per wonum, storeroom site and storeroom.
			SqlFormat sqf = new SqlFormat(getUserInfo(),"siteid=:1 and fromstoreloc = :2 and workorderid=:3 and status='ENTERED'");
			sqf.setObject(1,"INVRESERVE", "STORELOCSITEID", reserve.getString("storelocsiteid"));
			sqf.setObject(2,"INVRESERVE", "LOCATION",  reserve.getString("location"));
			sqf.setLong(3,workorderid);
			invUseMbo = reserve.getMboSet("$InvUse"+reserve.getString("wonum")+reserve.getString("storelocsiteid")+reserve.getString("location"), "INVUSE", sqf.format()).getMbo(0);
			
			/* If the existing invuse has been picked, we need to create a new invuse */
			if (invUseMbo != null)
			{	
                // A found header is not reused if it is picked, if it is not in entered status, or
                // if its work order id is in deletedInvUse.
                if ((deletedInvUse.contains(invUseMbo.getLong("workorderid"))) 
                        || (!((InvUse)invUseMbo).isEntered() && !invUseMbo.getBoolean("picked"))
                        || invUseMbo.getBoolean("picked"))
                {
                    invUseMbo = null;
                }  
			}
			
			// A PO owner's INVUSE set gets the header; otherwise the reservation's own INVUSE set
			// does, and the work order id is stamped on the header. The new header is cached under
			// the key.
			if (invUseMbo == null || createNewInvUse)
			{
				if (owner != null && owner.isBasedOn("PO"))
				{
					invUseMbo = ((InvUseSetRemote)owner.getMboSet("INVUSE")).addInvUse(reserve, useType);
				}
				else
				{
					invUseMbo = ((InvUseSetRemote)reserve.getMboSet("INVUSE")).addInvUse(reserve, useType);
					invUseMbo.setValue("workorderid", workorderid, MboConstants.NOACCESSCHECK);
				}
				storeInvUseMap.put(storesite, invUseMbo);
			}
			if (invUseMbo != null)
			{
				// Records the line set of each header reached through the database or creation
				// path, keyed by usage number, org and site.
				String invUseStoreSite = invUseMbo.getString("invusenum") + ":" + invUseMbo.getString("orgid") + ":" + invUseMbo.getString("siteid") ;
				if (!this.storeInvUseLineSetMap.containsKey(invUseStoreSite))
				{
					this.storeInvUseLineSetMap.put(invUseStoreSite,invUseMbo.getMboSet("INVUSELINE"));
				}
			}
		}			
		((InvUseRemote)invUseMbo).addInvUseLine(reserve);
		// The full reserved quantity becomes pending on the usage line.
		reserve.setValue("pendingqty", reserve.getDouble("reservedqty"), MboConstants.NOACCESSCHECK);

		// For work orders with a parent, the same flag is set on the header and cleared on its
		// INVUSESTATUS set.
		if (wo != null &&  !wo.getString("parent").equals(""))
		{
			invUseMbo.setFlag(8L, true);
			invUseMbo.getMboSet("INVUSESTATUS").setFlag(8L, false);
		}
	}
	
	public MboRemote getInvUseMap(long invUseId) throws MXException, RemoteException{
		return this.invUseMap.get(invUseId);
	}

	public void putInvUseMap(long invUseId, MboRemote invUseMbo) throws MXException, RemoteException{
		this.invUseMap.put(invUseId,invUseMbo);
	}

	/**
	 * Returns the live map, so callers' changes are seen by this set.
	 */
	public HashMap<Long, MboRemote> getInvUseMap() throws MXException, RemoteException{
		return this.invUseMap;
	}
	
	/**
	 * Returns the live cache, so callers can inspect or change which header a key maps to.
	 */
	public HashMap<String, MboRemote> getStoreInvUseMap() throws MXException, RemoteException{
		return this.storeInvUseMap;
	}
	
	public void setCreateNewInvUse(boolean newInvUse) throws MXException, RemoteException
	{
		createNewInvUse = newInvUse;
	}
	
	
	/**
	 * Walks the WPMaterial set's attribute metadata and returns true at the first modified
	 * attribute other than unitcost, linecost and unitcosthaschanged. Example: a change to unit
	 * cost alone returns false, but a change to quantity or storeroom returns true.
	 */
	public boolean needToCreateNewInvRes(MboRemote wpm) throws MXException, RemoteException
	{
		MboSetInfo msi = wpm.getThisMboSet().getMboSetInfo();
		Map attrsOrig = msi.getAttributeDetails();

		Iterator attrIter = attrsOrig.values().iterator();
		boolean yesInvReserve = false;

		while (attrIter.hasNext())
		{
			MboValueInfo mvi = (MboValueInfo)attrIter.next();
			String attrName = mvi.getName();
			if (attrName != null && attrName.equals("") == false)
			{
				// any modified attribute other than the cost ones needs a new reservation
				if (attrName.equalsIgnoreCase("unitcost") == false && attrName.equalsIgnoreCase("LINECOST") == false
						&& attrName.equalsIgnoreCase("UNITCOSTHASCHANGED") == false && wpm.isModified(attrName))
				{
					yesInvReserve = true;
					break;
				}
			}
		}
		return yesInvReserve;
	}

	/**
	 * Used by updateWpmReservation(): for the other WPMaterials matching the given one on
	 * work order, item, store and site, a back ordered reservation is changed to a hard
	 * reservation type (APHARD or HARD) when the available balance allows it.
	 */
	public void updatePotentialWpmBackOrderToHard(MboRemote wpm, double oldHardResQty)
			throws MXException, RemoteException
	{
		WPMaterialSet wpmSet = (WPMaterialSet)wpm.getThisMboSet();
		// Only WPMaterials recorded as modified in the set drive the check; an empty vector means
		// nothing to do.
		Vector v = wpmSet.getModifiedWPMVector();

		if (v != null && v.isEmpty())
			return;

		String whereClause = wpmSet.getCompleteWhere();

		// re-query the WPMaterials on the owner of the wpm set, or on the wpm itself
		MboSetRemote filteredWpmSet = null;
		MboRemote owner = wpmSet.getOwner();
		if (owner != null)
		{
			// Requeries the same WPMaterials under a named set, then narrows them by exact match
			// on item, item set, storeroom, storeroom site and site.
			filteredWpmSet = owner.getMboSet("$_filtered_wpm", "WPMATERIAL", whereClause);
		}
		else
		{
			filteredWpmSet = wpm.getMboSet("$_filtered_wpm", "WPMATERIAL", whereClause);
		}

		filteredWpmSet.setQbeExactMatch(true);
		filteredWpmSet.setQbe("itemnum", wpm.getString("itemnum"));
		filteredWpmSet.setQbe("itemsetid", wpm.getString("itemsetid"));
		filteredWpmSet.setQbe("location", wpm.getString("location"));
		filteredWpmSet.setQbe("storelocsite", wpm.getString("storelocsite"));
		filteredWpmSet.setQbe("siteid", wpm.getString("siteid"));
		filteredWpmSet.reset();

		// Fewer than two matching lines means there are no other lines to upgrade.
		if (filteredWpmSet.getMbo(1) == null)
		{
			// nothing to check
			return;
		}
		MboRemote wpMat = null, activeWpMat = null; // temp vars
		boolean okToUse = false;
		for (int i = 0; i < filteredWpmSet.count(); i++)
		{
			wpMat = filteredWpmSet.getMbo(i);

			// the last vector element decides whether this WPMaterial is used
			okToUse = false;
			// A line that is itself a modified one ends false for that element, while a different
			// modified line with the same wonum, item and store gives true. The outcome depends on
			// vector order.
			for (int j = 0; j < v.size(); j++)
			{
				activeWpMat = (MboRemote)v.elementAt(j);
				if (activeWpMat.getUniqueIDValue() == wpMat.getUniqueIDValue())
				{
					okToUse = false;
				}
				else if (activeWpMat.getString("wonum").equals(wpMat.getString("wonum"))
						&& activeWpMat.getString("itemnum").equals(wpMat.getString("itemnum"))
						&& activeWpMat.getString("itemsetid").equals(wpMat.getString("itemsetid"))
						&& activeWpMat.getString("location").equals(wpMat.getString("location"))
						&& activeWpMat.getString("storelocsite").equals(wpMat.getString("storelocsite"))
						&& activeWpMat.getString("siteid").equals(wpMat.getString("siteid")))
				{
					okToUse = true;
				}
			}
			if (okToUse)
			{
				// set back-order to hard
				MboRemote matchedIR = ((WPMaterialSet)filteredWpmSet).findReservation((WPMaterial)wpMat);
				if (matchedIR != null)
				{
					if (matchedIR.isBasedOn("INVRESERVE") && ((InvReserve)matchedIR).isBackOrdered())
					{
						String orgID =  matchedIR.getString("orgid");
						// Reservation types change only when the organization's NEGATIVEAVAIL
						// setting is DISALLOW and inventory exists.
						boolean disallowNegAvailBal = getMboServer().getMaxVar().getString("NEGATIVEAVAIL",orgID).equalsIgnoreCase("DISALLOW");
						
						getTranslator().toInternalString("DISPLAYRESTYPE",wpMat.getString("restype"));
						MboSet inventorySet = (MboSet) matchedIR.getMboSet("INVENTORY");
						
						// Marks the inventory set discardable before it is read.
						inventorySet.setFlag(DISCARDABLE, true);
						Mbo inventory = (Mbo) inventorySet.getMbo(0);
						if (inventory!=null && disallowNegAvailBal){
							String newResType ="APSOFT";
							// The freed quantity is added back to the available balance. Example:
							// available 3 plus freed 5 gives 8, so a reservation of 6 becomes
							// APHARD (HARD when hardbackorder is true), while one of 10 stays back
							// ordered.
							double availQty = inventory.getDouble("avblbalance") + oldHardResQty;
							double reqQty = matchedIR.getDouble("reservedqty");
							if (availQty < reqQty)
						        newResType = "BACKORDER";
						    else
						    {
						        newResType = "APHARD";
						        if (getBoolean("hardbackorder"))
						            newResType = "HARD";
						    }
							// A back-order result leaves the reservation unchanged; other types
							// are written as the external default value of restype.
							if (!newResType.equalsIgnoreCase("BACKORDER"))
								matchedIR.setValue("restype",getTranslator().toExternalDefaultValue("restype",newResType,matchedIR) , 3L);
						}						
					}
				}
			}
		}
	}
}
