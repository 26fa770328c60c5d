package com.ibm.tivoli.maximo.map.mapman.app.maptips;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of the map tips of a map (object MAPTIP): per object, the templates of the
 * tip shown over its records and the dialogs of its menu.
 */
public interface MapTipSetRemote extends MboSetRemote
{
}
