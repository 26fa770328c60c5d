package psdi.common.condition;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A condition written as a class (CONDITION.CLASSNAME) rather than as a where clause.
 */
public interface CustomCondition
{
    /**
     * True when the record meets the condition.
     */
    public boolean evaluateCondition(MboRemote mbo, Object param) throws MXException, RemoteException;

    /**
     * The condition as a where clause on the set's object.
     */
    public String toWhereClause(Object param, MboSetRemote msr) throws MXException, RemoteException;
}
