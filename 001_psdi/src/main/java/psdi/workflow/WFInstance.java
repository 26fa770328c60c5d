package psdi.workflow;

import java.rmi.RemoteException;

import psdi.app.person.PersonSetRemote;
import psdi.common.action.Action;
import psdi.common.parse.ParserServiceRemote;
import psdi.common.role.MaxRoleRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A workflow process running for a record (a WFINSTANCE row): it stands at a node of its
 * revision (NODEID). From the start node it moves on by itself through condition nodes (the
 * positive action when the node's condition holds for the record, else the negative one) until
 * a task node (assignments of the record to the people of its roles), an input node (the user's
 * choice of action) or an interaction node (its completion); at a stop node the instance ends.
 * The ACTION that an action names is applied to the record as the instance takes it, and saved
 * with the instance.
 */
public class WFInstance extends Mbo
{
    /**
     * Internal field updates skip access checks, validation and field actions, so moving through
     * the process never fails on the record's own field rules.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    private MboRemote controlledMbo = null;

    public WFInstance(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The record the process runs for.
     */
    public MboRemote getControlledMbo() throws MXException, RemoteException
    {
        // The record is cached after the first lookup. setControlledMbo replaces it.
        if (controlledMbo == null)
        {
            MboSetRemote set = MXServer.getMXServer().getMboSet(getString("ownertable"), getUserInfo());
            controlledMbo = set.getMboForUniqueId(getLong("ownerid"));
        }
        return controlledMbo;
    }

    public void setControlledMbo(MboRemote mbo)
    {
        controlledMbo = mbo;
    }

    /**
     * What the ACTIONs applied changed on the record is saved with the instance, in its transaction.
     */
    protected void save() throws MXException, RemoteException
    {
        super.save();
        // The record's set joins the transaction only once the record has been loaded or set, so
        // both commit together.
        if (controlledMbo != null)
            getThisMboSet().getMXTransaction().add(controlledMbo.getThisMboSet());
    }

    public WFNode getCurrentNode() throws MXException, RemoteException
    {
        return node(getInt("nodeid"));
    }

    /**
     * The actions that leave the current node.
     */
    public MboSetRemote getActions() throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(this, "processname = :processname and processrev = :processrev and ownernodeid = :nodeid");
        return getMboSet("$WFACTIONS", "WFACTION", sqf.format());
    }

    /**
     * True when the instance waits for a person's assignment or has ended; at an interaction or
     * input node the user who routes the record goes on at once.
     */
    public boolean atStoppingPoint() throws MXException, RemoteException
    {
        // An ended instance counts as stopped whatever its node.
        if (!getBoolean("active"))
            return true;
        String type = type(getCurrentNode());
        return type.equals("WFTASK") || type.equals("WFSTOP");
    }

    /**
     * Starts at the start node of the revision and moves on to the first stopping point.
     */
    public void start() throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(this, "processname = :processname and processrev = :processrev and nodetype in"
            + " (select value from synonymdomain where domainid = 'WFNODETYPE' and maxvalue = 'WFSTART')");
        // Only the first start node found is used.
        MboRemote startNode = getMboSet("$WFSTART", "WFNODE", sqf.format()).getMbo(0);
        if (startNode == null)
            throw new MXApplicationException("workflow", "nostartnode", new Object[] { getString("processname") });
        setValue("nodeid", startNode.getInt("nodeid"), QUIET);
        follow(positiveAction(true));
    }

    /**
     * Takes the chosen action of the current node and moves on to the next stopping point.
     */
    public void applyWorkflowAction(int actionId, String memo) throws MXException, RemoteException
    {
        MboSetRemote actions = getActions();
        MboRemote action;
        for (int i = 0; (action = actions.getMbo(i)) != null; i++)
            if (action.getInt("actionid") == actionId)
            {
                setValue("memo", memo, QUIET);
                // The assignments of the node being left are completed before follow changes
                // NODEID. The set name carries the node id so each node keeps its own set.
                MboSetRemote assigned = getMboSet("$WFASSIGNED" + getInt("nodeid"), "WFASSIGNMENT", new SqlFormat(this, "ownertable = :ownertable"
                    + " and ownerid = :ownerid and processname = :processname and nodeid = :nodeid and assignstatus = 'ACTIVE'").format());
                for (int j = 0; assigned.getMbo(j) != null; j++)
                    assigned.getMbo(j).setValue("assignstatus", "COMPLETE", QUIET);
                follow(action);
                return;
            }
        throw new MXApplicationException("workflow", "noaction", new Object[] { Integer.valueOf(actionId) });
    }

    /**
     * The interaction of the current node is done: the instance moves on along its positive
     * action.
     */
    public void interactionComplete() throws MXException, RemoteException
    {
        follow(positiveAction(true));
    }

    private void follow(MboRemote action) throws MXException, RemoteException
    {
        // The step cap stops a cycle of condition nodes. After 100 steps the instance silently
        // stays at the node it reached. A null action ends the walk at the current node.
        for (int steps = 0; action != null && steps < 100; steps++)
        {
            applyAction(action);
            WFNode next = node(action.getInt("membernodeid"));
            if (next == null)
                throw new MXApplicationException("workflow", "nonode", new Object[] { Integer.valueOf(action.getInt("membernodeid")) });
            // NODEID is set before the type is tested, so an ended instance still points at its
            // stop node.
            setValue("nodeid", next.getInt("nodeid"), QUIET);
            String type = type(next);
            if (type.equals("WFSTOP"))
            {
                setValue("active", false, QUIET);
                return;
            }
            if (type.equals("WFTASK"))
                assign(next);
            if (!type.equals("WFCONDITION"))
                return;
            ParserServiceRemote parser = (ParserServiceRemote) MXServer.getMXServer().lookup("PARSER");
            // The condition is evaluated against the record after the action's ACTION was applied.
            // True takes the action marked ISPOSITIVE and false the one not marked.
            action = positiveAction(parser.getBoolean(next.getString("condition"), getControlledMbo()));
        }
    }

    /**
     * Assigns the record to the people of each role of a task node (its WFASSIGNMENT rows that
     * belong to no record): an ACTIVE assignment of the record for each person (ASSIGNCODE), which
     * the work lists read and the action taken from the node completes.
     */
    private void assign(WFNode task) throws MXException, RemoteException
    {
        MboSetRemote roles = getMboSet("$WFROLES" + task.getInt("nodeid"), "WFASSIGNMENT", new SqlFormat(task,
            "processname = :processname and processrev = :processrev and nodeid = :nodeid and ownerid is null").format());
        // The "1=2" set is always empty and serves only to add the new assignment rows.
        MboSetRemote assignments = getMboSet("$WFASSIGN" + task.getInt("nodeid"), "WFASSIGNMENT", "1=2");
        MboRemote template;
        for (int i = 0; (template = roles.getMbo(i)) != null; i++)
        {
            MaxRoleRemote role = (MaxRoleRemote) template.getMboSet("MAXROLE").getMbo(0);
            PersonSetRemote people = role == null ? null : role.resolveRole(getControlledMbo());
            // A missing role, or one that resolves to no people, leaves the task with no
            // assignment and raises no error.
            for (int j = 0; people != null && people.getMbo(j) != null; j++)
            {
                MboRemote a = assignments.add(NOACCESSCHECK);
                for (String attribute : new String[] { "processname", "processrev", "nodeid", "roleid" })
                    a.setValue(attribute, template.getString(attribute), QUIET);
                a.setValue("ownertable", getString("ownertable"), QUIET);
                a.setValue("ownerid", getLong("ownerid"), QUIET);
                a.setValue("assigncode", people.getMbo(j).getString("personid"), QUIET);
                a.setValue("assignstatus", "ACTIVE", QUIET);
            }
        }
    }

    /**
     * Applies the ACTION that a workflow action names (if any) to the record; custom actions get
     * this instance as their second parameter.
     */
    private void applyAction(MboRemote wfAction) throws MXException, RemoteException
    {
        if (wfAction.isNull("action"))
            return;
        MboSetRemote actions = wfAction.getMboSet("ACTION");
        // Only the first ACTION of the relationship is executed.
        if (!actions.isEmpty())
            ((Action) actions.getMbo(0)).executeAction(getControlledMbo(), this);
    }

    /**
     * Returns the first action leaving the current node whose ISPOSITIVE matches, or null when
     * there is none.
     */
    private MboRemote positiveAction(boolean positive) throws MXException, RemoteException
    {
        MboSetRemote actions = getActions();
        MboRemote action;
        for (int i = 0; (action = actions.getMbo(i)) != null; i++)
            if (action.getBoolean("ispositive") == positive)
                return action;
        return null;
    }

    private WFNode node(int nodeId) throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(this, "processname = :processname and processrev = :processrev and nodeid = :1");
        sqf.setInt(1, nodeId);
        return (WFNode) getMboSet("$WFNODE" + nodeId, "WFNODE", sqf.format()).getMbo(0);
    }

    private String type(MboRemote node) throws MXException, RemoteException
    {
        // NODETYPE may hold a synonym of WFNODETYPE. It is compared by its internal value, and the
        // stored value is used when no translation exists.
        String type = getTranslator().toInternalString("WFNODETYPE", node.getString("nodetype"), node);
        return type == null ? node.getString("nodetype") : type;
    }
}
