/*
 * Remote tool-line set offering lookups by labor line: every tool a labor line brought, or the
 * single tool of an item brought for a crew or a crew type.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface JobToolSetRemote extends MboSetRemote
{
    public List findTools(String jobLaborId) throws MXException, RemoteException;

    public MboRemote findByAttributeToolForCrew(String itemnum, boolean includeDeleted, String amcrew, String jobLaborId)
        throws MXException, RemoteException;

    public MboRemote findByAttributeToolForCrewType(String itemnum, boolean includeDeleted, String amcrewtype, String jobLaborId)
        throws MXException, RemoteException;
}
