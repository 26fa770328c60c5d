package com.ibm.tivoli.maximo.amcrew.app.labor;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.NonPersistentMboSet;

/**
 * The rows in memory of labor entered by crew (LabTransEnterBy.fillTemporaryMbos fills them): the
 * labor of the crew's members on a work order (AMCREWWOLAB), the crew's tools on it (AMCREWWOTL)
 * and the crew's assignments of the work date (WMASSIGNTMP).
 */
public class CrewEntryTmpSet extends NonPersistentMboSet implements AMCrewWoLabSetRemote, AMCrewWoTlSetRemote, WMAssignTmpSetRemote
{
    /**
     * One class serves all three remote interfaces. Its rows live in memory and are never saved.
     */
    public CrewEntryTmpSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }
}
