package psdi.mbo;

/**
 * The value of an alphanumeric attribute (ALN, UPPER, LOWER, LONGALN).
 */
public class MboALNValue extends MboValue
{
    /**
     * Adds nothing to MboValue; all of its behaviour is inherited.
     */
    public MboALNValue()
    {
    }
}
