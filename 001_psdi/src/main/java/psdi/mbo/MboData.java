/*
 * Copies one object's deleted state and the value data of each named attribute into a map when it
 * is built, keyed by upper-cased name so that later lookups ignore case.
 */
package psdi.mbo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A copy of some attributes of one object, as clients read them.
 */
public class MboData implements Serializable
{
    private HashMap<String, MboValueData> values = new HashMap<String, MboValueData>();
    private boolean toBeDeleted;

    MboData(Mbo mbo, String[] attributeNames) throws psdi.util.MXException, java.rmi.RemoteException
    {
        toBeDeleted = mbo.toBeDeleted();
        for (String a : attributeNames)
            values.put(a.toUpperCase(), mbo.getMboValueData(a));
    }

    public MboValueData getMboValueData(String attributeName)
    {
        // A name that was not passed to the constructor finds no entry, so the map returns null.
        return values.get(attributeName.toUpperCase());
    }

    public boolean toBeDeleted()
    {
        return toBeDeleted;
    }
}
