package psdi.app.workorder;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A task of the record's work order: a child work order of the WONUM with the task id.
 */
public class FldTaskID extends MAXTableDomain
{
    public FldTaskID(MboValue mbv) throws MXException
    {
        super(mbv);
        // The attribute is named from the field, so any task id field can use this class. Only
        // rows with ISTASK 1 under the same WONUM and site match.
        setRelationship("WORKORDER", "parent = :wonum and siteid = :siteid and istask = 1 and taskid = :" + mbv.getAttributeName());
        setErrorMessage("workorder", "NotValidTaskID");
    }
}
