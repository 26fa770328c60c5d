package psdi.common.action;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The class a CUSTOM action names: applied to the record the action runs on.
 */
public interface ActionCustomClass
{
    /**
     * Applies the action to the record; params[0] is the action, params[1] what the caller
     * hands on (for workflow, its instance).
     */
    public void applyCustomAction(MboRemote mbo, Object[] params) throws MXException, RemoteException;
}
