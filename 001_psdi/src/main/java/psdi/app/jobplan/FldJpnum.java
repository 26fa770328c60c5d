package psdi.app.jobplan;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A job plan number: a job plan of the record's organization (and of its site or of none).
 */
public class FldJpnum extends MAXTableDomain
{
    public FldJpnum(MboValue mbv) throws MXException
    {
        super(mbv);
        setRelationship("JOBPLAN", "jpnum = :" + mbv.getAttributeName()
                + " and ((orgid = :orgid and (siteid = :siteid or siteid is null)) or (orgid is null and siteid is null))");
        setErrorMessage("jobplan", "notvalidjp");
    }
}
