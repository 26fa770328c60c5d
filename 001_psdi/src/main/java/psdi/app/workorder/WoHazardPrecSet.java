package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The precautions of the hazards of a work order's safety plan (WOHAZARDPREC).
 */
public class WoHazardPrecSet extends MboSet
{
    public WoHazardPrecSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new WoHazardPrec(ms);
    }

    /**
     * The relationship the set was opened through, or null.
     */
    public String getThisRelationName()
    {
        return getRelationName();
    }

    /**
     * Whether the work order precaution goes when its last hazard precaution goes: so for a set
     * of a hazard's precautions, not for one opened on its own.
     */
    public boolean shouldCascadeDeletePrecaution(WoHazardPrec hazardPrec) throws MXException, RemoteException
    {
        // Only relationships named from WOHAZARDPREC count; the hazard precaution passed in is not
        // looked at.
        return getRelationName() != null && getRelationName().startsWith("WOHAZARDPREC");
    }
}
