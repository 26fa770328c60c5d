package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A domain (a MAXDOMAIN row) with its values.
 */
public class MaxDomain extends Mbo implements MaxDomainRemote
{
    public MaxDomain(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Deletes (or, when delete is false, restores) the conditions of the value with the given id
     * along with the value.
     */
    public void checkMaxDomValCond(String valueId, boolean delete) throws MXException, RemoteException
    {
        MboSetRemote conds = getMboSet("MAXDOMVALCOND");
        MboRemote cond = null;
        // getMbo(i) returns null past the last row, which ends the loop. Rows already marked
        // deleted are still visited, so undelete can reach them.
        for (int i = 0; (cond = conds.getMbo(i)) != null; i++)
        {
            // Conditions of other values are left untouched; the ids are compared as strings.
            if (!cond.getString("valueid").equals(valueId))
                continue;
            if (delete)
                cond.delete(NOACCESSCHECK);
            else
                cond.undelete();
        }
    }

    /**
     * The internal value of the domain's type (ALN, NUMERIC, SYNONYM, TABLE, ...).
     */
    public String getInternalDomainType() throws MXException, RemoteException
    {
        // When the translator gives null for the stored type, the stored value is returned as it
        // is.
        String type = getTranslator().toInternalString("DOMTYPE", getString("domaintype"), this);
        return type == null ? getString("domaintype") : type;
    }
}
