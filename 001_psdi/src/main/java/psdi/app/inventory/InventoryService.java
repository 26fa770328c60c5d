package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.jws.WebMethod;

import psdi.app.inventory.virtual.SplitUseLineSet;
import psdi.app.inventory.virtual.TransferCurItem;
import psdi.app.location.LocationRemote;
import psdi.app.mr.MRRemote;
import psdi.app.site.SiteServiceRemote;
import psdi.iface.webservices.action.GET;
import psdi.iface.webservices.action.SigOption;
import psdi.iface.webservices.action.WSMbo;
import psdi.iface.webservices.action.WSMboKey;
import psdi.iface.webservices.action.WSMboSet;
import psdi.iface.webservices.action.WSMboSetQbe;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.AppServiceRemote;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.Resolver;

public class InventoryService extends AppService implements InventoryServiceRemote {

	public InventoryService() throws RemoteException {
	}

	public InventoryService(MXServer mxserver) throws java.rmi.RemoteException {
		super(mxserver);

	}

	public void init() {
		super.init();
		try {
			// A failure to start the listener is logged as fatal but not rethrown, so the service
			// still finishes init.
			MatUseTransListener.init();
		} catch (Throwable throwable) {
			MXException mxe = new MXSystemException("system",
					"ServiceInitFailed", throwable);
			getServiceLogger().fatal(mxe);
		}

	}

	/**
	 * close the service
	 */
	public void destroy() {
		// The listener is stopped before the superclass destroy runs.
		MatUseTransListener.destroy();
		super.destroy();
	}
	/**
	 * Sets adjustmenttype based on the integer passed in. The integer will be
	 * one of the integers described in the ADJUSTMENTTYPE field of the
	 * INVADJUST object.
	 * 
	 * @param type
	 *            adjustment type
	 * @param invAdjust
	 *            the remote object of type INVADJUST
	 * @exception MXException
	 * @exception java.rmi.RemoteException
	 */
	public void setAdjustmentType(int type, MboRemote invAdjust)
			throws MXException, java.rmi.RemoteException {
		Translate translate = MXServer.getMXServer().getMaximoDD()
				.getTranslator();
		// Types 1 to 5 map to CURBALADJ, RECBALADJ, PCOUNTADJ, STDCSTADJ and AVGCSTADJ. Any other
		// value leaves ADJUSTMENTTYPE unchanged.
		switch (type) {
		case 1:
			 invAdjust.setValue("ADJUSTMENTTYPE", translate.toExternalDefaultValue("ITTYPE", "CURBALADJ", invAdjust));
			 break;

		case 2:
			 invAdjust.setValue("ADJUSTMENTTYPE", translate.toExternalDefaultValue("ITTYPE", "RECBALADJ", invAdjust));
			 break;

		case 3:
			 invAdjust.setValue("ADJUSTMENTTYPE", translate.toExternalDefaultValue("ITTYPE", "PCOUNTADJ", invAdjust));
			 break;

		case 4:
			 invAdjust.setValue("ADJUSTMENTTYPE", translate.toExternalDefaultValue("ITTYPE", "STDCSTADJ", invAdjust));
			 break;

		case 5:
			 invAdjust.setValue("ADJUSTMENTTYPE", translate.toExternalDefaultValue("ITTYPE", "AVGCSTADJ", invAdjust));
			 break;

		default:
			break;
		}
	}
	/**
	 * Returns all the items available in the requested store.
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param storeloc
	 *            store location for which the items are to be returned
	 * @return OOTB bean of type PSDIMboSetRemote
	 * @exception MXException
	 * @exception java.rmi.RemoteException
	 */
	public MboSetRemote getItemsInStore(UserInfo userInfo, String storeloc)
			throws MXException, RemoteException {
		MboSetRemote rtn;
		rtn = getMboSet("ITEM", userInfo);
		SqlFormat sqf;
		// Items are matched by item number against inventory at the location, with no itemsetid or
		// site filter.
		sqf = new SqlFormat(userInfo,
				"itemnum in (select itemnum from inventory where location = :1)");
		sqf.setObject(1, "INVENTORY", "Location", storeloc);
		rtn.setWhere(sqf.format());
		rtn.reset();
		return rtn;
	}
	/**
	 * Returns a remote reference to a newly created object of type MATUSETRANS
	 * based on the location where the material is issued to, the itemnum found
	 * at the location, and the ID of the organization that controls the
	 * location.
	 * 
	 * If the item is not stocked in the store then it creates an object of type
	 * MATUSETRANS for the item if it is a non-stock item.
	 * <p>
	 * <li>location is a required input</li>
	 * <li>if item is not stored at the location an error is thrown</li>
	 * <li>if item is not stored at the location and the location is blank then
	 * an object of type MATUSETRANS is created</li>
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param itemnum
	 *            item supplied by MPA Tags code and used to look up object
	 * @param tostoreloc
	 *            store where the item is to be issued.
	 * @param siteid
	 *            ID of the organization controlling the location
	 * @param ownersysid
	 *            external reference ID for the transaction
	 * @return a remote reference to a newly created object of type MATUSETRANS
	 * @exception MXException
	 * @exception java.rmi.RemoteException
	 */
	public MboRemote createIssue(UserInfo userinfo, MboSetRemote mboset,
			String itemnum, String tostoreloc, String siteid, String ownersysid)
			throws MXException, RemoteException {

		String itemsetid = getItemSetIdFromSite(userinfo, siteid);

		Inventory invMbo = null;
		// When no store location is given, a failed lookup is not an error. The request falls
		// through to the non-stock path. With a store location given, the failure is rethrown.
		try {
			invMbo = this.getInventory(userinfo, itemnum, itemsetid,
					tostoreloc, siteid);
		} catch (Exception e) {
			if (tostoreloc == null || tostoreloc.equals("")) {
				invMbo = null;
			} else
				throw e;
		}

		if (invMbo != null) {
			return invMbo.createIssue(mboset, ownersysid);
		} else {
			// invMbo is null here only when the store location was null or empty and the lookup
			// failed.
			return createIssueForNonStock(userinfo, mboset, itemnum, itemsetid,
					tostoreloc, siteid, ownersysid);
		}
	}

	/**
	 * Returns a remote reference to a newly created object of type MATUSETRANS
	 * <p>
	 * <li>location is a required input</li>
	 * <li>if item is not stored at the location an error is thrown</li>
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param ritemnum
	 *            the item to be used
	 * @param rlocation
	 *            the location where the item is being used
	 * @param rsiteid
	 *            organization controlling the location
	 * @param rbin
	 *            the reference of the particular bin in location for this
	 *            material use
	 * @param rlot
	 *            the reference of the particular lot being used
	 * @param rasset
	 *            the rotating asset being issued (if any)
	 * @param rquantity
	 *            the quantity to be issued
	 * @exception MXException
	 * @exception java.rmi.RemoteException
	 */
	public MboRemote createIssue(UserInfo userinfo, String ritemnum,
			String rlocation, String rsiteid, String rbin, String rlot,
			String rasset, double rquantity) throws RemoteException,
			MXException {

		String itemsetid = getItemSetIdFromSite(userinfo, rsiteid);
		// This throws when the item is not stocked at the location. Unlike the other overload,
		// there is no non-stock fallback here.
		Inventory invMbo = this.getInventory(userinfo, ritemnum, itemsetid,
				rlocation, rsiteid);

		MboRemote matuse = invMbo.createIssue();
		matuse.setValue("binnum", rbin, MboConstants.NOACCESSCHECK);
		matuse.setValue("lotnum", rlot, MboConstants.NOACCESSCHECK);

		// The quantity is stored as negative and QTYREQUESTED as positive, whatever sign the
		// caller passes. For example, both 3 and -3 give quantity -3 and QTYREQUESTED 3.
		matuse.setValue("quantity", Math.abs(rquantity) * -1D, MboConstants.NOACCESSCHECK);
		matuse.setValue("QTYREQUESTED", Math.abs(rquantity), 11L);
		matuse.setValue("ROTASSETNUM", rasset, MboConstants.NOACCESSCHECK);
		return matuse;
	}

	/**
	 * Retrieves the Item set id for a valid site.
	 * 
	 * @param userinfo
	 *            represents the user who is logged in.
	 * @param siteid
	 *            ID of a valid site.
	 * @return the itemsetid of the site's organization, or null if not found
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public String getItemSetIdFromSite(UserInfo userinfo, String siteid)
			throws MXException, java.rmi.RemoteException {

		MboSetRemote siteSet = getMboSet("SITE", userinfo);

		SqlFormat sqf = new SqlFormat(userinfo, "siteid = :1");
		sqf.setObject(1, "SITE", "SITEID", siteid);

		siteSet.setWhere(sqf.format());
		siteSet.reset();

		// now we have access to the site mbo,
		// from it we have access to the organization mbo set

		MboRemote site = siteSet.getMbo(0);
		// null is returned when the site or its organization is not found. Callers then pass a
		// null itemsetid into their queries.
		if (site != null) {
			MboRemote organization = site.getMboSet("ORGANIZATION").getMbo(0);
			if (organization != null)
				return organization.getString("itemsetid");
		}
		return null;

	}
	/**
	 * Creates an object of type MISCRECEIPT for the item being received and
	 * stored at a given location.
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param existingReceiptSet
	 *            MISCRECEIPT set for item to receipt
	 * @param itemnum
	 *            the item receipted
	 * @param toStoreLoc
	 *            the location where the receipt is to occur
	 * @param siteid
	 *            ID of the organization controlling the location
	 * @param ownersysid
	 *            external reference ID for the transaction
	 * @return the object of type MISCRECEIPT created
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public MboRemote createMiscReceipt(UserInfo userinfo,
			MboSetRemote existingReceiptSet, String itemnum, String toStoreLoc,
			String siteid, String ownersysid) throws MXException,
			RemoteException {

		String itemsetid = getItemSetIdFromSite(userinfo, siteid);
		Inventory invMbo = getInventory(userinfo, itemnum, itemsetid,
				toStoreLoc, siteid);

		MboRemote receipt = invMbo.createMiscReceipt(existingReceiptSet,
				ownersysid);
		receipt.setValue("issuetype", MXServer.getMXServer().getMaximoDD()
				.getTranslator().toExternalDefaultValue("ISSUETYP",
						"MISCLRECEIPT", receipt), MboConstants.NOACCESSCHECK);
		receipt.setValue("itemnum", itemnum, MboConstants.NOACCESSCHECK);
		receipt.setValue("itemsetid", itemsetid, MboConstants.NOACCESSCHECK);
		receipt.setValue("tostoreloc", toStoreLoc, MboConstants.NOACCESSCHECK);
		receipt.setValue("ownersysid", ownersysid, MboConstants.NOACCESSCHECK);
		return receipt;
	}
	/**
	 * This method retrieves the current balance of the item that is in its
	 * current unadjusted state
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param itemnum
	 *            the item being checked (this is the primary MboKey of the
	 *            ITEM object)
	 * @param itemsetid
	 *            itemsetid is the primary MboKey for the ITEMSET object
	 * @param location
	 *            the location where the item exists
	 * @param binnum
	 *            binnum the reference of a particular bin in location (MBO key
	 *            of BIN object)
	 * @param lotnum
	 *            lotnum the reference of a particular lot in location (MBO key
	 *            of LOT object)
	 * @return curbal
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public double getCurrentBalance(UserInfo userinfo, String itemnum,
			String itemsetid, String location, String binnum, String lotnum)
			throws MXException, RemoteException {

		// if itemnum or itemsetid or location is not supplied, we throw an
		// exception
		// because the parameters(primary mbokeys) are required for getting an
		// inventory mbo
		if ( (itemnum == null || itemnum.equals(""))
				|| (itemsetid == null || itemsetid.equals(""))
				|| (location == null || location.equals("")))
			throw new MXApplicationException("inventory",
					"invbalNotInInventory");

		SqlFormat sqf = new SqlFormat(userinfo,
				"itemnum = :1 and location = :2 and itemsetid = :3");
		sqf.setObject(1, "Inventory", "itemnum", itemnum);
		sqf.setObject(2, "Inventory", "location", location);
		sqf.setObject(3, "Inventory", "itemsetid", itemsetid);

		MboSetRemote invSet = getMboSet("Inventory", userinfo);
		invSet.setWhere(sqf.format());
		invSet.reset();

		// Now retrieve the Inventory Mbo
		Inventory invMbo;
		invMbo = (Inventory) invSet.getMbo(0);
		if (invMbo == null)
			throw new MXApplicationException("inventory",
					"invbalNotInInventory");
		// The siteid is not part of this query, so the first matching record from any site is
		// used.
		return invMbo.getCurrentBalance(binnum, lotnum);

	}

	private Inventory getInventory(UserInfo userinfo, String itemnum,
			String itemsetid, String location, String siteid)
			throws MXException, RemoteException {

		SqlFormat sqf = new SqlFormat(userinfo,
			"itemnum = :1 and location = :2 and itemsetid = :3 and siteid=:4");
		sqf.setObject(1, "Inventory", "itemnum", itemnum);
		sqf.setObject(2, "Inventory", "location", location);
		sqf.setObject(3, "Inventory", "itemsetid", itemsetid);
		sqf.setObject(4, "Inventory", "siteid", siteid);

		MboSetRemote invSet = getMboSet("Inventory", userinfo);
		invSet.setWhere(sqf.format());
		
		// Now retrieve the Inventory Mbo
		Inventory invMbo;
		// isEmpty is checked before reset, and a missing record throws rather than returning null.
		// Callers can therefore use the result without a null check.
		if (invSet != null && !invSet.isEmpty()) {
			invSet.reset();
			invMbo = (Inventory) invSet.getMbo(0);
		} else {
			throw new MXApplicationException("inventory",
					"invbalNotInInventory");
		}
		return invMbo;
	}
	/**
	 * This method returns all the balances of the item available in a given
	 * location
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param itemnum
	 *            the item being checked (this is the primary MboKey of the
	 *            ITEM object)
	 * @param itemsetid
	 *            itemsetid is the primary MboKey for the ITEMSET object
	 * @param location
	 *            the location where the item exists
	 * @param siteid
	 *            the site of the location
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 * @returns PSDIMboSetRemoteOotB
	 */
	public MboSetRemote getBalances(UserInfo userinfo, String itemnum,
			String itemsetid, String location, String siteid)
			throws MXException, RemoteException {
		// first get the Inventory Mbo
		Inventory invMbo = getInventory(userinfo, itemnum, itemsetid, location,siteid);

		// then use the InventoryMbo's INVBALANCES mbo set to do
		// the list of valid balances
		return invMbo.getMboSet("INVBALANCES");
	}

	// The records of the last getBalancesForInventorySet call of each thread that could not be
	// counted, which getUnauthInvSet hands back to the caller on that thread.
	private ThreadLocal<Vector<Object>> unauthInvSets = ThreadLocal.withInitial(Vector::new);

	/**
	 * This method returns all the balances of the item available in a set of Inventory objects
	 * @param inventorySet
	 * @return the INVBALANCES set
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */

	public MboSetRemote getBalancesForInventorySet(MboSetRemote inventorySet)
			throws MXException, RemoteException {
		MboRemote inventory = null;
		// Each call keeps its failures in a list of its own, which getUnauthInvSet returns to the
		// caller's thread until its next call.
		Vector<Object> unauthInvSet = new Vector<Object>();
		unauthInvSets.set(unauthInvSet);
		String skippedLocation = "";
		((MboSet) inventorySet).clearWarnings();
		// loop through the InventorySet and get all the selected items.
		StringBuffer sqlWhere = new StringBuffer("");
		Vector v = inventorySet.getSelection();
		// With a selection, the balances come from an OR of one clause per allowed selected row.
		// Without one, a single clause covers every row in the set, limited to the sites that
		// passed the sigoption check.
		boolean setIsSelected = !v.isEmpty();
		UserInfo userInfo = inventorySet.getUserInfo();
		SqlFormat sqf = null;
		String invalidStatus = null;

		if (setIsSelected) { // set is selected
			int size = v.size();
			for (int i = 0; i < size; i++) {
				inventory = (MboRemote) v.elementAt(i);
				if (inventory != null) {
					try {
						// The PHYSCNTADJ sigoption is checked first. A failure on any row goes to
						// the catch block, where the row is recorded in unauthInvSet and skipped
						// rather than ending the loop.
						inventory.sigOptionAccessAuthorized("PHYSCNTADJ");

						MboRemote item = inventory.getMboSet("ITEM").getMbo(0);
						inventory.setValue("PHYSCNTDATE", MXServer
								.getMXServer().getDate(), 11L);
						// Rotating items never add a clause. Only non-rotating items whose status
						// is outside the external list for OBSOLETE, PENDING and PLANNING are
						// counted.
						if (item != null && !item.getBoolean("rotating")) {

							// The external status list is built once, from the first item that
							// reaches this point, and reused for the remaining rows.
							if (invalidStatus == null) {
								String[] internalValue = { "OBSOLETE",
										"PENDING", "PLANNING" };
								invalidStatus = ((Mbo) inventory)
										.getTranslator().toExternalList(
												"ITEMSTATUS", internalValue,
												item);
							}

							String status = inventory.getString("status");

							if (invalidStatus != null
									&& !invalidStatus.equals("")) {
								// indexOf does a substring search over the external list string,
								// not a whole-value match.
								int found = invalidStatus.indexOf(status);
								if (found != -1) {
									// status found in list( meaning illegal)
									// don't want this item -- continue loop to
									// next inventory record.
									continue;
								} // if status was found
							} // if the invalid status value string was
								// retrieved
							
							sqf = new SqlFormat(userInfo,
									" (itemnum=:1 and location =:2 and itemsetid =:3 and siteid = :4 and stagingbin=:NO) "
									);
							sqf.setObject(1, "INVBALANCES", "itemnum",
									inventory.getString("itemnum"));
							sqf.setObject(2, "INVBALANCES", "location",
									inventory.getString("location"));
							sqf.setObject(3, "INVBALANCES", "itemsetid",
									inventory.getString("itemsetid"));
							sqf.setObject(4, "INVBALANCES", "siteid",
									inventory.getString("siteid"));
							
							// The clauses are joined with " or ". If no selected row qualifies,
							// sqlWhere stays empty and the balance set gets an empty where clause.
							if (!sqlWhere.toString().equals("")) {
								sqlWhere.append(" or ");
							}
							// build the sqlformat statement selectively filter
							// out the mboset
							sqlWhere.append(sqf.format());
							sqf = null;
						} // if item was found
					} catch (Throwable thrownObject) {
						// if the user doesn't have authority for a particular
						// record
						// an exception is thrown. Add this to the list of
						// Throwables
						// for the InventorySet bean
						skippedLocation = inventory.getString("itemnum") + "/"
								+ inventory.getString("location") + "/"
								+ inventory.getString("siteid");
						Object[] params = { skippedLocation.toString() };
						unauthInvSet
								.add(new MXApplicationException("inventory",
										"CouldNotPhyCnt", params, thrownObject));
					}
				} // inventory not null
			} // loop thru selected inventory rows
		} // if setIsSelected
		else { // set is not selected - retrieve all from left site
			int i = 0;
			inventory = inventorySet.getMbo(0);

			unauthInvSet.clear();
			// loop through all inventory records to do a sec check
			// on physical count permission and to get the siteidset.
			//
			ArrayList<String> authInvSet = new ArrayList<String>();
			// Every row in the set is visited. The loop ends only when getMbo returns null, and i
			// advances even for rows that failed the sigoption check.
			while ((inventory = inventorySet.getMbo(i)) != null) {
				if (inventory != null) {

					try {
						inventory.sigOptionAccessAuthorized("PHYSCNTADJ");
						// Each authorized site is kept once, so the IN list below has no duplicate
						// siteids.
						if (!authInvSet.contains(inventory.getString("siteid")))
							authInvSet.add(inventory.getString("siteid"));
					} catch (Throwable thrownObject) {
						// if the user doesn't have authority for a particular
						// record
						// an exception is thrown. Add this to the list of
						// Throwables
						// for the InventorySet bean
						skippedLocation = inventory.getString("itemnum") + "/"
								+ inventory.getString("location") + "/"
								+ inventory.getString("siteid");
						Object[] params = { skippedLocation.toString() };
						unauthInvSet
								.add(new MXApplicationException("inventory",
										"CouldNotPhyCnt", params, thrownObject));
					}

					// PHYSCNTDATE is set on every row, including rows that failed the
					// authorization check.
					inventory.setValue("PHYSCNTDATE", MXServer.getMXServer()
							.getDate(), 11L);
					i++;
				}
			}

			String invBalSql=" itemnum in (select itemnum from item where invbalances.itemnum=item.itemnum and invbalances.itemsetid=item.itemsetid and rotating=0 )";
			sqlWhere.append(invBalSql);

			// build a string of siteids to add to the where clause.
			i = 0;
			StringBuilder siteStr = new StringBuilder();
			String strQuote = "'";
			for (; i < authInvSet.size(); i++) {
				if (i > 0)
					siteStr.append(", ");
				siteStr.append(strQuote);
				siteStr.append(authInvSet.get(i));
				siteStr.append(strQuote);
			}

			// With no authorized site, "1=2" is appended so the balance set returns no rows rather
			// than rows from every site.
			if(siteStr.length() > 0)
			{
				sqlWhere.append(" and siteid in (" + siteStr + ")");
			}
			else
			{
				// no authorized sites
				sqlWhere.append(" and 1=2");
			}
			// get the where clause of the Inventory mbo set
			// this is built if the user has filtered the list of records
			// from Inventory set, if not,the complete set will be
			// built.
			String completeWhere = inventorySet.getCompleteWhere();

			if (completeWhere != null && !completeWhere.equals("")) {
				
				// The user's own filter on the inventory set is applied through a subquery,
				// together with the staging bin and invalid status exclusions used in the selected
				// path.
				sqlWhere.append("  and  itemnum in (select itemnum from inventory where invbalances.itemnum=inventory.itemnum and invbalances.itemsetid=inventory.itemsetid and invbalances.location=inventory.location and invbalances.siteid=inventory.siteid and stagingbin=:NO and ");
				sqlWhere
						.append("  status not in ( select value from synonymdomain where domainid = 'ITEMSTATUS' and maxvalue in ('OBSOLETE','PENDING','PLANNING') ) and ");
				sqlWhere.append(completeWhere);
				sqlWhere.append(" ) ");
			}

		}// else the set was not selected.

		MboSetRemote invBalances = getMboSet("INVBALANCES", userInfo);

		sqf = new SqlFormat(userInfo, sqlWhere.toString());
		// Only the where clause is set here. The set is not reset and is handed to the inventory
		// set as its balances set.
		invBalances.setWhere(sqf.format());

		// set the InvbalancesSet to the InventorySet Bean.
		((InventorySetRemote) inventorySet).setInvbalancesSet(invBalances);

		return invBalances;

	}

	public Vector getUnauthInvSet() {
		return unauthInvSets.get();
	}

	/**
	 * This method throws an exception if an item is not allowed to go negative
	 * as specified in the SYSTEM record for the orgiganization of the default
	 * site of the owner system.
	 * 
	 * There can be 2 possibilities - the allowable value are NEGATIVECURBAL -
	 * if the current balance can go negative - NEGATIVEAVAIL - if the available
	 * balance can go negative
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param toBeIssued
	 *            this is the amount of Material being tried to Issue
	 * @param itemnum
	 *            the item being checked (this is the primary MboKey of the
	 *            ITEM object)
	 * @param itemsetid
	 *            itemsetid is the primary MboKey for the ITEMSET object
	 * @param location
	 *            the location where the item exists
	 */
	public void canGoNegative(UserInfo userinfo, double toBeIssued,
			String itemnum, String itemsetid, String location)
			throws MXException, RemoteException {
		// The site comes from the insert site in the user's profile, so the inventory lookup uses
		// that site rather than one given by the caller.
		ProfileRemote profile = getProfile(userinfo);
		String siteid = profile.getInsertSite();
		canGoNegative(userinfo, toBeIssued, itemnum, itemsetid, location, siteid);
	}
	/**
	 * This method throws an exception if an item is not allowed to go negative
	 * as specified in the SYSTEM record for the orgiganization of the default
	 * site of the owner system.
	 * 
	 * There can be 2 possibilities - the allowable value are NEGATIVECURBAL -
	 * if the current balance can go negative - NEGATIVEAVAIL - if the available
	 * balance can go negative
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param toBeIssued
	 *            this is the amount of Material being tried to Issue
	 * @param itemnum
	 *            the item being checked (this is the primary MboKey of the
	 *            ITEM object)
	 * @param itemsetid
	 *            itemsetid is the primary MboKey for the ITEMSET object
	 * @param location
	 *            the location where the item exists
	 * @param siteid
	 *            the site of the location
	 */
	public void canGoNegative(UserInfo userinfo, double toBeIssued,
			String itemnum, String itemsetid, String location, String siteid)
			throws MXException, RemoteException {
		// first get the Inventory Mbo
		Inventory invMbo = getInventory(userinfo, itemnum, itemsetid, location,siteid);

		// The available balance of the inventory record is used as both the total available figure
		// and the deciding value. No bin or lot curbal is involved in this path.
		double totalAvailable = invMbo.getDouble("avblBalance");

		canGoNegative(userinfo, toBeIssued, totalAvailable, invMbo);
	}
	
	// the method takes the exact available balance (total available in all bin-lot combination)
	// of the item and determines if the item can go negative or not
	public void canGoNegative(UserInfo userinfo, double toBeIssued,
			double totalAvailable, MboRemote sourceMbo) throws MXException,
	RemoteException {
		// get the available balance and current balance from the inventory Mbo

		String negAvailable = getMaxVar().getString("NEGATIVEAVAIL",
				sourceMbo.getString("orgid"));

		// if the available balance can never go negative

		if ((toBeIssued > totalAvailable) && negAvailable.equals("DISALLOW")) {
			throw new MXApplicationException("inventory",
			"negativeAvailisNotAllowed");
		}
	}

	// checks the current balance of the given bin/lot and the available
	// balance of the inventory record against the quantity to be issued
	public void canGoNegative(UserInfo userinfo, double toBeIssued,
			String itemnum, String itemsetid, String location, String binnum,
			String lotnum, String siteid) throws MXException, RemoteException {
		// getInventory throws when there is no inventory record. The bin/lot balance record must
		// also exist, because its curbal is read directly.
		Inventory invMbo = getInventory(userinfo, itemnum, itemsetid, location, siteid);
		InvBalances invBal = invMbo.getInvBalanceRecord(binnum, lotnum);
		canGoNegative(userinfo, toBeIssued, invBal.getDouble("curbal"),
				invMbo.getDouble("avblBalance"), invMbo);
	}

	
	/*
	 * This method performs a check for negative curbal and availbal Checks
	 * negative balance implementation if curbal is less than toBeIssued
	 * qty, negative auth is not allowed and available balance is allowed, 
	 * then throw exception for NegativeCurbal. The logic for the scenario 
	 * where negative auth allowed - CURBAL and disallowed - AVAILBAL is 
	 * mutually exclusive as we first check for NegativeCurbal. 
	 * Also if same storeroom transfer, negative not allowed only if 
	 * negBalNotAllowed for the storeroom. But there is an exception when 
	 * the toBeIssue qty is less than curbal but greater than totalAvailable from all storerooms, self transfer is allowed
	 * 
	 * @param userinfo
	 * @param toBeIssued - quantity outgoing for material transaction
	 * @param curbal - quantity available at storeroom of the mbo
	 * @param totalAvailable - totalAvailableBal from all storerooms
	 * @param sourceMbo - MboRemote of mbo being checked.
	 * throws MXException
	 * throws RemoteException
	 */

	public void canGoNegative(UserInfo userinfo, double toBeIssued,
			double curbal, double totalAvailable, MboRemote sourceMbo)
	throws MXException, RemoteException {

		// The 0.0000001 tolerance lets a quantity that differs from the balance only by floating
		// point rounding pass without a lookup. For example, an issue of 5.00000001 against a
		// curbal and available balance of 5 returns here.
		if ( ((curbal >= (toBeIssued-0.0000001)) &&//add a small tolerance
				(totalAvailable >= (toBeIssued-0.0000001)))) {
			// nothing to check, proceed further without throwing error.
			return;
		}

		String negCurbal = getMaxVar().getString("NEGATIVECURBAL",
				sourceMbo.getString("orgid"));
		String negAvailable = getMaxVar().getString("NEGATIVEAVAIL",
				sourceMbo.getString("orgid"));

		// This check runs only after the quick return above, so both MAXVARS are read only when
		// the issue is larger than one of the balances.
		if (negCurbal.equals("ALLOW") && negAvailable.equals("ALLOW")) {
			// nothing to check, proceed further without throwing error.
			return;
		}
		// InvBalance curbal check
		if (toBeIssued > curbal) {
			// ensure curbal negligibility
			if (negCurbal.equals("DISALLOW")) {
				// The first exception is thrown and caught at once so that its message text can be
				// looked up in the user's language. The user then gets a "reorder"/"warning" error
				// that carries the item number and that message instead of the bare key.
				try{
				throw new MXApplicationException("inventory",
						"negativeBalisNotAllowed");
				}catch(MXException mxe){
					if (mxe.getErrorKey().equalsIgnoreCase("negativeBalisNotAllowed")) {
						String msg = MXServer.getMXServer().getMessage(
								"inventory", "negativeBalisNotAllowed",userinfo.getLangCode()
						);
						String item = sourceMbo.getString("ITEMNUM");
						Object[] params = {
								item,
								" "+msg
						};
						// for the specific edit message
						throw new MXApplicationException("reorder","warning",params);
					}
				}
			} else if (negAvailable.equals("DISALLOW")) {
				// ensure available bal negligibility
				throw new MXApplicationException("inventory",
						"negativeAvailisNotAllowed");
			}

		}
		//if the material transaction is of same storeroom transfer type then no need to check for avail bal
		boolean isSameStoreroomTransfer=isSameStoreroomTransfer(sourceMbo);
		if (!isSameStoreroomTransfer &&  (toBeIssued > totalAvailable)
				&& negAvailable.equals("DISALLOW")) {
			// for totalAvailable negligibility check
			throw new MXApplicationException("inventory",
					"negativeAvailisNotAllowed");
		}
	}
	
	/*
	 * this method is using by canGoNegative methods to check the same storeroom transfer scenario 
	 * for a given mbo. Same storeroom transfer is handled both for MatRecTrans & TransferCurItem 
	 * @param sourceMbo
	 * @return true is the source mbo is of type same storeroom transfer. otherwise false.
	 * @throws MXException
	 * @throws RemoteException
	 */
	public boolean isSameStoreroomTransfer(MboRemote sourceMbo) throws MXException,RemoteException{
		if(sourceMbo!=null){
			// A MatRecTrans counts only when it is a transfer and both the storeroom and the site
			// match. The comparison ignores case.
			if (sourceMbo.isBasedOn("MatRecTrans")
					&& ((MatRecTrans) sourceMbo).isTransfer()) {
				if (sourceMbo.getString("fromstoreloc").equalsIgnoreCase(sourceMbo.getString("tostoreloc")) && sourceMbo.getString("fromsiteid").equalsIgnoreCase(sourceMbo.getString("siteid")) ) {
					return true;
				}
			} else if (sourceMbo.isBasedOn("TransferCurItem")) {
					// For TransferCurItem the from site is held in siteid and the target site in
					// tositeid. For MatRecTrans the from site is fromsiteid and the target is
					// siteid.
					if (sourceMbo.getString("fromstoreloc").equalsIgnoreCase(
							sourceMbo.getString("tostoreloc")) && sourceMbo.getString("siteid").equalsIgnoreCase(
									sourceMbo.getString("tositeid"))) {
						return true;
					}
			}
		}
		return false;
	}

	// the method takes the exact available balances (total available in all bin-lot combination)
	// , cost type of the item and determines if the item can go negative or not
	public void canGoNegative(UserInfo userinfo, double toBeIssued,
			double curbal, double totalAvailable, MboRemote sourceMbo,String costType)
	throws MXException, RemoteException {

		// Unlike the overload without a cost type, this comparison has no rounding tolerance. An
		// issue of 5.0000001 against a balance of 5 is checked against the MAXVARS.
		if ((toBeIssued <= curbal) && (toBeIssued <= totalAvailable)) {
			// nothing to check, proceed further without throwing error.
			return;
		}

		String negCurbal = getMaxVar().getString("NEGATIVECURBAL",
				sourceMbo.getString("orgid"));
		String negAvailable = getMaxVar().getString("NEGATIVEAVAIL",
				sourceMbo.getString("orgid"));
		
		Translate translate = MXServer.getMXServer().getMaximoDD()
		.getTranslator();
		String internalCostType=translate.toInternalString("COSTTYPE", costType);
		
		// LIFO and FIFO cost types force NEGATIVECURBAL to DISALLOW whatever the organization
		// setting is, and they skip the early return for ALLOW/ALLOW. Their curbal can therefore
		// never go negative.
		if (internalCostType.equals("LIFO") || internalCostType.equals("FIFO")) {
			// LIFO/FIFO items can never go below their current balance
			negCurbal="DISALLOW";
		}
		else if (negCurbal.equals("ALLOW") && negAvailable.equals("ALLOW")) {
			// nothing to check, proceed further without throwing error.
			return;
		}
		// InvBalance curbal check
		if (toBeIssued > curbal) {
			// ensure curbal negligibility
			if (negCurbal.equals("DISALLOW")) {
				throw new MXApplicationException("inventory",
						"negativeBalisNotAllowed");
			} else if (negAvailable.equals("DISALLOW")) {
				// ensure available bal negligibility
				throw new MXApplicationException("inventory",
						"negativeAvailisNotAllowed");
			}

		}

		if ((toBeIssued > totalAvailable) && negAvailable.equals("DISALLOW")) {
			// for totalAvailable negligibility check
			throw new MXApplicationException("inventory",
					"negativeAvailisNotAllowed");
		}
	}


	/**
	 * Returns inventory records by site and location that are past the physical
	 * count date.
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param location
	 *            the location whose balances are checked
	 * @return Physical count set
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public MboSetRemote findItemsForPhysCount(UserInfo userinfo,
			String location) throws MXException, RemoteException {

		Date systemDate = getMXServer().getDate();

		// The query keeps balances whose count date minus today is at most minus the ccf of the
		// inventory record. In other words, the last count is at least ccf days old. For example,
		// with ccf 30, a count 31 days ago is returned and one 10 days ago is not.
		SqlFormat sqf = new SqlFormat(
				userinfo,
				"location = :1 and PHYSCNTDATE - :2 <= (select (inventory.ccf) * -1 from inventory,item where inventory.itemnum=invbalances.itemnum and inventory.location=invbalances.location and inventory.itemnum=item.itemnum and item.rotating != :yes)");

		sqf.setObject(1, "INVBALANCES", "location", location);
		sqf.setObject(2, "INVBALANCES", "physcntdate", MXFormat
				.dateToString(systemDate));
		MboSetRemote invSet = getMboSet("INVBALANCES", userinfo);
		invSet.setWhere(sqf.format());
		invSet.reset();
		return invSet;

	}
	/**
	 * Returns all bins in a particular location
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param location
	 *            the location for which the bins are to be returned
	 * @param binnum
	 *            the reference of a particular bin for which this method is
	 *            being called
	 * @return MxBaseMboSet
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public MboSetRemote getBins(UserInfo userinfo, String location,
			String binnum) throws MXException, RemoteException {
		// quotes in the bin pattern are doubled so it stays a literal
		SqlFormat sqf = new SqlFormat(userinfo, "location = :1 and binnum like '"
				+ String.valueOf(binnum).replace("'", "''") + "%'" + " and itemnum=(select itemnum from item where item.itemnum=invbalances.itemnum and item.rotating != :yes)");
		sqf.setObject(1, "INVBALANCES", "location", location);
		MboSetRemote invSet = getMboSet("INVBALANCES", userinfo);
		invSet.setWhere(sqf.format());
		invSet.reset();
		return invSet;
	}
	/**
	 * Returns all the lots that exist for a given location
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param itemnum
	 *            the item being checked (this is the primary MboKey of the
	 *            ITEM object)
	 * @param itemsetid
	 *            itemsetid is the primary MboKey for the ITEMSET object
	 * @param location
	 *            the location for which the bins are to be returned
	 * @param binnum
	 *            the reference of a particular bin in this location for which
	 *            the lots are being returned
	 * @return the balances of the bin that have a lot number
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public MboSetRemote getLots(UserInfo userinfo, String itemnum,
			String itemsetid, String location, String binnum)
			throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(userinfo,
				"itemnum = :1 and location = :2 and binnum = :3 and itemsetid = :4 and lotnum is not null");
		sqf.setObject(1, "INVBALANCES", "itemnum", itemnum);
		sqf.setObject(2, "INVBALANCES", "location", location);
		sqf.setObject(3, "INVBALANCES", "binnum", binnum);
		sqf.setObject(4, "INVBALANCES", "itemsetid", itemsetid);
		MboSetRemote invSet = getMboSet("INVBALANCES", userinfo);
		invSet.setWhere(sqf.format());
		invSet.reset();
		return invSet;
	}
	/**
	 * Gets item reservations for workorders
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param wonum
	 *            the number of the workorder for which the material is
	 *            reserved
	 * @return the items reserved for the work order
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public MboSetRemote getReservationsForWO(UserInfo userinfo, String wonum)
			throws MXException, RemoteException {
		isWOValid(userinfo, wonum);
		// get all reservations for that work order
		return getReservations(userinfo, "WONUM", wonum);

	}
	/**
	 * Returns the list of reservations for an MR
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param mrnum
	 *            the number of the MR for which the material is reserved
	 * @return reservations for material requisition
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public MboSetRemote getReservationsForMR(UserInfo userinfo, String mrnum)
			throws MXException, RemoteException {
		isMRValid(userinfo, mrnum);
		// get all reservations for that MR
		return getReservations(userinfo, "MRNUM", mrnum);
	}
	/**
	 * Returns the reservations with a reserved quantity whose attribute has
	 * the given value
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param attributeName
	 *            the INVRESERVE attribute to match
	 * @param attributeValue
	 *            the value of the attribute
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 * @return PSDIMboSetRemoteOotB object of type INVRESERVE
	 */
	private MboSetRemote getReservations(UserInfo userinfo,
			String attributeName, String attributeValue) throws MXException,
			RemoteException {

		// attributeName is placed straight into the SQL text. Only the two fixed column names
		// given by the callers in this class are used.
		SqlFormat sqf = new SqlFormat(userinfo, attributeName
				+ " = :1 and RESERVEDQTY > 0");
		sqf.setObject(1, "INVRESERVE", attributeName, attributeValue);
		MboSetRemote invSet = getMboSet("INVRESERVE", userinfo);
		invSet.setWhere(sqf.format());
		invSet.reset();
		return invSet;
	}
	/**
	 * Gets the workorder for the wonum
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param wonum
	 *            the number of the workorder for which the material is
	 *            reserved
	 * @param checkApproved
	 *            whether the work order must also be approved
	 * @return the object of type WORKORDER
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	private MboRemote findWO(UserInfo userinfo, String wonum,
			boolean checkApproved) throws MXException, RemoteException {
		MboSetRemote woSet = getMboSet("WORKORDER", userinfo);
		AppServiceRemote server = (AppServiceRemote) MXServer.getMXServer()
				.lookup("WORKORDER");
		SqlFormat sqf = null;

		if (checkApproved) {
			sqf = new SqlFormat(userinfo, "(wonum = :1 and "
					+ server.getCriteria("APPROVED") + ")");
		} else {
			sqf = new SqlFormat(userinfo, "wonum = :1");
		}

		sqf.setObject(1, "WORKORDER", "wonum", wonum);
		woSet.setWhere(sqf.format());
		woSet.reset();
		return woSet.getMbo(0);
	}
	/**
	 * Validates the existence of an approved work order for the material
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param wonum
	 *            the number of the workorder for which the material is
	 *            reserved
	 * @return work order
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public MboRemote isWOValid(UserInfo userinfo, String wonum)
			throws MXException, RemoteException {
		// The work order is looked up twice. The first lookup tells a missing work order apart
		// from one that exists but fails the APPROVED criteria, so each case gets its own message.
		MboRemote wo = findWO(userinfo, wonum, false);
		if (wo == null) {
			// The first message parameter is left empty and the second holds wonum. isMRValid uses
			// the same layout for mrnum.
			Object[] params = { "", wonum };
			throw new MXApplicationException("workorder", "NotValidWo", params);
		}
		wo = findWO(userinfo, wonum, true);
		if (wo == null) {
			Object[] params = { "", wonum };
			throw new MXApplicationException("workorder", "NotValidApprovedWo",
					params);
		}
		return wo;
	}
	/**
	 * Checks for the existence of an approved material requisition.
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param mrnum
	 *            the MR number for the material requisition for which the
	 *            material is reserved
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public void isMRValid(UserInfo userinfo, String mrnum) throws MXException,
			RemoteException {

		MboSetRemote mrSet = getMboSet("MR", userinfo);

		SqlFormat sqf = new SqlFormat(userinfo, "mrnum = :1");
		sqf.setObject(1, "MR", "mrnum", mrnum);
		mrSet.setWhere(sqf.format());
		mrSet.reset();

		// if the MR does not exist throw exception
		if (mrSet.isEmpty()) {
			Object[] params = { "", mrnum };
			throw new MXApplicationException("mr", "InvalidMRNum", params);
		}
		// check the status
		MRRemote mr = ((MRRemote) mrSet.getMbo(0));
		if (!mr.isAPPR()) {
			Object[] params = { "", mrnum };
			throw new MXApplicationException("mr", "notValidApprovedMR", params);
		}
		return;
	}

	/**
	 * Gets the lines from the material receiving for the purchase order
	 * 
	 * @param ui
	 *            any given user's information.
	 * @param ponum
	 *            the purchase order for which the receipts are to be retrieved
	 * @return MatRecTransnSet
	 * @throws MXException
	 * @throws RemoteException
	 */

	public MboSetRemote getMatReceiptSet(UserInfo ui, String ponum)
			throws MXException, RemoteException {

		MboSetRemote matRecTransSet = getMXServer().getMboSet(
				"MATRECTRANS", ui);

		// Only receipts whose status is in the external list for WAPPR are returned.
		String matRecStatus = MXServer.getMXServer().getMaximoDD()
				.getTranslator().toExternalList("RECEIPTSTATUS", "WAPPR");

		// quotes in the PO number are doubled so it stays a literal
		SqlFormat where = new SqlFormat(ui, " ponum = '" + String.valueOf(ponum).replace("'", "''")
				+ "' and status in (" + matRecStatus + ")");

		matRecTransSet.setWhere(where.format());
		matRecTransSet.reset();

		return matRecTransSet;
	}
	/**
	 * Checks for valid bin and lot number combination for the given location.
	 * This method should be used by any process that requires for inventory
	 * transactions to specify a bin/lot
	 * 
	 * @param inv
	 *            must be supplied since this method gets the InvBalance of the
	 *            Inventory object using the binnum and lotnum parameters
	 * @param binnum
	 *            the reference of the specific bin being checked
	 * @param lotnum
	 *            the reference of the specific lot being checked
	 * @exception MXException
	 * @exception java.rmi.RemoteException
	 * @return nothing
	 */
	public void validateBinLot(Inventory inv, String binnum, String lotnum)
			throws MXException, RemoteException {
		// try to get the balance record of the inventory
		InvBalances invBal;
		invBal = inv.getInvBalanceRecord(binnum, lotnum);
		if (invBal == null) {
			throw new MXApplicationException("inventory", "noBalanceRecord");
		}
		return;
	}
	/**
	 * Checks whether an item/location combination is a valid inventory record.
	 * If the item is not an inventory record, it throws an exception. If the
	 * item is an inventory record, it returns a reference to the type INVENTORY
	 * 
	 * Note: Must supply location, itemnum and itemsetid in order to get this
	 * piece of inventory.
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param item
	 *            The item being checked on inventory
	 * @param location
	 *            the store location for which the invtyuse is being created
	 * @param itemsetid
	 *            itemsetid for the transaction.
	 * @return the new Inventory Mbo
	 * @exception MXException
	 * @exception java.rmi.RemoteException
	 */
	public MboRemote validateInventory(UserInfo userinfo, String item,
			String itemsetid, String location) throws MXException,
			RemoteException {
		MboSetRemote invtySet = getMboSet("INVENTORY", userinfo);
		SqlFormat sqf = new SqlFormat(userinfo,
				"location = :1 and itemnum = :2 and itemsetid = :3");
		sqf.setObject(1, "INVENTORY", "location", location);
		sqf.setObject(2, "INVENTORY", "itemnum", item);
		sqf.setObject(3, "INVENTORY", "itemsetid", itemsetid);
		invtySet.setWhere(sqf.format());
		invtySet.reset();

		if (invtySet.isEmpty()) {
			throw new MXApplicationException("inventory",
					"invbalNotInInventory");
		}

		return invtySet.getMbo(0);
	}
	/**
	 * Returns a Boolean true if the input value is set to COURIER or LABORS
	 * from a pool of locations that exists in the locations table.
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param location
	 *            the location that is being checked
	 * @return true or false depending on whether the location is for Labor or
	 *         Couriers
	 * @throws MXException
	 * @throws java.rmi.RemoteException
	 */
	public boolean isCourierOrLabor(UserInfo userinfo, String location)
			throws MXException, RemoteException {
		MboSetRemote locSet = getMboSet("LOCATIONS", userinfo);
		SqlFormat sqf = new SqlFormat(userinfo, "location = :1");
		sqf.setObject(1, "INVENTORY", "location", location);
		locSet.setWhere(sqf.format());
		locSet.reset();

		if (locSet.isEmpty()) {
			throw new MXApplicationException("locations", "invalidlocation");
		}
		LocationRemote loc = (LocationRemote) locSet.getMbo(0);
		Translate tr = MXServer.getMXServer().getMaximoDD().getTranslator();

		String locType = tr.toInternalString("LOCTYPE", loc.getString("TYPE"));

		if (locType == null) {
			return false;
		} else if (locType.equalsIgnoreCase("COURIER")
				|| locType.equalsIgnoreCase("LABOR")) {
			return true;
		}
		return false;
	}
	/**
	 * Returns the system default lot number for the storeroom.
	 * 
	 * @param mbo
	 *            any remote Mbo that has an itemnum, storeloc and siteid
	 *            attribute, and an owner which is of type Inventory.
	 * @throws MXException
	 * @throws RemoteException
	 */
	public String getDefaultLotNum(MboRemote mbo) throws MXException,
			RemoteException {

		UserInfo userinfo = mbo.getUserInfo();
		// get the invlot mboset
		MboSetRemote invLots = getMboSet("INVLOT", userinfo);

		// Only lots that have not expired and that have a balance with curbal above zero in the
		// same item, location, site and itemsetid are candidates.
		SqlFormat sqf = new SqlFormat(
				userinfo,
				"siteid = :1 and itemnum = :2 and location = :3 and itemsetid = :4 and ( useby is null or useby > :5 ) and exists (select invbalances.lotnum from invbalances WHERE invbalances.itemnum=invlot.itemnum and invbalances.location=invlot.location and invbalances.itemsetid = invlot.itemsetid and invbalances.lotnum=invlot.lotnum and invbalances.siteid=invlot.siteid and invbalances.curbal>0)");
		sqf.setObject(1, "INVLOT", "siteid", mbo.getString("siteid"));
		sqf.setObject(2, "INVLOT", "itemnum", mbo.getString("itemnum"));
		// check whether the mbo is a transfer or not
		if (mbo instanceof TransferCurItem)
			sqf.setObject(3, "INVLOT", "location", mbo
					.getString("fromstoreloc"));
		else
			sqf.setObject(3, "INVLOT", "location", mbo.getString("storeloc"));
		sqf.setObject(4, "INVLOT", "itemsetid", mbo.getString("itemsetid"));
		sqf.setTimestamp(5, MXServer.getMXServer().getDate());

		invLots.setWhere(sqf.format());

		// Sorting on useby makes the lot that expires first the default.
		invLots.setOrderBy("useby");
		invLots.reset();
		String rtn = null;
		// return the lot number of the first entry in the mboset
		if (!invLots.isEmpty()) {

			rtn = invLots.getMbo(0).getString("lotnum");
		}
		// The lot set is closed before returning because only the lot number string leaves this
		// method.
		invLots.close();
		return rtn;
	}

	/**
	 * Returns the conversion factor for two different UOMs for the material
	 * used at a particular location. The conversion may be item specific so it
	 * uses the fromUOM and toUOM parameters.
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param fromUOM
	 *            the measure unit of issue for an item at a given location
	 * @param toUOM
	 *            the measure unit into which the issue units are to be
	 *            translated into
	 * @param itemSetID
	 *            itemsetid for the user's sessionContext
	 * @param itemNum
	 *            the item for which the conversion factor is to be returned
	 * @throws MXException
	 * @throws RemoteException
	 * @return the conversion factor for the two measure units given the link
	 *         between the two for a given item that exists in the system
	 */
	public double getConversionFactor(UserInfo userinfo, String fromUOM,
			String toUOM, String itemSetID, String itemNum)
			throws MXException, RemoteException {

		// the from and to units and the itemsetid are required
		if (fromUOM.equals("") || toUOM.equals("") || itemSetID.equals(""))
			throw new MXApplicationException("inventory",
					"parametesAreRequired");

		// if the units are the same, then no conversion
		if (fromUOM.equals(toUOM)) {
			return 1.0;
		}

		// The lookup order is the item-specific direct factor, then the item-specific inverse,
		// then the itemset-wide direct factor, then the itemset-wide inverse. For example, if only
		// EACH to BOX = 12 exists, asking BOX to EACH returns 1/12.
		boolean noItemNum = false;
		String itemWhere = " and itemnum = :4";
		if (itemNum.equals("")) {
			noItemNum = true;
			itemWhere = " and itemnum is null";
		}
		MboSetRemote conversion = getMboSet("CONVERSION", userinfo);
		SqlFormat sqf = new SqlFormat(
				userinfo,
				"frommeasureunit = :1 and tomeasureunit = :2  and itemsetid = :3 "
						+ itemWhere);
		sqf.setObject(1, "CONVERSION", "frommeasureunit", fromUOM);
		sqf.setObject(2, "CONVERSION", "tomeasureunit", toUOM);
		sqf.setObject(3, "CONVERSION", "itemsetid", itemSetID);
		if (!noItemNum)
			sqf.setObject(4, "CONVERSION", "itemnum", itemNum);
		conversion.setWhere(sqf.format());
		conversion.reset();
		if (!conversion.isEmpty()) {
			return conversion.getMbo(0).getDouble("conversion");
		}

		SqlFormat sqfInverse = new SqlFormat(
				userinfo,
				"frommeasureunit = :1 and tomeasureunit = :2  and itemsetid = :3 "
						+ itemWhere);
		sqfInverse.setObject(1, "CONVERSION", "frommeasureunit", toUOM);
		sqfInverse.setObject(2, "CONVERSION", "tomeasureunit", fromUOM);
		sqfInverse.setObject(3, "CONVERSION", "itemsetid", itemSetID);
		if (!noItemNum)
			sqfInverse.setObject(4, "CONVERSION", "itemnum", itemNum);
		conversion.setWhere(sqfInverse.format());
		conversion.reset();
		if (!conversion.isEmpty()) {
			// An inverse factor of 0 in the data gives Infinity here rather than an error.
			return 1 / conversion.getMbo(0).getDouble("conversion");
		}

		// item specific conversion factor not found, go for itemsetidwide
		// factor
		if (!noItemNum) {
			SqlFormat sqfNoItem = new SqlFormat(
					userinfo,
					"frommeasureunit = :1 and tomeasureunit = :2 and itemsetid = :3 and itemnum is null");
			sqfNoItem.setObject(1, "CONVERSION", "frommeasureunit", fromUOM);
			sqfNoItem.setObject(2, "CONVERSION", "tomeasureunit", toUOM);
			sqfNoItem.setObject(3, "CONVERSION", "itemsetid", itemSetID);
			conversion.setWhere(sqfNoItem.format());
			conversion.reset();
			if (!conversion.isEmpty()) {
				return conversion.getMbo(0).getDouble("conversion");
			}

			SqlFormat sqfInverseNoItem = new SqlFormat(
					userinfo,
					"frommeasureunit = :1 and tomeasureunit = :2 and itemsetid = :3 and itemnum is null");
			sqfInverseNoItem.setObject(1, "CONVERSION", "frommeasureunit",
					toUOM);
			sqfInverseNoItem.setObject(2, "CONVERSION", "tomeasureunit",
					fromUOM);
			sqfInverseNoItem.setObject(3, "CONVERSION", "itemsetid", itemSetID);
			conversion.setWhere(sqfInverseNoItem.format());
			conversion.reset();
			if (!conversion.isEmpty()) {
				return 1 / conversion.getMbo(0).getDouble("conversion");
			}
		}
		// return an error message that no conversion exists.
		Object[] err = { fromUOM, toUOM };
		throw new MXApplicationException("inventory",
				"conversionDoesNotExist", err);
	}

	@WebMethod
	@SigOption("CONVERSION")
	public String getUnitConversionFactor(UserInfo userinfo, String fromUOM,
			String toUOM, String itemSetID, String itemNum) throws MXException,
			RemoteException {
		try {
			return String.valueOf(getConversionFactor(userinfo, fromUOM, toUOM, itemSetID, itemNum));
		}
		catch (MXException mxe) {
			// A missing conversion comes back to the web service caller as an empty string, not an
			// error. Any other error is rethrown with the same group, key and parameters.
			if (mxe.getErrorKey().equalsIgnoreCase("conversionDoesNotExist"))
				return "";
			else {
				throw new MXApplicationException(mxe.getErrorGroup(), mxe.getErrorKey(), mxe.getParameters());
			}
		}
	}

	/**
	 * Returns the conversion factor for two different UOMs for the material
	 * used at a particular location. The conversion may be item specific so it
	 * uses the fromUOM and toUOM parameters.
	 * 
	 * @param userinfo
	 *            represents the user who is logged in
	 * @param fromUOM
	 *            the measure unit of issue for an item at a given location
	 * @param toUOM
	 *            the measure unit into which the issue units are to be
	 *            translated into
	 * @param itemSetID
	 *            itemsetid for the user's sessionContext
	 * @throws MXException
	 * @throws RemoteException
	 * @return the conversion factor for the two measure units given the link
	 *         between the two for a given item that exists in the system
	 */

	public double getConversionFactor(UserInfo userinfo, String fromUOM,
			String toUOM, String itemSetID) throws MXException,
			RemoteException {

		return getConversionFactor(userinfo, fromUOM, toUOM, itemSetID, "");
	}

	/**
	 * Adjusts the current balance of a balance record and the average and
	 * standard cost of the matching condition code.
	 */
	@WebMethod
	@SigOption("CURBALADJ")
	@WSMbo(name = "INVBALANCES")
	public void adjustCurrentBalance(@WSMboKey("INVBALANCES") MboRemote invBalances,
			String newBalance, double stdcost, double avgcost, String conditioncode)
			throws MXException, RemoteException {
		// NEWCURBAL is set before the adjustment, and newBalance must parse as a double, or a
		// NumberFormatException is thrown.
		invBalances.setValue("NEWCURBAL", Double.parseDouble(newBalance), MboConstants.NOACCESSCHECK);
		((InvBalances) invBalances).adjustCurrentBalance(Double.parseDouble(newBalance));
		Inventory inventoryMbo = (Inventory) invBalances.getMboSet("INVENTORY").getMbo(0);
		if (inventoryMbo != null) {
			InvCostSetRemote invCostSet = (InvCostSetRemote) inventoryMbo.getMboSet("INVCOST");
			// Only the first cost record for the condition code is adjusted. The average cost is
			// adjusted before the standard cost. If no cost record is found, only the balance
			// changes.
			invCostSet.setQbe("conditioncode", "=" + conditioncode);
			InvCostRemote invCost = (InvCostRemote) invCostSet.getMbo(0);
			if (invCost != null) {
				invCost.setValue("newavgcost", avgcost, MboConstants.NOACCESSCHECK);
				invCostSet.adjustAverageCost();
				invCost.setValue("newstdcost", stdcost, MboConstants.NOACCESSCHECK);
				invCostSet.adjustStandardCost();
			}
		}
	}

	@WebMethod
	@WSMbo(name = "TRANSFERCURITEM")
	/**
	 * This operation sets the tositeid and tostoreloc and takes the tobin and
	 * tolot from the inventory record of the to-location.
	 * 
	 * Also, this operation will get the conversion factor from the from-location
	 * issueUnit to the to-location issueUnit.
	 * 
	 * @param mbo,
	 *            a transfercuritem Mbo (probably in an invuseline record)
	 */
	public MboRemote getConversionFactorToStoreroom(
			@WSMboKey("TRANSFERCURITEM") MboRemote mbo, String tostoreloc, String tositeid)
			throws MXException, RemoteException {
		// find the issue unit for the from location
		Inventory inv = (Inventory) mbo.getOwner();
		String fromMeasureUnit = inv.getString("ISSUEUNIT");
		String toMeasureUnit = "";

		// now get the issue unit for the to location
		mbo.setValue("tositeid", tositeid, MboConstants.NOACCESSCHECK); 
		mbo.setValue("tostoreloc", tostoreloc, MboConstants.NOACCESSCHECK);
				
		// set query with the appropriate values for tointernalvalue.
		MboSetRemote invSet = mbo.getMboSet("$TransferCurItem_ToStoreloc"+mbo.getString("itemnum"), "INVENTORY",
				"itemnum=:itemnum and itemsetid = :itemsetid and location=:tostoreloc and siteid = :tositeid");
		if (!invSet.isEmpty()) { // this might be bin/lot transfer
			MboRemote toInventory = invSet.getMbo(0);
			toMeasureUnit = toInventory.getString("ISSUEUNIT");

			mbo.setValue("tobin", toInventory.getString("binnum"),
					MboConstants.NOACCESSCHECK); 
			mbo.setValue("tolot", toInventory.getString("lotnum"),
					MboConstants.NOACCESSCHECK); 
			
			// retrieve the conversion factor for the given UOMs
			if (fromMeasureUnit != "" && toInventory != null
					&& toMeasureUnit != "") {
				double conversion = 0.0;
				try {
					conversion = getConversionFactor(mbo.getUserInfo(),
							fromMeasureUnit, toMeasureUnit, mbo
									.getString("itemsetid"), mbo
									.getString("itemnum"));

					// A failed lookup, or a factor that is not positive, leaves the existing
					// conversion value unchanged.
					if (conversion > 0.0) {
						mbo.setValue("conversion", conversion, MboConstants.NOACCESSCHECK); 
					}
				} catch (MXApplicationException e) {
					// ignore the exception
				}
			}
		}
		return mbo;
	}
	@WebMethod
	@WSMbo(name = "INVENTORY")
	public void createInvbalances(@WSMboKey("INVENTORY") MboRemote invMbo, String itemnum, String location,
			String siteid, String binnum, String lotnum, String conditioncode, String itemsetid, String curbal,
			UserInfo userInfo) throws MXException, RemoteException {

		InvBalancesSet invbalSet = (InvBalancesSet) invMbo.getMboSet("INVBALANCES");
		InvBalancesRemote invbalMbo = (InvBalancesRemote) invbalSet.add();
		invbalMbo.setValue("itemnum", itemnum, 11L);
		invbalMbo.setValue("location", location, 11L);
		invbalMbo.setValue("siteid", siteid, 11L);
		invbalMbo.setValue("binnum", binnum, 11L);
		invbalMbo.setValue("lotnum", lotnum, 11L);
		invbalMbo.setValue("conditioncode", conditioncode, 11L);
		invbalMbo.setValue("itemsetid", itemsetid, 11L);
		if(curbal!=null){
			invbalMbo.setValue("curbal", Double.parseDouble(curbal), 11L);
			invbalMbo.setValue("physcnt", Double.parseDouble(curbal), 11L);
		}
		
		// add an invcost record for the newly added conditioncode if none exists

		Inventory inventoryMbo = (Inventory) invMbo.getMboSet("INVENTORY").getMbo(0);
		String costType = inventoryMbo.getCostType();

		// only condition enabled items that are not LIFO or FIFO get the record
		if (inventoryMbo.isConditionEnabled() && !costType.equals("LIFO")
				&& !costType.equals("FIFO")) {
			MboSet invCostSet = null;
			invCostSet = (MboSet) getMboSet("INVCOST", invbalSet.getUserInfo());
			invCostSet.setQbe("itemnum", "=" + itemnum);
			invCostSet.setQbe("location", "=" + location);
			invCostSet.setQbe("conditioncode", "=" + conditioncode);
			invCostSet.setQbe("itemsetid", "=" + itemsetid);

			InvCostRemote mbo = (InvCostRemote) invCostSet.getMbo(0);
			if (mbo == null) {
				inventoryMbo.addInvCostRecord(conditioncode);
			}
		}
	}

	@WebMethod
	@WSMbo(name = "INVBALANCES")
	public void adjustPhysicalCount(@WSMboKey("INVBALANCES") MboRemote invMbo, String itemnum, String location,
			String siteid, String binnum, String lotnum, String itemsetid, double physcnt, UserInfo userInfo)
			throws MXException, RemoteException {
		if (invMbo != null)
		{
			((InvBalances)invMbo).adjustPhysicalCount(physcnt, new Date());
			((InvBalances)invMbo).save();
		}
	}

	@WebMethod
	@WSMboSet(name = "INVBALANCES")
	public void previewReconcile(@WSMboSetQbe("INVBALANCES") MboSetRemote invBalSetMbo) throws MXException,RemoteException
	{
		MboRemote invBal = null;
		String whereStr=invBalSetMbo.getCompleteWhere();
		int count=0;
		// The date is read once, before any batch is saved, so every row updated in this run has
		// pre_date at or after it. Each requery then returns only rows with pre_date before this
		// time or null, which keeps rows already previewed out of the next batch.
		Date sysDate = MXServer.getMXServer().getDate(((Mbo) invBalSetMbo.getMbo(0)).getClientLocale(),
				((Mbo) invBalSetMbo.getMbo(0)).getClientTimeZone());
		// The post-increment means count already holds the number of rows processed when it is
		// compared with 500.
		while ((invBal = invBalSetMbo.getMbo(count++)) != null) {
			((InvBalances)invBal).previewReconcileBalances();
			// Every 500 rows the batch is saved and the set is requeried from the start, because
			// count drops back to 0. Rows processed earlier must fall out of the new where clause,
			// or the loop would visit them again.
			if(count==500)
			{
				invBalSetMbo.save();
				count=0;
				String query=whereStr+ " and (pre_date<:1 or pre_date is null)";
				SqlFormat sqf = new SqlFormat(query);
				sqf.setTimestamp(1, sysDate);
				query = sqf.format();
				invBalSetMbo.setWhere(query);
				invBalSetMbo.reset();
			}
		}
		invBalSetMbo.save();
		
	}

	@WebMethod
	@WSMboSet(name = "INVBALANCES")
	public MboSetRemote reconcile(@WSMboSetQbe("INVBALANCES") MboSetRemote invBalSetMbo) throws MXException,RemoteException
	{
		MboRemote invBal = null;
		String whereStr=invBalSetMbo.getCompleteWhere();
		int count=0;
		while ((invBal = invBalSetMbo.getMbo(count++)) != null) {
			((InvBalances)invBal).reconcileBalances();
			if(count==500)
			{
				invBalSetMbo.save();
				count=0;
				// After each save the set is narrowed to rows with reconciled=0, so rows
				// reconciled in earlier batches are not read again when count restarts at 0.
				invBalSetMbo.setWhere(whereStr+" and reconciled=0");
				invBalSetMbo.reset();
			}
		}
		invBalSetMbo.save();
		return invBalSetMbo;
		
	}

	@WebMethod
	@GET
	@WSMbo(name = "MAUSETRANS")
	public MboRemote createReturnForIssueStoreloc(@WSMboKey("MAUSETRANS") MboRemote issueMbo)
			throws MXException, RemoteException {

		MboRemote returnMbo = null;
		
		String location = issueMbo.getString("storeloc");
		String siteid = issueMbo.getString("siteid");
		MboSetRemote locationsSet = MXServer.getMXServer().getMboSet(
				"locations", issueMbo.getUserInfo());
		locationsSet.setQbeExactMatch(true);
		locationsSet.setQbe("location", location);
		locationsSet.setQbe("siteid", siteid);
		// storelocMbo is null when the storeroom is not found, and the call inside try then fails.
		// The finally block still closes the location set.
		MboRemote storelocMbo = locationsSet.moveFirst();

		try {
			returnMbo = ((MatUseTransRemote) issueMbo).returnIssue(storelocMbo.getMboSet("MATUSETRANSISSUE"));
		} catch (MXApplicationException mxe) {
			// Application errors are rethrown as a new exception with the same group, key and
			// parameters. The original cause is not kept.
			throw new MXApplicationException(mxe.getErrorGroup(), mxe.getErrorKey(), mxe.getParameters());
		} finally {
			locationsSet.close();
		}

		return returnMbo;
	}

	@WebMethod
	@WSMbo(name = "INVBALANCES")
	public MboRemote updateInventory(@WSMboKey("INVBALANCES") MboRemote invMbo, String itemnum, String location,
			String siteid, String itemsetid, UserInfo userInfo) throws MXException, RemoteException {

		Inventory inventory = getInventory(userInfo, itemnum, itemsetid, location, siteid);
		MboRemote storeroom = getStoreroom(userInfo, location, siteid);
		// getInventory throws rather than returning null, so this test is always true when
		// execution gets here.
		if (inventory != null) {
			inventory.updateGLAccount(storeroom.getString("controlacc"), storeroom
					.getString("shrinkageacc"));
			inventory.getThisMboSet().save();
			return inventory;
		}
		return null;
	}
	
	public MboRemote getStoreroom(UserInfo userinfo, String location, String siteid) throws RemoteException, MXException
	{
		SqlFormat sqf = new SqlFormat(userinfo, "location = :1 and siteid=:2");
		sqf.setObject(1, "Locations", "location", location);
		sqf.setObject(2, "Locations", "siteid", siteid);

		MboSetRemote locationSet = getMboSet("Locations", userinfo);
		locationSet.setWhere(sqf.format());
	
		
		// isEmpty is checked before reset. A missing storeroom throws, so callers never get null.
		if (locationSet != null && !locationSet.isEmpty()) {
			locationSet.reset();
			return locationSet.getMbo(0);
		} 
			throw new MXApplicationException("Locations", "LocationNotFound");
	}
	
	@WebMethod
	@WSMboSet(name = "INVBALANCES")
	public MboSetRemote updateAllInventory(@WSMboSetQbe("INVBALANCES") MboSetRemote invBalSetMbo, UserInfo userInfo) throws MXException,RemoteException
	{
		MboRemote invBal = null;
		int count=0;
		invBal=invBalSetMbo.getMbo(count);
		while (invBal!=null) {
			// Named binds such as :itemnum take their values from the current balance row.
			SqlFormat sqf = new SqlFormat(invBal,  "itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid=:siteid");
			MboSetRemote invSet = ((Mbo)invBal).getThisMboSet().getSharedMboSet("INVENTORY", sqf.format());

			Inventory inventory = (Inventory) invSet.getMbo(0);
			MboRemote storeroom = getStoreroom(userInfo, invBal.getString("location"), invBal.getString("siteid"));
			if (inventory != null) {
				inventory.updateGLAccount(storeroom.getString("controlacc"), storeroom
						.getString("shrinkageacc"));
			}
			count++;
			invBal=invBalSetMbo.getMbo(count);
		}
		invBalSetMbo.save();
		// The loop exits only when invBal is null, so this always returns null.
		return (MboSetRemote)invBal;
	}

	public MboRemote createIssueForNonStock(UserInfo userinfo,
			MboSetRemote mboset, String itemnum, String itemsetid, String location,
			String siteid, String ownersysid) throws MXException, RemoteException {

		// find if the item has an itemorginfo which is a NON STORE item on the
		// organization of the site
		// if it does, return a new mbo of type MATUSETRANS, plugging in the
		// values of
		// location, item, and siteid. otherwise just return null.

		if(itemnum == null || itemnum.equals("")){
			return null;
		}
		// get the orgid, then the itemorginfo,
		// then validate that itemorginfo.category=ns.

		SiteServiceRemote siteServ = (SiteServiceRemote) MXServer
				.getMXServer().lookup("SITE");
		String orgId = siteServ.getOrgForSite(siteid, userinfo);

		// Without an organization for the site, null is returned and no non-stock issue is
		// created.
		if(orgId != null && !orgId.equals("")){

			SqlFormat sqf = new SqlFormat(userinfo,
					"itemnum=:1 and itemsetid=:2 and orgid=:3");
			sqf.setObject(1,"itemorginfo","itemnum",itemnum );
			sqf.setObject(2,"itemorginfo","itemsetid",itemsetid );
			sqf.setObject(3,"itemorginfo","orgid",orgId );
			
			MboSetRemote itemOrgSet = getMboSet("ITEMORGINFO", userinfo);
			itemOrgSet.setWhere(sqf.format());
			itemOrgSet.reset();
			
			Mbo itemOrgMbo = null;
			if(itemOrgSet != null){
				itemOrgMbo = (Mbo) itemOrgSet.getMbo(0);
			}
			if(itemOrgMbo != null){
				String category = itemOrgMbo.getTranslator().toInternalString("CATEGORY", itemOrgMbo.getString("category"));
				// Only items in the NS category for this organization get a new MATUSETRANS. Any
				// other category returns null.
				if(category.equalsIgnoreCase("NS")){
					// create the Mbo
					// if mboset is null create new mboset for this record
				
					if(mboset == null){
						mboset = getMboSet("MATUSETRANS", userinfo);
						// "1>2" matches no rows. This gives an empty set to add into without
						// fetching existing transactions.
						mboset.setWhere("1>2");
						mboset.reset();
					}
					
					MboRemote issue = mboset.add(MboConstants.NOACCESSCHECK);
					
					issue.setValue("itemsetid", itemsetid, MboConstants.NOACCESSCHECK);
					// The item number is set with a different access flag from the other fields.
					issue.setValue("itemnum", itemnum, 3L);
					issue.setValue("siteid", siteid, MboConstants.NOACCESSCHECK);
					
					return issue;
				}
			}
		}

		return null;
	}
	

	/**
	 * This method should be used by any process that requires for inventory
	 * transactions to create the picklist
	 * 
	 * @param msr
	 *            the reservations to be put on the picklist
	 * @param storeroom
	 *            the storeroom the picklist is taken from
	 * @exception MXException
	 * @exception java.rmi.RemoteException
	 * @return the new picklist
	 */

	@WebMethod
	@WSMbo(name = "INVPICKLIST")
	public MboRemote createPickList(
			@WSMboSetQbe("INVRESERVE") MboSetRemote msr,
			String pldescription, String plnum, Date reqdate,
			String storeroom, String siteid, UserInfo userInfo, MXTransaction trans)
			throws MXException, RemoteException {
		MboSetRemote invPickListSet = null;
		invPickListSet = MXServer.getMXServer().getMboSet("INVPICKLIST", userInfo);
		// Without a caller-supplied transaction a new one is created. The picklist set and every
		// reservation's use line set are then tied to that transaction.
		if(trans == null)
		{
			trans = MXServer.getMXServer().createMXTransaction();
		}
		try {
			MboRemote invPickListMbo = null;
			invPickListMbo = invPickListSet.addAtEnd();
			invPickListMbo.setValue("picklistnum", plnum, MboConstants.NOACCESSCHECK);
			invPickListMbo.setValue("requireddate", reqdate, MboConstants.NOACCESSCHECK);
			invPickListMbo.setValue("fromstoreloc", storeroom, MboConstants.NOACCESSCHECK);
			invPickListMbo.setValue("description", pldescription, MboConstants.NOACCESSCHECK);
			invPickListMbo.setValue("siteid", siteid, MboConstants.NOACCESSCHECK);
			invPickListMbo.getThisMboSet().setMXTransaction(trans);
			updateInvUseLines( msr, plnum, trans);
			return invPickListMbo;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * This method will be used by processes like add/change, split invpicklist 
	 * to update invuselines
	 * 
	 * @param msr
	 *            the reservations whose usage lines are updated
	 * @param plnum
	 *            the picklist number set on the lines
	 * @exception MXException
	 * @exception java.rmi.RemoteException            
	 */
	public void updateInvUseLines(MboSetRemote msr, String plnum,MXTransaction trans) throws MXException, RemoteException {
		MboRemote invRes = null;
		MboRemote invUseLine = null;
		MboSetRemote invUseLineSet = null;
		MboRemote invUseMbo = null;
		for (int i = 0; (invRes = msr.getMbo(i)) != null; i++) {
			// Reservations that carry a to-storeroom cannot go on a picklist. An error is thrown
			// for the first one met, and reservations earlier in the set may already have been
			// updated.
			if(!invRes.getString("tostoreloc").isEmpty())
				throw new MXApplicationException("inventory", "CreatePickListNotAllowed");
			//loop through invuselinenums
			invUseLineSet = invRes.getMboSet("INVUSELINE");
			if (invUseLineSet != null && !invUseLineSet.isEmpty()) {
				invUseLine = invUseLineSet.getMbo(0);
			} else {
				
				// All reservations without a use line share one new ISSUE usage record, created
				// the first time one is found in this call.
				if(invUseMbo==null)
				{
					invUseMbo = ((InvUseSetRemote) invRes.getMboSet("INVUSE")).addInvUse(invRes, "ISSUE");
					Object[] params = {plnum};
					invUseMbo.setValue("description", Resolver.getResolver().getMessage("inventory", "PickListInvUseDescription").getMessage(params), MboConstants.NOACCESSCHECK);
				}
				invUseLine = ((InvUseRemote) invUseMbo).addInvUseLine(invRes);
			}
				
					if (invUseLine != null) { 
						invUseLine.setValue("invpicklistnum", plnum, MboConstants.NOACCESSCHECK);
						
						// update the Open Quantity field in InvUseLines
						double quantity = invUseLine.getMboValueData(
								"quantity").getDataAsDouble();
						// The open quantity starts out equal to the line quantity.
						invUseLine.setValue("openqty", quantity, MboConstants.NOACCESSCHECK);
					}
					// This uses the relationship set read at the top of the loop. When a new line
					// was added to the shared usage record, this set is still the reservation's
					// INVUSELINE set.
					invUseLineSet.setMXTransaction(trans);
		}
	}

	/**
	 * This action will be used by process to change status of a pick list mbo
	 * 
	 * @param mbo
	 *            the pick list mbo
	 * @exception MXException
	 * @exception RemoteException
	 */
	@WebMethod
	@SigOption("STATUS")
	public void changeStatus(@WSMboKey("INVPICKLIST") MboRemote mbo,
			String status, Date asOfDate, String memo, long accessModifier)
	throws MXException, RemoteException
	{
		((InvPickList) mbo).changeStatus(status, asOfDate, memo, accessModifier);
	}

	
	/**
	 * This method returns line split records set for the to bin of invuselinembo. 
	 * If there is no to bin for the invusembo then linesplitset will be returned for 
	 * existing line split records for invuseline record.
	 * 
	 * @param invUseLineMbo
	 * @param userinfo
	 * @return linesplitset MboSetRemote
	 * @throws MXException
	 * @throws RemoteException
	 */
	@WebMethod
	@GET
	@WSMboSet(name = "LINESPLIT")
	public MboSetRemote autoSplitRecordSet(@WSMboKey("INVUSELINE") MboRemote invUseLineMbo,
			UserInfo userInfo) throws MXException,RemoteException {
		
		InvUseSet invUseSet = (InvUseSet)invUseLineMbo.getMboSet("INVUSE");
		MboSetRemote lineSplitSet = null;
			SplitUseLineSet splitUseLineSet = (SplitUseLineSet)invUseSet.getMbo(0).getMboSet("SPLITUSELINE");
			if(splitUseLineSet != null){
				MboSetRemote tempSetRemote = invUseLineMbo.getThisMboSet();
				SqlFormat sqlf = new SqlFormat("invuselinenum=:1 and invusenum=:2 and siteid=:3");
				sqlf.setObject(1, "INVUSELINE", "invuselinenum", invUseLineMbo.getString("invuselinenum"));
				sqlf.setObject(2, "INVUSELINE", "invusenum", invUseLineMbo.getString("invusenum"));
				sqlf.setObject(3, "INVUSELINE", "siteid", invUseLineMbo.getString("siteid"));
				tempSetRemote.setWhere(sqlf.format());
				tempSetRemote.reset();
				
				// The split set is rebuilt from a query limited to this single use line.
				splitUseLineSet = (SplitUseLineSet)splitUseLineSet.getSplitUseLineSet(tempSetRemote);
				
				MboRemote splitUseLine = splitUseLineSet.getMbo(0);
				if(splitUseLine != null)
				{
					// The split quantity is set to the open quantity of the line, not its full
					// quantity.
					splitUseLine.setValue("quantity", invUseLineMbo.getDouble("openqty"), 3L);
				}
				lineSplitSet = splitUseLineSet.autoSplitRecordSet();
				
				 
				// if original link with splitUseLine return linesplitSet else create the linesplitSet
				// because reservation will not have a SplitUseLine mbo
				if(lineSplitSet!=null)
				{
					return lineSplitSet;
				}
			}
			
			MboSetRemote invUseLineSplitSet = invUseLineMbo.getMboSet("INVUSELINESPLIT");
			MboRemote invUseLineSplit = invUseLineSplitSet.getMbo(0);
			if (invUseLineSplit != null) {
				lineSplitSet = invUseLineMbo.getMboSet("LINESPLIT");
					MboRemote lineSplit = lineSplitSet.addAtEnd();
					Inventory inventory = (Inventory) invUseLineSplit.getMboSet("INVENTORY").getMbo(0);
					lineSplit.setValue("frombin", invUseLineSplit.getString("frombin"), 3L);
					lineSplit.setValue("fromlot", invUseLineSplit.getString("fromlot"), 3L);
					lineSplit.setValue("quantity", invUseLineMbo.getDouble("openqty"), 3L);
					lineSplit.setValue("contentuid", invUseLineSplit.getString("contentuid"), 3L);
					
					lineSplit.setValue("stagingbin", inventory.getString("dfltstagebin"), MboConstants.NOACCESSCHECK);
					lineSplit.setValue("fromconditioncode", invUseLineSplit.getString("fromconditioncode"), MboConstants.NOACCESSCHECK);
				
				if (lineSplitSet != null) {
					return lineSplitSet;
				} 
			}
		return null;
	}

	/**
	 * This method provides a set of linesplit records related to invbal records.
	 * 
	 * @param invbalmsr
	 * @param userinfo
	 * @return the linesplit set
	 * @throws MXException
	 * @throws RemoteException
	 */

	@WebMethod
	@GET
	@WSMboSet(name = "LINESPLIT")
	public MboSetRemote getLineSplitRecords(@WSMboSetQbe("INVBALANCES") MboSetRemote invbalmsr,
			@WSMboKey("INVUSELINE") MboRemote invUseLineMbo, UserInfo userInfo)
			throws MXException, RemoteException {

		MboRemote invBal = null;
		MboSetRemote lineSplitSet = null;

		lineSplitSet = MXServer.getMXServer().getMboSet("LINESPLIT",
				userInfo);
		lineSplitSet.setOwner(invUseLineMbo);
		Inventory inventory = (Inventory) invUseLineMbo.getMboSet("INVENTORY").getMbo(0);

		for (int i = 0; (invBal = invbalmsr.getMbo(i)) != null; i++) {
			MboRemote lineSplitMbo = lineSplitSet.addAtEnd();
			lineSplitMbo.setValue("frombin", invBal.getString("binnum"), 3L);
			lineSplitMbo.setValue("fromlot", invBal.getString("lotnum"), 3L);
			// Each split starts with the full curbal of its balance as its quantity.
			lineSplitMbo.setValue("quantity", invBal.getDouble("curbal"), 3L);
			lineSplitMbo.setValue("curbal", invBal.getDouble("curbal"), 3L);
			lineSplitMbo.setValue("stagingbin", inventory.getString("dfltstagebin"), MboConstants.NOACCESSCHECK);
			lineSplitMbo.setValue("fromconditioncode", invBal.getString("conditioncode"),
					MboConstants.NOACCESSCHECK);
			
			
		}
		return lineSplitSet;
	}

	/**
	 * This method provides a set of linesplit records related to assets of
	 * a rotating item
	 * 
	 * @param assetmsr,
	 *            a recordset of assets of a given item
	 * @param userinfo
	 * @return the linesplit set
	 * @throws MXException
	 * @throws RemoteException
	 */
	@WebMethod
	@GET
	@WSMboSet(name = "LINESPLIT")
	public MboSetRemote getLineSplitForRotItems(@WSMboSetQbe("ASSET") MboSetRemote assetmsr,
			@WSMboKey("INVUSELINE") MboRemote invUseLineMbo, UserInfo userInfo) throws MXException,
			RemoteException {

		MboRemote asset = null;
		MboSetRemote lineSplitSet = null;

		lineSplitSet = MXServer.getMXServer().getMboSet("LINESPLIT", userInfo);
		lineSplitSet.setOwner(invUseLineMbo);
		Inventory inventory = (Inventory) invUseLineMbo.getMboSet("INVENTORY").getMbo(0);

		for (int i = 0; (asset = assetmsr.getMbo(i)) != null; i++) {
			MboRemote lineSplitMbo = lineSplitSet.addAtEnd();
			// following three attributes are used to draw the correct line split table
			lineSplitMbo.setValue("frombin", asset.getString("binnum"), 3L);
			lineSplitMbo.setValue("stagingbin", inventory.getString("dfltstagebin"), MboConstants.NOACCESSCHECK);
			lineSplitMbo.setValue("fromconditioncode", asset.getString("conditioncode"), MboConstants.NOACCESSCHECK);
			lineSplitMbo.setValue("rotassetnum", asset.getString("assetnum"), MboConstants.NOACCESSCHECK);
			// Each rotating asset is a single unit, so the quantity is always 1.
			lineSplitMbo.setValue("quantity", 1, 3L);
		}
		return lineSplitSet;
	}
	

	/**
	 * Add reservations to the existing picklist
	 * 
	 * @param msr
	 *            the reservations to be added to the picklist
	 * @param pl_num
	 *            picklistnum being added
	 * @exception MXException,
	 *            java.rmi.RemoteException
	 * @return the picklist
	 */
		@WebMethod
		@WSMbo(name = "INVPICKLIST")
		public MboRemote addReservation(
				@WSMboSetQbe("INVRESERVE")MboSetRemote msr, String pl_num,
				String siteid, UserInfo userInfo, MXTransaction trans) throws java.rmi.RemoteException, MXException {
			MboSetRemote invPickListSet = null;
			MboRemote invPickListMbo = null;
			SqlFormat sqf = new SqlFormat(userInfo, "picklistnum=:1 and siteid=:2");
			sqf.setObject(1, "invpicklist", "picklistnum", pl_num);
			sqf.setObject(2, "invpicklist", "siteid", siteid);
			invPickListSet = getMboSet("INVPICKLIST", userInfo);
			invPickListSet.setWhere(sqf.format());
			invPickListSet.reset();
			// If no picklist matches, invPickListMbo stays null and the status check below fails
			// with a NullPointerException.
			if (invPickListSet != null && !invPickListSet.isEmpty()) {
				invPickListMbo = invPickListSet.getMbo(0);
			} 
			// Reservations cannot be added to a CLOSED picklist. This is checked before any line
			// is touched.
			if (((InvPickList)invPickListMbo).getStatus().equals("CLOSED"))
					throw new MXApplicationException("inventory", "ReservationAddNotAllowed");
			if(trans == null)
			{
				trans = MXServer.getMXServer().createMXTransaction();
			}
			try {
				if (invPickListMbo != null){
					updatePickListDate(invPickListMbo, msr, trans);
					}
					updateInvUseLines(msr, pl_num, trans);
					invPickListMbo.getThisMboSet().setMXTransaction(trans);
				
					return invPickListMbo;
			} catch (Exception e) {
				
				throw e;
			}
		}
		/**
		 * @throws MXException 
		 * @throws RemoteException 
		 * 
		 */
		private void updatePickListDate(MboRemote invPickListMbo, MboSetRemote msr, MXTransaction trans) throws RemoteException, MXException {
			Date invPickListDate = ((InvPickList)invPickListMbo).getDate("REQUIREDDATE");
			//now loop through reservations in invreserveset
			MboRemote invRes = null;
			Date invReserveRequiredDate = null;
			Date pickListDate = invPickListDate;
			for (int i = 0; (invRes = msr.getMbo(i)) != null; i++) {
				invReserveRequiredDate = invRes.getDate("REQUIREDDATE");
				// The picklist required date only ever moves earlier, to the earliest reservation
				// date. A reservation without a required date gives a NullPointerException.
				if(invReserveRequiredDate.before(pickListDate))
				{
					pickListDate = invRes.getDate("REQUIREDDATE");
				}
			}
			if(pickListDate.before(invPickListDate)){
				invPickListMbo.setValue("requireddate", pickListDate, MboConstants.NOACCESSCHECK);
				invPickListMbo.getThisMboSet().setMXTransaction(trans);
			}
			
		}

	/**
	 * This holds unique ids as strings, shared by every caller of the service.
	 */
	Vector<Object> uniqueIDVec = new Vector<Object>();

	public void setZeroNewPhysCnt(long uniqueId, boolean toRemove)throws MXException, RemoteException
	{
		// An id not yet listed is added whatever toRemove is. An id already listed is removed only
		// when toRemove is true.
		if(!isZeroNewPhysCnt(uniqueId))
		{
			uniqueIDVec.add(uniqueId+"");

		}
		else {
			if(toRemove) uniqueIDVec.remove(uniqueId + "");
		}
	}

	public boolean isZeroNewPhysCnt(long uniqueId) throws MXException, RemoteException{
		return uniqueIDVec.contains(uniqueId + "");
	}
}
