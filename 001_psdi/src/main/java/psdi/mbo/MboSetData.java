package psdi.mbo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A copy of some attributes of a range of a set's objects.
 */
public class MboSetData implements Serializable
{
    /**
     * Rows stay in the order add was called, so getMboData(i) returns the i-th row added.
     */
    private ArrayList<MboData> rows = new ArrayList<MboData>();

    void add(MboData data)
    {
        rows.add(data);
    }

    public int getMboDataCount()
    {
        return rows.size();
    }

    public MboData getMboData(int index)
    {
        return rows.get(index);
    }
}
