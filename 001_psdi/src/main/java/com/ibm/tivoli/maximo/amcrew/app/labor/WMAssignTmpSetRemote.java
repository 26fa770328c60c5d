package com.ibm.tivoli.maximo.amcrew.app.labor;

import psdi.mbo.NonPersistentMboSetRemote;

/**
 * Remote interface of the set of the assignments of a crew's work order while labor is entered by crew (WMASSIGNTMP).
 */
public interface WMAssignTmpSetRemote extends NonPersistentMboSetRemote
{
}
