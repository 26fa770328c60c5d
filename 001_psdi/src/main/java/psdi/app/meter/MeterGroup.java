package psdi.app.meter;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;

/**
 * A group of meters (METERGROUP) that assets and locations take their meters from.
 */
public class MeterGroup extends Mbo implements MeterGroupRemote
{
    public MeterGroup(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The user-defined required attributes of asset meters with their defaults, which the meters
     * made from the group need beside the usual ones.
     */
    public Hashtable<String, String> getAdditionalRequiredAssetMeterAttrs()
    {
        return additionalRequiredAttrs("ASSETMETER");
    }

    public Hashtable<String, String> getAdditionalRequiredLocationMeterAttrs()
    {
        return additionalRequiredAttrs("LOCATIONMETER");
    }

    /**
     * Lists only attributes that are user-defined, required and persistent and have a default,
     * mapped from name to default. An object with none gives an empty table.
     */
    private Hashtable<String, String> additionalRequiredAttrs(String objectName)
    {
        Hashtable<String, String> attrs = new Hashtable<String, String>();
        MboSetInfo info = getMboSetInfo(objectName);
        for (Iterator<MboValueInfo> it = info.getAttributes(); it.hasNext();)
        {
            MboValueInfo mvi = it.next();
            // Hashtable rejects null values, so an attribute without a default must be left out
            // here.
            if (mvi.isUserdefined() && mvi.isRequired() && mvi.isPersistent() && mvi.getDefaultValue() != null)
                attrs.put(mvi.getAttributeName(), mvi.getDefaultValue());
        }
        return attrs;
    }
}
