/*
 * Lot type field of an item, bound to the LOTTYPE domain. validate lets a rotating item keep only
 * the internal NOLOT value, but it skips that check when a maxvars row whose name starts with DBOA
 * exists. action passes the follow-up work to the item's setLotTypeRelatedInfo. initValue decides
 * when the field is read-only, and only for a top-level item that is not in a download set and not
 * a zombie. For such an item it locks the field when inventory balances exist, when a non-rotating
 * item is condition-enabled, or when the item sits in a kit's structure.
 */
package psdi.app.item;

import java.rmi.RemoteException;
import java.sql.ResultSet;

import psdi.mbo.DBShortcut;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.mbo.SynonymDomain;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldItemLotType extends SynonymDomain {

	public FldItemLotType(MboValue mbv) {
		super(mbv);
		setDomainId("LOTTYPE");
	}

	@Override
	public void validate() throws MXException, RemoteException {
		super.validate();

		// A cleared lot type needs no further check.
		if (getMboValue().isNull()) {
			return;
		}
		MboRemote item = getMboValue().getMbo();

		DBShortcut dbShortcut = new DBShortcut();
		boolean oracleAdapter = false;
		try {
			dbShortcut.connect(item.getUserInfo().getConnectionKey());
			ResultSet rs = null;
			// Any row whose varname starts with DBOA sets oracleAdapter, which ends validation
			// before the rotating check.
			SqlFormat sqf = new SqlFormat(item, "select * from maxvars where varname like 'DBOA%'");
			rs = dbShortcut.executeQuery(sqf.format());

			if (rs.next()) {
				oracleAdapter = true;
			}
			rs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			dbShortcut.close();
		}

		if (oracleAdapter) {
			return;
		}

		if (!item.isNull("rotating") && item.getBoolean("rotating")) {
			// The stored value is translated to its internal form so that any synonym of NOLOT
			// also passes.
			String lotTypeMaxValue = getTranslator().toInternalString("LOTTYPE", item.getString("lottype"));
			if (!lotTypeMaxValue.equalsIgnoreCase("NOLOT")) {
				MboValue value = ((Mbo) item).getMboValue("LOTTYPE");
				String[] params =
						{value.getMboValueInfo().getTitle(), item.getString("lottype")};
				throw new MXApplicationException("meter", "notvalid", params);
			}
		}
	}

	@Override
	public void action() throws MXException, RemoteException {
		super.action();
		if (getMboValue().isNull()) {
			return;
		}
		Item thisMbo = (Item) getMboValue().getMbo();
		thisMbo.setLotTypeRelatedInfo();
	}

	@Override
	public void initValue() throws RemoteException, MXException {
		// Other items keep whatever read-only state they already have.
		if (!getMboValue().getMbo().getThisMboSet().isDownloadSet()
				&& getMboValue().getMbo().getOwner() == null
				&& !getMboValue().getMbo().isZombie()) {
			SqlFormat sql = new SqlFormat(getMboValue().getMbo(),
					"itemnum = :1 and itemsetid = :2");
			sql.setObject(1, "ITEM",
					"itemnum", getMboValue("itemnum").getString());
			sql.setObject(2, "ITEM",
					"itemsetid", getMboValue("itemsetid").getString());
			MboSetRemote invSetRemote =
					getMboValue().getMbo().getMboSet("$ItemInvBalances",
							"INVBALANCES", sql.format());

			// Without inventory balance rows the field may stay editable; any balance row makes it
			// read-only.
			if (invSetRemote.isEmpty()) {
				boolean rotating = false;
				// A new item is treated as non-rotating here.
				if (!getMboValue().getMbo().toBeAdded()) {
					rotating = getMboValue("rotating").getBoolean();
				}
				// a rotating item keeps its read-only state here
				if (!rotating)
					getMboValue().setReadOnly(getMboValue("conditionenabled").getBoolean());

				// Only a field that is still editable needs the kit check, because nothing below
				// clears the read-only flag.
				if (!getMboValue().isReadOnly()) {
					SqlFormat sql2 = new SqlFormat(getMboValue().getMbo(),
							"itemnum = :1 and itemsetid = :2 and parent is not null");

					sql2.setObject(1, "ITEM",
							"itemnum", getMboValue("itemnum").getString());
					sql2.setObject(2, "ITEM",
							"itemsetid", getMboValue("itemsetid").getString());

					Item item = (Item) getMboValue().getMbo();
					MboSetRemote itemStructRemote =
							item.getMboSet("$itemItemStruct", "ITEMSTRUCT", sql2.format());
					int index = 0;
					ItemStruct itStruct = (ItemStruct) itemStructRemote.getMbo(index);

					// Walks every structure row in which this item has a parent. The first parent
					// whose item is a kit locks the field and ends the loop; for example, if row
					// 1's parent is a kit, the loop stops at index 1.
					while (itStruct != null) {
						ItemStructRemote parent =
								(ItemStructRemote) itStruct.getParents().getMbo(0);
						if (parent != null) {
							ItemRemote parentItem = parent.getMyItemMbo();
							if (parentItem != null) {
								if (parentItem.isKit()) {
									getMboValue().setReadOnly(true);
									break;
								}
							}
						}
						itStruct = (ItemStruct) itemStructRemote.getMbo(++index);
					}
					itemStructRemote.close();
				}
			} else {
				getMboValue().setReadOnly(true);
			}
			// Both temporary sets are closed once the flag is decided.
			invSetRemote.close();
		}
	}
}
