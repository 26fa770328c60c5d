package psdi.app.asset;

import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Locale;

import psdi.app.inventory.MatUseTransRemote;
import psdi.app.location.LocMeterReadingRemote;
import psdi.app.meter.DeployedMeter;
import psdi.app.meter.MeterRemote;
import psdi.app.meter.Reading;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class MeterReading extends Reading implements MeterReadingRemote
{

    public MeterReading(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    @Override
    public void init() throws MXException
    {
        super.init();
        
        // assetnum is always flagged 128L. The continuous-only fields below are flagged only for a
        // continuous asset meter.
        setFieldFlag("assetnum", REQUIRED, true);
   
        // The continuous-only fields are flagged only when the owning
        // asset meter is a continuous meter.
        try
        {
        	String[] requiredContinuousOnly =
        	{
        		"readingsource",
        		"rolldownsource"
        	};
        	
            MboRemote owner = getOwner();
            MeterRemote thisMeter = null;

            if ((owner != null) && (owner instanceof AssetMeterRemote))
            {
            	// Look up the meter to see whether it is continuous
                thisMeter = ((DeployedMeter)owner).getTheMeter();

                if ((thisMeter != null) && thisMeter.isContinuous())
                {
                	setFieldFlag(requiredContinuousOnly, REQUIRED, true);
                }
            }
            else
            {
            	// When we are coming through LOCATIONS readings, mark rolldownsource
            	// as not required since it doesn't exist on that table
                setFieldFlag(requiredContinuousOnly, REQUIRED, false);
            }
        }
        catch (RemoteException e)
        {
            //the remoteException messed things up, so do nothing
        }
    }

    @Override
    public void add() throws MXException, RemoteException
    {
        super.add();

        MboRemote owner = getOwner();
        //default values for the reading source and the roll down source
        String readingSource = "ENTERED";
        // Defaults are an entered reading with no rolldown. The branches below override them for
        // location or parent-asset inheritance.
        String rollSource = getTranslator().toExternalDefaultValue("ROLLDOWNSOURCE", "NONE", this);

        //only process if the owner is a DeployedMeter
        if (owner instanceof AssetMeterRemote)
        {
        	// The owner's owner decides where the reading comes from: a parent asset meter means
        	// inherited, a material use transaction means a reference is stored, and a new asset
        	// means it supplies the assetid.
        	MboRemote ownersOwner = owner.getOwner();
            MboRemote asset = null;

            // If owner and owner's owner are both tobeadded, then owner's owner is the asset
            // Otherwise, get the ASSET mbo from the set (where you will find the extra hidden
            // parent).
            if (owner.toBeAdded() && (ownersOwner != null) &&
                (ownersOwner instanceof AssetRemote) && ownersOwner.toBeAdded())
            {
                asset = ownersOwner;
            }
            else
            {
               // The path here assumes the ASSET relationship returns at least one row; if it is
               // empty, asset is null and the getLong call below fails.
               asset = owner.getMboSet("ASSET").getMbo(0);
            }
            
            setValue("assetid", asset.getLong("assetid"), 11L);

            //If this asset has a location with a locmeter, take the rollid from the owner
            if (!owner.isNull("locmeterreadingid"))
            {
                setValue("locmeterreadingid", owner.getLong("locmeterreadingid"),
                    NOACCESSCHECK);

                //this asset's location has a locmeter, so the reading
                //is inherited from it
                readingSource = "INHERITEDFROMLOC";

                //default value of rollDown - this asset's location has a locmeter, so it
                //will be from the location
                rollSource = getTranslator().toExternalDefaultValue("ROLLDOWNSOURCE",
                    "LOCATION", this);
            }

            //If  the asset has a parent, inherit the rolldownid
            if (ownersOwner instanceof AssetMeterRemote)
            {
                //this asset's parent has a DeployedMeter
                readingSource = "INHERITED";
                //map its own ROLLDOWNSOURCE to that of its parent
                rollSource = owner.getString("rolldownsource");

                // The rolldownid comes from the parent meter's field, which the parent's own
                // reading set before this child reading was added. The order of adds therefore
                // matters.
                setValue("rolldownid", ((AssetMeter) owner).rolldownid,
                    NOACCESSCHECK);
            }
            else
            {
                //this asset is its own rollid
                setValue("rolldownid", this.getLong("meterreadingid"),
                    NOACCESSCHECK);
                ((AssetMeter) owner).rolldownid = getLong("rolldownid");

                // Fill the reference matusetransid
                if (ownersOwner instanceof MatUseTransRemote) {
                	setValue("matusetransid", ownersOwner.getLong("matusetransid"), NOACCESSCHECK);
                }
            }

            if (asset.getBoolean("islinear"))
            {
                // Interactive users, or a meter with no new reading entered, get every linear
                // field copied as is. Otherwise only the measures and features that can be
                // resolved are copied.
                if (owner != null &&
                    (this.getUserInfo().isInteractive() || owner.isNull("newreading")))
                {
                    //copy the linear values from the DeployedMeter owner
                    this.setValue("ENDMEASURE", owner.getDouble("ENDMEASURE"), 
                                              11L);
                    this.setValue("STARTMEASURE", owner.getDouble("STARTMEASURE"),
                                              11L);
                    this.setValue("STARTOFFSET", owner.getDouble("STARTOFFSET"),
                                              11L);
                    this.setValue("ENDOFFSET", owner.getDouble("ENDOFFSET"), 
                                              11L);
                    
                    setValue("STARTYOFFSET", owner.getDouble("STARTYOFFSET"), 11L);
                    setValue("ENDYOFFSET", owner.getDouble("ENDYOFFSET"), 11L);
                    setValue("STARTZOFFSET", owner.getDouble("STARTZOFFSET"), 11L);
                    setValue("ENDZOFFSET", owner.getDouble("ENDZOFFSET"), 11L);
                 
                    setValue("STARTYOFFSETREF", owner.getString("STARTYOFFSETREF"), 11L);
                    setValue("ENDYOFFSETREF", owner.getString("ENDYOFFSETREF"), 11L);
                    setValue("STARTZOFFSETREF", owner.getString("STARTZOFFSETREF"), 11L);
                    setValue("ENDZOFFSETREF", owner.getString("ENDZOFFSETREF"), 11L);
        
                    
                    // The feature ids are copied only when they are present, so a null feature
                    // stays null on the reading.
                    if (!owner.isNull("startassetfeatureid"))
                    {
                        this.setValue("STARTASSETFEATUREID", owner.getLong("STARTASSETFEATUREID"),
                                                  11L);
                    }

                    if (!owner.isNull("ENDASSETFEATUREID"))
                    {
                        setValue("ENDASSETFEATUREID", owner.getLong("ENDASSETFEATUREID"), 11L);
                    }
                    
                    setValue("BASEMEASUREUNITID", owner.getString("BASEMEASUREUNITID"), 11L);
                    setValue("ENDBASEMEASURE", owner.getDouble("ENDBASEMEASURE"), 11L);
                    setValue("STARTBASEMEASURE", owner.getDouble("STARTBASEMEASURE"), 11L);
                    
                    setValue("STARTMEASUREUNITID", owner.getString("STARTMEASUREUNITID"), 11L);
                    setValue("ENDMEASUREUNITID", owner.getString("ENDMEASUREUNITID"), 11L);
                    setValue("STARTOFFSETUNITID", owner.getString("STARTOFFSETUNITID"), 11L);
                    setValue("ENDOFFSETUNITID", owner.getString("ENDOFFSETUNITID"), 11L);
                }
                else
                {
                    //only need a subset of these values for End and Start
                    double startOffset = owner.getDouble("STARTOFFSET");
                    double endOffset = owner.getDouble("ENDOFFSET");

                    //if there is no start feature
                    if (owner.isNull("STARTASSETFEATUREID") ||
                            owner.getLong("STARTASSETFEATUREID") == 0L)
                    {
                        // just copy the fields
                        setValue("STARTMEASURE",
                                 owner.getDouble("STARTMEASURE"), 
                                 NOACCESSCHECK);
                    }
                    else//copy attributes into meter reading object
                    {
                        //see if this feature already exists
                        MboSetRemote afSet = owner.getMboSet("STARTASSETFEATURE");
                        MboRemote af = afSet.getMbo(0);

                        // The feature fields are copied only when the related feature row exists;
                        // if it is missing, STARTMEASURE is left unset.
                        if (af != null)
                        {
                            this.setValue("STARTASSETFEATUREID",owner.getLong("STARTASSETFEATUREID"),
                                                          11L);

                            this.setValue("STARTFEATURELABEL",
                                          owner.getString("startfeaturelabel"),
                                          NOACCESSCHECK);

                            // With a zero offset the measure is set without the 11L flags, which
                            // lets its field validation run.
                            setValue("STARTMEASURE",
                                     owner.getDouble("STARTMEASURE"), 
                                     (startOffset == 0 ? 
                                          2L : 
                                          11L));
                            this.setValue("STARTOFFSET",
                                                      startOffset, 
                                                      NOACCESSCHECK);
                        }
                    }

                    //if there is no end feature
                    if (owner.isNull("ENDASSETFEATUREID") ||
                            owner.getLong("ENDASSETFEATUREID") == 0L)
                    {
                        // just copy the fields
                        setValue("ENDMEASURE", owner.getDouble("ENDMEASURE"), NOACCESSCHECK);
                    }
                    else//copy attributes into meter reading object
                    {
                        //see if this feature already exists
                        MboSetRemote afSet = owner.getMboSet("ENDASSETFEATURE");
                        MboRemote af = afSet.getMbo(0);

                        if (af != null)
                        {
                            setValue("ENDASSETFEATUREID", owner.getLong("ENDASSETFEATUREID"), 11L);

                            this.setValue("ENDFEATURELABEL",
                                          owner.getString("ENDFEATURELABEL"), 
                                          NOACCESSCHECK);

                            // This tests startOffset, not endOffset, to choose the flags for
                            // ENDMEASURE.
                            setValue("ENDMEASURE",
                                     owner.getDouble("ENDMEASURE"), 
                                     (startOffset == 0 ? 
                                                              2L : 
                                                              11L));
                            // The 512L flag is held only around this one set and then cleared, so
                            // later edits to ENDOFFSET are not affected by it.
                            this.setFieldFlag("ENDOFFSET", 512L, true);
                            this.setValue("ENDOFFSET", endOffset, NOACCESSCHECK);
                            this.setFieldFlag("ENDOFFSET", 512L, false);
                        }
                    }
                    
                    setValue("STARTYOFFSET", owner.getDouble("STARTYOFFSET"), 11L);
                    setValue("ENDYOFFSET", owner.getDouble("ENDYOFFSET"), 11L);
                    setValue("STARTZOFFSET", owner.getDouble("STARTZOFFSET"), 11L);
                    setValue("ENDZOFFSET", owner.getDouble("ENDZOFFSET"), 11L);
                    
                    setValue("STARTYOFFSETREF", owner.getString("STARTYOFFSETREF"), 11L);
                    setValue("ENDYOFFSETREF", owner.getString("ENDYOFFSETREF"), 11L);
                    setValue("STARTZOFFSETREF", owner.getString("STARTZOFFSETREF"), 11L);
                    setValue("ENDZOFFSETREF", owner.getString("ENDZOFFSETREF"), 11L);
                }

                // After the copy, the owning meter's linear fields are put back to their initial
                // values, so the values used for this reading do not stay on the meter.
                resetMeterLinearSetupValues(owner);
            }
        }

        //set the default reading source
        this.setValue("readingsource",
            getTranslator().toExternalDefaultValue("READINGSOURCE",
                readingSource, this), 11L);

        //set the default roll down source
        this.setValue("rolldownsource", rollSource, 11L);
    }

    private void resetMeterLinearSetupValues(MboRemote meter) throws MXException, RemoteException
    {
        // For interactive users nothing is reset; the values remain on the meter's linear fields.
        if (getUserInfo().isInteractive())
        {
            return;
        }

        //only process if the owner is a DeployedMeter
        if ((meter != null ) && !(meter instanceof DeployedMeter))
        {
            return;
        }
        
        // reset the deployed meter values to the Mbo initial values

        if (!meter.getMboInitialValue("STARTASSETFEATUREID").isNull())
        {
            meter.setValue("STARTASSETFEATUREID",
                    meter.getMboInitialValue("STARTASSETFEATUREID").asLong(), 11L);
        }
        else
        {
            meter.setValueNull("STARTASSETFEATUREID", 11L);
        }

        if (!meter.getMboInitialValue("STARTOFFSET").isNull())
        {
            meter.setValue("STARTOFFSET",
                    meter.getMboInitialValue("STARTOFFSET").asDouble(),
                    11L);
        }
        else
        {
            meter.setValueNull("STARTOFFSET", 11L);
        }

        // Flag 64L is cleared first; otherwise the measure could not be written back.
        meter.setFieldFlag("STARTMEASURE", NOSETVALUE, false);
        meter.setValue("STARTMEASURE",
                meter.getMboInitialValue("STARTMEASURE").asDouble(),
                11L);

        if (!meter.getMboInitialValue("ENDASSETFEATUREID").isNull())
        {
            meter.setValue("ENDASSETFEATUREID",
                    meter.getMboInitialValue("ENDASSETFEATUREID").asLong(),
                    11L);
        }
        else
        {
            meter.setValueNull("ENDASSETFEATUREID", 11L);
        }
        
        if (!meter.getMboInitialValue("ENDOFFSET").isNull())
        {
            meter.setValue("ENDOFFSET",
                    meter.getMboInitialValue("ENDOFFSET").asDouble(),
                    11L);
        }
        else
        {
            meter.setValueNull("ENDOFFSET", 11L);
        }

        meter.setFieldFlag("ENDMEASURE", NOSETVALUE, false);
        meter.setValue("ENDMEASURE",
                meter.getMboInitialValue("ENDMEASURE").asDouble(),
                11L);
        
    }

    @Override
    public void save() throws MXException, RemoteException
    {
        boolean negativeAdjustment = false;
        //if a modified reading and delta were entered, apply them to this
        //reading and pass the change on to the deployed meter
        if (!isNull("modifiedreading") && !(isNull("modifieddelta")))
        {
            MboRemote owner = getOwner();

            // For a location meter reading the rollover choice comes from the owner, so it is
            // copied here before the negative-adjustment test reads it.
            if (owner != null && owner instanceof LocMeterReadingRemote) {
            	setValue("dorollover", owner.getBoolean("dorollover"), NOACCESSCHECK);
            }
            
            // Rollover readings are never flagged as negative adjustments, since a rollover is
            // expected to make the reading drop.
            if (getBoolean("dorollover") == false)
            	// modified values less than the original ones mean a negative adjustment
                negativeAdjustment = (getDouble("modifieddelta") < getDouble("delta")) 
                || (getDouble("modifiedreading") < getDouble("READING")); 
            // The modified values replace READING and DELTA only after the negative test, because
            // that test compares against the old values.
            setValue("READING", getDouble("modifiedreading"), NOACCESSCHECK); 
            setValue("DELTA", getDouble("modifieddelta"), NOACCESSCHECK);

            MboSetRemote deployedMeterSet = getMboSet("DEPLOYEDMETER");

            DeployedMeter deployedMeter = null;

            if (!deployedMeterSet.isEmpty())
            {
                deployedMeter = (DeployedMeter)deployedMeterSet.getMbo(0);

                deployedMeter.setIsReadingUpdate(true);
                deployedMeter.setOrigMRUpdate(this);

                // only update the last reading if this is the most current reading
               if (deployedMeter.isReadingMostRecentReading(this.getDate("readingdate")))
				{
	                // Only the most recent reading updates lastreading; an older reading added
	                // later leaves the meter's last reading alone.
	                Locale client_locale = getUserInfo().getLocale();
	                
	                String meterreading = getString("reading");
	                Double value = 0.0;
					// The reading text is in the client's locale; when the client and server
					// languages differ it is parsed with the client locale and re-formatted in the
					// server default locale before being stored as lastreading. Note that
					// newreading below is set from the unconverted string.
					if (!Locale.getDefault().getLanguage().equals(client_locale.getLanguage()))
					{
						value = MXFormat.stringToDouble(meterreading,client_locale);
						meterreading = NumberFormat.getNumberInstance(Locale.getDefault()).format(value);
					}
	                
	                deployedMeter.setValue("lastreading", meterreading, NOACCESSCHECK);
					
	                deployedMeter.setValue("lastreadingdate",
	                    this.getDate("readingdate"), NOACCESSCHECK);
					deployedMeter.setValue("lastreadinginspctr", this.getString("inspector"), NOACCESSCHECK);
				}

                deployedMeter.setAdjustmentIsNegative(negativeAdjustment);
                deployedMeter.setValue("newreadingdate", getDate("readingdate"),
                             11L);
                deployedMeter.setValue("newreading", getString("reading"),
                                         NOACCESSCHECK);
                
                deployedMeter.addModifiedReadingsForAvgCalc(this);
                
                // track deltas
                ((AssetMeter)deployedMeter).addAdjustedDeltaForRollDownId(this.getString("rolldownid"), this.getString("delta"));

                // if it's an asset record, then we might be orphaning meter
                // remember original rolldown id
                if (this.getOwner() instanceof AssetRemote)
                {
                    // A reading inherited from a parent asset that is adjusted on its own becomes
                    // the head of its own rolldown chain: it takes its own meterreadingid as
                    // rolldownid and drops the parent link. The old rolldownid is kept on the
                    // meter first.
                    if (getTranslator().toInternalString("READINGSOURCE", this.getString("readingsource"), this).equalsIgnoreCase("INHERITED"))
                    {
                        ((AssetMeter)deployedMeter).rolldownidOriginal = this.getLong("rolldownid");
                        setValue("rolldownid", this.getLong("meterreadingid"), NOACCESSCHECK);
                        setValueNull("inheritedfromasset", NOACCESSCHECK);
                        ((AssetMeter)deployedMeter).rolldownid = this.getLong("rolldownid");
                    }
                    
                    if (getTranslator().toInternalString("ROLLDOWNSOURCE", this.getString("ROLLDOWNSOURCE"), this).equalsIgnoreCase("LOCATION"))
                    {
                        //orphaning corrective link after adjusting from asset, so null it out
                        setValueNull("locmeterreadingid", NOACCESSCHECK);
                    }
                    
                    // After an adjustment from the asset, the reading counts as entered and no
                    // longer rolls down from anything.
                    this.setValue("ROLLDOWNSOURCE", getTranslator().toExternalDefaultValue("ROLLDOWNSOURCE", "NONE", this),
                                  NOACCESSCHECK);

                    this.setValue("readingsource",
                                  getTranslator().toExternalDefaultValue("READINGSOURCE", "ENTERED", this),
                                  11L);
                }
                
            }
        }
        super.save();
    }

    // Linear measure fields set from a lookup are not treated as user changes
    @Override
    public boolean isChangeByUserWhenSetFromLookup(String lookupAttrName,String attributeName) {
        // Returns false for the linear measure and unit fields, so filling them from a lookup does
        // not count as a user change. Any other attribute counts as one.
        return !(attributeName.equalsIgnoreCase("STARTBASEMEASURE") ||
        				attributeName.equalsIgnoreCase("ENDBASEMEASURE") ||
        				attributeName.equalsIgnoreCase("BASEMEASUREUNITID") ||
        				attributeName.equalsIgnoreCase("STARTMEASURE") ||
        				attributeName.equalsIgnoreCase("ENDMEASURE") ||
        				attributeName.equalsIgnoreCase("STARTOFFSET") ||
        				attributeName.equalsIgnoreCase("ENDOFFSET") ||
        				attributeName.equalsIgnoreCase("STARTMEASUREUNITID") ||
        				attributeName.equalsIgnoreCase("ENDMEASUREUNITID"))
        				;
    }

  
}
