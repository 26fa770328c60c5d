package psdi.app.escalation;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import psdi.app.configure.MaxObjectSetRemote;
import psdi.app.sla.SLAEventListener;
import psdi.app.system.CrontaskDefRemote;
import psdi.app.system.CrontaskDefSetRemote;
import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskInstanceSetRemote;
import psdi.common.expbuilder.ExpressionBuilderFormat;
import psdi.common.parse.ParseException;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.Resolver;

public class Escalation extends Mbo implements EscalationRemote
{

	//members to contain all the expressions for multivalidation.
	HashMap<String, String> expressions = new HashMap<String, String>();
	HashMap<String, String> badexpressions = new HashMap<String, String>();
	
	
	//if active is checked, no user data should be savable on this record
	String[] activateReadOnly = { "objectname", "schedule", "siteid", "orgid", "description",
	                                "condition", "esccalorgid", "esccalendar", "escshift", "escstatusflag" };
	
	
	public Escalation(MboSet ms) throws RemoteException 
	{
		super(ms);
	}

	/*****************
	 * Initializes the mbo. 
	 * ----------------
	 * Sets the read only fields and the expression builder object, and enables or
	 * disables the site and org fields for existing records.
	 ****************/
	public void init() throws MXException
	{
		super.init();
		
		String[] alwaysReadOnly = {"validation", "active", "lastrun", "siteid", "orgid"};
		setFieldFlag(alwaysReadOnly, READONLY, true);
		
		try
		{
			// Expression building needs the object name, so it is copied into expobject each time
			// the record loads.
			setValue("expobject", getString("objectname"), 11L); 
			if(!isNew())
			{
				if(getBoolean("active"))
					setActiveReadOnly();
				else
				{
					setReleaseActiveReadOnly();
					// On an inactive record the object name stays locked when the owner is based
					// on SLA, so an escalation opened from an SLA cannot switch its object.
					setFieldFlag("objectname", READONLY, (getOwner() != null && getOwner().isBasedOn("SLA"))?true: false);
				}
				enableDisableSiteOrg(getString("objectname"));
			}
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/*****************
	 * actDeactEscalation
	 * ------------------
	 * This method will allow a user to activate or deactivate an escalation. A return will be 
	 * sent with the updated escalation so the client can update.
	 * 
	 * @return an Escalation mbo with the active status changed
	 ****************/
	public MboRemote actDeactEscalation() throws RemoteException, MXException
	{
		boolean active = getBoolean("active");
		
		//if this escalation is not active, then we want to activate it.
		if(!active)
		{
			// The order matters: the activation checks and expression validation both throw on
			// failure, so the cron instance is only created and switched on once they pass, and
			// the active flag is set only after that.
			canActivate();
			validateEscalation();          // validate the expressions before activating
			activateCronTaskInstance();    // this is the cron activation piece
			setValue("active", true, 11L);  // set the escalation to active
			setActiveReadOnly();           // make it all read only
		}
		else
		{
			//if its active we want to tell the server to deactivate the escalation.
			deactivateCronTaskInstance(); // shuts down the cron
			setValue("active",false, 11L);
			setReleaseActiveReadOnly();
		}
		
		return this;
	}
	
	
	/*****************
	 * deactivateCronTaskInstance
	 * --------------------------
	 * This function will deactivate the cron task instance on this object if it is created.
	 * 
	 * @return void
	 ****************/
	public void deactivateCronTaskInstance() throws RemoteException, MXException
	{
		//we want to deactivate the instance of the cron task as well.
		if (isCronCreated())
		{
			// Only the first instance in the set is changed; the query in getCronTaskInstance
			// selects by instance name, so one match is expected.
			CrontaskInstanceSetRemote cis = getCronTaskInstance();  
			if (!cis.isEmpty())
			{
				CrontaskInstanceRemote ci =(CrontaskInstanceRemote) cis.getMbo(0);
				ci.setValue("active", false, NOACCESSCHECK);
				// The transaction is tagged with its origin so listeners on the cron instance save
				// can tell the change came from this application.
				cis.getMXTransaction().put("TXNORIGIN",  "ESCALATIONAPP");
				cis.save();
			}  
		}
	}
	
	
	/*****************
	 * activateCronTaskInstance
	 * --------------------------
	 * This function will activate the cron task instance on this object if it is created. Otherwise
	 * it will make a new one and add it to the cron database.
	 * 
	 * @return void
	 ****************/
	public void activateCronTaskInstance() throws RemoteException, MXException
	{
		
		//if the cron task has not been created (eg: this is the first activation)
		//then create it and make sure its linked to the escalation
		if (!isCronCreated())
		{
			createCronTaskInstance(getCronTaskInstance());
			// The escalation's instance name is set to the same "ESC" plus escalation value
			// written into the new cron instance, so later lookups by instancename find it; for
			// example escalation "SLA01" links to instance "ESCSLA01".
			setValue("INSTANCENAME", "ESC"+getString("escalation"));
		}
		
		//now that we know that there is a cron task created, we need to activate it
		CrontaskInstanceSetRemote cis = getCronTaskInstance();  
		// There is no empty check here: after the create step above the set is assumed to hold the
		// new instance, and getMbo(0) returning null would fail on the next line.
		CrontaskInstanceRemote ci =(CrontaskInstanceRemote) cis.getMbo(0);
		ci.setValue("active",true, NOACCESSCHECK);        // make the cron task active
		ci.setValue("SCHEDULE", getString("schedule"), NOACCESSCHECK);     // make sure the schedule has been set inside the cron task 
		ci.setValue("description", getString("description"), NOACCESSCHECK);
		cis.getMXTransaction().put("TXNORIGIN",  "ESCALATIONAPP");
		cis.save();
		
	}
	
	
	/*****************
	 * deleteCronTaskInstance
	 * --------------------------
	 * This function will delete the cron task instance on this object if it is created.
	 * 
	 * @note: this should only be called when the escalation is being deleted
	 * 
	 * @return void
	 ****************/
	public void deleteCronTaskInstance() throws RemoteException, MXException
	{
		
		CrontaskInstanceSetRemote cis = getCronTaskInstance();  
		if (!cis.isEmpty())
		{
			cis.deleteAll(NOACCESSCHECK);
			cis.save();
		}
		
	}
	
	
	/*****************
	 * getCronTaskInstance
	 * --------------------------
	 * This function will fetch the set holding the cron task instance of this escalation.
	 * 
	 * @return a crontask instance set remote
	 ****************/
	private CrontaskInstanceSetRemote getCronTaskInstance() throws RemoteException, MXException
	{
		 //we need to find the cron task instance of the escalation cron task
	    CrontaskDefSetRemote cronSet = (CrontaskDefSetRemote) getMboServer().getMboSet("CRONTASKDEF", getUserInfo());
	    // The escalation cron definition is looked up by the fixed name "ESCALATION"; moveNext
	    // positions the set on its first row so getMbo returns that definition.
	    cronSet.setQbe("crontaskname", "ESCALATION");
	    cronSet.reset();
	    cronSet.moveNext();
	    CrontaskDefRemote escalationCron= null; 
	    escalationCron = ( CrontaskDefRemote ) cronSet.getMbo();

	    String crontaskinstance = getString("instancename");
	    CrontaskInstanceSetRemote cis = (CrontaskInstanceSetRemote) escalationCron.getMboSet("CRONTASKINSTANCE");
	    
	    // The instance name is passed through SqlFormat.getSQLString before being placed in the
	    // quoted literal, so a quote in the escalation name cannot end the string early.
	    cis.setWhere("crontaskname = 'ESCALATION' and instancename = '" + SqlFormat.getSQLString(crontaskinstance) + "'");
	    
	    cis.reset();
	    return cis;
	}
	
	
	/*****************
	 * createCronTaskInstance
	 * --------------------------
	 * This function will create a new cron task instance to go along with this escalation. It
	 * will also populate the fields from the escalation.
	 * 
	 * @return void
	 ****************/
	public void createCronTaskInstance(CrontaskInstanceSetRemote cis) throws RemoteException, MXException
	{
		CrontaskInstanceRemote ci = null;
		ci = (CrontaskInstanceRemote) cis.add(NOACCESSCHECK);
		ci.setValue("CRONTASKNAME", getString("crontaskname"));
		// This name must match the one stored on the escalation by activateCronTaskInstance, or
		// getCronTaskInstance will not find the instance again.
		ci.setValue("INSTANCENAME", "ESC"+getString("escalation"));
		ci.setValue("SCHEDULE", getString("schedule"));
		ci.setValue("active", getString("active"));
		ci.setValue("description", getString("description"));
		cis.save();
	}
	
	
	/*****************
	 * createCronTaskInstance
	 * --------------------------
	 * A convenient method for creating a cron task instance as a result of activating this 
	 * escalation for the first time. It does this by calling another method to create the mbo
	 * itself.
	 * 
	 * @return void
	 ****************/
	public void createCronTaskInstance() throws RemoteException, MXException
	{
		CrontaskInstanceSetRemote cis = getCronTaskInstance();
		createCronTaskInstance(cis);
	}
	
	
	/*****************
	 * isCronCreated
	 * --------------------------
	 * A method to see if any cron task instance exists for this escalation.
	 * 
	 * @return boolean saying whether the cron task exists
	 ****************/
	public boolean isCronCreated() throws RemoteException, MXException
	{
		// The instance name is the only link between an escalation and its cron task instance; an
		// empty value means no instance has been created yet, so clearing it on a copy makes the
		// next activation create a new one.
		return (!getString("instancename").equals("") );
	}
	
	
	/*****************
	 * enableDisableSiteOrg
	 * ------------------
	 * Will enable or disable the site and org fields based on if the starting object
	 * is site or org specific.
	 * 
	 * @Param objectname takes a string that must be a valid object name
	 * @return void
	 ****************/
	public void enableDisableSiteOrg(String objectname) throws RemoteException, MXException
	{
		MaxObjectSetRemote maxobjset = (MaxObjectSetRemote) getMboServer().getMboSet("MAXOBJECT", getUserInfo());
		maxobjset.setWhere("objectname = '" + SqlFormat.getSQLString(objectname) + "'");
		maxobjset.reset();
		
		Translate tr = getTranslator();
		
		//get the siteorg type for this object
		String siteorgtype = tr.toInternalString("SITEORGTYPE", maxobjset.getMbo(0).getString("siteorgtype") );
		
		String[] alwaysReadOnly = { "siteid", "orgid" };
		setFieldFlag(alwaysReadOnly, READONLY, true);
		
		// Site is editable only for site-level objects; for any other type it is cleared only on
		// new records, so saved site values on existing records are kept.
		if ( siteorgtype.equalsIgnoreCase("SITE") )
			setFieldFlag("SITEID", READONLY, false);
		else if(isNew())
			setValueNull("siteid", 11L);
				
		// Org is cleared only on new records when the object is not org-level, so saved org values
		// on existing records are kept.
		if ( siteorgtype.equalsIgnoreCase("ORG") )
			setFieldFlag("ORGID", READONLY, false);
		else if(isNew())
			setValueNull("orgid", 11L);
		
		if ( !siteorgtype.equalsIgnoreCase("SITE") && !siteorgtype.equalsIgnoreCase("ORG") )
		{
			// ORGSITE objects allow both fields to be edited; for every other type that is neither
			// SITE nor ORG, both are cleared on new records.
			if(siteorgtype.equalsIgnoreCase("ORGSITE"))
			{
				setFieldFlag("ORGID", READONLY, false);
				setFieldFlag("SITEID", READONLY, false);
			}
			else if(isNew())
			{
				setValueNull("orgid", 11L);
				setValueNull("siteid", 11L);
			}
		}
	}
	
	
	/*****************
	 * canChangeObject
	 * ------------------
	 * will let the user know if it can change the object being used on this escalation
	 * this method is just a shortened version of the canDelete method because a change is
	 * essentially a delete.
	 * 
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	public void canChangeObject() throws MXException, RemoteException
	{
		// When isForDM is true the reference point check is skipped and the object may be changed.
		if (isForDM())
			return;

		MboSetRemote msr = getMboSet("ESCREFPOINT");
		
			 // Any reference point at all blocks changing the object, since its conditions and
			 // actions are written against the current object.
			 if(!msr.isEmpty())
			 {
				Object params[] = { getString("escalation")};
				throw new MXSystemException("escalation", "nochangeallowed", params);
			 }
	}
	
	
	/*****************
	 * validateEscalation
	 * ------------------
	 * will validate the current escalation's expressions, but not the conditon actions or anything
	 * else the system may need validate it.
	 * 
	 * @note this will throw a ParseException on failure so if called within a loop it should be
	 *       encased in its own try..catch.
	 *       
	 * @throws RemoteException 
	 * @throws MXException 
	 * @throws ParseException 
	 ****************/
	public void validateEscalation() throws ParseException, MXException, RemoteException 
	{
		String error = "";
		
		// Both maps are members, so they are cleared on each run to keep expressions from an
		// earlier validation out of this result; parseExpressions clears badexpressions.
		expressions.clear();
		loadExpressions();
		parseExpressions();	
		
		if(!badexpressions.isEmpty())
		{			
			MboSetRemote msr = getMboSet("ESCREFPOINT");
				
			Iterator i = (badexpressions.keySet().iterator());
			while(i.hasNext())
			{
				String key = (String) i.next();
				
				//the header condition is stored under a fixed key, all others are reference point ids
				if(key.equalsIgnoreCase("HEADER"))
				{
					String errorMsg = badexpressions.get(key);
					error = error + Resolver.getResolver().getMessage("escalation", "EscHeaderError").getMessage() + errorMsg;
				}
				else
				{
					// Any key other than HEADER was written by loadExpressions from an integer
					// reference point id, so parsing it back to an int is expected to succeed.
					int iKey = new Integer(key).intValue();
					EscalationReferencePointRemote curMbo = (EscalationReferencePointRemote) msr.getMboForUniqueId(iKey);
					int refpoint = curMbo.getInt("refpointnum");
					// The reference point itself is flagged so the failing point can be shown next
					// to the combined message kept in the validation field.
					curMbo.setValue("validationerror", true, 11L);
					String errorMsg = badexpressions.get(key); 
					error = error + Resolver.getResolver().getMessage("escalation", "EscPointError").getMessage() + refpoint + ":" + errorMsg;
				}
			}
			// The combined error text is stored before the exception is thrown, so callers that
			// catch the ParseException can still read what failed; on success the field is reset
			// to empty.
			setValue("validation", error, 11L);
			throw new ParseException();
		}
		else
			setValue("validation", error, 11L);
	}
	
	
	/*****************
	 * loadExpressions
	 * ---------------
	 * Will load all existing expressions into the expressions member.
	 * 
	 * @return void
	 * @throws ParseException 
	 * @throws MXException 
	 * @throws RemoteException 
	 ****************/

	private void loadExpressions() throws ParseException, MXException, RemoteException
	{
		String headerexp = getString("condition");
		// An empty header condition is skipped, so only reference points are validated in that
		// case.
		if(!headerexp.equalsIgnoreCase("") && headerexp != null )
		{
			expressions.put("HEADER", getString("condition"));
		}
		//get all of the expressions for each Reference Point and write them to memory
		MboSetRemote msr = getMboSet("ESCREFPOINT");
		int refPointCount = msr.count();
		for(int i = 0; i < refPointCount; i++)
		{
			MboRemote mbo = msr.getMbo(i);
			int refpt = mbo.getInt("refpointid");
			
			//the reference point id is used as the key
			Integer ii = new Integer(refpt);
			String ec = mbo.getString("eventcondition");
			// Empty conditions are not stored, so a reference point without a condition is never
			// parsed or reported.
			if(ec != null && ec != "")
				expressions.put(ii.toString(), ec);
		}
	}
	
	
	
	
	/*****************
	 * canActivate
	 * ---------------
	 * will throw an exception if there is no way to activate the escalation, so you should put
	 * the call to this within a try catch statement.
	 * 
	 * @throws MXException 
	 * @throws RemoteException 
	 * ****************/
	private void canActivate() throws MXException, RemoteException
	{
		//make sure that an escalation cannot be active and attached to a draft SLA at the
		//same time
		SLAEventListener.checkDraftSla(this);
		
		//make sure the escalation has reference points
		if(hasReferencePoints())
		{
			//we need to perform some checks.
			MboSetRemote msr = getMboSet("ESCREFPOINT");
			int refPointCount = msr.count();
			for(int i = 0; i < refPointCount; i++)
			{
				MboRemote mbo = msr.getMbo(i);
					checkActionsAndNotifications(mbo);
			}
		}
		else
		{
			//if the object does not have any reference points, then we won't ever send messages
			Object params[] = { getString("escalation")};
			throw new MXSystemException("escalation", "norefpoints", params);
		}
	}
	
	
	/*****************
	 * checkActionsAndNotifications
	 * ---------------
	 * Checks to see if there are actions or notifications on a reference point mbo
	 * 
	 * @throws MXException 
	 * @throws RemoteException 
	 ****************/
	private void checkActionsAndNotifications(MboRemote mbo) throws RemoteException, MXException
	{
		//we need to see if there are any ACTIONS or any NOTIFICATIONS. If there are none, then the system needs to bail
		MboSetRemote msr = mbo.getMboSet("ESCNOTIFICATION");
		int notfCount = msr.count();
		// A reference point passes when it has at least one notification or, failing that, at
		// least one action; with neither, activation stops with an error naming the point.
		if (notfCount <= 0)
		{
			//we have no notifications we need to find out if we have at least one action
			MboSetRemote actionMbo = mbo.getMboSet("ESCACTION");
			int actCount = actionMbo.count();
			if (actCount > 0)
				return;

			//if we get here we have no actions or notifications
			Object params[] = { getString("escalation"),  mbo.getString("refpointnum")};
			throw new MXSystemException("escalation", "noactionsnotificat", params );
		}
	}
	
	
	/*****************
	 * hasReferencePoints
	 * ---------------
	 * Checks to see if there are any reference points attached to this escalation
	 * 
	 * @return boolean
	 * @throws MXException 
	 * @throws RemoteException 
	 ****************/
	private boolean hasReferencePoints() throws RemoteException, MXException
	{
		MboSetRemote msr = getMboSet("ESCREFPOINT");
		int refPointCount = msr.count();

		//if at least one reference point then there are reference points
		if(refPointCount > 0)
			return true;
		
		return false;
	}
	
	
	/*****************
	 * add
	 * ---------------
	 * When the escalation mbo gets created we want to set the active flag to 
	 * false; otherwise the system may have a null value here. Also sets the
	 * cron task name, change information and default schedule.
	 * 
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
    public void add()
		throws MXException, RemoteException
    {
        super.add();
        // Active starts false so actDeactEscalation always treats a new record as inactive and
        // runs the activation checks.
        setValue("active", false, 11L);
        setValue("crontaskname", "ESCALATION");
        setValue("changeby", this.getUserInfo().getUserName(), 11L);
        setValue("changedate", Calendar.getInstance().getTime(), 11L);
        // New escalations default to this cron schedule string, which is also pushed into the cron
        // instance on activation.
        setValue("schedule", "1h,*,0,*,*,*,*,*,*,*", 11L);
    }
	
	
	/*****************
	 * canDelete
	 * ------------------
	 * will ensure that this object can be deleted
	 * 
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	public void canDelete() throws MXException, RemoteException
	{
		  MboRemote owner = null;
	    owner = getOwner();
		// When the owner is based on SLA the SLA check is skipped; with no owner or any other
		// owner, SLAEventListener.checkEscalations runs.
		if(owner != null )
	    {
	    	if(!owner.isBasedOn("SLA"))
				SLAEventListener.checkEscalations(this);
	    }
	    else
	    {
	    	SLAEventListener.checkEscalations(this);
	    }
	}
	
	
	/*****************
	 * delete
	 * ------------------
	 * will delete an escalation and all child mbos that are attached to
	 * it.
	 * 
	 * @return void
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	public void delete(long accessModifier) throws MXException, RemoteException 
	{ 
		//we want to delete the instance of the cron task as well.
	    deleteCronTaskInstance();
	    
	    MboSetRemote refPoints = getMboSet("ESCREFPOINT");
	    if (!refPoints.isEmpty())
	    {
	    	refPoints.deleteAll(accessModifier);
	    }
	    
	    MboSetRemote repeatTrack = getMboSet("ESCREPEATTRACK");
	    if (!repeatTrack.isEmpty())
	    {
	    	repeatTrack.deleteAll(accessModifier);
	    }
	    
	    MboSetRemote escStatus = getMboSet("ESCSTATUS");
	    if (!escStatus.isEmpty())
	    {
	    	escStatus.deleteAll(accessModifier);
	    }
	    
		super.delete(accessModifier);
	}
	
	
	/*****************
	 * duplicate
	 * ------------------
	 * will make a copy of the escalation together with its reference points,
	 * notifications and actions.
	 * 
	 * @return MboRemote newobject
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	private static HashSet<String> skipFieldCopy = new HashSet<String>();
	/**
	 * The skip set is static and filled once on the first duplicate; it is shared by all
	 * instances.
	 */
	private static boolean isHashSetLoaded = false;
  @Override
	public MboRemote duplicate() throws MXException, RemoteException
	{
		//we want to clear the instancename, active
		if(!isHashSetLoaded)
			loadSkipFieldCopyHashSet();
		
		MboRemote newEscRemote = copy();
    	// The instance name is cleared so the copy does not point at the cron instance of the
    	// original; ACTIVE and LASTRUN are not copied through skipCopyField.
    	newEscRemote.setValue("INSTANCENAME", "", 11L);
    	duplicateRefPoints(newEscRemote);	
    	return newEscRemote;
	}
	
	
	/*****************
	 * loadSkipFieldCopyHashSet
	 * ------------------
	 * loads the HashSet with fields that we don't want to copy
	 * 
	 * @return void
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	private static void loadSkipFieldCopyHashSet() throws MXException, RemoteException
	{
		isHashSetLoaded = true;
		skipFieldCopy.add("ACTIVE");
		skipFieldCopy.add("LASTRUN");
	}

	
	/*****************
	 * skipCopyField
	 * -------------
	 * This method allows us to specify which fields need to be skipped during 
	 * the duplication process.
	 * 
	 * @return boolean; whether to skip the field or not
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException
	{
		// Field names are matched in upper case, as loaded into skipFieldCopy, so only ACTIVE and
		// LASTRUN are skipped.
		if( skipFieldCopy.contains(mvi.getName()))
			return true;
		return false;
	}
	
	
	/*****************
	 * duplicateRefPoints
	 * ------------------
	 * will duplicate all of the reference points attached to this object
	 * 
	 * @param newEscRemote - the new instance of the escalation that will get the refpoints
	 * 
	 * @return void
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	private void duplicateRefPoints(MboRemote newEscRemote) throws MXException, RemoteException
	{
		MboSetRemote refSet = getMboSet("ESCREFPOINT");
		MboSetRemote newRefset = newEscRemote.getMboSet("ESCREFPOINT");
		refSet.copy(newRefset);
		
		// New and original reference points are paired by index, which relies on copy keeping the
		// same order in both sets.
		for(int i = 0; i < refSet.count(); i++)
		{
			MboRemote newRefmbo = newRefset.getMbo(i);
			MboRemote thisRefmbo = refSet.getMbo(i);
			duplicateNotificationsAndActions(newRefmbo, thisRefmbo);
		}
	}
	
	
	/*****************
	 * duplicateNotificationsAndActions
	 * ------------------
	 * Will duplicate all of the notifications and actions on a reference point
	 * 
	 * @param newRefRemote - the new reference point
	 * @param thisRefmbo - the reference point being copied
	 * 
	 * @return void
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	private void duplicateNotificationsAndActions(MboRemote newRefRemote, MboRemote thisRefmbo) throws MXException, RemoteException
	{
		MboSetRemote notfset = thisRefmbo.getMboSet("ESCNOTIFICATION");
		MboSetRemote newNotfset = newRefRemote.getMboSet("ESCNOTIFICATION");
		notfset.copy(newNotfset);
		
		// A new action is created rather than reusing the original, so the copy's reference point
		// gets its own group action with the group members copied below.
		if(!thisRefmbo.isNull("action"))
		{
			//make a new action for this refpoint
			MboRemote newAction = newRefRemote.getMboSet("escaction").add();
			
			// setup the type of this action
			String group = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("ACTIONTYPE", "GROUP", newAction );
			// set the usewith
			String usewith = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("ACTIONUSEWITH", "ESCALATION", newAction ); 
			
			//set the action attributes of the new action
			newAction.setValue("type", group, 11L);
			newAction.setValue("objectname", getString("objectname"), 11L);
			newAction.setValue("usewith", usewith, 11L);
			
			//now that the action has been made we need to add it to the refpoint
			newRefRemote.setValue("action", newAction.getString("action"), 11L);
			MboSetRemote actionGrpSet = thisRefmbo.getMboSet("ESCACTIONGRP");
			
			//if this mbo is not null then we want to replicate the grps from the OLD 
			//refpoint's action.
			if(actionGrpSet.getMbo(0) != null)
			{
				MboSetRemote newActionGrpSet = newRefRemote.getMboSet("ESCACTIONGRP");
				actionGrpSet.copy(newActionGrpSet);
			}
		}
	}

	/*****************
	 * isEscalationActive
	 * ------------------------------
	 * fetch the active field
	 * 
	 * return boolean
	 * 
	 * throws RemoteException, MXException
	 ****************/
	public boolean isEscalationActive() throws MXException, RemoteException
	{
		return getBoolean("ACTIVE");
	}
	
	/*****************
	 * setActiveReadOnly
	 * ------------------
	 * some fields should be readonly if this item is active. This method will lock them down
	 * if it is.
	 * 
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	public void setActiveReadOnly() throws RemoteException, MXException
	{
		setFieldFlag(activateReadOnly, READONLY, true);	
	}


	/*****************
	 * setReleaseActiveReadOnly
	 * ------------------
	 * this will release the read only flag on the fields locked while the escalation is active
	 * 
	 * @throws RemoteException 
	 * @throws MXException 
	 ****************/
	public void setReleaseActiveReadOnly() throws RemoteException, MXException
	{
		setFieldFlag(activateReadOnly, READONLY, false);	
	}	
	
	/*****************
	 * parseExpressions
	 * -------------
	 * parses the expressions and puts the offending ones into badexpressions
	 * 
	 * @throws ParseException 
	 * @throws MXException 
	 * @throws RemoteException 
	 ****************/
	private void parseExpressions() throws ParseException, MXException, RemoteException
	{
		badexpressions.clear();
		String objName = getString("objectname");
		// With no object name no expression is parsed, so badexpressions stays empty and
		// validation passes.
		if (objName != null && !objName.equalsIgnoreCase("")) 
		{
			ExpressionBuilderFormat ebf = new ExpressionBuilderFormat(this, objName);
			if (!expressions.isEmpty())
			{
				Iterator i = expressions.keySet().iterator();
				while(i.hasNext())
				{
					String key = (String) i.next();
					String expression = expressions.get(key);
					try {
						// Each expression is checked against the escalation's object; a
						// SQLException is caught so every bad expression is collected rather than
						// stopping at the first.
						ebf.validate(expression, 1);
					} catch (SQLException e) {
						badexpressions.put(key,e.getMessage());
					}
				}
			}
		}
	}
	
	public void modify() throws MXException, RemoteException
	 {
	   super.modify();
	   // Every modification records the current user and server date as the last change.
	   setValue("changeby", getUserInfo().getUserName(), 11L);
	   setValue("changedate", ((AppService)getMboServer()).getMXServer().getDate(), 11L);
	 }
}
