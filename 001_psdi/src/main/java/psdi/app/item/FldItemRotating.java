/*
 * Rotating flag of an item. The constructor makes the field read-only when a top-level item
 * already has a saved depreciation record. validate works only on an existing ITEM-based record
 * whose value changed: it puts the previous value back while canToggleRotating checks the change,
 * then writes the new value again. action sets the dependent fields, locking or opening them
 * according to the new value.
 */
package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class FldItemRotating extends MboValueAdapter {
	public FldItemRotating(MboValue mbv) throws MXException, RemoteException {
		super(mbv);
		MboSetRemote depreciationMboSet = null;
		
		try {
			MboRemote theMbo = getMboValue().getMbo();
			if (!theMbo.getThisMboSet().isDownloadSet()) {
				MboRemote owner = theMbo.getOwner();
				if (owner == null)
					depreciationMboSet = getMboValue().getMbo().getMboSet("DEPRECIATION");
			
			}
		} catch (MXSystemException e) {
			// An object without a DEPRECIATION relationship skips the depreciation check; any
			// other system error still propagates.
			if ("norelationship".equalsIgnoreCase(e.getErrorKey()))
				depreciationMboSet = null;
			else
				throw e;
		}

		// Only a depreciation row that is already saved locks the flag; a row still being added
		// does not.
		if (depreciationMboSet != null && !depreciationMboSet.isEmpty() && depreciationMboSet.getMbo(0) != null
				&& !depreciationMboSet.getMbo(0).isNew()) {
			getMboValue().getMbo().setFieldFlag("ROTATING", READONLY, true);
		}
	}

	@Override
	public void validate() throws MXException, RemoteException {
		super.validate();
		MboValue mv = getMboValue();
		boolean newValue = mv.getBoolean();
		boolean prevValue = false;
		if (!mv.getPreviousValue().isNull()) {
			prevValue = mv.getPreviousValue().asBoolean();
		}
		Boolean bNewVal = (Boolean) newValue;
		Boolean bPrevVal = (Boolean) prevValue;

		if (!mv.getMbo().toBeAdded() && bNewVal.compareTo(bPrevVal) != 0) {
			MboRemote theMbo = mv.getMbo();
			// Objects not based on ITEM leave here, before the cast to Item.
			if (!theMbo.isBasedOn("ITEM"))
				return;
			Item item = (Item) mv.getMbo();
			// The previous value is restored so canToggleRotating sees the item unchanged; if that
			// call throws, this method does not write the new value back.
			item.setValue("rotating", prevValue, 11L);
			item.canToggleRotating();

			item.setValue("rotating", newValue, 11L);

		}
	}

	@Override
	public void action() throws MXException, RemoteException {

		MboRemote theMbo = getMboValue().getMbo();
		if (!theMbo.isBasedOn("ITEM"))
			return;
		else {
			Item itemMbo = (Item) getMboValue().getMbo();

			if (getMboValue().getBoolean()) {

				itemMbo.setFieldFlag("attachonissue", READONLY, false);
				// Rotating on: lot type is forced to the default external value of NOLOT, the only
				// value FldItemLotType accepts for a rotating item. Spare-part auto add, meter
				// name and the kit flag are cleared and locked, and attach-on-issue and group name
				// become editable.
				itemMbo.setValue("lottype", getTranslator().toExternalDefaultValue("LOTTYPE", "NOLOT", itemMbo), NOACCESSCHECK);
				itemMbo.setValue("sparepartautoadd", false, NOACCESSCHECK);
				itemMbo.setFieldFlag("lottype", READONLY, true);
				itemMbo.setFieldFlag("sparepartautoadd", READONLY, true);
				itemMbo.setFieldFlag("groupname", READONLY, false);
				itemMbo.setValueNull("metername", 11L);
				itemMbo.setFieldFlag("metername", READONLY, true);
				
				// When the item is set to rotating, reset the iskit flag to false
				itemMbo.setValue("ISKIT", false, NOACCESSCHECK);
				itemMbo.setFieldFlag("ISKIT", READONLY, true);
			} else {
				// 1. attachonissue = false, READ ONLY
				itemMbo.setValue("attachonissue", false, NOACCESSCHECK);
				itemMbo.setFieldFlag("attachonissue", READONLY, true);
				itemMbo.setFieldFlag("lottype", READONLY, false);
				itemMbo.setFieldFlag("sparepartautoadd", READONLY, false);
				itemMbo.setValueNull("groupname", 11L);
				itemMbo.setFieldFlag("groupname", READONLY, true);
				itemMbo.setFieldFlag("metername", READONLY, false);
				itemMbo.setFieldFlag("ISKIT", READONLY, false);
			}
		}
	}
}
