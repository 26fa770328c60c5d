package psdi.app.measurement;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import psdi.app.meter.MeterRemote;
import psdi.app.pm.PMRemote;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.CommonUtil;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Manages the attributes that are specific to the MeasurePoint MBO.
 */
public class MeasurePoint extends Mbo implements MeasurePointRemote {
	private static final long serialVersionUID = 1L;

	/**
	 * Standard constructor.
	 * 
	 * @param ms  MboSet
	 * @exception RemoteException  A RemoteException
	 */
	public MeasurePoint(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Initialize an Mbo. All fields are set to the proper flags so they may
	 * be written to/read from the database.
	 * 
	 * @exception MXException
	 */
	public void init() throws MXException
	{
		super.init();
		
       setFieldFlag("measureunitid", READONLY, true);
		
		// initFieldFlags is used to check to see if we need to re-initialize the field flags
		initFieldFlags = true;
		//   Attributes that are writable only while the point is new
		String[] writeableOnInsertOnly = {"ASSETNUM", "LOCATION", "METERNAME"};        	

		if (this.toBeAdded())
		{
		    // Once the point exists, assetnum/location and metername can't be modified
		    // since they form a key to the linked assetmeter and locationmeter object.
		    setFieldFlag(writeableOnInsertOnly, READONLY, false);
		} 		
		else
		{
		  setFieldFlag(writeableOnInsertOnly, READONLY, true);
		}
	}

	// Attributes whose flags depend on the meter type.
	private static final Vector<String> gaugeAttrs = new Vector<String>();
	static
	{
		gaugeAttrs.add("LOWERWARNING");
		gaugeAttrs.add("LOWERACTION");
		gaugeAttrs.add("UPPERWARNING");
		gaugeAttrs.add("UPPERACTION");
		gaugeAttrs.add("LLPMNUM");
		gaugeAttrs.add("ULPMNUM");
		gaugeAttrs.add("LLJPNUM");
		gaugeAttrs.add("ULJPNUM");
		gaugeAttrs.add("LLPRIORITY");
		gaugeAttrs.add("ULPRIORITY");
		gaugeAttrs.add("LOWERWARNING");
		gaugeAttrs.add("LOWERWARNING");
		gaugeAttrs.add("LOWERWARNING");
		gaugeAttrs.add("LOWERWARNING");
	}

	/**
	 * Determines whether or not the flags need to be set..
	 * Makes calls to setTypeSpecificFlags()
	 * and sets the proper flags.
	 */
	public void initFieldFlagsOnMbo(String attrName) throws MXException
	{		
		try	{
			// Type-specific flags are recomputed only for saved points, only for the gauge
			// attributes, and only while work generation is not running.
			if (initFieldFlags && !toBeAdded() && gaugeAttrs.contains(attrName))
			{
				setTypeSpecificFlags();
			}
		}
		catch (RemoteException e)
		{
			//not a lot to do here anyway
		}
	}

	/**
	 * Checks the model for values required for save.
	 * 
	 * @exception RemoteException
	 * @exception MXException
	 */
	public void appValidate() throws RemoteException, MXException
	{
		super.appValidate();

		if (isNull("assetnum") && isNull("location"))
		{
			throw new MXApplicationException("measurement", "assetorlocrequiredforsave");
		}

		MeterRemote meter = getTheMeter();
		if (meter != null && meter.isGauge())
		{
			// make sure warning attrs are set
			if (isNull("upperwarning") && isNull("lowerwarning"))
			{
				throw new MXApplicationException("measurement", "warningallrequiredforsave");
			}

			if (!isNull("upperwarning"))
			{
				if (isNull("upperaction"))
				{
					throw new MXApplicationException("measurement", "upperactionrequiredforsave");
				}

				if (isNull("uljpnum") && isNull("ulpmnum"))
				{
					throw new MXApplicationException("measurement", "ulworkplanrequiredforsave");
				}
			}
			
			if (!isNull("lowerwarning"))
			{
				if (isNull("loweraction"))
				{
					throw new MXApplicationException("measurement", "loweractionrequiredforsave");
				}

				if (isNull("lljpnum") && isNull("llpmnum"))
				{
					throw new MXApplicationException("measurement", "llworkplanrequiredforsave");
				}
			}
		}
	}

	/**
	 * Gets the CharPointAction for this meter.
	 * 
	 * @param observation 	The observation for the logged reading.
	 * @exception MXException 	A MXException
	 * @exception RemoteException	A RemoteException
	 */
	private MboRemote getCharPointActionForMeasurement(String observation) throws MXException, RemoteException 
	{
		MboSetRemote cpaSet = getMboSet("CHARPOINTACTION");      // gets CharPointAction MboSet

		// An empty action set is an error, while a non-empty set with no matching value returns
		// null. Callers treat the two cases differently.
		if (cpaSet.isEmpty())
		{
			throw new MXApplicationException("measurement", "specifyactionforcharpoint");
		}

        // Cycle thru the returned char point action list and return one whose value field is 
        // equal to the observation value entered by the user 
		MboRemote cpa = null;
		
		// The loop stops at the first null returned by getMbo and returns the first action whose
		// value equals the observation exactly, with case counted. Null means that no action
		// matches.
		for (int x = 0; (cpa = cpaSet.getMbo(x)) != null; x++)
		{
			if (cpa.getString("value").equals(observation))
			{
				return cpa;
			}
		}
		return null;
	}

	/**
	 * This method checks to see if
	 * typespecific fields should be Hidden (not writable) or
	 * Displayed  (writable)
	 */
	protected void setTypeSpecificFlags() throws MXException, RemoteException
	{
		// Nothing to do when the flags were already set for the current meter.
		if(thisMeter != null && thisMeter.getString("metername").equalsIgnoreCase(this.getString("metername")) && !firstTimeInit){
			return;
		}
		
		// these are the fields we are going to set depending on the meter type
		String[] writeForGaugeOnly = {"lowerwarning", "loweraction", "upperwarning", "upperaction", "llpmnum",
				"ulpmnum", "lljpnum", "uljpnum", "llpriority", "ulpriority"};

		String[] requiredForGaugeOnly = {"lowerwarning", "loweraction", "upperwarning", "upperaction"};

		thisMeter = getTheMeter();
		//Don't hide by default. Make them editable, so that they can be entered before the meter is entered.
		if(thisMeter == null){
			setFieldFlag(writeForGaugeOnly, READONLY, false);
			return;
		}else
			firstTimeInit = false;

		if (thisMeter.isGauge())
		{
			// this is a Gauge Meter so make the fields we want visible Writable
			setFieldFlag(writeForGaugeOnly, READONLY, false);
		}
		else if (thisMeter.isCharacteristic())
		{
			// this is a Characteristic Meter so make the gauge-only fields read-only and clear them
			setFieldFlag(writeForGaugeOnly, READONLY, true);
			// These fields stop being required before they are cleared, so the null values are
			// accepted on validation.
			setFieldFlag(requiredForGaugeOnly, REQUIRED, false);
			setValueNull("lowerwarning", 11L);
			setValueNull("loweraction", 11L);
			setValueNull("upperwarning", 11L);
			setValueNull("upperaction", 11L);
			setValueNull("llpmnum", 11L);
			setValueNull("ulpmnum", 11L);
			setValueNull("lljpnum", 11L);
			setValueNull("uljpnum", 11L);
			setValueNull("llpriority", 11L);
			setValueNull("ulpriority", 11L);
			
		}
	}
    
	// Class vars 
	private MeterRemote thisMeter = null;
	private boolean firstTimeInit = true;
	// Id of the measurement that work is being generated for
	private long measurementid;
	
	protected MeterRemote getTheMeter() throws MXException, RemoteException {
		// The cached meter is reused while its name matches this point's metername, compared
		// without regard to case. A change of metername forces the METER relationship to be read
		// again.
		if ( thisMeter == null || !thisMeter.getString("metername").equalsIgnoreCase(this.getString("metername")) ) {
			thisMeter = (MeterRemote) getMboSet("METER").getMbo(0);
		}
		return thisMeter;
	}

	/**
	 * Called when a new measurement point is created.
	 */
	public void add() throws MXException, RemoteException
	{
		// Initialize the upper and lower priorities to zero. 
		setValue("ulpriority", 0, 11L);
		setValue("llpriority", 0, 11L);
	}

	public void generateAutoKey() throws RemoteException, MXException
	{
		if (this.toBeAdded())
		{
			// An auto key can be generated only while the point is new. A saved point raises
			// CantGenAutoKey.
			getMboValue("pointnum").autoKey();
		}
		else
		{
			Object[] param = { this.getName() };
			throw new MXAccessException("access", "CantGenAutoKey", param);
		}
	}

	/**
	 * Checks to be sure that the MeasurePoint can be deleted.
	 * Cannot be deleted when it is accessed through an owner.
	 * Cannot be deleted if it is associated with a WO unless it is Historical.
	 */
	public void canDelete() throws MXException, RemoteException
	{
		// A point reached through an owner relationship cannot be deleted from there.
		if (getOwner() != null)
		{
			String ownerName = getOwner().getName();
			Object[] params = { ownerName };
			// This measure point is associated with a(n) {0}. You cannot delete it at this time.
			throw new MXApplicationException("measurement", "NoDeleteMeasurePointHere", params);
		}

		// Only open work orders, where historyflag is 0, at this site block the delete.
		MboSetRemote woMset = getMboSet("$LOOKUPTASKID", "WORKORDER", "pointnum=:pointnum and historyflag=0 and siteid=:siteid");
		if (!woMset.isEmpty())
		{
			// MeasurePoint cannot be deleted because it is associated with existing Work Order(s).
			throw new MXApplicationException("measurement", "NoDeleteMeasurePoint");
		}
	}

	/**
	 * Deletes the measurements associated with this measurepoint 
	 * and remove the link to the deployment meter record.
	 */
	public void delete(long accessModifier) throws MXException, RemoteException
	{
		// The related POINTWO and measurement rows are deleted and the deployed meters are
		// unlinked. They are not deleted.
		super.delete(accessModifier);

		MboSetRemote pointwos = getMboSet("POINTWO");
		pointwos.deleteAll(NOACCESSCHECK);
		
		MboSetRemote measSet = getMboSet("MEASUREMENT");
		measSet.deleteAll(NOACCESSCHECK);
		
		MboRemote assetMeter =  getMboSet("ASSETMETER").getMbo(0);
		MboRemote locationMeter = getMboSet("LOCATIONMETER").getMbo(0);

		// to remove link between measpoint and meter record.
		// the assetmeter.metername|location meter.metername 
	    // fields identify and link to the meter record
	    if (assetMeter != null)
	    	assetMeter.setValueNull("pointnum",NOACCESSCHECK);
	    if (locationMeter != null)
	    	locationMeter.setValueNull("pointnum",NOACCESSCHECK);
	    	
	}
	
	/**
	 * Gets either the Job Plan value or the PM value depending on if this is
	 * a Gauge or Characteristic meter.
	 * 
	 * @return Object[] 		0=Source ("PMNUM"/"JPNUM") 1=theSourceNum 2=priority
	 * @throws MXException	 		A MXException
	 * @throws RemoteException 		A RemoteException
	 */
	public Object getJobPlanOrPMToGenWO() throws MXException, RemoteException
	{
		if (getTheMeter().isGauge())
		{
			return getJobPlanOrPMToGenWOForGaugeMeter();
		}
		else
		{
			return getJobPlanOrPMToGenWOForCharacteristicMeter();
		}
	}
	/**
	 * Gets the Job Plan or PM of the exceeded action limit of this gauge meter
	 * for the most recent measurement.
	 * 	 
     * @return Object[]	0=Source ("PMNUM"/"JPNUM") 1=theSourceNum 2=priority; all null when no action limit was exceeded
	 * @throws MXException	 		A MXException
	 * @throws RemoteException 		A RemoteException
	 */
	public Object getJobPlanOrPMToGenWOForGaugeMeter() throws MXException, RemoteException {
		int action = determineWOGenActionForGaugeMeter(null);

		Object[] woGenInfo = new Object[3];

		if (action == 1) { 		// Lower Action was exceeded and there is a lower bound defined

			if (!isNull("llpmnum")) {
				woGenInfo[0] = "PMNUM"; woGenInfo[1] = getString("LLPMNUM"); 		
				woGenInfo[2] = new Integer(getInt("LLPRIORITY"));
			} else if (!isNull("lljpnum")) {
				woGenInfo[0] = "JPNUM"; woGenInfo[1] = getString("LLJPNUM"); 		
				woGenInfo[2] = new Integer(getInt("LLPRIORITY"));
			}

		} else if (action == 2) { 	// Upper Action was exceeded and there is an upper bound defined
			if (!isNull("ulpmnum")) {
				woGenInfo[0] = "PMNUM"; woGenInfo[1] = getString("ULPMNUM"); 		
				woGenInfo[2] = new Integer(getInt("ULPRIORITY"));
			} else if (!isNull("uljpnum")) {
				woGenInfo[0] = "JPNUM"; woGenInfo[1] = getString("ULJPNUM"); 	
				woGenInfo[2] = new Integer(getInt("ULPRIORITY"));
			} 
		} 

		return woGenInfo;
	}
	/**
	 * Gets the Job Plan or PM of the characteristic point action that matches
	 * the observation of the most recent measurement.
	 * 	 
	 * @return Object[] 0=Source ("PMNUM"/"JPNUM") 1=theSourceNum 2=priority of the point action
	 * @throws MXException	 		A MXException
	 * @throws RemoteException 		A RemoteException
	 */
	public Object getJobPlanOrPMToGenWOForCharacteristicMeter() throws MXException, RemoteException {
		return getJobPlanOrPMToGenWOForCharacteristicMeter(null);
	}
    public Object getJobPlanOrPMToGenWOForCharacteristicMeter(MboRemote measurement) throws MXException, RemoteException {
		MboRemote charPointAction = null;
        Object[] woGenInfo = new Object[3];

        if(measurement != null){
            measurementToEvaluate = measurement;
        }else{
		    measurementToEvaluate = getMostRecentMeasurement();
        }

		if (measurementToEvaluate != null) 
		{
            String actionableObservation = "";
			// Get the CharPointAction mbo for the observation value entered in the read mbo.
			// This value is used to determine some of the action fields on the CharPoint/Meter.
            actionableObservation = measurementToEvaluate.getString("observation");
			// measurementid is updated only when a matching point action exists.
			if ((charPointAction = getCharPointActionForMeasurement(actionableObservation)) != null) {
				this.measurementid = measurementToEvaluate.getLong("measurementid");

				if (!charPointAction.isNull("PMNUM")) {
					woGenInfo[0] = "PMNUM"; woGenInfo[1] = charPointAction.getString("PMNUM");
				} else if (!charPointAction.isNull("JPNUM")) {
					woGenInfo[0] = "JPNUM"; woGenInfo[1] = charPointAction.getString("JPNUM");
				}

				// The priority is taken from the point action even when the action has neither a
				// PMNUM nor a JPNUM. In that case woGenInfo[0] stays null and the caller treats
				// the result as no action.
				woGenInfo[2] = new Integer(charPointAction.getInt("PRIORITY"));
			}
		}
		return woGenInfo;
	}
    //  Flag to determine if we need to reinitialize field/attr
    // flags.
    private boolean initFieldFlags = true;
    // Bulletin Board key used to post the start/stop of Workorder generation
 	public static final String GENERATING_WORK = "MEASUREPOINT.GeneratingWork";
	/**
	 * Generates work for this measure point.
	  * @param effectiveDate  The effective date of the workorder(s).
	  * @param memo           The memo to be used when generating work (if this parm is a null 
	  *                       string or null, then the memo used will be the description of the JP/PM
	  *                       that is used to generate the work).
	  * @param actionsAsCriteria If true then the most recently exceeded action will determine whether
	  *                       or not we should generate work.  If false, work will be generated
	  *                       regardless of which actions (if any) have been exceeded.
	  */
    public void generateWorkOrder(Date effectiveDate, String memo, boolean actionsAsCriteria) throws MXException, RemoteException {
        generateWorkOrder(effectiveDate, memo, actionsAsCriteria, null);
    }

    /**
	  * Generates work for this measure point.
	  * @param effectiveDate  The effective date of the workorder(s).
	  * @param memo           The memo to be used when generating work (if this parm is a null 
	  *                       string or null, then the memo used will be the description of the JP/PM
	  *                       that is used to generate the work).
	  * @param actionsAsCriteria If true then the evaluated measurement's exceeded action will determine whether
	  *                       or not we should generate work.  If false, work will be generated
	  *                       regardless of which actions (if any) have been exceeded.
	  * @param measurement    The measurement to evaluate, or null for the most recent one.
	  */
	public void generateWorkOrder(Date effectiveDate, String memo, boolean actionsAsCriteria, MboRemote measurement)
			throws MXException, RemoteException {
        // we don't want the setTypeSpecific flags to get run
        // for determining the CharPointAction Pm/Jp.
        // We must allow these vals to be in these fields
        // to be accessed for this code.
        initFieldFlags = false;

		MeasurePointSet mpSet = (MeasurePointSet) this.getThisMboSet();

		try {
			if (getTheMeter().isGauge()) {
				generateWorkOrderForGaugeMeter(effectiveDate, memo, actionsAsCriteria, measurement);
			} else if (getTheMeter().isCharacteristic()) {
                generateWorkOrderForCharacteristicMeter(effectiveDate, memo, actionsAsCriteria, measurement);
			}
		} catch (MXException mxe) {
            // Without a measurement argument, any failure becomes a WorkGeneration warning on the
            // point's set, tagged with the point number.
            if(measurement == null){
                // If the measurement is null then attached this warning to the set
		        mpSet.addWarnings(mpSet.getWarnings());
		        Object[] params = {this.getString("POINTNUM")};
                mpSet.addWarning(new MXApplicationException("MEASUREMENT", "WorkGeneration", params, mxe));
            }else{
                // We don't want the warning if it is that a WO was not generated, because
                // that exception will be caught on the mbo set when it gets saved up to the
                // mainrec of the app.
                if(!(mxe.getErrorGroup().equalsIgnoreCase("measurement") && mxe.getErrorKey().equalsIgnoreCase("CannotGenerateWO"))){
                    // If the measurement is not null then attached this warning to the set
		            mpSet.addWarnings(mpSet.getWarnings());
		            Object[] params = {this.getString("POINTNUM")};
                    mpSet.addWarning(new MXApplicationException("MEASUREMENT", "WorkGeneration", params, mxe));
                }else{
                    // Rethrow the exception so it can be caught by the set.
                    throw mxe;
                }
            }
			// Yes/no/cancel exceptions must reach the UI for the user to answer, so they are
			// rethrown even after a warning has been added.
			if (mxe instanceof MXApplicationYesNoCancelException) {
				throw mxe;
			}

		}

        // initFieldFlags is set back to true only when the method finishes normally or swallows
        // the error. On any rethrown exception it stays false.
        initFieldFlags = true;
	}

    public void generateWorkOrderForCharacteristicMeter(Date effectiveDate, String memo, boolean actionsAsCriteria) throws MXException, RemoteException {
        generateWorkOrderForCharacteristicMeter(effectiveDate, memo, actionsAsCriteria, null);
    }
    /**
	  * Generates work for this characteristic meter.
	  * @param effectiveDate  The effective date of the workorder(s).
	  * @param memo           The memo to be used when generating work (if this parm is a null 
	  *                       string or null, then the memo used will be the description of the JP/PM
	  *                       that is used to generate the work).
	  * @param actionsAsCriteria If true then an observation without a JP/PM action
	  *                       is reported as an error.
	  */
	public void generateWorkOrderForCharacteristicMeter(Date effectiveDate, String memo, boolean actionsAsCriteria, MboRemote measurement) 
          throws MXException, RemoteException
    {
        Object[] woGenInfo = (Object[]) getJobPlanOrPMToGenWOForCharacteristicMeter(measurement);
        // measurementToEvaluate is set by getJobPlanOrPMToGenWOForCharacteristicMeter on the line
        // above. The reading is marked as evaluated before any work order is attempted, so it
        // stays marked even when generation later throws.
        measurementToEvaluate.setValue("evaluatedforwogen", true, NOACCESSCHECK);
        
        if (woGenInfo[0] != null)
        {
            String source = (String) woGenInfo[0];
            String sourceNum = (String) woGenInfo[1];
            int priority = ((Integer) woGenInfo[2]).intValue();

            if (source.equals("PMNUM"))
            {
                genWOAndPointWOFromPM(effectiveDate, memo, actionsAsCriteria, sourceNum, priority, measurement);
            }
            else if (source.equals("JPNUM"))
            {
                genWOAndPointWOFromJobPlan(effectiveDate, memo, actionsAsCriteria, sourceNum, priority, measurement);
            }
        }
        else if (actionsAsCriteria)
        {
            // No JP/PM action for this observation
            throw new MXApplicationException("measurement", "CannotGenerateWO");
        }
    }

	private void doesWorkOrderExistForMostRecentMeasurement(MboRemote measurement) throws MXException, RemoteException
    {
        // Linear measurements are not checked for existing work orders
        MboRemote measurementToEvaluate = null;
        if(measurement != null){
            measurementToEvaluate = measurement;
        }else{
            measurementToEvaluate = getMostRecentMeasurement();
        }
        // Linear readings return early, so several work orders may be generated from the same
        // linear measurement.
        if (measurementToEvaluate != null && measurementToEvaluate.getBoolean("islinear"))
        {
            return;
        }
		if (measurementToEvaluate != null &&
		        !measurementToEvaluate.getMboSet("POINTWO").isEmpty())
        {
			// Only the first linked POINTWO is reported in the message. Any existing link is
			// enough to block new work for this reading.
			MboRemote wo = measurementToEvaluate.getMboSet("POINTWO").getMbo(0);
			Object[] param = new Object[] { wo.getString("wonum"), this.getString("pointnum") };
			throw new MXApplicationException("measurement", "woAlreadyGen", param);
		}
	}
	public void generateWorkOrderForGaugeMeter(Date effectiveDate, String memo, boolean actionsAsCriteria) 
		throws MXException, RemoteException
	{
		generateWorkOrderForGaugeMeter(effectiveDate, memo, actionsAsCriteria, null);
	}
	/**
	 * Generates work for this gauge meter.
	 * @param effectiveDate  The effective date of the workorder(s).
	 * @param memo           The memo to be used when generating work (if this parm is a null 
	 *                       string or null, then the memo used will be the description of the JP/PM
	 *                       that is used to generate the work).
	 * @param actionsAsCriteria If true then the most recently exceeded action will determine whether
	 *                       or not we should generate work.  If false, work will be generated
	 *                       regardless of which actions (if any) have been exceeded.
	 */
	public void generateWorkOrderForGaugeMeter(Date effectiveDate, String memo, boolean actionsAsCriteria, MboRemote measurement) 
		throws MXException, RemoteException
	{
		// If actionsAsCriteria is true then
		// only generate a new work order if an existing work order has not been
		// generated for the evaluated reading

		int action = determineWOGenActionForGaugeMeter(measurement);
		
		// measurementToEvaluate is set by determineWOGenActionForGaugeMeter just above. If the
		// point has no measurements it stays null and this call fails, so work generation needs at
		// least one reading.
		measurementToEvaluate.setValue("evaluatedforwogen", true, NOACCESSCHECK);

		// With actionsAsCriteria false and no exceeded limit, the method returns without creating
		// work, because neither branch below matches -1.
		if (action == -1 && actionsAsCriteria)
		{
			throw new MXApplicationException("measurement", "CannotGenerateWO");
		}

		// If action equals 1 then the lower action limit was exceeded and we
		// should get the JP/PM from the lower action fields
		if (action == 1)
        { 
			if (!isNull("llpmnum"))
			{
				genWOAndPointWOFromPM(effectiveDate, memo, actionsAsCriteria, getString("LLPMNUM"), getInt("LLPRIORITY"), measurementToEvaluate);
			}
			else if (!isNull("lljpnum"))
			{
				genWOAndPointWOFromJobPlan(effectiveDate, memo, actionsAsCriteria, getString("LLJPNUM"), getInt("LLPRIORITY"), measurementToEvaluate);
			}
			else
			{
				// No Low Action fields specified
				throw new MXApplicationException("measurement", "specifyactionforcharpoint");                    
			}
		}
        else if(action == 2)
        {
            // This means that the action has equalled two.
			// That means that we should use the upper action fields
			if (!isNull("ulpmnum"))
			{
				genWOAndPointWOFromPM(effectiveDate, memo, actionsAsCriteria, getString("ULPMNUM"), getInt("ULPRIORITY"), measurementToEvaluate);
			}
			else if (!isNull("uljpnum"))
			{
				genWOAndPointWOFromJobPlan(effectiveDate, memo, actionsAsCriteria, getString("ULJPNUM"), getInt("ULPRIORITY"), measurementToEvaluate);
			}
			else
			{
				// No Upper Action fields specified
				throw new MXApplicationException("measurement", "specifyactionforcharpoint");                    
			}
		}
    }

	public void genWOAndPointWOFromPM(Date effectiveDate, String memo, boolean useActionLimitCriteria, String pmnum, int priority)
			throws MXException, RemoteException
    {
		genWOAndPointWOFromPM(effectiveDate, memo, useActionLimitCriteria, pmnum, priority, null);
	}

	/**
	 * Generates a work order from a PM and links it to this point through a POINTWO record.
	 * @param effectiveDate  The effective date of the workorder(s).
	 * @param memo           The memo to be used when generating work (if this parm is a null 
	 *                       string or null, then the memo used will be the description of the JP/PM
	 *                       that is used to generate the work).
	 * @param useActionLimitCriteria	If true, work is not generated again for a measurement
	 *                       that already has a work order.
	 */
	public void genWOAndPointWOFromPM(Date effectiveDate, String memo, boolean useActionLimitCriteria, String pmnum, int priority, MboRemote measurement) 
            throws MXException, RemoteException
    {
		if (useActionLimitCriteria)
        {
			doesWorkOrderExistForMostRecentMeasurement(measurement);
		}

        try
        {
            // The bulletin board entry marks that work generation is running. The finally block
            // always removes it, including when an exception is thrown.
            MXServer.getBulletinBoard().post(GENERATING_WORK);
            MboSetRemote pmSet;
    		pmSet = getMboServer().getMboSet("PM", getUserInfo());
            SqlFormat sqf = new SqlFormat(getUserInfo(), "pmnum = :1 and siteid = :2");
            sqf.setObject(1, "PM", "pmnum", pmnum);
            sqf.setObject(2, "SITE", "siteid", getString("siteid"));
            pmSet.setWhere(sqf.format());
    
    		if (!pmSet.isEmpty())
            {
                MboRemote pm = pmSet.getMbo(0);
    
                // If priority is -1 then its flag to grab the priority off the PM
                if (priority == -1)
                {
                    priority = pm.getInt("priority");
                }
    
                // if Priority is 0 then assign a default value of -1
                if (priority == 0)
                {
                    priority = -1;
                }
    
                // Create a new point wo
                MboSetRemote pointWOSet = null;
                MboRemote pointWO = null;
    
                try {
                    String description = memo;
                    if (description == null || description.equals(""))
                    {
                        description = pm.getString("description");
                    }
    
                    // Create the POINTWO SET
                    pointWOSet = getMboSet("POINTWO");
                    // The POINTWO row is created first so that it can be removed again if any
                    // later step fails. The catch blocks below rely on pointWO being set.
                    pointWO = pointWOSet.add(NOACCESSCHECK);
                    pointWO.setValue("pointnum", getString("pointnum"), 11L);
                    pointWO.setValue("effectivedate", effectiveDate, 11L);
                    pointWO.setValue("description", description, 11L);
                    pointWO.setValue("pointmeasurementid", measurementid, NOACCESSCHECK);
                }
    			catch (MXException e) {
    				// If pointWOSet.add itself failed, pointWO is still null when it is removed
    				// here.
    				pointWOSet.remove(pointWO);
    				throw e;
    			} catch (Exception e) {
    				pointWOSet.remove(pointWO);
    				throw new MXApplicationException("measurement", "CannotInsertPointWO");
    			}
    
                // Generate the work order from the PM
    			try 
                {
                    // The repair facility fields are copied from this point onto the PM before it
                    // generates the work order, so the new order takes them from the point.
                    pm.copyValue(this, "REPFACSITEID", "REPFACSITEID", NOACCESSCHECK);
                    pm.copyValue(this, "REPAIRFACILITY", "REPAIRFACILITY", NOACCESSCHECK);
                    pm.copyValue(this, "USEASSETDEFREPFAC", "USEASSETDEFREPFAC", NOACCESSCHECK);
                    // The returned array holds the new wonum at index 0 and the workorderid at
                    // index 1.
                    Object[] wonumWoId = ((PMRemote)pm).getGeneratedWonumAndWorkOrderId(priority);
                    newWoNum = (String) wonumWoId[0];
                    newWorkOrderId = (Long) wonumWoId[1];
    
                    // Link the work order to the measurement
                    if(measurement != null){
                        measurement.setValue("workorderid", newWorkOrderId, 11L);
                    }

                    // Get a MboSet handle to the workorder that was just generated
                    // and set up its pointnum value.
                    MboSetRemote woSet = getMboServer().getMboSet("WORKORDER", getUserInfo());
                    SqlFormat sqf2 = new SqlFormat(getUserInfo(), "wonum = :1 and siteid = :2");
                    sqf2.setObject(1, "WORKORDER", "wonum", newWoNum);
                    sqf2.setObject(2, "SITE", "siteid", getString("siteid"));
                    woSet.setWhere(sqf2.format());
                    
                    // The generated order is looked up again by wonum and site so that pointnum
                    // can be stamped on it and saved in its own set.
                    if (!woSet.isEmpty())
                    {
                        MboRemote wo = woSet.getMbo(0);
                        wo.setValue("pointnum", getString("pointnum"), NOACCESSCHECK);
                        woSet.save();
                        woSet.reset();
                    }
    
    				pointWO.setValue("wonum", newWoNum, 11L);
    
    				// Drop the warnings collected on the PM set while generating the work order.
                    ((MboSet)pmSet).clearWarnings();
    			} 
                catch (MXException e)
                {
    				pointWOSet.remove(pointWO);
    				throw e;
    			}
    			// Submit the record insert to the db
    			pointWOSet.save();
    			pointWOSet.reset();
            
                if(measurement != null && measurement.getBoolean("islinear")){
                    // Report the generated work order with the linear measurement details
                    String measurepointnum          = getString("pointnum");
                    String assetnum                 = measurement.getString("assetnum");
                    double assetstartmeasure        = measurement.getDouble("startmeasure");
                    double assetendmeasure          = measurement.getDouble("endmeasure");
                    String meter                    = measurement.getString("metername");
                    Object measure                  = null;
    
                    if(!measurement.isNull("observation"))
                       measure = measurement.getString("observation");
                    else
                       measure = measurement.getDouble("measurementvalue");
    
                    Date measuredate                = measurement.getDate("measuredate");
                    long measurementid              = measurement.getLong("measurementid");
    
                    // Prepare the warning parameters
                    Object[] params = {
                        newWoNum, measurepointnum, assetnum,
                        assetstartmeasure, assetendmeasure, meter,
                        measure, measuredate, measurementid
                    };
    
                    this.getThisMboSet().addWarning(
                        new MXApplicationException("linearmeasurewogen", "WOGeneratedByMP", params)
                    );
                } else{
                    Object[] params = {newWoNum, getString("pointnum")};
                    this.getThisMboSet().addWarning(
                        new MXApplicationException("measurement", "WOGeneratedByMP", params)
                    );
                }
    		}
        }// end try
        finally
        {
            MXServer.getBulletinBoard().remove(GENERATING_WORK);
        }
	}

	/**
	 * Generates a work order from a job plan and links it to this point through a POINTWO record.
	 * @param effectiveDate  The effective date of the workorder(s).
	 * @param memo           The memo to be used when generating work (if this parm is a null 
	 *                       string or null, then the memo used will be the description of the JP/PM
	 *                       that is used to generate the work).
	 * @param useActionLimitCriteria	If true, work is not generated again for a measurement
	 *                       that already has a work order.
	 */
	public void genWOAndPointWOFromJobPlan(Date effectiveDate, String memo, boolean useActionLimitCriteria, String jpnum, int priority)
			throws MXException, RemoteException
    {
		genWOAndPointWOFromJobPlan(effectiveDate, memo, useActionLimitCriteria, jpnum, priority, null);
	}
	/**
	 * 
	 * @param effectiveDate
	 * @param memo
	 * @param useActionLimitCriteria determines if we are going to check if work has
	 * already been generated for THIS measurement.        
	 * @param jpnum
	 * @param priority
	 * @param measurement the measurement that will be used to generate
	 * @throws MXException
	 * @throws RemoteException
	 */

	public void genWOAndPointWOFromJobPlan(Date effectiveDate, String memo, boolean useActionLimitCriteria, String jpnum, int priority,MboRemote measurement)
			throws MXException, RemoteException {
		
		// Linear measurements skip the existing-work-order check here as well as inside
		// doesWorkOrderExistForMostRecentMeasurement. This lets one linear reading produce more
		// than one work order.
		if ((measurement == null || !measurement.getBoolean("ISLINEAR")) && useActionLimitCriteria)
        {
			doesWorkOrderExistForMostRecentMeasurement(measurement);
		}

        try
        {
    		MXServer.getBulletinBoard().post(GENERATING_WORK);
            String site = this.getString("siteid");
            String org = this.getString("orgid");
            
            //get the active job plan status values and generate the string for SQL to match them
            String activeJobPlanStatuses = getTranslator().toExternalList("JOBPLANSTATUS","ACTIVE",this);
            String activeJobPlanStatusSQL = " status in (" + activeJobPlanStatuses + ")";
            
    		MboSetRemote jpSet = getMboServer().getMboSet("JOBPLAN", getUserInfo());
            SqlFormat sqf = new SqlFormat(getUserInfo(), "jpnum = :1 and siteid = :2 and orgid = :3 and " + activeJobPlanStatusSQL);
            sqf.setObject(1, "JOBPLAN", "jpnum", jpnum);
            sqf.setObject(2, "SITE", "siteid", site);
            sqf.setObject(3, "ORGANIZATION", "orgid", org);
            jpSet.setWhere(sqf.format());
    
    		// If not found then we'll try looking for an organization level JP with the given jpnum
            // (i.e. a JP with no siteid)
            if (jpSet.isEmpty())
            {
                sqf = new SqlFormat(getUserInfo(), "jpnum = :1 and orgid = :2 and siteid is null and " + activeJobPlanStatusSQL);
                sqf.setObject(1, "JOBPLAN", "jpnum", jpnum);
                sqf.setObject(2, "ORGANIZATION", "orgid", org);
                jpSet.setWhere(sqf.format());
                // reset() is needed after setWhere so that isEmpty re-queries with the new clause.
                jpSet.reset();
    
                // If still not found, then look for a system wide JP with the given jpnum
                if (jpSet.isEmpty())
                {
                    sqf = new SqlFormat(getUserInfo(), "jpnum = :1 and orgid is null and siteid is null and " + activeJobPlanStatusSQL);
                    sqf.setObject(1, "JOBPLAN", "jpnum", jpnum);
                    jpSet.setWhere(sqf.format());
                    jpSet.reset();
                }
            }
    
    		if (!jpSet.isEmpty())
            {
                MboRemote jobplan = jpSet.getMbo(0);
    
                // Create a new point wo
                MboSetRemote pointWOSet = null;
                MboRemote pointWO = null;
                WOSetRemote newWOSet;
                WORemote newWO;
    
                try {
                    String description = memo;
                    if (description == null || description.equals(""))
                        description = jobplan.getString("description");
    
                    pointWOSet = getMboSet("POINTWO");
                    pointWO = pointWOSet.add(NOACCESSCHECK);
    
                    pointWO.setValue("pointnum", getString("pointnum"), 11L);
                    pointWO.setValue("effectivedate", effectiveDate, 11L);
                    pointWO.setValue("description", description, 11L);
                    pointWO.setValue("pointmeasurementid", measurementid, NOACCESSCHECK);
    
                    newWOSet = null;
                    newWO = null;
                }
    			catch (MXException e) {
    				pointWOSet.remove(pointWO);
    				throw e;
    			} catch (Exception e) {
    				pointWOSet.remove(pointWO);
    				throw new MXApplicationException("measurement", "CannotInsertPointWO");
    			}
    			try {
                    newWOSet = (WOSetRemote) getMboSet("WORKORDERGENFROMJP");
                    // The repair facility is set below from the asset or this point.
                    newWOSet.setSkipRepairFacilityOnNewWOs(true);
                    newWO = (WORemote) newWOSet.add();
                    newWO.generateAutoKey();
                    newWoNum = newWO.getString("wonum");
                    newWorkOrderId = newWO.getLong("workorderid");
                    
                    // Link the work order to the measurement
                    if(measurement != null) measurement.setValue("workorderid", newWorkOrderId, 11L);
                    pointWO.setValue("wonum", newWoNum, 11L);
                    // -1 means the job plan's own priority is used. Unlike the PM path, 0 is
                    // passed through unchanged.
                    if(priority==-1)
                        priority = jobplan.getInt("priority");
                    newWO.setValue("WOpriority",priority,NOACCESSCHECK);
                    // set point num on the wo
                    newWO.setValue("pointnum", getString("pointnum"), NOACCESSCHECK);
                    
                    newWO.setValue("description", jobplan.getString("description"), NOACCESSCHECK);
    
    				// Note that we'll move asset # over instead of location when
    				// coming from the Asset side of this Measure Point.
    				if (!isNull("assetnum")) {
    					newWO.setValue("assetnum", getString("assetnum"),NOACCESSCHECK);
    					MboRemote mpAsset = getMboSet("ASSET").getMbo(0);
    					if (mpAsset != null) {
    					    if (mpAsset.getBoolean("islinear")) {
    	      					setLinearAttsOnJPWO(newWO, measurement);
    	           			}			
	     					if (CommonUtil.isRepairFacilityEnabled(this, null)) {
						    	if (this.getBoolean("USEASSETDEFREPFAC")) {
						    		newWO.setValue("REPFACSITEID", mpAsset.getString("DEFAULTREPFACSITEID"), NOACCESSCHECK);
						    		newWO.setValue("REPAIRFACILITY", mpAsset.getString("DEFAULTREPFAC"), NOACCESSCHECK);
						    	} else {
						    		newWO.setValue("REPFACSITEID", this.getString("REPFACSITEID"), NOACCESSCHECK);
						    		newWO.setValue("REPAIRFACILITY", this.getString("REPAIRFACILITY"), NOACCESSCHECK);
						    	}
	     					}
	     				}
     				}
    				// If not Asset, then use the Location of this point
    				else if (!isNull("location")) {
    					newWO.setValue("location", getString("location"),NOACCESSCHECK);
    				}
    
    				newWO.setValue("jpnum",jpnum,NOACCESSCHECK);
                }
                catch (MXException e) {
                    // IF any problem occurs during set up of new wo then remove
                    // the pointwo record that we were in the middle of creating
                    pointWOSet.remove(pointWO);
                    throw e;
                }
    			// Submit the record insert to the db
    			newWOSet.save();
    			newWOSet.reset();
    
                if(measurement != null && measurement.getBoolean("islinear")){
                    // Report the generated work order with the linear measurement details
                    String measurepointnum          = getString("pointnum");
                    String assetnum                 = measurement.getString("assetnum");
                    double assetstartmeasure        = measurement.getDouble("startmeasure");
                    double assetendmeasure          = measurement.getDouble("endmeasure");
                    String meter                    = measurement.getString("metername");
                    Object measure                  = null;

                    if(!measurement.isNull("observation"))
                       measure = measurement.getString("observation");
                    else
                       measure = measurement.getDouble("measurementvalue");

                    Date measuredate                = measurement.getDate("measuredate");
                    long measurementid              = measurement.getLong("measurementid");

                    // Prepare the warning parameters
                    Object[] params = {
                        newWoNum, measurepointnum, assetnum,
                        assetstartmeasure, assetendmeasure, meter,
                        measure, measuredate, measurementid
                    };

                    this.getThisMboSet().addWarning(
                        new MXApplicationException("linearmeasurewogen", "WOGeneratedByMP", params)
                    );
                } else{
                    Object[] params = {newWoNum, getString("pointnum")};
                    this.getThisMboSet().addWarning(
                        new MXApplicationException("measurement", "WOGeneratedByMP", params)
                    );
                }
			}
        }
        finally
        {
    		MXServer.getBulletinBoard().remove(GENERATING_WORK);
		}
	}

    // Adds the linear attributes of the measurement to the
    // new work order record
    // @param newWO - the basic work order for which to add the linear attributes
    // @param measurement - the measurement record for which be take the values from
	private void setLinearAttsOnJPWO(WORemote newWO, MboRemote measurement) throws MXException, RemoteException
    {
        MboRemote linearMeasurement = null;
        if(measurement != null){
            linearMeasurement = measurement;
        } else{
            linearMeasurement = getMostRecentMeasurement();
        }

        if (linearMeasurement != null)
        {
            MboSetRemote multiAssetSet = newWO.getMboSet("LINEARRELATED");

            MboRemote multiAsset = null;

            // The work order's first LINEARRELATED row is reused when one exists; otherwise one is
            // added. Every linear attribute is then overwritten from the measurement.
            if (multiAssetSet.isEmpty())
            {
                multiAsset = multiAssetSet.add();
            }
            else
            {
                multiAsset = multiAssetSet.getMbo(0);
            }

            multiAsset.setValue("STARTASSETFEATUREID", linearMeasurement.getString("STARTASSETFEATUREID"), 11L);
            multiAsset.setValue("ENDASSETFEATUREID", linearMeasurement.getString("ENDASSETFEATUREID"), 11L);
            multiAsset.setValue("STARTMEASURE", linearMeasurement.getString("STARTMEASURE"), 11L);
            multiAsset.setValue("ENDMEASURE", linearMeasurement.getString("ENDMEASURE"), 11L);
            multiAsset.setValue("STARTOFFSET", linearMeasurement.getString("STARTOFFSET"), 11L);
            multiAsset.setValue("ENDOFFSET", linearMeasurement.getString("ENDOFFSET"), 11L);
            multiAsset.setValue("STARTYOFFSET", linearMeasurement.getString("STARTYOFFSET"), 11L);
            multiAsset.setValue("STARTYOFFSETREF", linearMeasurement.getString("STARTYOFFSETREF"), 11L);
            multiAsset.setValue("ENDYOFFSET", linearMeasurement.getString("ENDYOFFSET"), 11L);
            multiAsset.setValue("ENDYOFFSETREF", linearMeasurement.getString("ENDYOFFSETREF"), 11L);
            multiAsset.setValue("STARTZOFFSET", linearMeasurement.getString("STARTZOFFSET"), 11L);
            multiAsset.setValue("STARTZOFFSETREF", linearMeasurement.getString("STARTZOFFSETREF"), 11L);
            multiAsset.setValue("ENDZOFFSET", linearMeasurement.getString("ENDZOFFSET"), 11L);
            multiAsset.setValue("ENDZOFFSETREF", linearMeasurement.getString("ENDZOFFSETREF"), 11L);
            multiAsset.setValue("STARTFEATURELABEL", linearMeasurement.getString("STARTFEATURELABEL"), 11L);
            multiAsset.setValue("ENDFEATURELABEL", linearMeasurement.getString("ENDFEATURELABEL"), 11L);
        }
    }

    private MboRemote measurementToEvaluate = null;
    /**
     * Determines which action limit of this point the measurement value exceeds.
     * @param measurement	If this is not null, then this is the measurement that we will use to evaluate
     *                      the criteria.  If this is not specified, then it will use the most recent
     *                      measurement for this measure point.
     * @return -1 when no limit is exceeded, 1 for the lower action limit, 2 for the upper action limit
     * @throws MXException
     * @throws RemoteException
     */
	private int determineWOGenActionForGaugeMeter(MboRemote measurement) throws MXException, RemoteException
    {
		double actionLimit = 0;

		int action = -1;

		// When a measurement is passed in, it is evaluated; otherwise the most recent reading is
		// used. Either way the choice is stored in measurementToEvaluate so that callers can mark
		// that reading as evaluated afterwards.
		if(measurement != null){
		    measurementToEvaluate = measurement;
		}else{
		    measurementToEvaluate = getMostRecentMeasurement();
		}
		if (measurementToEvaluate != null)
		{
			actionLimit = measurementToEvaluate.getDouble("measurementvalue");
			
			// The upper test runs after the lower test. If the limits are set so that a value is
			// both below loweraction and above upperaction, the result is 2. Example: loweraction
			// 10, upperaction 5 and a value of 7 gives 2.
			if (!isNull("loweraction") && actionLimit < getDouble("loweraction")) {
				action = 1;
			}
			
			// The comparisons are strict, so a value exactly equal to an action limit is not
			// counted as exceeding it and leaves the result at -1.
			if (!isNull("upperaction") && actionLimit > getDouble("upperaction")) {
				action = 2;
			}
            // The measurement id is recorded even when no limit is exceeded. The POINTWO records
            // created later take their pointmeasurementid from this field.
            this.measurementid = measurementToEvaluate.getLong("measurementid");
		}
		return action;
	}
    private MboRemote getMostRecentMeasurement() throws MXException, RemoteException{
		// get most recent measurement
		MboSetRemote measurementSet_latestdate = this.getMboSet("MEASUREMENT");
		Date prevReadingDate = measurementSet_latestdate.latestDate("measuredate");
        MboRemote prevReadMbo = null;
        
        // A null latest date means the point has no readings, and the method returns null.
        if (prevReadingDate != null)
        {
			// The lookup matches on measuredate only, so when two readings share the latest
			// timestamp, the first one the set returns is used.
			SqlFormat sqfLatestMeasure = new SqlFormat(this, "pointnum = :pointnum and siteid=:siteid and measuredate=:1");
			sqfLatestMeasure.setTimestamp(1, prevReadingDate);
			MboSetRemote prevReadSet = this.getMboSet("$latestMeasure", "MEASUREMENT", sqfLatestMeasure.format());
			prevReadMbo = prevReadSet.getMbo(0);
    	}
        return prevReadMbo;
    }

	/**
	 * Creates or links the asset or location meter record for a newly added point.
	 * 
	 */
	private void maintainDeployedMeter() throws MXException, RemoteException {

		// only create an Asset or Location Meter when adding a measPoint
		if (!this.toBeAdded()) {
			return;
		}

		// if assetnum or location is changed in the measpoint,
		// nothing is done here.
		if (mvAssetFlag) {
			return;
		}
		
	    MboSetRemote deployedMeterSet = null;
	    
		// check to see if already exists in the other meter set.
	    if (!this.isNull("assetnum"))
	    {
	    	MboRemote asset = this.getMboSet("ASSET").getMbo(0);
	        deployedMeterSet = asset.getMboSet("ASSETMETER");
	    }
	    else if (!this.isNull("location"))
	    	deployedMeterSet = this.getMboSet("LOCATIONMETER");
	    
	    if (deployedMeterSet != null)
	    {
		    MboRemote deployedMeter = null;

		    int j = 0;
		    
		    // When the loop ends without a match, deployedMeter is null, and that triggers the
		    // insert below.
		    while ((deployedMeter = deployedMeterSet.getMbo(j)) != null)
		    {
		        if (deployedMeter.getString("metername").equalsIgnoreCase(this.getString("metername"))) 
		       		break;
		        j++;
		    }

		    // if not found, then add it to the meter set.
		    if (deployedMeter == null)
		    {
		        MboRemote newDeployedMeter = deployedMeterSet.add();
		        newDeployedMeter.setValue("metername", this.getString("metername"), 11L);
			    newDeployedMeter.setValue("pointnum", this.getString("pointnum"), 11L);
				
			    if (!this.isNull("measureunitid"))
				    newDeployedMeter.setValue("measureunitid", this.getString("measureunitid"), 11L);
		    }
		    else
		    {
		        deployedMeter.setValue("pointnum", this.getString("pointnum"), NOACCESSCHECK);
		    	// An asset or location meter that already existed before this save is kept here
		    	// for later use.
		    	if (deployedMeter.toBeAdded() == false)
		    		existingDeployedMeterNowAMeasPoint = deployedMeter;
		    }
	    }
	}
	
	/**
	 * Existing deployed meter that was linked to this point when it was saved.
	 */
	protected MboRemote existingDeployedMeterNowAMeasPoint = null;

    protected void getMeasureUnitIdFromDM() throws MXException, RemoteException
    {
        // This method copies the measureunitid from the deployed meter
        // to this point.
        if (this.isNull("metername") && (this.isNull("assetnum") || this.isNull("location")))
        {
            return;
        }
        else
        {
            MboRemote deployedMeter = null;
            MboSetRemote deployedMeterSet = null;

            if (!this.isNull("ASSETNUM"))
            {
                MboRemote asset = this.getMboSet("ASSET").getMbo(0);
                deployedMeterSet = asset.getMboSet("ASSETMETER");

                int j = 0;

                while ((deployedMeter = deployedMeterSet.getMbo(j)) != null)
                {
                    if (deployedMeter.getString("metername").equalsIgnoreCase(this.getString("metername")))
                    {
                        break;
                    }
                    j++;
                }
            }
            else if (!this.isNull("LOCATION"))
            {
                deployedMeter = this.getMboSet("LOCATIONMETER").getMbo(0);
            }
            if (deployedMeter != null)
            {
                if (!deployedMeter.isNull("measureunitid"))
                {
                    this.setValue("measureunitid", deployedMeter.getString("measureunitid"), 11L);
                }
                else
                {
                    this.getMboValue("measureunitid").setValueNull(11L);
                }
            }

        }
    }

	/**
	* Returns the asset or location meter for this measuring point.
	*/
	public MboRemote getDeployedMeter() throws MXException, RemoteException
	{
	    MboRemote deployedMeter = null;
	    MboSetRemote deployedMeterSet = null;

	    if (!this.isNull("assetnum"))
	    {
	    	MboRemote asset = this.getMboSet("ASSET").getMbo(0);
	        deployedMeterSet = asset.getMboSet("ASSETMETER");

	        int j = 0;
	     
	        while ((deployedMeter = deployedMeterSet.getMbo(j)) != null)
	        {
	            if (deployedMeter.getString("metername").equalsIgnoreCase(this.getString("metername"))) 
    	       		break;
	            j++;
	        }
	    }
	    else if (!this.isNull("location"))
	    {
	    	deployedMeterSet = this.getMboSet("LOCATIONMETER");
	        deployedMeter = deployedMeterSet.getMbo(0);
	    }
		
        return deployedMeter;
    }
    
    /**
     * Gets the correct deployed meter, fetching from the
     * DB
     * @return the asset or location meter, or null if none is found
     * @throws RemoteException 
     * @throws MXException 
     */
    public MboRemote getDeployedMeterForUpdate() throws MXException, RemoteException
    {
        MboRemote deployedMeter = null;
        MboSetRemote deployedMeterSet = null;
            
        String assetOrLocKey = "assetnum";
        String assetOrLocMeterObj = "assetmeter";
        String assetOrLocObj = "asset";
        
        // Location takes precedence here, while getDeployedMeter prefers the asset when both are
        // set.
        if (!this.isNull("location"))
        {
            assetOrLocKey = "location";
            assetOrLocMeterObj = "locationmeter";
            assetOrLocObj = "locations";
        }
        
        String assetMeterRel = assetOrLocKey + "=:1 and metername=:2 and siteid=:3";
        SqlFormat sqf = new SqlFormat(this.getUserInfo(), assetMeterRel);
        
        sqf.setObject(1, assetOrLocObj, assetOrLocKey, this.getString(assetOrLocKey));
        sqf.setObject(2, "METER", "METERNAME", this.getString("metername"));
        sqf.setObject(3, assetOrLocObj, "siteid", this.getString("siteid"));
        
        assetMeterRel = sqf.format();

        // The meter is read from a new server-side set, not from a relationship, so the current
        // database row is fetched for the update.
        deployedMeterSet = MXServer.getMXServer().getMboSet(assetOrLocMeterObj, this.getUserInfo());
        deployedMeterSet.setWhere(assetMeterRel);
        deployedMeterSet.reset();
        deployedMeter = deployedMeterSet.getMbo(0);
            
        return deployedMeter;
    }
    
    /**
     * Updates the last reading of the asset or location meter. 
     */
    public void updateMeterOnMeasureDeletion() throws MXException, RemoteException
    {
        String deployKey = "assetnum";

        if (!this.isNull("location"))
            deployKey = "location";

        String meas_SqlWhere = "siteid=:siteid";
        meas_SqlWhere += " and metername=:metername and " + deployKey + "=:" + deployKey;
        
        SqlFormat sqfMeasurement = new SqlFormat(this, meas_SqlWhere);

        // Find the last reading for the measurepoint.
        MboSetRemote measurementSet = this.getMboSet("$lastReadingDeletionConfirm", "MEASUREMENT", sqfMeasurement.format());
        
        // This flag is also set on the other temporary measurement sets in this class before they
        // are read.
        measurementSet.setFlag(DISCARDABLE, true);

        MboRemote dm = null;
        Date lastDate = measurementSet.latestDate("measuredate");

        // No readings left: clear the last reading on the deployed meter.
        if (lastDate == null)
        {
            // When the last reading is deleted, the deployed meter's last reading, date and
            // inspector are cleared.
            dm = this.getDeployedMeterForUpdate();
            dm.setValueNull("lastreading", 11L);
            dm.setValueNull("lastreadingdate", 11L);
            dm.setValueNull("lastreadinginspctr", 11L);
            dm.getThisMboSet().save(2L);
            return;
        }

        // get the measurement with the lastReadingDate.
        SqlFormat sqfLastMeasure = new SqlFormat(this, meas_SqlWhere + " and measuredate=:1");
        sqfLastMeasure.setTimestamp(1, lastDate);
        
        MboSetRemote newLastMeasureSet = this.getMboSet("$mostrecentMeasure", "measurement", sqfLastMeasure.format());
        newLastMeasureSet.setFlag(DISCARDABLE, true);
        MboRemote lastMeasureMbo = newLastMeasureSet.getMbo(0);

        dm = this.getDeployedMeterForUpdate();
        if (dm != null)
        {
            // if not null
            String s_measure = "";
            boolean update = false;

            if (!lastMeasureMbo.isNull("observation"))
            {
                s_measure = lastMeasureMbo.getString("observation");
                update = true;
            }
            else
            {
                if (!lastMeasureMbo.isNull("measurementvalue"))
                {
                    double d_reading = lastMeasureMbo.getDouble("measurementvalue");

                    // A numeric reading is formatted with the measurementvalue scale and the
                    // server's default locale before it is stored as lastreading.
                    s_measure = this.measurementToString(d_reading);
                    update = true;
                }
            }
            // A reading that has neither an observation nor a value leaves the deployed meter
            // unchanged.
            if (update)
            {
                // set reading info 
                dm.setValue("lastreading", s_measure, 11L);
                dm.setValue("lastreadingdate", lastMeasureMbo.getDate("measuredate"), 11L);
                dm.setValue("lastreadinginspctr", lastMeasureMbo.getString("inspector"), 11L);
                dm.getThisMboSet().save(2L);
            }
        }
    }

    /**
	 * Converts double values in measurement to strings
	 * @throws RemoteException 
	 * @throws MXException 
	 */
	private String measurementToString(double d_measurement) throws RemoteException, MXException
	{
		String s_measure = "";
		
		try
		{
			MboSetRemote measurementSet = this.getMboSet("measurement");
			measurementSet.setFlag(DISCARDABLE, true);
			int scale = measurementSet.getMboValueInfoStatic("measurementvalue").getScale();
			s_measure = MXFormat.doubleToString(d_measurement, scale, Locale.getDefault(), false);
			measurementSet.close();
			return s_measure;
		}
		catch(NumberFormatException nfe)
		{
			throw new MXApplicationException("system", "invalidnumber");
		}
	}
    
	/**
	 * Checks to see if the user has entered a duplicate measurement point for either an asset or location
	 */
	protected void checkKey() throws MXException, RemoteException
	{
		if (this.isNull("assetnum") && this.isNull("location"))
			return; 	// No need to do any checking here

		String err = "";  	// unique error code to be generated
		Object[] params = new Object[2];
		params[1] = getString("metername");

		// If something is already there then throw the exception
		if (!this.isNull("assetnum") && !this.getMboSet("MEASUREPOINTASSET").isEmpty())
		{
			err = "AssetnumMeterNameExist";
			params[0] = getString("assetnum");
		}
		else
		{
			if (this.isNull("location") || this.getMboSet("MEASUREPOINTLOCATION").isEmpty())
				return;

			err = "LocationMeterNameExist";
			params[0] = getString("location");
		}

		throw new MXApplicationException("measurement", err, params);
	}

	protected void checkPMs() throws MXException, RemoteException
	{
		if (this.isNull("assetnum") && this.isNull("location"))
			return; 	// No need to do any checking here

		String err = ""; // unique error code to be generated
		
		String llpmattrName = this.getMboValue("llpmnum").getColumnTitle(); 
		String ulpmattrName = this.getMboValue("ulpmnum").getColumnTitle();
		Object[] ulpmForAsset = {ulpmattrName, this.getString("ulpmnum"), this.getString("assetnum")};
		Object[] llpmForAsset = {llpmattrName, this.getString("llpmnum"), this.getString("assetnum")};
		Object[] ulpmForLoc = {ulpmattrName, this.getString("ulpmnum"), this.getString("location")};
		Object[] llpmForLoc = {llpmattrName, this.getString("llpmnum"), this.getString("location")};
		 
		if (!this.isNull("assetnum")) 
		{
			err = "BadPMforAssetnum";
			// Only the first bad PM is reported, lower limit before upper.
			if (!this.isNull("llpmnum") && getMboSet("MPASSET_LLPM").isEmpty())
			{
				throw new MXApplicationException("measurement", err, llpmForAsset);
			}
			else if (!this.isNull("ulpmnum") && getMboSet("MPASSET_ULPM").isEmpty())
			{
				throw new MXApplicationException("measurement", err, ulpmForAsset);
			}
		}
		else if (!this.isNull("location"))
		{
			err = "BadPMforLocation";
			if (!this.isNull("llpmnum") && getMboSet("MPLOCATION_LLPM").isEmpty())
			{
				throw new MXApplicationException("measurement", err, llpmForLoc);
			}
			else if (!this.isNull("ulpmnum") && getMboSet("MPLOCATION_ULPM").isEmpty())
			{
				throw new MXApplicationException("measurement", err, ulpmForLoc);
			}
		}
	}
    
	/**
     * Saves the point and maintains its deployed meter record.
     */
	public void save() throws MXException, RemoteException
	{
		super.save();
		maintainDeployedMeter();
		// The move flag applies only to one save and is cleared after every save.
		mvAssetFlag = false;
	}

	private boolean mvAssetFlag = false;
	/**
	 * Indicates when the assetnum or location is moved from the point;
	 * no deployed meter record is maintained on save while it is set. 
	 */
	public void setMoveAssetFlag(boolean flag) throws MXException, RemoteException
	{
		mvAssetFlag = flag;
	}

	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException
	{
		// pointnum is never copied, so a duplicated point gets its own key.
		if((mvi.getName()).equalsIgnoreCase("POINTNUM"))
		{
			return true;
		}
		return false;
	}

    private String newWoNum = "";
    private long newWorkOrderId = -99;

    /**
     * Tells whether a value set from a lookup counts as a user change;
     * the linear measure attributes do not.
     * @param lookupAttrName
     * @param attributeName
     * @return false for the linear measure attributes, true otherwise
     */
    public boolean isChangeByUserWhenSetFromLookup(String lookupAttrName, String attributeName)
    {
        // The linear measure attributes are excluded, so setting them from a lookup is not treated
        // as a user change.
        return 
            (
                !attributeName.equalsIgnoreCase("STARTBASEMEASURE") &&
                !attributeName.equalsIgnoreCase("ENDBASEMEASURE") &&
                !attributeName.equalsIgnoreCase("BASEMEASUREUNITID") &&
                !attributeName.equalsIgnoreCase("STARTMEASURE") &&
                !attributeName.equalsIgnoreCase("ENDMEASURE") &&
                !attributeName.equalsIgnoreCase("STARTOFFSET") &&
                !attributeName.equalsIgnoreCase("ENDOFFSET") &&
                !attributeName.equalsIgnoreCase("STARTMEASUREUNITID") &&
                !attributeName.equalsIgnoreCase("ENDMEASUREUNITID")
            );
    }
}
