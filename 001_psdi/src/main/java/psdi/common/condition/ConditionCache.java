package psdi.common.condition;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The conditions of the CONDITION table by number, read on first use (MXServer.getConditionCache()).
 */
public class ConditionCache
{
    private Map<String, MaxCondition> conditions = new HashMap<String, MaxCondition>();

    /**
     * The condition with this number, or null when there is none.
     */
    public synchronized MaxCondition get(String conditionNum) throws MXException
    {
        MaxCondition condition = conditions.get(conditionNum);
        if (condition == null)
        {
            try
            {
                List<Object[]> rows = DBManager.query("select expression, classname from condition where conditionnum = ?", conditionNum);
                if (rows.isEmpty())
                    return null;
                condition = new MaxCondition((String) rows.get(0)[0], (String) rows.get(0)[1]);
                conditions.put(conditionNum, condition);
            }
            catch (SQLException e)
            {
                throw new MXSystemException("system", "sql", e);
            }
        }
        return condition;
    }
}
