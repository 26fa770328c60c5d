/*
 * Holds one asset or location that an SLA covers. A new row under an SLA owner takes that SLA's
 * number. setAsset and setLocation copy keys from the chosen record. enableFields makes the asset,
 * location and site fields read-only while the owning SLA is active.
 */
package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An asset or location an SLA covers (an SLAASSETLOC row). It can change only while its SLA is a
 * draft.
 */
public class SLAAssetLoc extends Mbo implements SLAAssetLocRemote
{
    /**
     * Writes without access checks, validation or field actions; every field this class copies in
     * uses it.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    public SLAAssetLoc(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    public void add() throws MXException, RemoteException
    {
        super.add();
        MboRemote sla = getOwner();
        // Only an SLA owner supplies the number; under any other owner, or none, slanum is left as
        // add set it.
        if (sla != null && sla instanceof SLA)
            setValue("slanum", sla.getString("slanum"), QUIET);
    }

    public void setAsset(MboRemote asset) throws MXException, RemoteException
    {
        // An asset also brings its site and location, so the three fields agree. setLocation sets
        // only location and site and leaves assetnum as it was.
        setValue("assetnum", asset.getString("assetnum"), QUIET);
        setValue("siteid", asset.getString("siteid"), QUIET);
        setValue("location", asset.getString("location"), QUIET);
    }

    public void setLocation(MboRemote location) throws MXException, RemoteException
    {
        setValue("location", location.getString("location"), QUIET);
        setValue("siteid", location.getString("siteid"), QUIET);
    }

    public void enableFields() throws MXException, RemoteException
    {
        MboRemote sla = getOwner();
        // With no SLA owner, or an SLA that is not active, the fields stay editable.
        boolean readOnly = sla instanceof SLA && ((SLA) sla).isActive();
        setFieldFlag(new String[] { "assetnum", "location", "siteid" }, READONLY, readOnly);
    }
}
