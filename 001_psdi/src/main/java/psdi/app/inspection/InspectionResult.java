/*
 * Posts meter readings from an inspection's field results onto asset and location meters, and
 * drives the result's own status changes. changeResultStatus is the entry point: on a move to
 * COMPLETED it first calls updateAssetLocMeter(this), which walks the field results and hands each
 * one to updateMeterReading. Each field result ends up flagged ERRORFLAG 2 when its reading was
 * accepted, or 1 with the message when it was not. The shared fields meterError and errMessage
 * carry a failure back to changeResultStatus, which then leaves the status unchanged. Status moves
 * to INPROG or COMPLETED are also passed on to a parent result that is linked through PARENTWO.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.asset.Asset;
import psdi.app.asset.AssetSet;
import psdi.app.location.Location;
import psdi.app.location.LocationSet;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Meter-posting helpers for an inspection result. meterError and errMessage keep the last meter
 * failure; changeResultStatus clears meterError, then reads it to decide whether the status may change.
 */
public class InspectionResult extends StatefulMbo implements InspectionResultRemote {
    
    
    boolean meterError = false;
    MXException errMessage;
    /**
     * Set by updateAssetLocMeter(MboRemote) when the result has a non-empty ASSET or LOCATION;
     * both can be true, and then every field result is posted to the asset meter first and then to
     * the location meter.
     */
    boolean isAsset = false;
    boolean isLocation = false;
    
    public InspectionResult(MboSet ms) throws RemoteException
    {
        super(ms);
    }
    
    /**
     * Query-driven variant: rows are chosen by the site, org, form and result keys that are passed
     * in, not by this object's relations. Edits are validated but not saved here.
     */
    @Override
    public void updateAssetLocMeter(String referenceobject,
            String referenceobjectid,
            String asset,
            String location,
            String siteid,
            String orgid,
            String inspformnum, 
            String resultnum)
            throws MXException, RemoteException
    {
        //get the result entered for the inspresult
        
        MXServer mxServer = MXServer.getMXServer();
        int dbType = mxServer.getDBPlatform();

        SqlFormat sqf = null;
        // Oracle gets no empty-string comparison on the responses
        if (dbType == DBManager.DBORACLE) {
            // On Oracle an empty string is stored as NULL, and comparing with '' gives unknown, so
            // a `not like ''` test would drop every row; IS NOT NULL alone already excludes empty
            // responses.
            sqf = new SqlFormat("siteid=:1 and orgid=:2 and inspformnum=:3 and resultnum=:4 and metername is not null and "
                    + "((txtresponse is not null) or (numresponse is not null))"
                    + "and (errorflag is null or errorflag < 2)");

        } else {
            // Other platforms can store '' as a real value, so each response column must be both
            // non-null and non-empty to count as a reading.
            sqf = new SqlFormat("siteid=:1 and orgid=:2 and inspformnum=:3 and resultnum=:4 and metername is not null and "
                    + "((txtresponse is not null and txtresponse not like '') or (numresponse is not null and numresponse not like ''))"
                    + "and (errorflag is null or errorflag < 2)");
        }
        
        // setObject formats each bind value by the type of the named table column, so the values
        // are quoted and escaped to match the column.
        sqf.setObject(1,"INSPFIELDRESULT","SITEID",siteid);
        sqf.setObject(2,"INSPFIELDRESULT","ORGID",orgid);
        sqf.setObject(3,"INSPFIELDRESULT","INSPFORMNUM",inspformnum);
        sqf.setObject(4,"INSPFIELDRESULT","RESULTNUM",resultnum);
        
        MboSetRemote inspFieldResultSet = getMboSet("$INSPFIELDRESULT","INSPFIELDRESULT",sqf.format());
        if ( !inspFieldResultSet.isEmpty() )
        {
            
            for ( int i =0; i<inspFieldResultSet.count(); i++)
            {
                MboRemote inspFieldResult = inspFieldResultSet.getMbo(i);
                
                // Repeats the SQL filter in memory: 2 marks a field result whose reading was
                // already posted, so it is skipped; null, 0 and 1 are tried again.
                if(inspFieldResult.isNull("ERRORFLAG") || inspFieldResult.getInt("ERRORFLAG")<2)
                {
                
                    String metername = inspFieldResult.getString("METERNAME");

                    MboSetRemote assetLocSet = null;

                    // referenceobject must be non-null, because equalsIgnoreCase is called on it
                    // first. A non-null asset chooses the asset meter even when referenceobject
                    // says LOCATION.
                    if ( referenceobject.equalsIgnoreCase("ASSET") || asset != null )
                    {
                        SqlFormat sqf2 = new SqlFormat("assetnum=:1 and siteid=:2 and metername=:3");
                        sqf2.setObject(1, "ASSETMETER","ASSETNUM",asset);
                        sqf2.setObject(2, "ASSETMETER","SITEID",siteid);
                        sqf2.setObject(3, "ASSETMETER","METERNAME",metername);
                        assetLocSet = getMboSet("$ASSETMETER","ASSETMETER",sqf2.format());
                    }else
                    {
                        // Reached only when the asset branch is not taken. If neither test
                        // matches, assetLocSet stays null and the field result is skipped without
                        // being flagged.
                        if ( referenceobject.equalsIgnoreCase("LOCATION") || location != null)
                        {
                            SqlFormat sqf2 = new SqlFormat("location=:1 and siteid=:2 and metername=:3");
                            sqf2.setObject(1, "LOCATIONMETER","LOCATION",location);
                            sqf2.setObject(2, "LOCATIONMETER","SITEID",siteid);
                            sqf2.setObject(3, "LOCATIONMETER","METERNAME",metername);
                            assetLocSet = getMboSet("$LOCATIONMETER","LOCATIONMETER",sqf2.format());
                        }
                    }

                    // Only the first matching meter row is updated, even if the query returns more
                    // than one.
                    if (assetLocSet != null && !assetLocSet.isEmpty())
                    {
                        MboRemote assetlocRemote = null;
                        Boolean dorollover = inspFieldResult.getBoolean("ROLLOVERFLAG");
                        String txtresponse = inspFieldResult.getString("TXTRESPONSE");
                        String numresponse = inspFieldResult.getString("NUMRESPONSE");

                        String meterreading =  null;

                        // The text response wins when it is non-empty. For example, txt "" and num
                        // "125" give the reading "125".
                        if ( txtresponse != null && txtresponse.length() > 0 )
                            meterreading = txtresponse;
                        else
                            meterreading = numresponse;

                        try {
                                assetlocRemote = assetLocSet.getMbo(0);

                                // The checkpoint lets the catch below undo every field set on the
                                // meter row if validation fails, so a rejected reading leaves no
                                // partial edits.
                                assetlocRemote.startCheckpoint();

                                // The rollover field is written only when the flag is true; a
                                // false flag leaves the meter's current value in place.
                                if ( dorollover )
                                {
                                    assetlocRemote.setValue("DOROLLOVER",dorollover.booleanValue(),MboConstants.NOACCESSCHECK);                                                      
                                }

                                assetlocRemote.setValue("NEWREADING",meterreading,MboConstants.NOACCESSCHECK);                

                                // ENTEREDDATE must be non-null, since after() is called on it. A
                                // date later than server time is clamped: a reading entered for
                                // tomorrow is posted as now.
                                Date newReadingDate = inspFieldResult.getDate("ENTEREDDATE");
                                Date now = MXServer.getMXServer().getDate();
                                if ( newReadingDate.after(now) ) {
                                    newReadingDate = now;
                                }
                                assetlocRemote.setValue("NEWREADINGDATE",newReadingDate,MboConstants.NOACCESSCHECK);
                                assetlocRemote.setValue("INSPECTOR",inspFieldResult.getString("ENTEREDBY"),MboConstants.NOACCESSCHECK);

                                // Validating the set runs the meter's field rules. Any MXException
                                // thrown here goes to the catch, so the success flag below is
                                // never set.
                                assetLocSet.validate();

                                inspFieldResult.setValue("ERRORFLAG", 2, MboConstants.NOACCESSCHECK);
                                inspFieldResult.setValue("ERRORMESSAGE", "", MboConstants.NOACCESSCHECK);                

                        }catch (MXException e) {
                            
                                if ( getMboLogger().isErrorEnabled() )
                                        getMboLogger().error("Error during update meter readings()", e);

                                //set the error message on the inspection field result
                                inspFieldResult.setValue("ERRORFLAG", 1, MboConstants.NOACCESSCHECK);
                                inspFieldResult.setValue("ERRORMESSAGE", e.getMessage(), MboConstants.NOACCESSCHECK);
                                
                                // Only the latest failure is kept, because each catch overwrites
                                // errMessage.
                                errMessage = e;
                                meterError = true;

                                // Rolls back only when the row holds edits, so an untouched meter
                                // row is left alone.
                                if (assetlocRemote.isModified() )
                                {
                                    assetlocRemote.rollbackToCheckpoint();
                                }                
                        }
                    }
                }
            }
        }      
    }
    
    /**
     * Field results come from this object's INSPFIELDRESULTMET relation, while the asset, location
     * and site come from the argument; changeResultStatus passes this, so the two match. Rows are
     * ordered by entered date, ascending by default, so older readings post first.
     */
    public void updateAssetLocMeter(MboRemote inspectionresult)
            throws MXException, RemoteException
    {
        MboSetRemote inspFieldResultSet = getMboSet("INSPFIELDRESULTMET");
        inspFieldResultSet.setOrderBy("entereddate");
        
        //check asset and location 
        
        if ( !inspectionresult.getString("ASSET").isEmpty())
        {
            isAsset = true;
        }

        if ( !inspectionresult.getString("LOCATION").isEmpty())
        {
            isLocation = true;
        }

              
        if ( !inspFieldResultSet.isEmpty() )
        {
            for ( int i =0; i<inspFieldResultSet.count(); i++)
            {

                MboRemote inspFieldResult = inspFieldResultSet.getMbo(i);
                
                // Same skip rule as the query variant: rows already flagged 2 are not posted
                // again.
                if(inspFieldResult.isNull("ERRORFLAG") || inspFieldResult.getInt("ERRORFLAG")<2)
                {                
                    //get asset
                    AssetSet assetSet = null;

                    //get location
                    LocationSet locationSet = null;

                    MboSetRemote assetLocSet = null;

                    String txtResponse = inspFieldResult.getString("TXTRESPONSE");
                    String numResponse = inspFieldResult.getString("NUMRESPONSE");

                    // && binds tighter than ||, so this reads (non-empty text) or (non-empty
                    // number).
                    if ((txtResponse != null && txtResponse.length() > 0) || numResponse != null && numResponse.length()>0)
                    {
                                               
                        if ( isAsset )
                        {
                            // A standalone ASSET set obtained from the server under this user, not
                            // a relation of this object. Its save() below therefore writes the
                            // meter change on its own.
                            assetSet = (AssetSet) MXServer.getMXServer().getMboSet("ASSET",getUserInfo());

                            SqlFormat sqf2 = new SqlFormat("assetnum=:1 and siteid=:2");
                            sqf2.setObject(1, "ASSET","ASSETNUM",inspectionresult.getString("ASSET"));
                            sqf2.setObject(2, "ASSET","SITEID",inspectionresult.getString("SITEID"));


                            // reset() is needed after setWhere so the set re-queries with the new
                            // filter before getMbo(0).
                            assetSet.setWhere(sqf2.format()  );
                            assetSet.reset();

                            Asset asset = (Asset)assetSet.getMbo(0);




                            // Taking ASSETMETER as a relation of the asset, then narrowing it by
                            // meter name, makes the edited meter row belong to assetSet, so
                            // assetSet.save() persists it.
                            assetLocSet = asset.getMboSet("ASSETMETER");
                            sqf2 = new SqlFormat("assetnum=:1 and siteid=:2 and metername=:3");
                            sqf2.setObject(1, "ASSETMETER","ASSETNUM",inspectionresult.getString("ASSET"));
                            sqf2.setObject(2, "ASSETMETER","SITEID",inspectionresult.getString("SITEID"));
                            sqf2.setObject(3, "ASSETMETER","METERNAME",inspFieldResult.getString("METERNAME"));


                            assetLocSet.setWhere( sqf2.format() );
                            assetLocSet.reset();

                            try{

                                // updateMeterReading catches MXException itself after flagging the
                                // field result. This catch therefore sees failures from save() and
                                // exceptions that are not MXException.
                                updateMeterReading(assetLocSet, inspFieldResult);

                                assetSet.save();
                                assetSet.close();
                                assetSet.clear();
                            }
                            catch(Exception e)
                            {
                                // Flagged and logged. The loop goes on, so one failing meter does not
                                // stop the other readings.
                                if ( getMboLogger().isErrorEnabled() )
                                    getMboLogger().error("Error updating meter for the asset", e);

                                inspFieldResult.setValue("ERRORFLAG", 1, MboConstants.NOACCESSCHECK);
                                inspFieldResult.setValue("ERRORMESSAGE", e.getMessage(), MboConstants.NOACCESSCHECK);
                                // errMessage accepts only MXException, so a non-MX failure still
                                // sets meterError but keeps the previous message object.
                                if (e instanceof MXException)
                                    errMessage = (MXException) e;
                                meterError = true;
                            }
                        }


                        // Runs whether or not the asset branch ran or failed, so one field result
                        // can post to both meters.
                        if ( isLocation )
                        {
                            locationSet = (LocationSet) MXServer.getMXServer().getMboSet("LOCATIONS",getUserInfo());

                            SqlFormat sqf2 = new SqlFormat("location=:1 and siteid=:2");
                            sqf2.setObject(1, "LOCATIONS","LOCATION",inspectionresult.getString("LOCATION"));
                            sqf2.setObject(2, "LOCATIONS","SITEID",inspectionresult.getString("SITEID"));

                            locationSet.setWhere(sqf2.format()  );
                            locationSet.reset();
                            Location location = (Location)locationSet.getMbo(0);



                            assetLocSet  = location.getMboSet("LOCATIONMETER");
                            sqf2 = new SqlFormat("location=:1 and siteid=:2 and metername=:3");
                            sqf2.setObject(1, "LOCATIONMETER","LOCATION",inspectionresult.getString("LOCATION"));
                            sqf2.setObject(2, "LOCATIONMETER","SITEID",inspectionresult.getString("SITEID"));
                            sqf2.setObject(3, "LOCATIONMETER","METERNAME",inspFieldResult.getString("METERNAME"));

                              

                            assetLocSet.setWhere(sqf2.format());
                            assetLocSet.reset();

                                // This catch only logs: ERRORFLAG keeps whatever
                                // updateMeterReading set, and meterError is not touched here.
                                try{

                                    updateMeterReading(assetLocSet, inspFieldResult);

                                    locationSet.save();
                                    locationSet.close();
                                    locationSet.clear();
                                }
                                catch(Exception e)
                                {
                                    if ( getMboLogger().isErrorEnabled() )
                                        getMboLogger().error("Error updating meter for the location", e);

                                }
                        }
                    }               
                }  
            }
        }      
    }
    
    
    /**
     * Writes one field result's response into the first row of the given meter set. A null or
     * empty set changes nothing, including ERRORFLAG. MXException is recorded and not rethrown;
     * RemoteException propagates to the caller.
     */
    public void updateMeterReading(MboSetRemote meterSetRemote, MboRemote inspFieldResult) throws RemoteException,MXException
    {
          
            try {
            
                if ( meterSetRemote != null && !meterSetRemote.isEmpty() )
                {    
                        //get meter              
                        MboRemote meterRemote = meterSetRemote.getMbo(0);
                        
                        //set value from fieldResult to the newReading of meterRemote
                        Boolean dorollover = inspFieldResult.getBoolean("ROLLOVERFLAG");
                        String txtresponse = inspFieldResult.getString("TXTRESPONSE");
                        String numresponse = inspFieldResult.getString("NUMRESPONSE");

                        String meterreading =  null;

                        if ( txtresponse != null && txtresponse.length() > 0 )
                            meterreading = txtresponse;
                        else
                            meterreading = numresponse;

                        // The flag is unboxed here; the rollover field is written only when it is
                        // true.
                        if ( dorollover )
                        {
                            meterRemote.setValue("DOROLLOVER",dorollover.booleanValue(),MboConstants.NOACCESSCHECK);  
                        }
                              
                        meterRemote.setValue("NEWREADING",meterreading,MboConstants.NOACCESSCHECK);                

                        Date newReadingDate = inspFieldResult.getDate("ENTEREDDATE");
                        Date now = MXServer.getMXServer().getDate();
                        // A future entered date is clamped to server time, as in the query
                        // variant.
                        if ( newReadingDate.after(now) ) {
                            newReadingDate = now;
                        }
                        meterRemote.setValue("NEWREADINGDATE",newReadingDate,MboConstants.NOACCESSCHECK);

                        meterRemote.setValue("INSPECTOR",inspFieldResult.getString("ENTEREDBY"),MboConstants.NOACCESSCHECK);

                        // The meter row's validation decides whether the reading is accepted. Any
                        // MXException skips the success flag below.
                        meterRemote.validate();
                        
                        // 2 marks the reading as posted, so both update paths skip this field
                        // result later.
                        inspFieldResult.setValue("ERRORFLAG", 2, MboConstants.NOACCESSCHECK);
                        inspFieldResult.setValue("ERRORMESSAGE", "", MboConstants.NOACCESSCHECK);                

                }
            
            }catch (MXException e) {

                //set the error message on the inspection field result
                inspFieldResult.setValue("ERRORFLAG", 1, MboConstants.NOACCESSCHECK);
                inspFieldResult.setValue("ERRORMESSAGE", e.getMessage(), MboConstants.NOACCESSCHECK);
                
                meterError = true;
                errMessage = e;
                
                 // Any error from the rollback is ignored so the original failure stays recorded
                 // on the field result.
                 try{
                    meterSetRemote.rollbackToCheckpoint();
                }catch(Exception ce)
                {       
                }
            } 
    }
    
    /**
     * A request for the current status, compared case-insensitively, returns at once and posts no
     * meters. Otherwise meterError is cleared before any posting so that only this call's failures
     * count.
     */
    @Override
    public void changeResultStatus (String status) throws MXException, RemoteException
    {
        //first check if status already is same as status
        String currentStatus = getString("STATUS");
        
        if (currentStatus.equalsIgnoreCase(status))
        {
            return;
        }        
        //check if the status is COMPLETED, then update the asset/loc meter readings
        
        try {
            status = status.toUpperCase();
            meterError = false;
            
            // Maps the external value to its internal value through the INSPRESULTSTATUS domain,
            // so the checks below work for any synonym of COMPLETED or INPROG.
            String internalStatusValue = getTranslator().toInternalString("INSPRESULTSTATUS", status);
            
            // Meters are posted before the status change so that a failed reading can keep the
            // result out of COMPLETED.
            if ( internalStatusValue.compareToIgnoreCase("COMPLETED")==0 )
            {
                
                try{
                    updateAssetLocMeter(this);
                }catch(MXException ex)
                {                
                    // An MXException that escapes meter posting is rethrown as a BlankMsg error
                    // carrying the original text.
                    Object[] params = {ex.getMessage()};
                    throw new MXApplicationException("configure", "BlankMsg", params);
                }
            }

            // After a meter failure the method returns normally with the status unchanged; the
            // failure is visible only on the field results.
            if (!meterError)
            {
                super.changeStatus(status,MXServer.getMXServer().getDate(),"",MboConstants.NOACCESSCHECK);
            }

            // Moving a child to INPROG also moves the parent result (referenceobject PARENTWO,
            // referenceobjectid equal to this PARENT) to INPROG, but only while the parent's
            // status is a PENDING synonym.
            if ( internalStatusValue.compareToIgnoreCase("INPROG")==0 && ! getString("PARENT").isEmpty() )
            {
                //get parent inspresult
                 SqlFormat sqf = new SqlFormat("siteid=:1 and orgid=:2 and referenceobjectid=:3 and referenceobject='PARENTWO' "
                                                + "and status in (select value from synonymdomain where domainid = 'INSPRESULTSTATUS' and maxvalue = 'PENDING')");
                
                sqf.setObject(1,"INSPECTIONRESULT","SITEID",getString("siteid"));
                sqf.setObject(2,"INSPECTIONRESULT","ORGID",getString("orgid"));
                sqf.setObject(3,"INSPECTIONRESULT","REFERENCEOBJECTID",getString("PARENT"));
                
                
                MboSetRemote parentResultSet = getMboSet("$INSPECTIONRESULT","INSPECTIONRESULT",sqf.format());
                // Only the first matching parent row is changed.
                if ( parentResultSet.count() > 0 ){
                    InspectionResult parentResult = (InspectionResult)parentResultSet.getMbo(0);
                    parentResult.changeStatus(status,MXServer.getMXServer().getDate(),"",MboConstants.NOACCESSCHECK);
                }
            }
            
            // The parent is completed only when this child completed without a meter error and no
            // sibling with the same PARENT, other than this one (matched by RESULTNUM), is outside
            // a COMPLETED synonym.
            if ( !meterError && internalStatusValue.compareToIgnoreCase("COMPLETED")==0 && ! getString("PARENT").isEmpty() )
            {
                //see if there are other inspresults with STATUS != 'COMPLETED'
                SqlFormat sqf = new SqlFormat("siteid=:1 and orgid=:2 and parent=:3 "
                        + "and status not in (select value from synonymdomain where domainid = 'INSPRESULTSTATUS' and maxvalue = 'COMPLETED') "
                        + "and resultnum != :4");
                
                sqf.setObject(1,"INSPECTIONRESULT","SITEID",getString("siteid"));
                sqf.setObject(2,"INSPECTIONRESULT","ORGID",getString("orgid"));
                sqf.setObject(3,"INSPECTIONRESULT","PARENT",getString("PARENT"));
                sqf.setObject(4,"INSPECTIONRESULT","RESULTNUM",getString("RESULTNUM"));
                
                MboSetRemote parentResultSetOthers = getMboSet("$INSPECTIONRESULT","INSPECTIONRESULT",sqf.format());
                
                // Example: three siblings where one other is INPROG gives a count of 1, so the
                // parent is left as it is; once that sibling completes, the count is 0.
                int otherStatuses = parentResultSetOthers.count();
                
                //if count = 0 then update parent wo
                if ( otherStatuses == 0 )
                {
                    // No status filter here, so the parent is set to this status whatever its
                    // current state.
                    sqf = new SqlFormat("siteid=:1 and orgid=:2 and referenceobjectid=:3 and referenceobject='PARENTWO'");

                    sqf.setObject(1,"INSPECTIONRESULT","SITEID",getString("siteid"));
                    sqf.setObject(2,"INSPECTIONRESULT","ORGID",getString("orgid"));
                    sqf.setObject(3,"INSPECTIONRESULT","REFERENCEOBJECTID",getString("PARENT"));

                    MboSetRemote parentResultSet = getMboSet("$INSPECTIONRESULT","INSPECTIONRESULT",sqf.format());
                    if ( parentResultSet.count()>0 ){
                        InspectionResult parentResult = (InspectionResult)parentResultSet.getMbo(0);
                        parentResult.changeStatus(status,MXServer.getMXServer().getDate(),"",MboConstants.NOACCESSCHECK);
                    }
                }          
            }   
            
        } catch (Throwable t)
        {
            throw t;
        }
    }
    
      /**
       * Returns a new handler bound to this result on each call.
       */
      protected StatusHandler getStatusHandler() {
        return new InspectionResultStatusHandler(this);
    }

    /**
     * Status history rows are read through the INSPRESULTSTATUS relation.
     */
    protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
           return getMboSet("INSPRESULTSTATUS");
    }

    @Override
    public String getStatusListName() 
    {
        // Matches the domain used in the translation at the top of changeResultStatus and in its
        // SQL subqueries.
        return "INSPRESULTSTATUS";
    }    
}
