/*
 * Validates a PM number field by looking it up in the PM table at the record's own site.
 */
package psdi.app.pm;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A PM number of the record's site.
 */
public class FldPMNum extends MAXTableDomain
{
    public FldPMNum(MboValue mbv) throws MXException
    {
        super(mbv);
        // Binding on the field's own attribute name lets the class serve any attribute that holds
        // a PM number.
        setRelationship("PM", "pmnum = :" + mbv.getAttributeName() + " and siteid = :siteid");
        setErrorMessage("pm", "InvalidPM");
    }
}
