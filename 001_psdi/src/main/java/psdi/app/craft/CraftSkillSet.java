/*
 * Builds each row as a CraftSkill, a craft's skill level with its rank and standard rate; no query
 * or rule is added here.
 */
package psdi.app.craft;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CraftSkillSet extends MboSet
{
    public CraftSkillSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new CraftSkill(ms);
    }
}
