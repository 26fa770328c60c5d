/*
 * Enforces status transitions for a budget record. canChangeStatus translates the current and
 * desired statuses to internal values and runs a signature-option check unless the record is new.
 * It then allows only transitions listed in allowedChangeStatus, plus DRAFT to APPR when the
 * current user is the budget's supervisor. changeStatus writes the new status, and
 * updateMboForStatus recomputes field editability afterwards. The internalProcess field is set by
 * canChangeStatus and read by checkUserSecurity, so security checks depend on the most recent
 * canChangeStatus call on this handler.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboConstants;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.ProfileRemote;
import psdi.util.BitFlag;
import psdi.util.MXAccessException;
import psdi.util.MXException;

public class BudgetStatusHandler extends StatusHandler {

    private Budget parent = null;
    /**
     * Reset on every canChangeStatus call; while true, checkUserSecurity returns at once,
     * including when it is reached through checkStatusChangeAuthorization.
     */
    private boolean internalProcess = false;

    /* help method to create list of statuses */
    private static List<String> createListFromData(String... strings) {
        List<String> res = new ArrayList<String>();

        for (String s : strings) {
            res.add(s);
        }
        return res;
    }
    /**
     * Keyed by internal current status; CANCELLED and CLOSED map to empty lists, so no transition
     * out of them passes the list check.
     */
    private static Map<String, List<String>> allowedChangeStatus = new Hashtable<String, List<String>>();
    /**
     * Maps an internal target status to the signature option a user needs to move a budget into
     * that status.
     */
    private static Map<String, String> statusToSigOption;

    static {
        allowedChangeStatus.put("DRAFT", createListFromData("CANCELLED", "WAPPR"));
        allowedChangeStatus.put("CANCELLED", createListFromData());
        allowedChangeStatus.put("WAPPR", createListFromData("CANCELLED", "DRAFT", "APPR"));
        allowedChangeStatus.put("APPR", createListFromData("CLOSED"));
        allowedChangeStatus.put("CLOSED", createListFromData());

        statusToSigOption = new Hashtable<String, String>();
        statusToSigOption.put("DRAFT", "DRAFT");
        statusToSigOption.put("CANCELLED", "CANCEL");
        statusToSigOption.put("WAPPR", "WAPPR");
        statusToSigOption.put("APPR", "APPROVE");
        statusToSigOption.put("CLOSED", "CLOSE");
    }

    public BudgetStatusHandler(StatefulMbo sm) {
        super(sm);
        parent = (Budget) sm;
    }

    public void checkStatusChangeAuthorization(String desiredExternalStatus) throws MXException, RemoteException {
        // Both statuses are translated to internal values because both maps are keyed by internal
        // names.
        String desiredMaxStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), desiredExternalStatus);
        String currentStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), parent.getStatus());

        checkUserSecurity(currentStatus, desiredMaxStatus);
    }

    public void checkUserSecurity(String currentStatus, String desiredMaxStatus) throws MXException, RemoteException {
        checkUserSecurity(currentStatus, desiredMaxStatus, true);
    }

    public void checkUserSecurity(String currentStatus, String desiredMaxStatus, boolean applevel) throws MXException, RemoteException {
        if (internalProcess) {
            return;
        }

        // With no application name (null or empty), the security check is skipped entirely.
        String application = parent.getThisMboSet().getApp();
        if (application == null || application.equals("")) {
            return;
        }
        String optionName;

        optionName = statusToSigOption.get(desiredMaxStatus);

        // At application level, an unmapped target status fails, as does a missing grant for the
        // record's org. Otherwise the check is delegated to the record's own
        // sigOptionAccessAuthorized.
        if (applevel) {
            ProfileRemote p = parent.getMboServer().getProfile(parent.getUserInfo());
            if (optionName == null || !p.getAppOptionAuth(application, optionName, parent.getString("orgid"))) {
                throw new MXAccessException("access", "notauthorized");
            }
        } else {
            parent.sigOptionAccessAuthorized(optionName);
        }
    }

    @Override
    public
            void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier)
            throws MXException, RemoteException {
        // NOACCESSCHECK marks an internal change that skips the user security check
        internalProcess = new BitFlag(accessModifier).isFlagSet(MboConstants.NOACCESSCHECK);
        String desiredMaxStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), desiredStatus);
        String currentMaxStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), currentStatus);

        // New records skip the security check here and every transition rule below.
        if (!parent.toBeAdded()) {
            checkUserSecurity(currentMaxStatus, desiredMaxStatus, false);
        }

        // This runs before the toBeAdded shortcut, so even a new record whose current status is
        // CANCELLED is rejected.
        if ("CANCELLED".equals(currentMaxStatus)) {
            throw new MXAccessException("access", "notauthorized");
        }

        if (parent.toBeAdded() || allowedChangeStatus.get(currentMaxStatus).contains(desiredMaxStatus)) {
            return;
        }

        // Example: DRAFT to APPR is not in the DRAFT list (CANCELLED, WAPPR), so it passes only
        // when the supervisor equals the current user's person ID.
        if (currentMaxStatus.equals("DRAFT") && desiredMaxStatus.equals("APPR")) {
            if (parent.getSupervisor().equals(parent.getUserInfo().getPersonId())) {
                return;
            }
        }
        throw new MXAccessException("access", "notauthorized");
    }

    public void changeStatus(String currentStatus, String desiredStatus, Date date, String memo) throws MXException, RemoteException {
        // Date and memo are ignored; NOACCESSCHECK keeps field access rules from blocking the
        // status write.
        parent.setValue("STATUS", desiredStatus, MboConstants.NOACCESSCHECK);
    }

    @Override
    public void updateMboForStatus(String status) throws MXException, RemoteException {
        super.updateMboForStatus(status);

        // Editability depends on the new status, so it is recomputed after the superclass has
        // applied the status update.
        parent.setFieldEditibilityFlags();

        String desiredMaxStatus = parent.getTranslator().toInternalString(parent.getStatusListName(), status);

        if ("CLOSED".equals(desiredMaxStatus)) {
            // closing a budget drops all of its flags
            parent.getFlagSet().deleteAll(MboConstants.NOACCESSCHECK);
        }

    }
}
