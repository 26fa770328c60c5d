package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * <p>Title: FldDeployedMeterLastReadingDate</p>
 * <p>Description: This class contains the validation and action methods
 * for the deployedmeter lastreadingdate attribute (field). Its validate()
 * method ensures that a new reset/replace date is after the current
 * lastreadingdate, that the date is not in the future, and keeps
 * newreadingdate in step with this date for new meters added under an
 * owner that is not a deployed meter.</p>
 */


public class FldDeployedMeterLastReadingDate extends MboValueAdapter
{

	/***************************************************************************
      Default Constructor
    ***************************************************************************/
	public FldDeployedMeterLastReadingDate(MboValue mbv) throws MXException
	{
		super (mbv);
	}

	/***************************************************************************
    The validate override.  This method checks that a new reset/replace date
    is after the current lastreadingdate and that the value is not in the
    future; otherwise an exception is issued.  For new meters added under an
    owner that is not a deployed meter, newreadingdate is set to this value
    (or nulled when this value is null).
    ***************************************************************************/
	@Override
	public void validate() throws MXException, RemoteException
	{
      	// A non-null lastreadingdatenew marks a reset or replace of an existing reading date
      	// rather than a first entry.
      	boolean resettingLastReadingDate = !getMboValue("lastreadingdatenew").isNull();
      	boolean firstReading = getMboValue("lastreadingdate").isNull();
      	
      	// Validations for Case 1: If it is an update of the Reset and Replace date,
      	// exception should be thrown, if the new Reset and Replace date is not after the
      	// old Reset and Replace date.
      	if (resettingLastReadingDate && !firstReading) {
	      	// Equal dates are rejected as well, since after() is strict.
	      	if(!getMboValue("lastReadingDateNew").getDate().after(getMboValue("lastreadingdate").getDate())) {
	      		Object[] err = {getMboValue("lastreadingdate").getDate()};
	            throw new MXApplicationException("meter", "invalidResetReplaceDate", err); 
	        }
      	}
      	
		//Case 2: The date should not be in the future.
		if(!this.getMboValue().isNull() && this.getMboValue().getDate().after(MXServer.getMXServer().getDate()))
			throw new MXApplicationException("meter", "nofuturereadings");
		
		// Only a new meter added under an owner other than a deployed meter copies this date into
		// newreadingdate; edits and deployed-meter owners leave newreadingdate alone.
		MboRemote owner = getMboValue().getMbo().getOwner();		
		if( getMboValue().getMbo().toBeAdded() && owner != null && 
				! (owner instanceof DeployedMeterRemote) )
		{			
			// A cleared date clears newreadingdate too, so the two never disagree for a new meter.
			if(getMboValue().isNull())
			{				
				// No date entered, so keep newreadingdate null as well.
				getMboValue("newreadingdate").setValueNull(11L);		
			}
			else
			{
				// Use this date as the new reading date too.
				getMboValue("newreadingdate").setValue( getMboValue().getDate(), 11L);
				
			}
		}
		
	}


	/***************************************************************************
    The action override.  Lets the deployed meter handle a first reading
    entered through the last reading date of a new meter.
    ***************************************************************************/
	@Override
	public void action() throws MXException, RemoteException
	{
		((DeployedMeter)getMboValue().getMbo()).whenDMIsNewAndFirstReadingIsEnteredViaLastReading();
	}
}
