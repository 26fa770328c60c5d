package com.ibm.tivoli.maximo.amcrew.app.labor;

import psdi.mbo.NonPersistentMboSetRemote;

/**
 * Remote interface of the set of the labor of a crew's members on a work order, entered by crew (AMCREWWOLAB).
 */
public interface AMCrewWoLabSetRemote extends NonPersistentMboSetRemote
{
}
