package psdi.app.jobplan;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The tool lines of a job plan.
 */
public class JobToolSet extends JobItemSet implements JobToolSetRemote
{
    public JobToolSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new JobTool(ms);
    }

    /**
     * The tools brought by the labor line.
     */
    public List findTools(String jobLaborId) throws MXException, RemoteException
    {
        // Tools marked for deletion are included. An id no tool refers to gives an empty list, and
        // matching is exact string equality.
        List tools = new ArrayList();
        for (int i = 0; getMbo(i) != null; i++)
            if (getMbo(i).getString("joblaborref").equals(jobLaborId))
                tools.add(getMbo(i));
        return tools;
    }

    /**
     * The tool of the item that the labor line of the crew brought (those to be deleted too when
     * asked), or null.
     */
    public MboRemote findByAttributeToolForCrew(String itemnum, boolean includeDeleted, String amcrew, String jobLaborId)
        throws MXException, RemoteException
    {
        // A tool with no crew matches any crew given here.
        return find(itemnum, includeDeleted, "amcrew", amcrew, jobLaborId);
    }

    /**
     * The tool of the item that the labor line of the crew type brought, or null.
     */
    public MboRemote findByAttributeToolForCrewType(String itemnum, boolean includeDeleted, String amcrewtype, String jobLaborId)
        throws MXException, RemoteException
    {
        return find(itemnum, includeDeleted, "amcrewtype", amcrewtype, jobLaborId);
    }

    /**
     * Returns the first match in set order. A tool whose crew or crew type is empty matches any
     * value, so such a tool is found for every crew.
     */
    private MboRemote find(String itemnum, boolean includeDeleted, String attr, String value, String jobLaborId)
        throws MXException, RemoteException
    {
        for (int i = 0; getMbo(i) != null; i++)
        {
            MboRemote t = getMbo(i);
            if ((includeDeleted || !t.toBeDeleted()) && t.getString("itemnum").equals(itemnum)
                    && t.getString("joblaborref").equals(jobLaborId) && (t.isNull(attr) || t.getString(attr).equals(value)))
                return t;
        }
        // No match, or an empty set, gives null.
        return null;
    }
}
