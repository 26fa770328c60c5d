package psdi.app.measurement;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Ensures can only enter readings for todays date or older
 */
public class FldMeasurementMeasureDate extends MboValueAdapter
{
	
	/**
	 * Held as a field; validate() resets it on each call.
	 */
	Date newDate = null;
	
	/**
	 * Constructor
	 * @param mbv mbo value 
	 */
	public FldMeasurementMeasureDate(MboValue mbv) 
	{
		super(mbv);	
	}	
	
	/**
	 * Ensures can only enter readings for todays date or older
	 */
	public void validate()  throws MXException, RemoteException 
	{
		newDate = getMboValue().getDate();
		// An empty date passes with no check.
		if (getMboValue().isNull())
        {
            return;
        }
		
		MXServer m = MXServer.getMXServer();
		// Compared with the server clock, not the client's, so a reading stamped later than now is
		// refused.
		Date today = m.getDate();
		
		if (newDate.after(today))
		{
			throw new MXApplicationException("meter", "nofuturereadings");
		}
		    
	}       
}
