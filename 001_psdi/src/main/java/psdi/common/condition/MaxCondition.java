package psdi.common.condition;

/**
 * A condition of the CONDITION table: its number and its where-clause expression.
 */
public class MaxCondition
{
    private String expression;

    public MaxCondition(String expression)
    {
        this.expression = expression;
    }

    public String getExpression()
    {
        return expression;
    }
}
