/*
 * Remote type for MAFMapPreloadCFGSet that adds nothing to MboSetRemote.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import psdi.mbo.MboSetRemote;

public interface MAFMapPreloadCFGSetRemote
  extends MboSetRemote
{
}
