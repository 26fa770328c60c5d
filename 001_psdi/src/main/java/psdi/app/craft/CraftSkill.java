package psdi.app.craft;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A skill level of a craft (CRAFTSKILL), with its rank and standard rate.
 */
public class CraftSkill extends Mbo
{
    /**
     * Adds no logic beyond the plain Mbo.
     */
    public CraftSkill(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
