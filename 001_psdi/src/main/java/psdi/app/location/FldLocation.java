/*
 * Field class that checks a location against LOCATIONS of the record's site and, for inventory
 * kinds, lists only storerooms.
 */
package psdi.app.location;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A location of the record's site.
 */
public class FldLocation extends MAXTableDomain
{
    /**
     * Shared with FldCrossSiteLocation: matches each location whose type maps to STOREROOM in the
     * LOCTYPE domain.
     */
    static final String STOREROOMS = "type in (select value from synonymdomain where domainid = 'LOCTYPE' and maxvalue = 'STOREROOM')";

    public FldLocation(MboValue mbv) throws MXException
    {
        this(mbv, null);
    }

    /**
     * A location of the kind: INVENTORY lists only the storerooms.
     */
    public FldLocation(MboValue mbv, String kind) throws MXException
    {
        super(mbv);
        // Any kind beginning with INVENTORY qualifies; a null kind keeps the full list.
        if (kind != null && kind.startsWith("INVENTORY"))
            setListCriteria(STOREROOMS);
        setRelationship("LOCATIONS", "location = :" + mbv.getAttributeName() + " and siteid = :siteid");
        setErrorMessage("locations", "InvalidLocation");
    }
}
