package com.ibm.tivoli.maximo.map;

import java.util.List;

import psdi.mbo.MboSetRemote;

/**
 * A data bean that chooses the records the map control places, in place of its own set.
 */
public interface MapDataSourceSetup {

	/**
	 * The sets whose records go on the map.
	 */
	public List<MboSetRemote> getRecordsToPlaceOnMap();

	/**
	 * Releases the sets getRecordsToPlaceOnMap gave, once they are placed.
	 */
	public void cleanupRecordsMboSet(List<MboSetRemote> mboSets) throws Exception;
}
