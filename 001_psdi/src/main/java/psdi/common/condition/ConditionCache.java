package psdi.common.condition;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.server.DBManager;

/**
 * The conditions of the CONDITION table by number, read on first use (MXServer.getConditionCache()).
 */
public class ConditionCache
{
    private Map<String, MaxCondition> conditions = new HashMap<String, MaxCondition>();

    /**
     * The condition with this number, or null when there is none; a failed read of the table is a
     * RemoteException, as the callers (expressions, budget rules, REST where clauses) take it.
     */
    public synchronized MaxCondition get(String conditionNum) throws RemoteException
    {
        // A found condition is kept for the life of this cache, so later edits to its CONDITION
        // row are not seen.
        MaxCondition condition = conditions.get(conditionNum);
        if (condition == null)
        {
            try
            {
                List<Object[]> rows = DBManager.query("select expression, classname from condition where conditionnum = ?", conditionNum);
                // A missing number is not cached, so it is queried again on every call.
                if (rows.isEmpty())
                    return null;
                // Only the first row is used.
                condition = new MaxCondition((String) rows.get(0)[0], (String) rows.get(0)[1]);
                conditions.put(conditionNum, condition);
            }
            catch (SQLException e)
            {
                throw new RemoteException("The condition " + conditionNum + " could not be read", e);
            }
        }
        return condition;
    }
}
