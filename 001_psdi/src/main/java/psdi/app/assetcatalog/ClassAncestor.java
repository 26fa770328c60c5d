package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An ancestor row of a class structure. Added under a class structure, it is a row of that
 * structure: the structure saving itself adds its rows to a set that no relationship joins to it.
 */
public class ClassAncestor extends Mbo
{
    public ClassAncestor(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    public void add() throws MXException, RemoteException
    {
        super.add();
        MboRemote owner = getOwner();
        // The structure id is filled from an owning class structure only while it is empty, so a
        // value already given is kept. Other owners leave it unset.
        if (owner instanceof ClassStructureRemote && isNull("classstructureid"))
            setValue("classstructureid", owner.getString("classstructureid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }
}
