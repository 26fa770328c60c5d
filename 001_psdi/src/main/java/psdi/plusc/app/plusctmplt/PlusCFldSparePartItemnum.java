/*
 * Field class for a spare part's item number. It checks the chosen item only when the spare part's
 * owner is not itself an item. A rotating item is rejected, then the inherited item checks run,
 * and then the item must have at least one ITEMORGINFOSTATUS record. The lookup list offers only
 * non-rotating items of the translated ITEM item types. When the owner is an asset template with
 * an orgid, the list is narrowed to that organization's item set and to items whose item/org
 * status there is ACTIVE, PLANNING or PENDOBS.
 */
package psdi.plusc.app.plusctmplt;

import java.rmi.RemoteException;

import psdi.app.item.FldItemnum;
import psdi.app.item.ItemRemote;
import psdi.app.item.ItemSetRemote;
import psdi.app.site.SiteServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class PlusCFldSparePartItemnum extends FldItemnum {

	public PlusCFldSparePartItemnum(MboValue mbv) throws MXException, RemoteException {
		super(mbv);
	}

	public void validate() throws MXException, RemoteException {
		// An empty item number is accepted without any checks.
		if (getMboValue().isNull()) {
			return;
		}

		MboRemote ownerMbo = getMboValue().getMbo().getOwner();
		// if the online item has been chosen then don't do any checking
		if (ownerMbo instanceof ItemRemote) {
			return;
		}

		ItemSetRemote isr = (ItemSetRemote) getMboValue().getMbo().getMboSet("ITEM");
		if (isr != null && !isr.isEmpty()) {
			ItemRemote ir = (ItemRemote) isr.getMbo(0);
			// The rotating check runs before super.validate, so the rotation error is raised
			// before the inherited checks.
			if (ir.isRotating()) {
				throw new MXApplicationException("asset", "rotNotSpare");
			}
		}
		super.validate();
		// the item must have a valid status for the organization
		MboRemote sparePart = getMboValue().getMbo();
		MboSetRemote itemOrgSet = sparePart.getMboSet("ITEMORGINFOSTATUS");
		// An empty item/org status set means the item has no valid status record for the
		// organization, and the spare part is refused.
		if (itemOrgSet.isEmpty()) {
			String[] param = { sparePart.getString("itemnum"), "Item/Organization" };
			throw new MXApplicationException("item", "ActionNotAllowedInvalidStatus", param);
		}
	}

	public MboSetRemote getList() throws MXException, RemoteException {
		String itemtype = getTranslator().toExternalList("ITEMTYPE", "ITEM");
		String criteriaName = "rotating = 0 and itemtype in (" + itemtype + ")";
		Mbo curMbo = getMboValue().getMbo();
		MboRemote ownerMbo = curMbo.getOwner();
		String[] statusList = { "ACTIVE", "PLANNING", "PENDOBS" };
		// The internal status values are turned into their external synonyms for the SQL IN list.
		String status = getTranslator().toExternalList("ITEMSTATUS", statusList);
		// Without an asset template owner that has an orgid, the list keeps only the rotating and
		// item type filter.
		if (ownerMbo instanceof PlusCAssetTemplateRemote && !ownerMbo.isNull("orgid")) {
			SiteServiceRemote ssr = (SiteServiceRemote) ((AppService) curMbo.getMboServer()).getMXServer()
					.lookup("SITE");
			String itemSet = ssr.getItemSetIdForOrg(curMbo.getUserInfo(), ownerMbo.getString("orgid"));
			// The item set comes from the SITE service for the owner's orgid. Each literal passes
			// through SqlFormat.getSQLString before it is joined into the where text.
			criteriaName += " and itemsetid = '" + SqlFormat.getSQLString(itemSet) + "'";
			criteriaName += " and itemnum in (select itemnum from itemorginfo where orgid='"
					+ SqlFormat.getSQLString(ownerMbo.getString("orgid")) + "' and itemsetid ='"
					+ SqlFormat.getSQLString(itemSet) + "' and status in (" + status + "))";
		}
		setListCriteria(criteriaName);
		return super.getList();
	}
}
