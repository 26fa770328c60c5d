package com.ibm.tivoli.maximo.map.mapman.app;

import java.io.IOException;
import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * MboSet class for map manager records. Before saving, it regenerates and updates the
 * map configuration of the current record.
 * 
 */
public class MapManagerSet extends MboSet implements MapManagerSetRemote {

	public MapManagerSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	/**
	 * This method overrides MboSet class's getMboInstance
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new MapManager(ms);
	}
	
	/**
	 * This method is called on the save operation on the mbo.
	 */
	@Override
	public void save() throws RemoteException, MXException {
		// Only the current record's configuration is regenerated. An IOException is logged and the
		// save still goes ahead, which may leave stale configuration.
		try {
			if(getMbo() != null) {		
				((MapManagerRemote) getMbo()).generateAndUpdateMapConfigurationObject();
			}
		} catch(IOException e) {
			getMboLogger().error(e);
		}
		
		super.save();
	}
	
}
