package com.ibm.tivoli.maximo.skd.app;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of the SKDPMFOCost MBO set (PM forecast costs of a scheduler project).
 */
public interface SKDPMFOCostSetRemote extends MboSetRemote {
}
