package psdi.common.action;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An action (an ACTION row) that escalations and workflow apply to a record. Its type
 * (domain ACTIONTYPE) says what it does: SETVALUE sets the attribute named by PARAMETER to
 * VALUE, STATUS changes the status to VALUE, CUSTOM runs the ActionCustomClass named by
 * VALUE, GROUP runs its members (ACTIONGROUP rows, by sequence).
 */
public class Action extends Mbo
{
    public Action(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Applies this action to the record. param is passed on to a custom class and to each group
     * member. A type other than these four does nothing.
     */
    public void executeAction(MboRemote mbo, Object param) throws MXException, RemoteException
    {
        String type = getTranslator().toInternalString("ACTIONTYPE", getString("type"), this);
        if (type.equals("SETVALUE"))
        {
            mbo.setValue(getString("parameter"), getString("value"), NOACCESSCHECK);
        }
        else if (type.equals("STATUS"))
        {
            ((StatefulMboRemote) mbo).changeStatus(getString("value"), MXServer.getMXServer().getDate(), getString("description"));
        }
        else if (type.equals("CUSTOM"))
        {
            ActionCustomClass custom;
            try
            {
                // The class needs a public no-argument constructor. A missing class, a failing
                // constructor and a class that is not an ActionCustomClass all end in
                // badcustomclass, with the cause kept.
                custom = (ActionCustomClass) Class.forName(getString("value").trim()).getConstructor().newInstance();
            }
            catch (ReflectiveOperationException | ClassCastException e)
            {
                throw new MXApplicationException("action", "badcustomclass", new Object[] { getString("value") }, e);
            }
            custom.applyCustomAction(mbo, new Object[] { this, param });
        }
        else if (type.equals("GROUP"))
        {
            MboSetRemote members = getMboSet("ACTIONGROUP");
            // The order is set before the reset, so members run in sequence order.
            members.setOrderBy("sequence");
            members.reset();
            MboRemote member = null;
            for (int i = 0; (member = members.getMbo(i)) != null; i++)
            {
                MboSetRemote memberAction = member.getMboSet("MEMBERACTION");
                // A member with no action row is skipped and the group goes on.
                if (!memberAction.isEmpty())
                    ((Action) memberAction.getMbo(0)).executeAction(mbo, param);
            }
        }
    }
}
