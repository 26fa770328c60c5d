package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The inspection service (INSPECTION): status changes of forms and results, meter readings of
 * results, revisions of forms.
 */
public interface InspectionServiceRemote extends AppServiceRemote
{
    /**
     * The status is checked against the form's status rules before it changes.
     */
    public void changeFormStatus(InspectionFormRemote inspForm, String status) throws MXException, RemoteException;

    public void changeResultStatus(InspectionResultRemote inspResult, String status) throws MXException, RemoteException;

    /**
     * The revision is a new record made from the given form.
     */
    public MboRemote getRevision(InspectionFormRemote inspForm) throws MXException, RemoteException;
}
