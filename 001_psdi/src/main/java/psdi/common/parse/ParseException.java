package psdi.common.parse;

import psdi.util.MXApplicationException;

/**
 * An expression that does not parse.
 */
public class ParseException extends MXApplicationException
{
    public ParseException()
    {
        // Every parse failure carries this same message, whatever the cause.
        super("parse", "parseerror");
    }
}
