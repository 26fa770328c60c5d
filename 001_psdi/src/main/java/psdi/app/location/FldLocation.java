package psdi.app.location;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A location of the record's site.
 */
public class FldLocation extends MAXTableDomain
{
    public FldLocation(MboValue mbv) throws MXException
    {
        super(mbv);
        setRelationship("LOCATIONS", "location = :" + mbv.getAttributeName() + " and siteid = :siteid");
        setErrorMessage("locations", "InvalidLocation");
    }
}
