/*
 * Work type record that can only have its code set while new, takes its org from an owning
 * organization when added, and cannot be deleted while an open work order uses it.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.app.site.OrganizationRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class WorkType extends Mbo implements WorkTypeRemote {

    public WorkType(MboSet ms) throws MXException, RemoteException {
        super(ms);
    }

    public void init() throws MXException {
        super.init();
        // Records already stored get a read-only Worktype field, so the code can be set only
        // before the first save.
        if (!toBeAdded())
            setFieldFlag("Worktype", READONLY, true);
    }

    public void add() throws MXException, RemoteException {
        MboRemote ownerMbo = getOwner();
        if (ownerMbo != null && (ownerMbo instanceof OrganizationRemote))
            setValue("orgid", ownerMbo.getString("orgid"), 11L);
        // contentuid is copied from WORKTYPEID when the record is added, so it holds whatever that
        // field contains at that moment.
        setValue("contentuid", getString("WORKTYPEID"), 11L);
    }

    public void canDelete() throws MXException, RemoteException {
        String[] woStatuses = new String[] { "CLOSE", "CAN", "COMP" };
        // The internal CLOSE, CAN and COMP codes are turned into the site's external WOSTATUS
        // values, so that status synonyms are also left out of the query.
        String woStatusList = getTranslator().toExternalList("WOSTATUS", woStatuses);

        MboSetRemote woSet = getMboSet("$WORKORDER", "WORKORDER", "worktype =:worktype and status not in (" + woStatusList
                + ") and orgid =:orgid");

        // Any work order in the same org with this work type and any other status blocks the
        // delete.
        if (!woSet.isEmpty())
            throw new MXApplicationException("workorder", "cannotdeleteworktype");
    }

}
