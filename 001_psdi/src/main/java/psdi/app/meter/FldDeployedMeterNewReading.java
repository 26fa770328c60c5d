package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.ALNDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * <p>Title: FldDeployedMeterNewReading</p>
 * <p>Description: Field class for deployedmeter.newreading</p>
 */

public class FldDeployedMeterNewReading extends ALNDomain
{
  /**
   * Captured at construction, so validate and action always work on the value this field was built
   * for.
   */
  MboValue thisValue = getMboValue();
  MeterRemote theMeter = null;

  public FldDeployedMeterNewReading(MboValue mbv) throws RemoteException, MXException
  {
    super( mbv );

    // The list value is copied back into whichever attribute this class is bound to, not a fixed
    // name.
    String thisAttr = getMboValue().getAttributeName();

    MboValue domainValue = getMboValue("domainid");

    String domainID = "";
    if (domainValue != null)
    {
      domainID = domainValue.getString();
      // A blank domainid leaves the domain unset rather than binding to an empty domain.
      if (!domainID.trim().equals(""))
      {
        setDomainId(domainID);
      }
    }

    String[] target =
        {
        thisAttr};
    String[] source =
        {
        "value"};

    setLookupKeyMapInOrder(target, source);

  }

  public void validate() throws MXException, RemoteException
  {
    if (thisValue.isNull())
    {
      return;
    }
    // Characteristic meters validate against their domain, others as numeric readings
    theMeter = ( (DeployedMeter) thisValue.getMbo()).getTheMeter();
    // Characteristic readings are checked against the meter's domain; all other meters are checked
    // as decimal readings.
    if (theMeter.isCharacteristic())
    {
      setDomainId(getMboValue("domainid").getString());
      super.validate();
    }
    else
    {
      ( (DeployedMeter) getMboValue().getMbo()).validateALNEnteredDecimalValue(
          getMboValue().getAttributeName());

      ( (DeployedMeter) thisValue.getMbo()).validateReading(thisValue.
          getMbo());
    }
  }

  public void action() throws MXException, RemoteException
  {
    // action can run without a prior validate, so the meter is looked up again when it is still
    // null.
    if (theMeter == null)
    {
      theMeter = ( (DeployedMeter) thisValue.getMbo()).getTheMeter();
    }
    // Skip all validation if we are updating a reading rather than adding a new one
        MboRemote owner = thisValue.getMbo().getOwner();

        // Updating an existing reading only refreshes changeby and skips every default and
        // calculation below.
        if( owner instanceof ReadingRemote )
        {
            getMboValue("changeby").setValue(getMboValue("changeby").getString(), 11L);
            return;
        }
        // Take the reading date, delta and inspector from the owning deployed meter
        else if ( owner instanceof DeployedMeterRemote )
        {
        			// Readings entered through a parent deployed meter inherit its date, delta and
        			// inspector, and are flagged as deltas.
        			getMboValue("newreadingdate").setValue(owner.getDate("newreadingdate"),2L);
        			getMboValue("deltavalue").setValue(owner.getDouble("deltavalue"),11L);
        			getMboValue("inspector").setValue(owner.getString("inspector"),11L);
        			getMboValue("isDelta").setValue(true, 11L);
        			getMboValue("changeby").setValue(getMboValue("changeby").getString(), 11L);
        			return;
        }
        /*
         * Default the inspector to the current user when none is given.
         */
        else if ( owner == null )
        {
          if( getMboValue( "inspector" ).isNull() )
          {
            getMboValue( "inspector" ).setValue( thisValue.getMbo().getUserInfo().getPersonId(), 2L );
          }
        }
        else if ( owner.getOwner() == null )
        {
            if( getMboValue( "inspector" ).isNull() )
              {
                getMboValue( "inspector" ).setValue( thisValue.getMbo().getUserInfo().getPersonId(), 2L );
              }
            if ( owner.isBasedOn( "WORKORDER" ) && theMeter.isContinuous() )
            {
            	 ( (DeployedMeter) thisValue.getMbo()).handleAssetMeterLocMeterForWOEnterMeterReading();
            }
        }
        
        // Owners nested one level deeper also get the current user as inspector when none is
        // given.
        if ( ( owner != null && owner.getOwner() != null ) && ( owner.isBasedOn( "MULTIASSETLOCCI" ) || owner.isBasedOn( "WORKORDER" ) ) )
        {
          if( getMboValue( "inspector" ).isNull() )
          {
            // Set inspector in Meter Reading
            getMboValue( "inspector" ).setValue( thisValue.getMbo().getUserInfo().getPersonId(), 2L );
          }
        }

    // Non-continuous meters only need a reading date
    if (!theMeter.isContinuous())
    {
      // Default the reading date to now
      if( getMboValue( "newreadingdate" ).isNull() && !theMeter.isContinuous() )
      {
        // Non-continuous meters need no delta or rollover, only a reading date, which defaults to
        // now.
        getMboValue( "NewReadingDate" ).setValue( MXServer.getMXServer().getDate(), 2L );
      }
      getMboValue("changeby").setValue( getMboValue("changeby").getString(), 11L );
      return;
    }

    double delta = 0.0;
    double newReading = thisValue.getDouble();
    getMboValue("NewReadingDate").getDate();
    double rolloverValue = getMboValue("RollOver").getDouble();
    //IsDelta flag = true if the entered value is a delta rather than a reading
    boolean valueIsADelta = getMboValue("IsDelta").getBoolean();

    // A new record has no stored previous reading, so the base is the last reading entered on it,
    // or zero when none was entered.
    double previousReading = 0.0;
    if (!getMboValue().getMbo().toBeAdded())
    {
      previousReading = getMboValue("PreviousReading").getDouble();
    }
    else if (!getMboValue("LastReading").isNull())
    {
      previousReading = getMboValue("LastReading").getDouble();
    }
    getMboValue("LastReadingDate").getDate();

    if (theMeter.isContinuous())
    {
        boolean isReadingUpdate = ( (DeployedMeter) thisValue.getMbo()).getIsReadingUpdate();

        if(valueIsADelta){
          //do not calculate new reading
          //use the one we just got instead
          delta = thisValue.getDouble();
          // With a delta entered, the reading is derived: previous 100 plus delta 15 gives 115.
          newReading = previousReading + delta;
        }else{
          //use delta against previous reading
          delta = thisValue.getDouble() - previousReading;
          // add the rollover when the reading wrapped,
          // unless we are updating a current reading
          if (previousReading > newReading && !isReadingUpdate && rolloverValue > 0) {
            // A wrapped reading adds the rollover: previous 990, new 10, rollover 1000 gives -980
            // + 1000 = 20.
            delta = delta + rolloverValue;
          }
        }

       getMboValue("deltavalue").setValue(delta, 11L);



        // The reading is dated now only when it moved forward, was a delta, or wrapped with
        // rollover allowed.
        if (getMboValue("newreadingdate").isNull() && !(owner instanceof DeployedMeter))
          if ((newReading >= previousReading)
              || valueIsADelta
              || (newReading < previousReading && getMboValue("dorollover").getBoolean()
                  && getMboValue("rollover").getDouble() > 0))
          {
            // date the reading now, skipping the date uniqueness check
            ((DeployedMeter) thisValue.getMbo()).setSkipDateUniquenessCheck(true);
            getMboValue("NewReadingDate").setValue(MXServer.getMXServer().getDate(), 2L);
          }
    }
        getMboValue("changeby").setValue( getMboValue("changeby").getString(), 11L );
        super.action();
  }

  public MboSetRemote smartFill( String value, boolean requeryList ) throws MXException, RemoteException
  {
    // Only characteristic meters with a domain have a list to fill from
    theMeter = ( (DeployedMeter) thisValue.getMbo()).getTheMeter();
    if (theMeter.isCharacteristic() && !getMboValue("domainid").isNull())
    {
      return super.smartFill(value, requeryList);
    }
    else
    {
      return null;
    }
  }

  public MboSetRemote getList() throws MXException, RemoteException
  {
    if ( ! getMboValue("domainid").isNull() )
    {
      setDomainId( getMboValue("domainid").getString() );
      setListCriteria("domainid=:domainid");
    }
    else
    {
      setListCriteria("domainid=:domainid");
    }
    return super.getList();
  }

  /**
   * Sets domainId.
   * <p>
   * Method is overridden to make a specific error message for this method.
   *
   * @param dom The domainid of the real domain(domain table entry) this
   * ALN domain is based on.
   */
  public void setDomainId( String dom )
  {
    super.setDomainId( dom );
    setErrorMessage( "meter", "invalidForMeterDomain" );
  }

  /**
   * Blocks the list while no domain is set; otherwise chooses the domain values
   * and specifies a custom error message.
   * @throws RemoteException
   * @throws MXException
   */
  public void chooseActualDomainValues() throws MXException, RemoteException
  {
    if( getMboValue( "domainid" ).isNull() )
    {
      // Prevent list from being loaded while domain is not set
      setRelationship("ALNDOMAIN", "1>2");
      setListCriteria("1>2");
      return;
    }


    super.chooseActualDomainValues();
    setErrorMessage( "meter", "invalidForMeterDomain" );
  }
}
