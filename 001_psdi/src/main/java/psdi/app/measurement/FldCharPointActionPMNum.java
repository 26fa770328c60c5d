package psdi.app.measurement;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * PM field for Characteristic Point Actions, using the FldPMNum behaviour
 */
public class FldCharPointActionPMNum extends FldPMNum
{
    /**
     * Constructor
     * @param mbv
     * @throws MXException 
     * @throws RemoteException 
     */
	public FldCharPointActionPMNum( MboValue mbv ) throws MXException, RemoteException
    {
        // Adds nothing to FldPMNum, so the list is still limited to active PMs of the record's
        // asset, or else its location.
        super( mbv );
    }
	
}
