/*
 * A non-persistent drill-down record that stores the node it points at as an object name plus a
 * unique id, and also keeps the live object it was last pointed at. On add it fills SYSTEMID from
 * the primary system when empty and points at that system's top-level location. getPointedMbo
 * fetches the target again by name and id. It hands back the kept LOCHIERARCHY instance instead
 * when that instance holds an unsaved location change for the same id. getMboSet does the same for
 * the LOCATION relationship, so unsaved edits show up when children are expanded.
 */
package psdi.app.common.virtual;

import java.rmi.RemoteException;

import psdi.app.location.LocationServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMbo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class ExtDrillDown extends NonPersistentMbo implements
		ExtDrillDownRemote {
	/**
	 * Set only when a non-null object is pointed at and never cleared here, so callers also
	 * compare its id with OBJECTVALUE before trusting it.
	 */
	MboRemote currentPointedMbo = null;

	public ExtDrillDown(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws MXException, RemoteException {
		super.add();

		LocationServiceRemote locService = (LocationServiceRemote) MXServer
				.getMXServer().lookup("LOCATION");

		// user
		// selected hierarchy on database, default systemid
		MboRemote topLevel = null;
		// With no SYSTEMID, take the top level of the primary system at this site. If there is
		// none, use the primary system of the site, or of all systems when the site is null.
		if (isNull("SYSTEMID")) {
			topLevel = locService.getTopLevelinPrimarySystem(getUserInfo(),
					getSiteId());
			String systemID;
			if (topLevel == null) {
				if (getSiteId() == null) {
					systemID = locService.getPrimarySystem(getUserInfo());// 所有系统中的优先系统
				} else {
					systemID = locService.getPrimarySystem(getUserInfo(),
							getSiteId());// 此站点下的优先系统
				}
			} else {
				systemID = topLevel.getString("SYSTEMID");
			}
			setValue("SYSTEMID", systemID, 8);
		} else {
			// A SYSTEMID that is already set is kept, and only its top-level location is looked
			// up.
			topLevel = locService.getTopLevelInSystem(getUserInfo(),
					getSystemId(), getSiteId());
		}

		// topLevel may still be null here, which clears OBJECTNAME and OBJECTVALUE.
		setPointedMbo(topLevel);
	}

	public void setPointedMbo(MboRemote mbo) throws RemoteException,
			MXException {

		// On null, currentPointedMbo keeps its old value, so a later lookup only uses it if its id
		// matches OBJECTVALUE.
		if (mbo == null) {
			setValueNull("OBJECTNAME");
			setValueNull("OBJECTVALUE");
		} else {
			setValue("OBJECTNAME", mbo.getThisMboSet().getMboSetInfo()
					.getObjectName());
			setValue("OBJECTVALUE", mbo.getUniqueIDValue());
			currentPointedMbo = mbo;
		}

	}

	public String getSystemId() throws RemoteException, MXException {
		return getString("SYSTEMID");
	}

	public String getOrgId() throws RemoteException, MXException {
		return getString("ORGID");
	}

	public String getSiteId() throws RemoteException, MXException {
		return getString("SITEID");
	}

	public MboRemote getPointedMbo() throws RemoteException, MXException {
		if (isNull("OBJECTNAME") || isNull("OBJECTVALUE")) {
			return null;
		} else {
			MboRemote returnMbo = MXServer.getMXServer()
					.getMboSet(getObjectName(), getUserInfo())
					.getMboForUniqueId(getObjectValue());
			// The kept object replaces the fresh copy only when both are LOCHIERARCHY rows with
			// the same id, and the kept one has a modified location that differs from the stored
			// one. It must also still match OBJECTNAME and OBJECTVALUE.
			if (returnMbo != null
					&& returnMbo.getName().equalsIgnoreCase("LOCHIERARCHY")
					&& currentPointedMbo != null
					&& currentPointedMbo.getName().equalsIgnoreCase(
							"LOCHIERARCHY")
					&& currentPointedMbo.isModified("location")
					&& currentPointedMbo.getUniqueIDValue() == returnMbo
							.getUniqueIDValue()
					&& !currentPointedMbo.getString("location").equals(
							returnMbo.getString("location"))
					&& currentPointedMbo.getName().equalsIgnoreCase(
							getString("objectname"))
					&& currentPointedMbo.getUniqueIDValue() == getLong("objectvalue")) {
				returnMbo = currentPointedMbo;
			}
			return returnMbo;
		}
	}

	public String getObjectName() throws RemoteException, MXException {
		return getString("OBJECTNAME");
	}

	public Long getObjectValue() throws RemoteException, MXException {
		return getLong("OBJECTVALUE");
	}

	// 定制：获取子节点时，当展开目标是当前已有LOCHIERARCHY时，直接使用已有的包含修改的LOCHIERARCHY
	public MboSetRemote getMboSet(String name) throws MXException,
			RemoteException {
		// When the pointed LOCHIERARCHY row is the kept instance, children come from its own
		// CHILDLOCATIONS set rather than a fresh relationship.
		if (name != null && name.equalsIgnoreCase("LOCATION")
				&& getString("objectname").equalsIgnoreCase("LOCHIERARCHY")
				&& currentPointedMbo != null
				&& currentPointedMbo.getName().equalsIgnoreCase("LOCHIERARCHY")
				&& currentPointedMbo.getUniqueIDValue() == getLong(
						"objectvalue")) {
			return currentPointedMbo.getMboSet("CHILDLOCATIONS");
		}
		return super.getMboSet(name);
	}
}
