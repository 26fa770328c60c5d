package psdi.app.location;

import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A location of any site of the record's organization: with a CROSSSITEINVENTORY kind, a storeroom.
 */
public class FldCrossSiteLocation extends FldLocation
{
    public FldCrossSiteLocation(MboValue mbv, String kind) throws MXException
    {
        // The site relationship set by the super constructor is replaced by one on the
        // organization.
        super(mbv, null);
        setRelationship("LOCATIONS", "location = :" + mbv.getAttributeName() + " and orgid = :orgid");
        // This runs after the super call with a null kind, so only the cross-site kind can limit
        // the list to storerooms.
        if (kind != null && kind.startsWith("CROSSSITEINVENTORY"))
            setListCriteria(STOREROOMS);
    }
}
