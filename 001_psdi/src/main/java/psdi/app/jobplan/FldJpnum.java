package psdi.app.jobplan;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A job plan number: an active job plan of the record's organization (and of its site or of none),
 * as its message (jobplan#notvalidjp) says.
 */
public class FldJpnum extends MAXTableDomain
{
    public FldJpnum(MboValue mbv) throws MXException
    {
        super(mbv);
        // A job plan with no organization and no site matches every record.
        setRelationship("JOBPLAN", "jpnum = :" + mbv.getAttributeName()
                + " and ((orgid = :orgid and (siteid = :siteid or siteid is null)) or (orgid is null and siteid is null))");
        setListCriteria("status in (" + getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE") + ")");
        setErrorMessage("jobplan", "notvalidjp");
    }
}
