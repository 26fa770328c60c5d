package com.ibm.tivoli.maximo.amcrew.app.labor;

import psdi.mbo.NonPersistentMboSetRemote;

/**
 * Remote interface of the set of the tools of a crew on a work order, entered by crew (AMCREWWOTL).
 */
public interface AMCrewWoTlSetRemote extends NonPersistentMboSetRemote
{
}
