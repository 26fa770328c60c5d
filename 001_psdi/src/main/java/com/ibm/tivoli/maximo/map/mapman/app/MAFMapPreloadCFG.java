package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONObject;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * An area of a map site whose tiles are loaded ahead for use offline (object MAFMAPPRELOADCFG):
 * its name, bounding box, spatial reference and zoom levels.
 */
public class MAFMapPreloadCFG extends Mbo implements MAFMapPreloadCFGRemote
{
	public MAFMapPreloadCFG(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Makes the area's offline area (OSLCOFFLINEAREA, added when it has none) cover the area's
	 * bounding box: its extent (MBLEXTENT, {"lat", "lng": the box's centre, "extent": the box
	 * and its spatial reference}) and its zoom levels.
	 */
	public void updateOfflineArea() throws MXException, RemoteException
	{
		MboSetRemote offlineAreas = getMboSet("OSLCOFFLINEAREA");
		MboRemote offlineArea = offlineAreas.getMbo(0);
		// Only the first offline area is kept in step. A new one takes its map, site and area
		// names from this record.
		if (offlineArea == null)
		{
			offlineArea = offlineAreas.add();
			offlineArea.setValue("mapname", getString("mapname"), NOACCESSCHECK);
			offlineArea.setValue("siteid", getString("siteid"), NOACCESSCHECK);
			offlineArea.setValue("areaname", getString("areaname"), NOACCESSCHECK);
		}
		JSONObject box = new JSONObject();
		box.put("xmin", getDouble("xmin"));
		box.put("ymin", getDouble("ymin"));
		box.put("xmax", getDouble("xmax"));
		box.put("ymax", getDouble("ymax"));
		// The box keeps its spatial reference because its coordinates are in that reference.
		box.put("spatialReference", getString("spatialreference"));
		JSONObject extent = new JSONObject();
		// Centre of the box. For example, ymin 40 and ymax 42 give lat 41.
		extent.put("lat", (getDouble("ymin") + getDouble("ymax")) / 2);
		extent.put("lng", (getDouble("xmin") + getDouble("xmax")) / 2);
		extent.put("extent", box);
		// Stored as JSON text and rewritten whole on each call. NOACCESSCHECK lets the write go
		// through whatever the user's access to these fields is.
		offlineArea.setValue("mblextent", extent.toString(), NOACCESSCHECK);
		offlineArea.setValue("mblinitzoom", getInt("initialzoom"), NOACCESSCHECK);
		offlineArea.setValue("mblfinalzoom", getInt("finalzoom"), NOACCESSCHECK);
	}
}
