package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * One asset, location or configuration item a work order is about, beside its own
 * (MULTIASSETLOCCI); on a linear asset it gives the stretch worked on.
 */
public class MultiAssetLocCI extends Mbo implements MultiAssetLocCIRemote
{
    /**
     * The attributes of the stretch of a linear asset.
     */
    public static final String[] LINEAR_FIELDS = { "startmeasure", "endmeasure", "startoffset", "endoffset",
            "basemeasureunitid", "startoffsetunitid", "endoffsetunitid", "startmeasureunitid", "endmeasureunitid",
            "startyoffsetref", "endyoffsetref", "startzoffsetref", "endzoffsetref" };

    public MultiAssetLocCI(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    public void clearLinearAssetFields() throws MXException, RemoteException
    {
        // The fields are cleared quietly, so no field's validation or actions run while clearing.
        for (String f : LINEAR_FIELDS)
            setValueNull(f, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    public void setLinearAssetFieldsReadOnly(boolean readOnly) throws MXException, RemoteException
    {
        // This uses the same list as clearLinearAssetFields, so a field added to LINEAR_FIELDS is
        // both cleared and locked.
        setFieldFlag(LINEAR_FIELDS, READONLY, readOnly);
    }
}
