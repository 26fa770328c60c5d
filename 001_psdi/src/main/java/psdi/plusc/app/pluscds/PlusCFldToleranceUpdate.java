package psdi.plusc.app.pluscds;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class PlusCFldToleranceUpdate extends MboValueAdapter
{
    public PlusCFldToleranceUpdate(MboValue mbv) throws MXException
    {
        super(mbv);
    }
}
