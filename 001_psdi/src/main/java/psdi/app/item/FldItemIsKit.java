/*
 * Validates and applies an item's kit flag. When the flag is turned on, validate rejects the
 * change in four cases: the top structure has unsaved child changes, a child item appears more
 * than once, the structure has no children, or any child item is condition-enabled, rotating or
 * lot-tracked. For an existing record whose value actually changed, validate then asks the item
 * whether the toggle and the kit cost type are allowed. The topItemStruct field is shared between
 * validate and validateIASForKitting, which fills it, and validate closes its set and clears it at
 * the end. action hands the follow-up field changes to the item's setKitRelatedInfo.
 */
package psdi.app.item;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.mbo.DBShortcut;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldItemIsKit extends MboValueAdapter {

	public FldItemIsKit(MboValue mbv) {
		super(mbv);
	}
	private MboRemote topItemStruct = null;

	@Override
	public void validate() throws MXException, RemoteException {
		super.validate();
		MboValue mv = getMboValue();

		boolean newValue = mv.getBoolean();
		// Reset first so a structure row from an earlier validate never carries over;
		// validateIASForKitting fills it again.
		topItemStruct = null;

		if (newValue) {
			Mbo item = mv.getMbo();
			MboRemote topItem = item.getMboSet("TOPITEMSTRUCT_1").getMbo();
			MboSetRemote itemStructSet = null;
			if (topItem != null) {
				itemStructSet = topItem.getMboSet("CHILDREN");
				// The database queries below cannot see unsaved edits to the top structure's
				// children, so the user must save before turning the flag on.
				if (itemStructSet.toBeSaved()) {
					throw new MXApplicationException("item", "saveBeforeKitTrue");
				}
			}
			validateIASForKitting();
		}

		boolean prevValue = false;
		if (!mv.getPreviousValue().isNull()) {
			prevValue = mv.getPreviousValue().asBoolean();
		}

		Item item = null;
		if (newValue) {
			item = (Item) mv.getMbo();
			if (item != null) {
				// Normally already set by validateIASForKitting; fetched here only if that left it
				// null.
				if (topItemStruct == null) {
					topItemStruct = item.getMboSet("TOPITEMSTRUCT").getMbo(0);
				}
				if (topItemStruct != null) {
					MboSetRemote childSet = topItemStruct.getMboSet("CHILDREN");
					// A kit needs at least one child in its structure.
					if (childSet.isEmpty()) {
						Object[] params = {item.getString("itemnum")};
						throw new MXApplicationException("item", "SpecifyIAS", params);
					}
					String childWhere = childSet.getCompleteWhere();
					String lotTypeValues = item.getTranslator().toExternalList("LOTTYPE", "LOT");
					String additionalWhere;
					// Narrows the children's own where clause to children whose item is
					// condition-enabled, rotating, or has a lot type among the external values of
					// LOT; any match blocks the kit flag.
					additionalWhere = childWhere + " and itemnum in (select itemnum from item where "
							+ "itemstruct.itemnum=item.itemnum and itemstruct.itemsetid=item.itemsetid and "
							+ "(conditionenabled=1 or rotating=1 or lottype in (" + lotTypeValues + ")))";
					MboSetRemote newMboSet = topItemStruct.getMboSet("$_childItemStruct", "ITEMSTRUCT", additionalWhere);
					if (!newMboSet.isEmpty()) {
						throw new MXApplicationException("item", "noRotOrLotOrCEForKitStruct");
					}
				}
			}

		}
		Boolean bNewVal = (Boolean) newValue;
		Boolean bPrevVal = (Boolean) prevValue;
		// Only existing records with a real change are checked. The previous value is put back
		// while canToggleIsKit and checkKitCostType run, so those checks see the item unchanged,
		// and the new value is restored after them; a new record skips both.
		if (!mv.getMbo().toBeAdded() && bNewVal.compareTo(bPrevVal) != 0) {
			item = (Item) mv.getMbo();
			item.setValue("iskit", prevValue, 11L);
			item.canToggleIsKit();
			item.checkKitCostType(newValue);
			item.setValue("iskit", newValue, 11L);
		}
		// Closes the set holding the top structure row and clears the field so the next validate
		// starts fresh.
		if (topItemStruct != null) {
			topItemStruct.getThisMboSet().close();
			topItemStruct = null;
		}
	}

	@Override
	public void action() throws MXException, RemoteException {
		super.action();

		Item thisMbo = (Item) getMboValue().getMbo();
		thisMbo.setKitRelatedInfo();

	}

	/**
	 * Finds child items listed more than once under this item's structure. It groups rows by item
	 * and parent, and also by instance when a top structure row exists; any group with more than
	 * one row throws kitCantHaveDupItems. For example, if child A appears twice with parent K and
	 * the same parinst, the count is 2. It also leaves the top structure row in topItemStruct for
	 * validate.
	 */
	public void validateIASForKitting() throws MXException, RemoteException {
		topItemStruct = getMboValue().getMbo().getMboSet("TOPITEMSTRUCT")
				.getMbo(0);
		String checkIASDupItems = "select itemnum,itemid,itemsetid,parent,parinst from "
				+ "itemstruct where "
				+ "itemid=:1 and itemsetid=:2 " + "and parent=:3 "
				+ "and parinst=:4 group by itemnum,itemid,itemsetid,parent,parinst "
				+ "having count(itemnum)>1";
		// Without a top structure row there is no instance to bind, so this query drops the
		// parinst column and parameter 4.
		if (topItemStruct == null)
			checkIASDupItems = "select itemnum,itemid,itemsetid,parent "
					+ "from itemstruct where itemid=:1 and itemsetid=:2 and "
					+ "parent=:3 group by itemnum,itemid,itemsetid,parent "
					+ "having count(itemnum)>1";
		DBShortcut dbShortcut = new DBShortcut();
		ResultSet rs = null;
		try {
			SqlFormat sqlFmt = new SqlFormat(getMboValue().getMbo()
					.getUserInfo(), checkIASDupItems);
			// Parameters 1 and 3 both take this item's itemnum, because rows are matched on itemid
			// and on parent both being this item.
			sqlFmt.setObject(1, "ITEM", "ITEMNUM", getMboValue("itemnum")
					.getString());
			sqlFmt.setObject(2, "SETS", "SETID", getMboValue("itemsetid")
					.getString());
			sqlFmt.setObject(3, "ITEM", "ITEMNUM", getMboValue("itemnum")
					.getString());
			if (topItemStruct != null)
				sqlFmt.setInt(4, topItemStruct.getInt("instance"));
			dbShortcut.connect(getMboValue().getMbo().getUserInfo()
					.getConnectionKey());
			rs = dbShortcut.executeQuery(sqlFmt.format());
			if (rs.next())
				throw new MXApplicationException("item", "kitCantHaveDupItems",
						new Object[] { getMboValue("itemnum").getString() });

		} catch (MXApplicationException mxe) {
			// The duplicate error is rethrown so it reaches the caller; any other exception is
			// only printed.
			throw mxe;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The result set and the connection are closed whether or not the query succeeded.
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (dbShortcut != null) {
				dbShortcut.close();
			}
		}
	}
}
