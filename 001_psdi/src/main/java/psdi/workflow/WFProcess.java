package psdi.workflow;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.DBManager;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A workflow process revision (a WFPROCESS row). A revision is enabled before it can be active;
 * one revision of a process is active at a time, and one process of an object starts by itself
 * (AUTOINITIATE) on its new records.
 */
public class WFProcess extends Mbo implements WFProcessRemote
{
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    public WFProcess(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * True when the process is active but no application of its object offers routing to
     * workflow (sign-option ROUTEWF).
     */
    public boolean needAppSupport() throws MXException, RemoteException
    {
        if (!getBoolean("active"))
            return false;
        try
        {
            // An empty result means no application on the object's main table has the ROUTEWF
            // option.
            return DBManager.query("select 1 from sigoption s, maxapps a where s.app = a.app and a.maintbname = ?"
                + " and s.optionname = 'ROUTEWF'", getString("objectname")).isEmpty();
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    public void disableProcess() throws MXException, RemoteException
    {
        // An active revision must be made inactive before it can be disabled.
        if (getBoolean("active"))
            throw new MXApplicationException("workflow", "activeprocess", new Object[] { getString("processname") });
        setValue("enabled", false, QUIET);
    }

    public void enableProcess() throws MXException, RemoteException
    {
        checkProcess();
        setValue("enabled", true, QUIET);
    }

    public void deactivateProcess() throws MXException, RemoteException
    {
        // Auto-initiation is cleared with the active flag, since only an active revision may
        // auto-initiate.
        setValue("active", false, QUIET);
        setValue("autoinitiate", false, QUIET);
    }

    /**
     * Checks the revision as Enable does; a valid one is reported as a warning of its set.
     */
    public void validateProcess() throws MXException, RemoteException
    {
        checkProcess();
        getThisMboSet().addWarning(new MXApplicationException("workflow", "processvalid", new Object[] { getString("processname") }));
    }

    /**
     * What an instance needs to run the revision as stored (WFInstance): an object that exists, a
     * start node, a node type of WFNODETYPE on each node, and actions that lead from and to nodes of
     * the revision.
     */
    private void checkProcess() throws MXException, RemoteException
    {
        if (isNull("objectname") || getMboServer().getMaximoDD().getMboSetInfo(getString("objectname")) == null)
            throw new MXApplicationException("workflow", "novalidobject", new Object[] { getString("processname") });
        String revision = new SqlFormat(this, "processname = :processname and processrev = :processrev").format();
        MboSetRemote nodes = getMboSet("$CHECKNODES", "WFNODE", revision);
        // The sets are reset so each check reads the stored rows, not those cached by an earlier
        // call.
        nodes.reset();
        java.util.Set<Integer> ids = new java.util.HashSet<Integer>();
        boolean start = false;
        MboRemote node;
        for (int i = 0; (node = nodes.getMbo(i)) != null; i++)
        {
            if (node.isNull("nodetype"))
                throw new MXApplicationException("workflow", "nonodetype", new Object[] { node.getString("nodeid"), getString("processname") });
            ids.add(Integer.valueOf(node.getInt("nodeid")));
            // Any one node whose type translates to WFSTART satisfies the start check.
            start |= "WFSTART".equals(getTranslator().toInternalString("WFNODETYPE", node.getString("nodetype"), node));
        }
        if (!start)
            throw new MXApplicationException("workflow", "nostartnode", new Object[] { getString("processname") });
        MboSetRemote actions = getMboSet("$CHECKACTIONS", "WFACTION", revision);
        actions.reset();
        MboRemote action;
        // Both ends of every action must be nodes of this revision. For example, an action from
        // node 3 to node 7 with no node 7 fails with "nonode" 7.
        for (int i = 0; (action = actions.getMbo(i)) != null; i++)
            for (String end : new String[] { "ownernodeid", "membernodeid" })
                if (!ids.contains(Integer.valueOf(action.getInt(end))))
                    throw new MXApplicationException("workflow", "nonode", new Object[] { Integer.valueOf(action.getInt(end)) });
    }

    /**
     * Makes this revision the active one of its process (the others become inactive).
     */
    public void makeProcessActive() throws MXException, RemoteException
    {
        // Only an enabled revision, one that passed checkProcess, can become active.
        if (!getBoolean("enabled"))
            throw new MXApplicationException("workflow", "notenabled", new Object[] { getString("processname") });
        MboSetRemote others = otherRevisions();
        MboRemote other;
        for (int i = 0; (other = others.getMbo(i)) != null; i++)
            other.setValue("active", false, QUIET);
        setValue("active", true, QUIET);
    }

    public void setDeletableFlag(boolean deletable) throws MXException, RemoteException
    {
        setValue("deletable", deletable, QUIET);
    }

    /**
     * Makes this active process the one that starts by itself on its object's new records.
     */
    public void makeAutoInitiate() throws MXException, RemoteException
    {
        if (!getBoolean("active"))
            throw new MXApplicationException("workflow", "noactiveprocess", new Object[] { getString("processname") });
        // Other processes of the same object that auto-initiate are cleared, so at most one starts
        // by itself.
        SqlFormat sqf = new SqlFormat(this, "objectname = :objectname and autoinitiate = :yes and wfprocessid <> :wfprocessid");
        MboSetRemote auto = getMboSet("$AUTOINITIATE", "WFPROCESS", sqf.format());
        MboRemote other;
        for (int i = 0; (other = auto.getMbo(i)) != null; i++)
            other.setValue("autoinitiate", false, QUIET);
        setValue("autoinitiate", true, QUIET);
    }

    public void clearAutoInitiate() throws MXException, RemoteException
    {
        setValue("autoinitiate", false, QUIET);
    }

    /**
     * A new revision of the process (the next number, not enabled nor active), added to this
     * set and made its current record.
     */
    public MboRemote createRevision() throws MXException, RemoteException
    {
        // The new number is one above the highest revision of the process. For example, with
        // revisions 1, 2 and 4 the new one is 5. Starting from this revision's own number covers a
        // process with no other revisions.
        int next = getInt("processrev");
        MboSetRemote others = otherRevisions();
        MboRemote other;
        for (int i = 0; (other = others.getMbo(i)) != null; i++)
            next = Math.max(next, other.getInt("processrev"));
        MboRemote revision = getThisMboSet().add();
        revision.setValue("processname", getString("processname"), QUIET);
        revision.setValue("processrev", next + 1, QUIET);
        revision.setValue("description", getString("description"), QUIET);
        revision.setValue("objectname", getString("objectname"), QUIET);
        revision.setValue("enabled", false, QUIET);
        revision.setValue("active", false, QUIET);
        // Node and action ids are copied unchanged, so the copied actions still point at the
        // copied nodes.
        copyRevisionRows("WFNODE", new String[] { "nodeid", "nodetype", "title", "condition", "xcoordinate", "ycoordinate" }, next + 1);
        copyRevisionRows("WFACTION", new String[] { "actionid", "ownernodeid", "membernodeid", "ispositive", "instruction", "action" }, next + 1);
        copyRevisionRows("WFINTERACTION", new String[] { "nodeid", "app", "directions" }, next + 1);
        return revision;
    }

    /**
     * Moves the running instances of the process's other revisions onto this one.
     */
    public void resynchronize() throws MXException, RemoteException
    {
        // Only active instances of other revisions move. They keep their NODEID, so that id must
        // exist in this revision or getCurrentNode finds no node.
        SqlFormat sqf = new SqlFormat(this, "processname = :processname and processrev <> :processrev and active = :yes");
        MboSetRemote instances = getMboSet("$RESYNC", "WFINSTANCE", sqf.format());
        MboRemote instance;
        for (int i = 0; (instance = instances.getMbo(i)) != null; i++)
            instance.setValue("processrev", getInt("processrev"), QUIET);
        // This set is saved here, while the other methods leave saving to the caller.
        instances.save();
    }

    /**
     * The nodes, actions or interactions of this revision, copied into the new revision.
     */
    private void copyRevisionRows(String objectName, String[] attributes, int newRevision) throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(this, "processname = :processname and processrev = :processrev");
        MboSetRemote rows = getMboSet("$REV" + objectName, objectName, sqf.format());
        // The "1=2" set is always empty and serves only to add the copies.
        MboSetRemote copies = getMboSet("$NEWREV" + objectName, objectName, "1=2");
        MboRemote row;
        for (int i = 0; (row = rows.getMbo(i)) != null; i++)
        {
            MboRemote copy = copies.add(NOACCESSCHECK);
            copy.setValue("processname", getString("processname"), QUIET);
            copy.setValue("processrev", newRevision, QUIET);
            for (String a : attributes)
                copy.setValue(a, row.getString(a), QUIET);
        }
    }

    private MboSetRemote otherRevisions() throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(this, "processname = :processname and processrev <> :processrev");
        return getMboSet("$OTHERREVISIONS", "WFPROCESS", sqf.format());
    }
}
