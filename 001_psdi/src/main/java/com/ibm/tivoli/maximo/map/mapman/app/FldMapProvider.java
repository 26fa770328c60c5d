/*
 * Field class for the map provider, backed by the MAPENGINE domain. Its value list drops the
 * SPATIAL entry when spatial is not installed. On change it translates the chosen value to its
 * internal form, turns carbon map on for SPATIAL and OPENMAPS, and sets which API key and open map
 * fields are required.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import com.ibm.tivoli.maximo.map.MapDataUtils;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.mbo.SynonymDomain;
import psdi.util.MXException;

public class FldMapProvider extends SynonymDomain {

	public FldMapProvider(MboValue mv) {
		super(mv);
		// Set in the constructor so super.getList and the domain checks read MAPENGINE values.
		setDomainId("MAPENGINE");
	}

	@Override
	public MboSetRemote getList() throws MXException, RemoteException {
		MboSetRemote listMboSet = super.getList();

		// Replaces the list's where clause with one keeping MAPENGINE rows except SPATIAL; reset
		// requeries so the filter takes effect.
		if (!MapManager.isSpatialInstalled()) {
			// remove spatial if it is not installed
			SqlFormat sqlFormat = new SqlFormat("domainid =  'MAPENGINE' and maxvalue <> :1");
			sqlFormat.setObject(1, "UPPER", MapDataUtils.PROVIDER.SPATIAL.toString());

			listMboSet.setWhere(sqlFormat.format());
			listMboSet.reset();
		}

		return listMboSet;
	}

	@Override
	public void action() throws MXException, java.rmi.RemoteException {
		super.action();

		MboValue value = getMboValue();
		MboRemote mbo = value.getMbo();
		// Comparisons below use the internal value, so they hold whatever display text the synonym
		// carries.
		String internalValue = getTranslator().toInternalString("MAPENGINE", value.toString());

		// Only clears the requirement; nothing here makes GMAPSAPIKEY required when GMAPS is
		// chosen.
		if (!internalValue.equals("GMAPS")) {
			mbo.setFieldFlag("GMAPSAPIKEY", REQUIRED, false);
		}
		
		// SPATIAL and OPENMAPS both turn carbon map on, but only OPENMAPS requires provider and
		// URL; any other value leaves carbon map as it was.
		if (internalValue.equals("SPATIAL")) {
			mbo.setValue("CARBONMAP", true);
			mbo.setFieldFlag("OPENMAPPROVIDER", REQUIRED, false);
			mbo.setFieldFlag("OPENMAPURL", REQUIRED, false);
		} else if (internalValue.equals("OPENMAPS")) {
			mbo.setValue("CARBONMAP", true);
			mbo.setFieldFlag("OPENMAPPROVIDER", REQUIRED, true);
			mbo.setFieldFlag("OPENMAPURL", REQUIRED, true);
		} else {
			mbo.setFieldFlag("OPENMAPPROVIDER", REQUIRED, false);
			mbo.setFieldFlag("OPENMAPURL", REQUIRED, false);
		}

	}

}
