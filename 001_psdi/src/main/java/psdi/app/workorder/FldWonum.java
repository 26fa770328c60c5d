package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A work order number of the record's site; the list offers the work orders of the work order
 * service's named criteria (OPEN, APPROVED, ...) when one is given.
 */
public class FldWonum extends MAXTableDomain
{
    public FldWonum(MboValue mbv) throws MXException
    {
        this(mbv, null);
    }

    public FldWonum(MboValue mbv, String criteriaName) throws MXException
    {
        super(mbv);
        // The number is read from the field's own attribute, so any attribute holding a work order
        // number fits.
        setRelationship("WORKORDER", "wonum = :" + mbv.getAttributeName() + " and siteid = :siteid");
        setErrorMessage("workorder", "InvalidWorkOrder");
        if (criteriaName == null)
            return;
        try
        {
            // The criteria are only set when a name is given. Without one, the list is not
            // narrowed.
            setListCriteria(((AppService) MXServer.getMXServer().lookup("WORKORDER")).getCriteria(criteriaName));
        }
        catch (RemoteException e)
        {
            // When the work order service can't be reached, the list goes without criteria and no
            // error is raised.
            setListCriteria(null);
        }
    }
}
