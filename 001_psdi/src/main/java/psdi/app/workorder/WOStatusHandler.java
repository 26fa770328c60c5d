package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboConstants;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The work order status rules (WOSTATUS: WAPPR, WMATL, APPR, WSCH, INPRG, COMP, CLOSE, CAN): a
 * closed or cancelled work order keeps its status, a completed one may only be closed, and no work
 * order goes back to waiting for approval once work has started. An approved work order reserves
 * its planned materials, one in progress gets its actual start, a completed one its actual
 * finish, a closed or cancelled one becomes history. The reservations of its planned materials
 * and tools go when it is closed or cancelled, or already when it is completed where MAXVARS
 * WOSTATUSCLEARRESV is COMPLETE.
 */
public class WOStatusHandler extends StatusHandler
{
    public WOStatusHandler(StatefulMbo sm)
    {
        super(sm);
    }

    public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier)
        throws MXException, RemoteException
    {
        // A null or empty status counts as WAPPR; any other value is mapped through the WOSTATUS
        // synonyms to its internal value.
        String from = internal(currentStatus);
        String to = internal(desiredStatus);
        if (to == null || to.length() == 0)
            throw new MXApplicationException("workorder", "InvalidStatus", new Object[] { desiredStatus });
        // Two synonyms of the same internal status count as no change and skip the rules below.
        if (from.equals(to))
            return;
        // Example: COMP to CLOSE and APPR to WAPPR pass; COMP to INPRG, INPRG to WAPPR and any
        // change out of CLOSE or CAN are refused.
        if (from.equals("CLOSE") || from.equals("CAN")
                || (from.equals("COMP") && !to.equals("CLOSE"))
                || (to.equals("WAPPR") && (from.equals("INPRG") || from.equals("COMP"))))
            throw new MXApplicationException("workorder", "CannotChangeStatus", new Object[] { currentStatus, desiredStatus });
    }

    public void changeStatus(String currentStatus, String desiredStatus, Date date, String memo)
        throws MXException, RemoteException
    {
        // Read before super.changeStatus. Reservations are made only when isApproved turns from
        // false to true, not on a change between two approved statuses.
        boolean wasApproved = ((WO) parentMbo).isApproved();
        super.changeStatus(currentStatus, desiredStatus, date, memo);
        if (!wasApproved && ((WO) parentMbo).isApproved())
        {
            ((WPMaterialSet) parentMbo.getMboSet("WPMATERIAL")).createInvReserves(date, true);
            ((WPToolSet) parentMbo.getMboSet("WPTOOL")).createInvReserves(date, true);
        }
        String to = internal(desiredStatus);
        long quiet = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
        // An actual start or finish that is already set is kept; only an empty one takes the
        // change date. quiet skips access checks, validation and field actions.
        if (to.equals("INPRG") && parentMbo.isNull("actstart"))
            parentMbo.setValue("actstart", date, quiet);
        else if (to.equals("COMP") && parentMbo.isNull("actfinish"))
            parentMbo.setValue("actfinish", date, quiet);
        else if (to.equals("CLOSE") || to.equals("CAN"))
            parentMbo.setValue("historyflag", true, quiet);
        // CLOSE and CAN always drop the reservations. COMP drops them only where WOSTATUSCLEARRESV
        // is exactly COMPLETE for the work order's organization or site.
        if (to.equals("CLOSE") || to.equals("CAN") || (to.equals("COMP") && "COMPLETE".equals(parentMbo.getMboServer().getMaxVar()
                .getString("WOSTATUSCLEARRESV", parentMbo.getOrgSiteForMaxvar("WOSTATUSCLEARRESV")))))
        {
            ((WPMaterialSet) parentMbo.getMboSet("WPMATERIAL")).deleteInvReserves();
            ((WPToolSet) parentMbo.getMboSet("WPTOOL")).deleteInvReserves();
        }
    }

    private String internal(String status) throws MXException, RemoteException
    {
        if (status == null || status.length() == 0)
            return "WAPPR";
        return parentMbo.getTranslator().toInternalString("WOSTATUS", status, parentMbo);
    }
}
