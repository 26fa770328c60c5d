package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * One PM forecast cost row of a scheduler project (SKDPMFOCOST).
 */
public class SKDPMFOCost extends Mbo {

    /**
     * It keeps no rules of its own. The row behaves as a plain Mbo.
     */
    public SKDPMFOCost(MboSet ms) throws RemoteException {
        super(ms);
    }
}
