package psdi.app.measurement;

import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * Job plan field for Characteristic Point Actions, using the FldJPNum behaviour
 */
public class FldCharPointActionJPNum extends FldJPNum
{
    /**
     * Constructor
     * @param mbv
     * @throws MXException
     */
	public FldCharPointActionJPNum( MboValue mbv ) throws MXException
    {
        // Adds nothing to FldJPNum, so lookup, priority copy and PM clearing follow the plain
        // JPNUM/PMNUM/PRIORITY pairing.
        super( mbv );
    }
	
}
