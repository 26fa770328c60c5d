/*
 * Remote interface of an inspection form, a stateful record whose status is changed through
 * changeFormStatus and which can start a revision.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

/**
 * An inspection form (an INSPECTIONFORM row).
 */
public interface InspectionFormRemote extends StatefulMboRemote
{
    public void changeFormStatus(String status) throws MXException, RemoteException;

    public MboRemote initRevision() throws MXException, RemoteException;
}
