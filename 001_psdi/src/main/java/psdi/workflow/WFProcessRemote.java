/*
 * Remote calls on one workflow process revision: validate or enable it, make it active, make it
 * the auto-initiating process, copy it into a new revision, or move running instances onto it.
 * Enabling runs the same checks as validating. Making a revision active requires it to be enabled,
 * and making it auto-initiate requires it to be active.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A workflow process revision (a WFPROCESS row).
 */
public interface WFProcessRemote extends MboRemote
{
    public boolean needAppSupport() throws MXException, RemoteException;

    public void disableProcess() throws MXException, RemoteException;

    public void enableProcess() throws MXException, RemoteException;

    public void deactivateProcess() throws MXException, RemoteException;

    public void validateProcess() throws MXException, RemoteException;

    public void makeProcessActive() throws MXException, RemoteException;

    public void setDeletableFlag(boolean deletable) throws MXException, RemoteException;

    public void makeAutoInitiate() throws MXException, RemoteException;

    public void clearAutoInitiate() throws MXException, RemoteException;

    /**
     * Returns the new revision, numbered one above the highest revision of the process.
     */
    public MboRemote createRevision() throws MXException, RemoteException;

    public void resynchronize() throws MXException, RemoteException;
}
