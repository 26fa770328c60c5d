package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.app.site.SiteServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The material (item) lines of a job plan, of its organization's item set; the set knows the job
 * plan that owns them.
 */
public class JobItemSet extends MboSet
{
    /**
     * The job plan the lines belong to (the set's owner, or its owner's), or null.
     */
    public MboRemote jpOwner = null;

    public JobItemSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new JobItem(ms);
    }

    /**
     * A new line takes the item set of its organization.
     */
    public MboRemote addAtIndex(long accessModifier, int index) throws MXException, RemoteException
    {
        MboRemote line = super.addAtIndex(accessModifier, index);
        // The organization is read from the new line's ORGID, so the lookup must come after the
        // line exists.
        String itemSet = ((SiteServiceRemote) MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(line.getUserInfo(),
            line.getString("orgid"));
        // An item set already given during the add is kept, and a null lookup leaves the field
        // empty.
        if (itemSet != null && line.isNull("itemsetid"))
            line.setValue("itemsetid", itemSet, 11L);
        return line;
    }

    public void setOwner(MboRemote owner) throws MXException, RemoteException
    {
        super.setOwner(owner);
        // This is resolved once per owner change, so lines read jpOwner instead of walking owners.
        // A set with no job plan above it gets null.
        jpOwner = JobLaborSet.findJobPlan(owner);
    }
}
