/*
 * Field logic for the drill-down SYSTEMID, checked against LOCSYSTEM rows at the same site. When
 * the value changes, action looks for a LOCHIERARCHY row in the new system and repoints the
 * drill-down record. A LOCHIERARCHY target keeps its location, any other target is left alone, and
 * an empty pointer goes to the system's top-level location. getList narrows the choices to systems
 * that contain the location now pointed at.
 */
package psdi.app.common.virtual;

import java.rmi.RemoteException;

import psdi.app.location.LocationRemote;
import psdi.app.location.LocationServiceRemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

public class FldExtDrillDownSystemId extends MAXTableDomain {

	public FldExtDrillDownSystemId(MboValue mbv) {
		super(mbv);
		setRelationship("LOCSYSTEM", "systemid=:systemid and siteid=:siteid");
	}

	public void validate() throws MXException, RemoteException {
		super.validate();
	}

	// action 用SystemId来定位LocHierarchy
	public void action() throws MXException, RemoteException {
		super.action();

		MboSetRemote set = MXServer.getMXServer().getMboSet("LOCHIERARCHY",
				mboValue.getMbo().getUserInfo());
		set.setQbeExactMatch(true);

		set.setQbe("SYSTEMID", mboValue.getString());

		// This branch is taken when SYSTEMID was cleared or a target is already set. In it, a
		// target that is not LOCHIERARCHY, including an empty OBJECTNAME, returns early and keeps
		// the pointer unchanged.
		if (mboValue.isNull() || !getMboValue("OBJECTVALUE").isNull()) {


			if (!getMboValue("OBJECTNAME").getString().equalsIgnoreCase(
					"LOCHIERARCHY")) {
				//target 是 asset ,还使用原来的LochieHierachy
				set.close();
				return;
			}
		else if (getMboValue("OBJECTNAME").getString().equalsIgnoreCase(
				"LOCHIERARCHY")) {
			// 如果目标是LOCHIERACHY用原来的
			MboSetRemote tmp = MXServer.getMXServer().getMboSet("LOCHIERARCHY",
					mboValue.getMbo().getUserInfo());
			// The current node's location is copied into the query, so the same location is found
			// under the new system.
			MboRemote tmpLocHierarchy = tmp.getMboForUniqueId(getMboValue(
					"OBJECTVALUE").getLong());
			set.setQbe("LOCATION", tmpLocHierarchy.getString("LOCATION"));
			tmp.close();
		}
	}else
	{
		LocationServiceRemote locService = (LocationServiceRemote) MXServer
				.getMXServer().lookup("LOCATION");

		MboRemote topLevel = locService.getTopLevelInSystem(mboValue.getMbo()
				.getUserInfo(), mboValue.getString(), getMboValue("SITEID")
				.getString());
		// With no top level found, the query filters on SYSTEMID alone, and the first row of any
		// location in that system is used.
		if (topLevel != null) {
			set.setQbe("location", topLevel.getString("LOCATION"));
			set.setQbe("siteid", topLevel.getString("SITEID"));
		}
	}

	// An empty result leaves the drill-down pointer as it was.
	if (!set.isEmpty()) {
		ExtDrillDownRemote drilldown = (ExtDrillDownRemote) mboValue.getMbo();
		drilldown.setPointedMbo(set.getMbo(0));
	}
	set.close();

}

	public MboSetRemote getList() throws MXException, RemoteException {

		// This default lists every system at the site. It applies when nothing is pointed at, or
		// when the target is neither LOCHIERARCHY nor ASSET.
		String sqlWhere = "siteid=:siteid";

		if (!getMboValue("OBJECTVALUE").isNull()) {
			String val = getMboValue("OBJECTNAME").getString();
			if ("LOCHIERARCHY".equals(val)) {

				// Only systems that have a hierarchy row for the pointed node's location at this
				// site are listed.
				sqlWhere = ":objectname = 'LOCHIERARCHY' AND siteid=:siteid and systemid in (select locsystem.systemid from lochierarchy where locsystem.systemid=lochierarchy.systemid and lochierarchy.location=(SELECT location FROM lochierarchy WHERE lochierarchyid = :objectvalue) and lochierarchy.siteid=:siteid)";
			} else if ("ASSET".equals(val)) {

				MboRemote pointedMbo = ((ExtDrillDownRemote) mboValue.getMbo())
						.getPointedMbo();

				// get asset's location where
				SqlFormat sqf = new SqlFormat(pointedMbo,
						"location=:location and siteid=:siteid");
				// The asset's location is looked up at the asset's own site. The list is narrowed
				// to systems holding that location only when the location exists and has
				// hierarchies.
				LocationRemote assetLoc = (LocationRemote) pointedMbo
						.getMboSet("$getLocationSet", "LOCATIONS",
								sqf.format()).getMbo(0);

				if (assetLoc != null && assetLoc.getHierarchies() != null) {
					sqlWhere = "siteid = :siteid and systemid in (select locsystem.systemid from lochierarchy where locsystem.systemid=lochierarchy.systemid and lochierarchy.location=(SELECT location FROM asset WHERE assetuid =:objectvalue) and lochierarchy.siteid=:siteid)";
				}

			}

		}
		setListCriteria(sqlWhere);
		return super.getList();

	}

}
