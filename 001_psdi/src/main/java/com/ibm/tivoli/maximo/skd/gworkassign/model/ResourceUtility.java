package com.ibm.tivoli.maximo.skd.gworkassign.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Resource helpers of the graphical work assignment: the primary craft (PRIMARYCRAFT, SKILLLEVEL)
 * and the secondary crafts (SECONDARYCRAFTS, craft to skill level) of a labor or crew resource.
 */
public class ResourceUtility {

	/** The labor's default craft rate is its primary craft, its other craft rates the secondary ones. */
	public static void loadLaborPrimaryAndSecondaryCrafts(JSONObject resource, MboRemote labor) throws MXException, RemoteException {
		JSONObject secondary = new JSONObject();
		for (MboRemote rate : new IterableMboSet(labor.getMboSet("$GWALABORCRAFTS", "LABORCRAFTRATE", "laborcode = :laborcode and orgid = :orgid"))) {
			if (rate.getBoolean("DEFAULTCRAFT")) {
				resource.put(Resource.PROPERTY_PRIMARYCRAFT, rate.getString("CRAFT"));
				resource.put(Resource.PROPERTY_SKILL, rate.getString("SKILLLEVEL"));
			} else {
				secondary.put(rate.getString("CRAFT"), rate.getString("SKILLLEVEL"));
			}
		}
		resource.put(Resource.PROPERTY_SECONDARYCRAFTS, secondary);
	}

	/**
	 * The crafts of the labor positions (AMCREWLAB) of the crews of the crew type: the first read is
	 * the crew's primary craft, the others its secondary crafts. A crew without a crew type has none.
	 */
	public static void loadCrewPrimaryAndSecondaryCrafts(JSONObject resource, MboRemote crewType) throws MXException, RemoteException {
		JSONObject secondary = new JSONObject();
		if (crewType != null) {
			for (MboRemote position : new IterableMboSet(crewType.getMboSet("$GWACREWCRAFTS", "AMCREWLAB",
					"amcrew in (select amcrew from amcrew where amcrewtype = :amcrewtype and orgid = :orgid) and orgid = :orgid"))) {
				if (!resource.containsKey(Resource.PROPERTY_PRIMARYCRAFT)) {
					resource.put(Resource.PROPERTY_PRIMARYCRAFT, position.getString("CRAFT"));
					resource.put(Resource.PROPERTY_SKILL, position.getString("SKILLLEVEL"));
				} else if (!position.getString("CRAFT").equals(resource.get(Resource.PROPERTY_PRIMARYCRAFT))) {
					secondary.put(position.getString("CRAFT"), position.getString("SKILLLEVEL"));
				}
			}
		}
		resource.put(Resource.PROPERTY_SECONDARYCRAFTS, secondary);
	}
}
