package psdi.app.site;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * An organization field: its value must name an ORGANIZATION row, and its list is the
 * organizations.
 */
public class FldOrganizationID extends MAXTableDomain
{
    public FldOrganizationID(MboValue mbv) throws MXException
    {
        super(mbv);
        // The relationship binds this attribute's own name, so the field serves any attribute, not
        // only ORGID.
        setRelationship("ORGANIZATION", "orgid=:" + getMboValue().getAttributeName());
        String[] target = { getMboValue().getAttributeName() };
        String[] source = { "ORGID" };
        // A lookup copies ORGID back into this attribute.
        setLookupKeyMapInOrder(target, source);
    }
}
