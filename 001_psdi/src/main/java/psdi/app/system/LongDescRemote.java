package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;

/**
 * A long description (a LONGDESCRIPTION row).
 * <p>
 * Written by part A as the kernel's MboLONGALNValue tests for it; it belongs to part E3, which
 * completes it.
 */
public interface LongDescRemote extends MboRemote
{
    /**
     * Whether the row may be undeleted after a delete.
     */
    public void setUndeleteAllowed(boolean allowed) throws RemoteException;
}
