package com.ibm.tivoli.maximo.map.mapman.app.maptips;

import psdi.mbo.MboSetRemote;

/**
 * The menu items of map tips (MAPTIPMENU rows): the dialogs a map tip opens.
 */
public interface MapTipMenuSetRemote extends MboSetRemote {
}
