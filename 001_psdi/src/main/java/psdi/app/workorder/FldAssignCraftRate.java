package psdi.app.workorder;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * The craft rate of an assignment: a CRAFTRATE row of its craft and organization; choosing one
 * sets the craft, skill level, vendor and contract.
 */
public class FldAssignCraftRate extends MAXTableDomain
{
    public FldAssignCraftRate(MboValue mbv) throws MXException
    {
        super(mbv);
        // Only rates of the assignment's own craft and organization are valid.
        setRelationship("CRAFTRATE", "craft = :craft and orgid = :orgid");
        // The keys map in order, so the craft, skill level, vendor and contract of a chosen rate
        // fill the same attributes.
        setLookupKeyMapInOrder(new String[] { "craft", "skilllevel", "vendor", "contractnum" },
                new String[] { "craft", "skilllevel", "vendor", "contractnum" });
    }
}
