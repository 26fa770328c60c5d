package psdi.common.condition;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A condition of the CONDITION table: a where-clause expression, or a class implementing
 * CustomCondition.
 */
public class MaxCondition
{
    private String expression;
    private String className;

    public MaxCondition(String expression, String className)
    {
        this.expression = expression;
        this.className = className;
    }

    public String getExpression()
    {
        return expression;
    }

    /**
     * The where clause of a class condition on the set's object; the expression otherwise.
     */
    public String toWhereClause(MboSetRemote msr) throws MXException, RemoteException
    {
        // A null or empty class name means a where-clause condition.
        if (className == null || className.length() == 0)
            return expression;
        try
        {
            // A new instance is created on every call and needs a public no-argument constructor.
            // It receives a null param.
            return ((CustomCondition) Class.forName(className).getConstructor().newInstance()).toWhereClause(null, msr);
        }
        catch (ReflectiveOperationException e)
        {
            // A missing class or a failing constructor is a system error that names the class.
            throw new MXSystemException("system", "conditionclass", new Object[] { className }, e);
        }
    }
}
