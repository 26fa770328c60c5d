/*
 * Serves as the field class for the crew attribute of an assignment. It limits choices to active
 * crews of the same organization, and optionally to crews whose default work zone matches the
 * zones of the work order's asset or location. The constructor binds the AMCREW relationship that
 * the base domain uses for validation and lookup. getList builds the lookup filter. validate adds
 * work-zone, shift and contract checks before the base check, and rewrites its errors. action
 * fills in or clears crew defaults, status and schedule date. setValueFromLookup shares the picked
 * crew with validate through crewFromLookup, which is set only while the base lookup handling
 * runs.
 */
package com.ibm.tivoli.maximo.amcrew.app.workorder;

import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.workorder.Assignment;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * This class implements the domain for Crew in the ASSIGNMENTS table. Only active crews of the organization are
 * allowed.
 */
public class FldAssignAMCrew extends MAXTableDomain {
	/**
	 * Holds the crew record chosen in the lookup only for the duration of setValueFromLookup.
	 * validate then checks SHIFTNUM on that record instead of the related one. It is null at all
	 * other times.
	 */
	protected MboRemote crewFromLookup = null;
	public FldAssignAMCrew(MboValue mbv) {
		super(mbv);
		// The crew is matched on the assignment's ORGID and on this attribute's own value, and its
		// status must map to the ACTIVE synonym of CREWSTATUS. The base validate reports a missing
		// row with the error set at the end of the constructor.
		setRelationship("AMCREW", "ORGID = :ORGID AND AMCREW = :" + getMboValue().getAttributeName() + " and STATUS in (select value from synonymdomain where maxvalue='ACTIVE' and domainid='CREWSTATUS') ");
		{
			String[] target = { "orgid", "amcrew" };
			String[] source = { "orgid", "amcrew" }; 
			// When a crew is picked from the lookup, its orgid and amcrew are copied, in this
			// order, into the assignment's attributes of the same names.
			setLookupKeyMapInOrder(target, source);
		}
		setErrorMessage("amcrew", "invalidcrew");
	}

	/**
	 * Lists active crews. Crews are restricted to the crew work group when one is set, to the work zones of the
	 * owning work order's asset or location when the work order filters by work zone, and to the crew type when one is set.
	 */
	public MboSetRemote getList() throws MXException, RemoteException {
		// The owner is the work order only when the assignment is reached through one; it may be
		// null or another object, which the checks below allow for.
		MboRemote mbo = getMboValue().getMbo().getOwner();
		MboSetRemote mboSet = null;
		String workZone = "";
		String myCondition = "status in (select value from synonymdomain where maxvalue = 'ACTIVE' and domainid = 'CREWSTATUS') ";
		if (!getMboValue().getMbo().isNull("crewworkgroup")) {
			// Crews with no work group stay eligible even when the assignment has one.
			myCondition = myCondition + " and (crewworkgroup = :crewworkgroup or crewworkgroup is null)";
		}

		// Work-zone filtering needs a work order owner with an asset or a location; every other
		// case only adds the crew-type filter.
		if (mbo != null && mbo.isBasedOn("WORKORDER")
				&& !(mbo.isNull("assetnum") && mbo.isNull("location")))
		{
			boolean filterbyworkzone = mbo.getBoolean("FILTERBYWORKZONE");
			if(filterbyworkzone){
				// When both an asset and a location are set, the asset's zones win.
				if (!mbo.isNull("assetnum")) {
					SqlFormat sqf = new SqlFormat(mbo.getUserInfo(), "assetnum=:1 and siteid=:2 and orgid=:3");
					sqf.setObject(1, "ASSETWORKZONE", "ASSETNUM", mbo.getString("assetnum"));
					sqf.setObject(2, "ASSETWORKZONE", "SITEID", mbo.getString("siteid"));
					sqf.setObject(3, "ASSETWORKZONE", "ORGID", mbo.getString("orgid"));                    
					// The set name is built from the key values, so each asset, site and org
					// combination gets its own related set.
					mboSet = mbo.getMboSet("$" + mbo.getString("assetnum") + mbo.getString("siteid") + mbo.getString("orgid"), "ASSETWORKZONE", sqf.format());
				} else if (!mbo.isNull("location")) {
					SqlFormat sqf = new SqlFormat(mbo.getUserInfo(), "location=:1 and siteid=:2 and orgid=:3");
					sqf.setObject(1, "LOCATIONWORKZONE", "LOCATION", mbo.getString("location"));
					sqf.setObject(2, "LOCATIONWORKZONE", "SITEID", mbo.getString("siteid"));
					sqf.setObject(3, "LOCATIONWORKZONE", "ORGID", mbo.getString("orgid"));
					mboSet = mbo.getMboSet("$" + mbo.getString("assetnum") + mbo.getString("siteid") + mbo.getString("orgid"), "LOCATIONWORKZONE", sqf.format());
				}

				if (!mboSet.isEmpty()) {
					MboRemote assetloczoneMbo = null;
					// Loops until getMbo returns null past the last row.
					for (int cnt = 0; (assetloczoneMbo = mboSet.getMbo(cnt)) != null; cnt++) {
						if (!workZone.equals("")) {
							workZone = workZone + ",";
						}
						// Each zone is formatted as a SQL literal and joined with commas, so an
						// asset with two zones yields two comma-separated literals for the IN list
						// below.
						workZone = workZone + workZoneLiteral(assetloczoneMbo);
					}
				}
				// If the asset or location has no zones, no zone filter is applied and only the
				// crew type, when set, restricts the list.
				if (!workZone.equals("") && workZone != null) {
					// Only crews whose default zone (defaultzone=1) is among the asset or location
					// zones are listed; :amcrewtype is bound from the assignment.
					if(!getMboValue().getMbo().isNull("AMCREWTYPE"))
						myCondition = myCondition + " and amcrew in (select amcrew from  amcrewworkzone z where z.amcrew=amcrew and z.orgid=orgid and z.defaultzone=1 and z.workzone in (" + workZone + ")) "+ "and amcrewtype = :amcrewtype";
					else
						myCondition = myCondition + " and amcrew in (select amcrew from  amcrewworkzone z where z.amcrew=amcrew and z.orgid=orgid and z.defaultzone=1 and z.workzone in (" + workZone + ")) ";
				}else{
					if(!getMboValue().getMbo().isNull("AMCREWTYPE"))
						myCondition = myCondition + " and amcrewtype = :amcrewtype";
				}
			}else{
				if(!getMboValue().getMbo().isNull("AMCREWTYPE"))
					myCondition = myCondition + " and amcrewtype = :amcrewtype";
			}				
		}else{
			if(!getMboValue().getMbo().isNull("AMCREWTYPE"))
				myCondition = myCondition + " and amcrewtype = :amcrewtype";
		}				
		// Bind variables such as :crewworkgroup and :amcrewtype are resolved against the
		// assignment being edited.
		return getMboSet(myCondition);
	}

	/* check whether this is valid crew
	 * (non-Javadoc)
	 * @see psdi.mbo.MboValueAdapter#validate()
	 */
	public void validate() throws MXException, RemoteException {
		MboRemote mbo = getMboValue().getMbo();
		MboSetRemote mboSet = null;
		String myCondition = null;
		// The zone, shift and contract checks run only for an assignment that has both a crew and
		// a crew type; anything else gets just the base relationship check.
		if (mbo.isBasedOn("ASSIGNMENT") && (!getMboValue().isNull()) && !getMboValue().getMbo().isNull("amcrewtype")) {
			MboRemote owner = getMboValue().getMbo().getOwner();
			String workZone = "";

			//Check if WORKZONE maxvar is set to TRUE
			if (getMboValue().getMbo().getMboServer().getMaxVar()
					.getBoolean("WORKZONE", getMboValue().getMbo().getOrgSiteForMaxvar("WORKZONE"))
					&& (owner != null && !(owner.isNull("assetnum") && owner.isNull("location")))) {
				// The enclosing test also requires the WORKZONE maxvar to be true for the record's
				// org or site.
				if (owner != null && owner.isBasedOn("WORKORDER")) {
					if (!owner.isNull("assetnum")) {
						SqlFormat sqf = new SqlFormat(owner.getUserInfo(), "assetnum=:1 and siteid=:2 and orgid=:3");
						sqf.setObject(1, "ASSETWORKZONE", "ASSETNUM", owner.getString("assetnum"));
						sqf.setObject(2, "ASSETWORKZONE", "SITEID", owner.getString("siteid"));
						sqf.setObject(3, "ASSETWORKZONE", "ORGID", owner.getString("orgid"));
						mboSet = owner.getMboSet("$ASSETWORKZONE", "ASSETWORKZONE",	sqf.format());
					} else if (!owner.isNull("location")) {
						SqlFormat sqf = new SqlFormat(owner.getUserInfo(), "location=:1 and siteid=:2 and orgid=:3");
						sqf.setObject(1, "LOCATIONWORKZONE", "LOCATION", owner.getString("location"));
						sqf.setObject(2, "LOCATIONWORKZONE", "SITEID", owner.getString("siteid"));
						sqf.setObject(3, "LOCATIONWORKZONE", "ORGID", owner.getString("orgid"));
						mboSet = owner.getMboSet("$LOCATIONWORKZONE", "LOCATIONWORKZONE", sqf.format());
					}
				}

				if (mboSet != null && !mboSet.isEmpty()) {
					MboRemote assetloczoneMbo = null;
					for (int cnt = 0; (assetloczoneMbo = mboSet.getMbo(cnt)) != null; cnt++) {
						if (!workZone.equals("")) {
							workZone = workZone + ",";
						}
						workZone = workZone + workZoneLiteral(assetloczoneMbo);
					}
				}
				if (!workZone.equals("") && workZone != null) {						
					myCondition = "amcrew in (select amcrew from  amcrewworkzone z where z.amcrew=amcrew and z.orgid=orgid and z.defaultzone=1 and z.workzone in (" + workZone + ")) ";
					SqlFormat sqf = new SqlFormat(owner.getUserInfo(), "amcrewtype = :1 and amcrew=:2");
					sqf.setObject(1, "AMCREW", "AMCREWTYPE", getMboValue("amcrewtype").getString());
					sqf.setObject(2, "AMCREW", "amcrew",getMboValue().getMbo().getString("amcrew"));                                            
					// An empty result means the crew's default zone is not among the asset or
					// location zones, or its type differs from the assignment's crew type.
					MboSetRemote assetloczoneSet = owner.getMboSet("$amcrew","AMCREW", myCondition + "and " + sqf.format());
					if(assetloczoneSet.isEmpty()){
						// In the RLASSIGN application the mismatch becomes a warning on the set
						// instead of a prompt.
						if(mbo.getThisMboSet().getApp() != null && mbo.getThisMboSet().getApp().equalsIgnoreCase("RLASSIGN")) {
							MXApplicationException maxexception = new MXApplicationException( "amcrew", "workZoneNoMatch");
							mbo.getThisMboSet().addWarning(maxexception);
						}else if(mbo.getUserInfo().isInteractive()) {
							int response = 0;
							// A response of -1 throws the yes/no/cancel prompt, 4 clears the crew,
							// and any other response keeps it.
							response = MXApplicationYesNoCancelException.getUserInput("workZoneNoMatch", MXServer.getMXServer(), mbo.getUserInfo());
							switch (response) {
							case -1:
								throw new MXApplicationYesNoCancelException("workZoneNoMatch", "amcrew", "workZoneNoMatch");
							case 4:																				
								getMboValue().setValueNull(11L);								
								break;
							default:
								break;
							}
						}
					}
				}
			}
			// When no zone list was built, the relationship is replaced with one that also honours
			// the crew work group. This changes the relationship stored on this instance for later
			// calls, not only for this validation.
			if (workZone == null
					|| workZone.length() == 0) {
				myCondition = "orgid = :orgid and amcrew = :"
						+ getMboValue().getAttributeName() + " and status in (select value from synonymdomain where maxvalue='ACTIVE' and domainid='CREWSTATUS') ";
				if (!mbo.isNull("crewworkgroup")) {
					myCondition = myCondition + " and (crewworkgroup = :crewworkgroup or crewworkgroup is null)";
				}
				setRelationship("AMCREW", myCondition);
			}

			// This is the first active crew that matches the relationship, or null.
			AMCrewRemote amcrew = (AMCrewRemote)mbo.getMboSet("AMCREW").moveFirst();
			// Because && binds tighter than ||, this fails either when a crew picked from the
			// lookup has no shift, or when there is no lookup crew, the value is set and the
			// related crew has no shift.
			if (crewFromLookup != null && crewFromLookup.isNull("SHIFTNUM") ||
					crewFromLookup == null && !getMboValue().isNull() && amcrew != null && amcrew.isNull("SHIFTNUM")) {
				throw new MXApplicationException("workman", "crewwith_noshift");
			}
			if (amcrew != null && !amcrew.isNull("contractnum")) {
				// The crew's contract must be valid on the work order start date; see
				// getWOStartDate for how that date is chosen.
				MboRemote vcon = amcrew.getValidContract(getWOStartDate());
				if (vcon == null) {
					throw new MXApplicationException("craft","invalidcontract");
				}
			}
			try {
				super.validate();
			} catch (MXException ex) {
				// Only the not-found error of the base check is rewritten; it is reported as a
				// work group mismatch when the crew exists under another work group, and otherwise
				// as an invalid crew.
				if (ex.equals("amcrew", "invalidcrew")) {
					String workGroup = getMboValue("CREWWORKGROUP").getString();
					String [] params = {workGroup, getMboValue().getString()};
					// With bidirectional text enabled, both message parameters are wrapped for the
					// user's language before display.
					if (BidiUtils.isBidiEnabled()) {
						params[0] = BidiUtils.buildAndPush(mbo.getName(), "CREWWORKGROUP", params[0], mbo.getUserInfo().getLangCode());
						params[1] = BidiUtils.buildAndPush(mbo.getName(), "AMCREW", params[1], mbo.getUserInfo().getLangCode());
					}
					// if the CREWWORKGROUP of the assignment does not match the
					// CREWWORKGROUP associated with the newly selected crew
					if (amcrew != null && workGroup != null && !workGroup.equals(amcrew.getString("CREWWORKGROUP"))) {
						throw new MXApplicationException("jobplan","invalidcrewidforworkgroup", params);
					}
					else {
						throw new MXApplicationException("workorder", "invalidcrew", new Object[] {params[1]});
					}
				} else {
					// All other validation errors propagate unchanged.
					throw ex;
				}
			}
		} else {
			super.validate();
		}
	}

	/**
	 * Prepares crew assignment by filling in default values.
	 */
	public void action() throws MXException, RemoteException {
		// The base action runs first, so the crew relationship already reflects the new value.
		super.action();
		String[] laborAttrs = {
			"AMCREWTYPE", "CRAFT", "LABORCODE", "SKILLLEVEL", "CONTRACTNUM", "VENDOR"
		};
		String asgnstatusFld="";		
		boolean readonly;
		// The cast requires this field to sit on an Assignment record.
		Assignment asgnMbo = (Assignment)getMboValue().getMbo();
		if (asgnMbo.isBasedOn("WMASSIGNMENT"))
		{
			asgnstatusFld = "ASSIGNSTATUS";
			// Clearing the crew unlocks the labor fields and drops the crew's vendor and contract.
			// Setting a crew clears the labor fields and copies the vendor and contract from the
			// crew.
			if(getMboValue().isNull())
			{
				readonly = false;
				asgnMbo.setValueNull("VENDOR", 11L);
				asgnMbo.setValueNull("CONTRACTNUM", 11L);                
			}
			else
			{
				readonly = true;
				asgnMbo.setValueNull("LABORCODE", 11L);
				asgnMbo.setValueNull("CRAFT", 11L);   
				asgnMbo.setValueNull("AMCREWTYPE", 11L);
				asgnMbo.setValueNull("SKILLLEVEL", 11L);
				MboSetRemote CrewSet = getMboValue().getMbo().getMboSet("AMCREW");
				MboRemote Crew = CrewSet.moveFirst();
				asgnMbo.setValue("VENDOR", Crew.getString("VENDOR"), 11L);
				asgnMbo.setValue("CONTRACTNUM", Crew.getString("CONTRACTNUM"), 11L);                
			}
			String[] logicalAttrs =
			{
				"LABORCODE", "SKILLLEVEL", "VENDOR", "CONTRACTNUM", "CRAFT", "AMCREWTYPE"
			};
			// The six labor attributes are read-only exactly while a crew is set.
			asgnMbo.setFieldFlag(logicalAttrs, READONLY,readonly);
		} 
		else {		// assignment autofilling up
			asgnstatusFld = "STATUS";
			boolean removing = getMboValue().isNull();
			if (removing) {
				// An interrupted assignment keeps its status and dates. The early return also
				// skips calcFinishDate and the read-only flags.
				if (getTranslator().toInternalString("ASSTAT", asgnMbo.getString(asgnstatusFld), asgnMbo).equals("INTERPT")) {
					return;
				}
				// Removing the crew sends the assignment back to waiting for assignment and clears
				// and locks its dates.
				asgnMbo.setValue(asgnstatusFld, getTranslator().toExternalDefaultValue("ASSTAT", "WAITASGN", asgnMbo), NOACCESSCHECK);
				asgnMbo.setValueNull("SCHEDULEDATE", NOACCESSCHECK);
				asgnMbo.setValueNull("STARTDATE", NOACCESSCHECK);
				asgnMbo.setFieldFlag("SCHEDULEDATE", READONLY, true);                
				// restore the crew type from the first planned labor record
				MboSetRemote CrewSet = asgnMbo.getMboSet("WPLABOR");

				// Only the first planned labor row supplies the crew type; with no rows the type
				// stays as it was.
				if (!CrewSet.isEmpty()) {
					MboRemote Crew = CrewSet.getMbo(0);
					asgnMbo.setValue("AMCREWTYPE", Crew.getString("AMCREWTYPE"), 11L);
				}
			} else {
				Mbo mbo = getMboValue().getMbo();
				// All crew-dependent labor values are cleared before the new crew's defaults are
				// copied.
				for(String attr: laborAttrs) {
					mbo.setValueNull(attr, 11L);  
				}
				MboSetRemote mboset = getMboValue().getMbo().getMboSet("AMCREW");
				// The reset forces the relationship to re-query, so the newly entered crew is read
				// instead of a cached one.
				mboset.reset();
				MboRemote amcrew = mboset.moveFirst();    
				// copy the defaults from the selected crew
				if (amcrew != null) {
					// the crew must have a shift
					if (amcrew.isNull("SHIFTNUM")) {
						// A crew without a shift is rejected here as in validate, since the
						// assignment cannot be scheduled without one.
						throw new MXApplicationException("workman", "crewwith_noshift");
					}
					mbo.setValue("AMCREWTYPE", amcrew.getString("AMCREWTYPE"), NOACCESSCHECK);
					mbo.setValue("CREWWORKGROUP", amcrew.getString("CREWWORKGROUP"), NOACCESSCHECK);
					mbo.setValue("VENDOR", amcrew.getString("VENDOR"), 11L);
					mbo.setValue("CONTRACTNUM", amcrew.getString("CONTRACTNUM"), 11L);
				}

				// The schedule date defaults to now. SCHEDSTART replaces it only if not in the
				// past, else TARGSTARTDATE under the same rule. For example, at noon with
				// SCHEDSTART yesterday and TARGSTARTDATE tomorrow, the date becomes tomorrow.
				Date schedDate = MXServer.getMXServer().getDate();
				if (asgnMbo.getOwner() != null) {
					MboRemote owner = asgnMbo.getOwner();
					if (owner.isBasedOn("WORKORDER")) {
						if (!owner.isNull("SCHEDSTART") && !owner.getDate("SCHEDSTART").before(schedDate)) {
							schedDate = owner.getDate("SCHEDSTART");
						} else if (!owner.isNull("TARGSTARTDATE") && !owner.getDate("TARGSTARTDATE").before(schedDate)) {
							schedDate = owner.getDate("TARGSTARTDATE");
						}
					}
				}
				// An existing schedule date is kept.
				if (asgnMbo.isNull("SCHEDULEDATE")) {
					asgnMbo.setValue("SCHEDULEDATE", schedDate, NOACCESSCHECK);
				}
				asgnMbo.setValue(asgnstatusFld, getTranslator().toExternalDefaultValue("ASSTAT", "ASSIGNED", asgnMbo), NOACCESSCHECK);
				asgnMbo.setFieldFlag("SCHEDULEDATE", READONLY, false);                
			}
			// The finish date is recomputed after every crew change in this branch, except for the
			// interrupted case.
			asgnMbo.calcFinishDate();
			asgnMbo.setFieldFlag(laborAttrs, READONLY, !removing);
		}
	}

	/**
	 * If a crew was just selected from the CREW lookup then validate fields and prepare them for updates.
	 */
	public void setValueFromLookup(MboRemote mbo) throws MXException, RemoteException {
		// Only records based on AMCREW are kept; other lookup sources leave crewFromLookup null.
		if (mbo.isBasedOn("AMCREW"))
			crewFromLookup = mbo;
		super.setValueFromLookup(mbo);
		// The field is cleared afterwards, so later validations use the related crew again.
		crewFromLookup = null;
	}
	/**
	 * Validate CREWTYPE. Make sure it has the same CREWTYPE as the one being chosen
	 */
	protected void validateCrewType(MboRemote existingCrew ) throws RemoteException, MXException {
		// Compares the assignment's crew type with that of the given crew. On a mismatch it
		// prompts the user: -1 throws the prompt with both crews' details, 4 restores this field's
		// previous value, and anything else accepts the mismatch.
		MboRemote thisMbo = getMboValue().getMbo();

		String thisCrewType = getMboValue("AMCREWTYPE").getString();
		if(thisCrewType != null && thisCrewType.length() > 0){
			if (!thisCrewType.equals(existingCrew.getString("AMCREWTYPE"))){
				int response= MXApplicationYesNoCancelException.getUserInput("crewtypeMismatch", MXServer.getMXServer(), thisMbo.getUserInfo());

				switch(response){
				case -1:
					Object [] tmp = {existingCrew.getString("AMCREW"), existingCrew.getString("AMCREWTYPE"), thisCrewType};

					if (BidiUtils.isBidiEnabled()) {
						tmp[0]=BidiUtils.buildAndPush(existingCrew.getName(), "AMCREW",  (String)tmp[0], existingCrew.getUserInfo().getLangCode());
						tmp[1]=BidiUtils.buildAndPush(existingCrew.getName(), "AMCREWTYPE",  (String)tmp[1], existingCrew.getUserInfo().getLangCode());
						tmp[2]=BidiUtils.buildAndPush(thisMbo.getName(), "AMCREWTYPE",  (String)tmp[2], thisMbo.getUserInfo().getLangCode());
					}
					throw new MXApplicationYesNoCancelException("crewtypeMismatch", "workorder", "crewtypeMismatch", tmp);
				case 4:
					MboValue crewTypeMboValue = getMboValue();
					crewTypeMboValue.setValue(crewTypeMboValue.getPreviousValue().asString(), 9L);
					break;
				default:
					break;
				}
			}
		}
	}

	private String workZoneLiteral(MboRemote zoneMbo) throws MXException, RemoteException {
		// Formats one zone value as a SQL literal typed like AMCREWWORKZONE.WORKZONE, so it can be
		// pasted into the IN lists above.
		SqlFormat sqf = new SqlFormat(zoneMbo.getUserInfo(), ":1");
		sqf.setObject(1, "AMCREWWORKZONE", "WORKZONE", zoneMbo.getString("workzone"));
		return sqf.format();
	}

	private Date getWOStartDate() throws MXException, RemoteException {
		Date crewStartDate = null;
		Mbo mbo = getMboValue().getMbo();
		Assignment assignMbo = (Assignment)getMboValue().getMbo();
		MboRemote owner = assignMbo.getOwner();
		MboRemote wo = null;
		// Uses the owner as the work order when it is one; otherwise, or when there is no owner
		// but a wonum is set, the first row of the WORKORDER relationship is used.
		if (owner != null) {
			if (!owner.isBasedOn("WORKORDER")) {
				wo = mbo.getMboSet("WORKORDER").getMbo(0);
			}
			else {
				wo = owner;
			}
		}
		else {
			
			if (!assignMbo.isNull("wonum")) {
				wo = mbo.getMboSet("WORKORDER").getMbo(0);
			}
			
		}	
		// Picks SCHEDSTART, else TARGSTARTDATE, else the server date; a work order with only
		// TARGSTARTDATE set returns that target date.
		if (wo != null && wo.isBasedOn("WORKORDER")) {
			if (!wo.isNull("schedstart")) {
				crewStartDate = wo.getDate("schedstart");
			} else if (!wo.isNull("targstartdate")) {
				crewStartDate = wo.getDate("targstartdate");
			} else {
				crewStartDate = MXServer.getMXServer().getDate();
			}

		}
		// Without any work order, the server's current date is used, so the method never returns
		// null.
		if (crewStartDate == null) {
			crewStartDate = MXServer.getMXServer().getDate();	
		}
		return crewStartDate;
	}
}
