package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This Field Adapter Class defines actions and validations (and initialization)
 * for the LASTPMWOGENREAD field in the PMMETER MBO.
 */
public class FldPMMeterLastPmWogenRead extends MboValueAdapter
{
	/**
	 * Basic constructor
	 */
  public FldPMMeterLastPmWogenRead( MboValue mbv ) throws MXException
  {
	  super( mbv );
  }

  /**
   * Makes the LASTPMWOGENREAD field read-only once the owning PM has generated work orders.
   */
  public void init() throws MXException, RemoteException
  {
    // The owning PM is cast without a null check, so a PMMETER with no owning PM fails here.
    PMMeter mbo = (PMMeter)getMboValue().getMbo();
    PM m = (PM) mbo.getOwningPm();
    // PMCOUNTER above zero means the PM has generated at least one work order, so the last
    // generated reading is locked.
    int nxG = m.getInt( "pmcounter" ) ;
    if( nxG > 0 ) //work orders have already been generated
      mbo.setFieldFlag( "lastpmwogenread", READONLY, true ); //make it read-only
  }

	/**
	 * Intercept validation to ensure that the current LASTPMWOGENREAD field value is non-negative and does 
	 * not exceed the ROLLOVER value if one is set (for the PMMETER MBO).
	 */
  public void validate() throws MXException, RemoteException
	{
		// Base validation runs first so type and required checks fail before the range checks
		// below.
		super.validate();
		Mbo mbo = getMboValue().getMbo();
		double newValue = getMboValue().getDouble();
		
		// Zero is accepted; only a negative reading is rejected, and ROLLOVER caps the value only
		// when it is set.
		if( newValue < 0 )
			throw new MXApplicationException( "pm", "lastWoGenReadPositive" );
		else if( ! mbo.isNull( "rollover" ) && mbo.getDouble( "rollover" ) < newValue )
			throw new MXApplicationException( "pm", "lastWoGenReadExceedRollover" );
	}
	
  /**
   * Recalculates READINGATNEXTWO, the life-to-date readings and UNITSTOGO (for the PMMETER MBR record).
   */
	public void action() throws MXException, RemoteException
  {
  		PMMeter mbo = (PMMeter)getMboValue().getMbo();
		
		// Both READINGATNEXTWO and UNITSTOGO are skipped when target start with open work orders
		// is in use.
		MboValue dateOfNextWO = mbo.getMboValue("dateOfNextWO");

		boolean usetargetOpenWo = mbo.checkForUseTargetStartAndOpenWo();

		// A next work order date changed in this transaction is left alone rather than overwritten
		// by a recalculated reading.
		if ( !dateOfNextWO.isModified() && !usetargetOpenWo ) {
			mbo.setValue("ReadingAtNextWO", mbo.getReadingAtNextWO(), MboConstants.NOACCESSCHECK);
		}
		MboValue lastpmwogenread = mbo.getMboValue( "LASTPMWOGENREAD" );
	    // The life-to-date reading moves by the same delta as this field, e.g. 100 to 150 adds 50,
	    // and the next life-to-date reading is then frequency past it.
	    if( lastpmwogenread.isModified() )
	    {
	    	//update value of ltdlastpmworead
	    	mbo.setValue("ltdlastpmworead", mbo.getDouble("ltdlastpmworead") + ( getMboValue().getDouble() - getMboValue().getPreviousValue().asDouble() ) , MboConstants.NOACCESSCHECK);
	    	//update value of ltdreadatnextwo
	    	mbo.setValue("ltdreadatnextwo", mbo.getDouble("frequency") + mbo.getDouble("ltdlastpmworead") , MboConstants.NOACCESSCHECK);
	    	
	    }
		
		// UNITSTOGO is recalculated after the life-to-date values so it sees the updated readings.
		if ( !usetargetOpenWo ){
			mbo.setValue("UnitsToGo", mbo.getUnitsToGoReading(), MboConstants.NOACCESSCHECK);
		}
		
  }
	
}
