/*
 * Turns the user's selection in a work-management list of assignment rows, each tied to a work
 * order, into ASSIGNMENT records for labor or crews, and filters that list by labor or crew
 * criteria. assignLabor and assignCrew split the selection into already-planned rows, whose ids
 * are collected, and unplanned rows, for which new assignments are added to a fresh ASSIGNMENT
 * set. That set then does the scheduling and is returned, along with a show-page flag that
 * isShowPage reads later. The many-to-many variants add and save one round of assignments per
 * selected labor rate or crew. checkAssignSet must run before getAssignSet(), getDispatchStr and
 * getDisplayDialog, because it leaves the selected ids and the pending action in fields that those
 * methods read.
 */
package psdi.app.workorder;

import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import psdi.app.labor.LaborCraftRate;
import psdi.app.labor.LaborCraftRateRemote;
import psdi.app.repairfacility.RepairFacilityRestriction;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.CombineWhereClauses;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * Set of WMAssignment rows. Its selection drives the assign and dispatch methods below, and
 * several results stay in fields for a later call to read.
 */
public class WMAssignmentSet extends psdi.app.workorder.AssignmentSet
    implements WMAssignmentSetRemote
{
	public WMAssignmentSet(MboServerInterface ms)
    throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Every row of this set is a WMAssignment, so the code below can cast selected rows to
     * WMAssignment.
     */
    protected Mbo getMboInstance(MboSet ms)
        throws MXException, RemoteException
    {
		return new WMAssignment(ms);
    }

    /**
     * Returns without throwing, so this set never refuses an add at this point.
     */
    public void canAdd()
        throws MXException
    {
        return;
    }
    boolean	firstTimeThrough = true;
    int			nnToBeAdded = 0;
    int			nnProcessedSoFar = 0;
	/**
	 * Set by assignLabor and assignCrew. It is true when they add a new assignment or give an
	 * existing one default hours; otherwise it takes the assignment set's own showPage.
	 */
	private boolean wmShowPage = false;
	private AssignmentSetRemote assignLaborSet;
	private AssignmentSetRemote assignCrewSet;
    /**
     * Reports the flag left by the most recent assignLabor or assignCrew call, and is false until
     * one of them has run.
     */
    public boolean isShowPage()
        throws MXException, RemoteException
    {
        return wmShowPage;
    }        
    
    /**
	* sets assignLaborSet
	*/
    public void setAssignLaborSet(AssignmentSetRemote aAssignLaborSet)
        throws MXException, RemoteException
    {
		assignLaborSet = aAssignLaborSet;
    }

    /**
	* gets assignLaborSet
	*/
    public AssignmentSetRemote getAssignLaborSet()
        throws MXException, RemoteException
    {
		return assignLaborSet;
    }
    
    /**
     * Validation before any assignment work, in this order: NoLabor when no rate is selected,
     * LaborWithNoCalendar or LaborWithNoShift at the first selected rate whose person calendar or
     * shift is null, then NoAssignment when nothing in this set is selected. Returns the last
     * selected rate, so for a selection of rates A then B, callers that use the result work with B
     * only.
     */
    private LaborCraftRateRemote checkAssignLabor(MboSetRemote laborCraftRateSet)
        throws MXException, RemoteException
    {
        Vector lcrVec = laborCraftRateSet.getSelection();
        if(lcrVec.isEmpty())
        {
            throw new MXApplicationException("workman", "NoLabor");
        }
        LaborCraftRate lcrMbo = null;
        for(int ii=0; ii<lcrVec.size(); ii++)
        {
            lcrMbo = (LaborCraftRate)lcrVec.elementAt(ii);
            if(lcrMbo.isNull("LABOR.PERSONCAL.calnum"))
            {
                throw new MXApplicationException("workman", "LaborWithNoCalendar");
            }
            if(lcrMbo.isNull("LABOR.PERSONCAL.shiftnum"))
            {
                throw new MXApplicationException("workman", "LaborWithNoShift");
            }
        }
        // The set's own selection is checked only after the labor checks, so labor errors are
        // reported before NoAssignment.
        Vector wmassignVec = getSelection();
        if(wmassignVec.isEmpty())
        {
            throw new MXApplicationException("workman", "NoAssignment");		
        }
		return lcrMbo;
    }
    
    /**
	* add assignments for the selected work orders using the selected labor craft rate
	* @param laborCraftRateSet Set of CRAFTRATE labors
	* @return assignment set with the assignments that were added
	*/
	public MboSetRemote assignLabor(MboSetRemote laborCraftRateSet, String selectedday)
        throws MXException, RemoteException
    {
        AssignmentSet assignSet = null;
        MboRemote mbo = null;
        StringBuffer strBuf = new StringBuffer();
		String str = null;
		WMAssignmentRemote ownerWMAssignMbo = null;
		wmShowPage = false;
		
		LaborCraftRateRemote laborCraftRateMbo = checkAssignLabor(laborCraftRateSet);
		// Used only to render each assignmentid as an SQL literal through getFieldValue, not
		// formatted as a where clause itself.
		SqlFormat sqftmp = new SqlFormat(getUserInfo(), " assignmentid = :1");
        
        Vector v = getSelection();
		int size = v.size();
		// The first selected row is kept before any slot is nulled, so its work order can still
		// serve as owner when no add sets one.
		ownerWMAssignMbo = (WMAssignmentRemote)v.elementAt(0);
        
        // Backward pass over the selection. Planned rows have their id appended and their slot
        // nulled, so the forward pass below sees only unplanned rows at their original indexes.
        // Example: selecting planned 101, unplanned, planned 102 gives "102,101" and leaves only
        // slot 1.
        for(int ii=size-1; ii>=0; ii--)		
        {
            mbo = (MboRemote)v.elementAt(ii);
            if(!mbo.isNull("assignmentid"))
            {
				v.setElementAt(null, ii);
                strBuf.append(sqftmp.getFieldValue("assignmentid", mbo));
                strBuf.append(",");
            }
        }
		// strBuf is never null, so the length test alone decides whether there is a trailing comma
		// to drop.
		if(strBuf != null && strBuf.length() != 0)
		{
			str = strBuf.substring(0, strBuf.length()-1);
		}
		
        assignSet = (AssignmentSet)MXServer.getMXServer().getMboSet("ASSIGNMENT", getUserInfo());
		if(getApp() != null)
		{
			assignSet.setApp(getApp());
		}
		// Planned rows are reloaded by their literal id list; with none, the where filters on a
		// null assignmentid instead.
		if(str != null)
		{
			SqlFormat sqf = new SqlFormat(getUserInfo(), "assignmentid in (" + str + ")");
			assignSet.setWhere(sqf.format());
		}
		else
			assignSet.setWhere("assignmentid is null");
		assignSet.reset();
		
		assignSet.moveLast();
		Assignment assignMbo = null;
		// Adds one assignment per remaining unplanned row at that row's selection index. The owner
		// is switched to that row's work order just before each add.
		for(int ii=0; ii<size; ii++)		
        {
            mbo = (MboRemote)v.elementAt(ii);
            if (mbo != null)
            {
				WORemote woMbo = (WORemote) mbo.
					getMboSet("WORKORDER").getMbo(0);
				assignSet.setOwner(woMbo);
                assignMbo = (Assignment) assignSet.addAtIndex(ii);
				wmShowPage = true;
				assignMbo.setValue("wonum", mbo.getString("wonum"), NOACCESSCHECK);
				assignMbo.setValue("craft", laborCraftRateMbo.getString("craft"), NOACCESSCHECK);
				assignMbo.setValue("laborcode", laborCraftRateMbo.getString("laborcode"), 11L);
				assignMbo.setValue("status", getTranslator().
						toExternalDefaultValue("asstat", "ASSIGNED", assignMbo), NOACCESSCHECK);
				assignMbo.setValue("skilllevel", laborCraftRateMbo.getString("skilllevel"), 11L);
				assignMbo.setValue("vendor", laborCraftRateMbo.getString("vendor"), 11L);
                assignMbo.setValue("contractnum", laborCraftRateMbo.getString("contractnum"), 11L);
                // Hours come from the selected row's estdur, with a null or zero estimate falling
                // back to 1. For example, estdur 2.5 gives 2.5 and estdur 0 gives 1.
                if (!mbo.isNull("estdur") && (mbo.getDouble("estdur") != 0))
                    assignMbo.setValue("laborhrs", mbo.getDouble("estdur"), NOACCESSCHECK);
                else
				    assignMbo.setValue("laborhrs", 1, NOACCESSCHECK);
            }
        }
		
	    // When every selected row was already planned, no add has set an owner. The first selected
	    // row's work order is then used, so the scheduling call below has one.
	    MboRemote owner = assignSet.getOwner();
		if (owner == null)
        {
			WORemote woMbo = (WORemote) ownerWMAssignMbo.
				getMboSet("WORKORDER").getMbo(0);
			assignSet.setOwner(woMbo);
		}
		
		// Any exception from the scheduling step is passed on to the caller. The showPage
		// handoff below is then skipped.
		try {
			assignSet.assignLabor(laborCraftRateMbo, selectedday);
		} catch (Exception e) {
		    throw e;
		}
		// If no page was requested here, take over the request from the assignment set
		if ( !wmShowPage)
			wmShowPage = assignSet.showPage;
		// The assignment set's flag is cleared once it has been read here.
		assignSet.showPage = false;
        return assignSet;
    }
    /**
     * Same as the three-argument form with deleteAsgnmentsOnYesNoCx set to false.
     */
    public void assignLaborManyToMany(MboSetRemote laborCraftRateSet, String selectedday)
    throws MXException, RemoteException
    {
      assignLaborManyToMany( laborCraftRateSet, selectedday, false);
  	}
    /**
     * For each selected labor craft rate, adds one assignment per unplanned selected work order,
     * schedules them through the ASSIGNMENT set's assignLabor with that rate, and saves. So 2
     * rates and 3 unplanned orders give two saved rounds of 3 assignments each. Planned rows are
     * never given new assignments, and nothing is returned.
     */
    public void assignLaborManyToMany(MboSetRemote laborCraftRateSet, String selectedday, boolean deleteAsgnmentsOnYesNoCx)
        throws MXException, RemoteException
    {
        // The flag is stored on this set before validation and copied onto the assignment set
        // before each save.
        setDeleteAsgnmentsOnYesNoCx( deleteAsgnmentsOnYesNoCx);
        checkAssignLabor(laborCraftRateSet);
        
        Vector wmassignVec = getSelection();
        WMAssignment wmassign = null;
        Vector woVec = new Vector();
        WO wo = null;
        AssignmentSet assignSet = (AssignmentSet)MXServer.getMXServer().getMboSet("ASSIGNMENT", getUserInfo());
        Assignment assign = null;
        boolean realAssignsDetected = false;

        // Only rows with a null assignmentid contribute their work order; a planned row only
        // raises realAssignsDetected.
        for(int ii=0; ii<wmassignVec.size(); ii++)
        {
            wmassign = (WMAssignment)wmassignVec.elementAt(ii);
            if(wmassign.isNull("assignmentid"))
            {
                wo = (WO)wmassign.getMboSet("WORKORDER").getMbo(0);
                woVec.add(wo);
            }
            else
            {
                 realAssignsDetected = true;
            }
        }
        // An answer of NULL means the user has not replied yet, so the exception asks the question.
        // After the user replies, the method runs again: OK continues with the unassigned work
        // orders only, any other answer returns without adding anything.
        if (realAssignsDetected)
        {
             // The stored reply is looked up under the key schedwmassignedselected with the first
             // row's user info.
             UserInfo userInfo = getMbo( 0).getUserInfo();
             int userInput = MXApplicationYesNoCancelException.getUserInput( "schedwmassignedselected",
                                                                          MXServer.getMXServer(), userInfo);
             // no answer yet: ask the user
             if (userInput == MXApplicationYesNoCancelException.NULL)
             {
                 throw new MXApplicationYesNoCancelException( "schedwmassignedselected", "workorder",
                                                              "AssignedWorkSelected");
             }
             if (userInput != MXApplicationYesNoCancelException.OK)
             {
                 return;
             }
        }
         
        // This rate loop runs only after the prompt has passed, so a pending question never leaves
        // a partly saved round.
        Vector lcrVec = laborCraftRateSet.getSelection();
        LaborCraftRate lcrMbo = null;
        for(int ii=0, lcrVecSize=lcrVec.size(); ii<lcrVecSize; ii++)
        {
            lcrMbo = (LaborCraftRate)lcrVec.elementAt(ii);

            // Each round reloads the shared set with this where before adding, rather than
            // continuing from the previous round's rows.
            SqlFormat sqf1 = new SqlFormat( lcrMbo.getUserInfo(), "assignmentid is null");
            assignSet.setWhere( sqf1.format());
            assignSet.reset();
            
            for(int jj=0, woVecSize2 = woVec.size(); jj<woVecSize2; jj++)
            {
                wo = (WO)woVec.elementAt(jj);
                assignSet.setOwner(wo);
                assign = (Assignment)assignSet.addAtIndex(jj);
                assign.setValue("craft", lcrMbo.getString("craft"), NOACCESSCHECK);
                assign.setValue("skilllevel", lcrMbo.getString("skilllevel"), NOACCESSCHECK);
                assign.setValue("vendor", lcrMbo.getString("vendor"), NOACCESSCHECK);
                assign.setValue("contractnum", lcrMbo.getString("contractnum"), NOACCESSCHECK);
                // Here laborhrs is set only for a positive estdur; otherwise the value given by
                // the new assignment is left unchanged.
                if(wo.getDouble("estdur") > 0)
                {
                    assign.setValue("laborhrs", wo.getDouble("estdur"), NOACCESSCHECK);
                }
            }
            assignSet.assignLabor(lcrMbo, selectedday);
            // Overwritten after every round, so after the loop it holds the value from the last
            // rate's round.
            addedAsgns = assignSet.addedAsgns;
            assignSet.setDeleteAsgnmentsOnYesNoCx( deleteAsgnmentsOnYesNoCx);
            assignSet.save();
        }
    }      
    
    /**
     * These three fields are reset and then filled by checkAssignSet, and read back through
     * getDisplayDialog, getAssignSet() and getDispatchStr.
     */
    private boolean DisplayDialog = false;
    private String selectedStr = null;
    private String dispatchStr = null;
    
    /**
     * Clears the dispatch fields first, so a failed check leaves them null or false. With exactly
     * one selected row, the row must be planned, and its internal status must be ASSIGNED for
     * STARTED, or STARTED for INTERRUPT and FINISH. DisplayDialog is then set, including for any
     * other action string. With several rows these checks are skipped and DisplayDialog stays
     * false.
     */
    public void checkAssignSet(String actionStr)
        throws MXException, RemoteException
    {
        selectedStr     = null;
        DisplayDialog 	= false;
        dispatchStr 	= null;
		
        Vector v = getSelection();
		if (v.isEmpty())
        {
            throw new MXApplicationException("workman", "NoAssignment");		
        }
		
        StringBuffer strBuf = new StringBuffer();
        MboRemote mbo = null;
		int numAssigns = v.size();
        if( numAssigns == 1)
        {
            mbo = (MboRemote)v.elementAt( 0);
            if (mbo.isNull("assignmentid"))
            {
                throw new MXApplicationException("workman", "UnplannedWorkorder");
            }
			if (actionStr.equals("STARTED"))
			{                   
				if(!getTranslator().toInternalString("ASSTAT", mbo.getString("assignstatus"), mbo).equals("ASSIGNED"))
				{
					throw new MXApplicationException("workman", "StartAssignment");
				}
			}
			else if (actionStr.equals("INTERRUPT"))
			{
				if(!getTranslator().toInternalString("ASSTAT", mbo.getString("assignstatus"), mbo).equals("STARTED"))
				{
					throw new MXApplicationException("workman", "InterruptAssignment");
				}
			}
			else if (actionStr.equals("FINISH"))
			{
				if(!getTranslator().toInternalString("ASSTAT", mbo.getString("assignstatus"), mbo).equals("STARTED"))
				{
					throw new MXApplicationException("workman", "FinishAssignment");
				}
			}
			DisplayDialog = true;
        }  
      
        SqlFormat sqftmp = new SqlFormat(getUserInfo(), " assignmentid = :1");
        // Example: selecting planned ids 5 then 9 gives selectedStr "9,5". Unplanned rows add
        // nothing, and with no planned rows selectedStr stays null.
        for(int i=numAssigns; i>0; --i)
        {
            mbo = (MboRemote)v.elementAt(i-1);
            if(!mbo.isNull("assignmentid"))
            {
                strBuf.append(sqftmp.getFieldValue("assignmentid", mbo));
                strBuf.append(",");
            }
        }
		if(strBuf != null && strBuf.length() != 0)
		{
			selectedStr = strBuf.substring(0, strBuf.length()-1);
		}
        dispatchStr = actionStr;
    }

	/**
	 * Uses the ids left by the most recent checkAssignSet call.
	 */
	public MboSetRemote getAssignSet()
    throws MXException, RemoteException
	{
		return getAssignSet(selectedStr);
	}
    /**
     * Binds each comma-separated id to its own numbered placeholder. For example, "9,5" becomes
     * "assignmentid in (:1,:2)" with 9 bound to :1 and 5 to :2, each trimmed and typed as
     * ASSIGNMENT.ASSIGNMENTID. A null input gives "assignmentid in (null)".
     */
    public MboSetRemote getAssignSet(String selectedAssignStr)
        throws MXException, RemoteException
    {
        AssignmentSet assignSet = (AssignmentSet)MXServer.getMXServer().getMboSet("ASSIGNMENT", getUserInfo());
		SqlFormat sqf;
		if (selectedAssignStr == null)
		{
			sqf = new SqlFormat(getUserInfo(), "assignmentid in (null)");
		}
		else
		{
			String[] ids = selectedAssignStr.split(",");
			StringBuffer where = new StringBuffer("assignmentid in (");
			for (int i = 0; i < ids.length; i++)
			{
				if (i > 0)
					where.append(",");
				where.append(":").append(i + 1);
			}
			where.append(")");
			sqf = new SqlFormat(getUserInfo(), where.toString());
			for (int i = 0; i < ids.length; i++)
			{
				sqf.setObject(i + 1, "ASSIGNMENT", "ASSIGNMENTID", ids[i].trim());
			}
		}
		assignSet.setWhere(sqf.format());
		assignSet.reset();
		// The first selected row of this set becomes the owner; with an empty selection no owner
		// is set.
		Vector v = getSelection();
		if(!v.isEmpty())
		{
			MboRemote mbo = (MboRemote)v.elementAt(0);
			assignSet.setOwner(mbo);
		}
        return assignSet;
    }
	public String getDispatchStr()
        throws MXException, RemoteException
	{
		return dispatchStr;
	}
    public boolean getDisplayDialog()
        throws MXException, RemoteException
    {
        return DisplayDialog;
    }
	
	/**
	 * An empty string means no user where has been saved yet; originalWMQbe is only read and
	 * written through its getter and setter.
	 */
	private Hashtable originalWMQbe = null;
	private String originalWMUserWhere = "";
    
    /**
     * Saves the current user where only when none is saved yet and the current one is non-empty,
     * so repeated filtering keeps the first one. With no usable match rows the current filter is
     * left untouched.
     */
    public void filterByLabor(MboSetRemote matchSet)
        throws MXException, RemoteException
    {
        if (originalWMUserWhere.equals("") && !getUserWhere().equals(""))
			originalWMUserWhere = getUserWhere();
			
		SqlFormat sqf = getSqlForFiltering(matchSet);

        //make sure we found some values
        if (sqf != null)
        {
			setUserWhere(sqf.format());
			reset();
        }
        return;
    }

    /**
     * Each match row owns six numbered slots: j+1 craft, j+2 skilllevel, j+3 vendor, j+4
     * contractnum, j+5 orgid, j+6 crewworkgroup. Each non-deleted row adds a " 1=1 and ..." group
     * joined by " or ", and since and binds tighter than or, a row passes if it meets any one
     * group. A match row with no values set adds a bare 1=1 group, which matches every row.
     */
    private SqlFormat getSqlForFiltering(MboSetRemote matchSet)
        throws MXException, RemoteException
    {
        String sql = null;
        SqlFormat sqf;
        int i = 0, j = 0;

        // Runs until getMbo(i) returns null. j advances by six for deleted rows too, so slot
        // numbers stay tied to each row's index; for example, the second row uses :7 to :12.
        for (MboRemote mbo = matchSet.getMbo(0); mbo != null; mbo = matchSet.getMbo(i))
        {
            if (!mbo.toBeDeleted())
            {
                if (sql == null)
                {
                    sql = " 1=1 ";
                }
                else
                {
                    sql += " or 1=1 ";
                }

                if (!mbo.isNull("craft"))
                {
                    sql += " and craft=:" + (j+1);
                }

                if (!mbo.isNull("skilllevel"))
                {
                    // Requires a craftskill row for the assignment's craft, org and skill level
                    // (null equal to null). Its rank must be at least that of the match's craft
                    // :j+1 in org :j+5 at skill level :j+2.
                    sql += " and exists (select orgid from craftskill where craft = wmassignment.craft " +
						   "and orgid =wmassignment.orgid and (skilllevel=wmassignment.skilllevel " +
						   "or (skilllevel is null and wmassignment.skilllevel is null))";
					sql += " and rank >= (select rank from craftskill where craft = :"+(j+1) + " and orgid = :" +(j+5);
					sql += " and (skilllevel =:" + (j+2) +
					" or (:" + (j+2) + " is null and skilllevel is null))))";
                }

               if (!mbo.isNull("vendor"))
               {
                   sql += " and vendor= :" + (j + 3);
               }
				if (!mbo.isNull("contractnum"))
				{
					sql += " and contractnum=:" + (j + 4);
				}
				
				if (!mbo.isNull("orgid"))
				{
					sql += " and orgid=:" + (j + 5);
				}
            	
				if (!mbo.isNull("CREWWORKGROUP"))
				{
					sql += " and crewworkgroup=:" + (j + 6);
				}
			}
            j+=6;
            i++;
        }
        //make sure we found some values
        if (sql == null)
        {
            return null;
        }

        sqf = new SqlFormat(sql);
        // Walks the same slots, with x/6 recovering the match row, so x=6 reads row 1 and binds :7
        // to :12 from its six values.
        for (int x=0; x < j; x+=6)
        {
            MboRemote match = matchSet.getMbo(x/6);

            if (!match.toBeDeleted())
            {
                sqf.setObject(x+1, "CRAFTRATE", "CRAFT", match.getString("craft"));
                sqf.setObject(x+2, "CRAFTRATE", "SKILLLEVEL", match.getString("skilllevel"));
                sqf.setObject(x+3, "CRAFTRATE", "VENDOR", match.getString("vendor"));
                sqf.setObject(x+4, "CRAFTRATE", "CONTRACTNUM", match.getString("contractnum"));
	            sqf.setObject(x+5, "CRAFTRATE", "ORGID", match.getString("orgid"));
	            sqf.setObject(x+6, "LABOR", "CREWWORKGROUP", match.getString("CREWWORKGROUP"));
            }
        }
        return sqf;
    }
	public Hashtable getOriginalWMQbe()
	throws MXException, RemoteException
	{
		return originalWMQbe;
	}
	public String getOriginalWMUserWhere()
	throws MXException, RemoteException
	{
		return originalWMUserWhere;
	}
	public void setOriginalWMUserWhere(String inWhere)
	throws MXException, RemoteException
	{
		originalWMUserWhere = inWhere;
	}
	public void setOriginalWMQbe(Hashtable inQbe)
	throws MXException, RemoteException
	{
		originalWMQbe = inQbe;
	}
	
	/**
	 * Starts from the parent's where and adds the repair-facility restriction for the current user
	 * only when the lowercased entity name is wmassignment.
	 */
	public String appendToWhere()
		throws MXException, RemoteException
	{
		CombineWhereClauses combination = new CombineWhereClauses(super.appendToWhere());		
		String entityName = getMboSetInfo().getEntityName().toLowerCase(); 
		
		if("wmassignment".equals(entityName))
		{		        
		    combination.addWhere(RepairFacilityRestriction.getRepairFacilityRestrictionWhere(entityName, getUserInfo()));
		}				
		
		return combination.getWhereClause();
	}
	
	public void filterByCrew(MboSetRemote matchSet)
    throws MXException, RemoteException
    {
        // Shares the saved user where with filterByLabor through the accessors, so whichever
        // filter runs first keeps the original.
        if (getOriginalWMUserWhere().equals("") && !getUserWhere().equals(""))
			setOriginalWMUserWhere(getUserWhere());
			
		SqlFormat sqf = getSqlForCrewFiltering(matchSet);

        //make sure we found some values
        if (sqf != null)
        {
			setUserWhere(sqf.format());
			reset();
        }
        return;
    }
	
	/**
	 * Same scheme as the labor filter with four slots per row: j+1 amcrewtype, j+2 vendor, j+3
	 * crewworkgroup, j+4 orgid. For example, the second match row uses :5 to :8.
	 */
	private SqlFormat getSqlForCrewFiltering(MboSetRemote matchSet)
	throws MXException, RemoteException
	{		
		String sql = null;
		SqlFormat sqf;
		final int fields = 4;
		int i = 0, j = 0;
		
		for (MboRemote mbo = matchSet.getMbo(0); mbo != null; mbo = matchSet.getMbo(i))
		{
			if (!mbo.toBeDeleted())
			{
				if (sql == null)
				{
					sql = " 1=1 ";
				}
				else
				{
					sql += " or 1=1 ";
				}
				
				if (!mbo.isNull("AMCREWTYPE"))
				{
					sql += " and amcrewtype=:" + (j + 1);
				}
				if (!mbo.isNull("VENDOR"))
				{
					sql += " and vendor= :" + (j + 2);
				}
				if (!mbo.isNull("CREWWORKGROUP"))
				{
					sql += " and crewworkgroup=:" + (j + 3);
				}
				if(!mbo.isNull("ORGID"))
				{
					sql += " and orgid=:" + (j + 4);
				}				
			}
			j += fields;
			i++;
		}
		//make sure we found some values
		if (sql == null)
		{
			return null;
		}
		
		sqf = new SqlFormat(sql);
		for (int x=0; x < j; x+=fields)
		{
			MboRemote match = matchSet.getMbo(x/fields);
			
			if (!match.toBeDeleted())
			{
				sqf.setObject(x+1, "AMCREWT", "AMCREWTYPE", match.getString("AMCREWTYPE"));
				sqf.setObject(x+2, "COMPANIES", "COMPANY", match.getString("vendor"));
				sqf.setObject(x+3, "LABOR", "CREWWORKGROUP", match.getString("CREWWORKGROUP"));
				sqf.setObject(x+4, "ORGANIZATION", "ORGID", match.getString("orgid"));
			}
		}		
		return sqf;
	}

	/**
	 * @return the assignCrewSet
	 */
	public AssignmentSetRemote getAssignedCrewSet() {
		return assignCrewSet;
	}

	/**
	 * @param assignCrewSet the assignCrewSet to set
	 */
	public void setAssignCrewSet(AssignmentSetRemote assignCrewSet) {
		this.assignCrewSet = assignCrewSet;
	}
	
	/**
	 * Follows assignLabor's two-pass flow for one crew. Planned rows with null or zero LABORHRS
	 * have their first ASSIGNMENT set to 1 hour and saved at once, which also raises the show-page
	 * flag. New assignments take AMCREW, AMCREWTYPE and CREWWORKGROUP from the crew, and
	 * scheduling goes through the set's assignCrew.
	 */
	public MboSetRemote assignCrew(MboSetRemote crewSet, String selectedday) throws MXException, RemoteException
	{
        AssignmentSetRemote assignSet = null;
        MboRemote mbo = null;
        StringBuffer strBuf = new StringBuffer();
		String str = null;
		WMAssignmentRemote ownerWMAssignMbo = null;
		wmShowPage = false;
		
		AMCrewRemote crewMbo = checkAssignCrew(crewSet);
		SqlFormat sqftmp = new SqlFormat(getUserInfo(), " assignmentid=:1");
        
        Vector<MboRemote> v = getSelection();
		int size = v.size();
		ownerWMAssignMbo = (WMAssignmentRemote)v.elementAt(0);
        
        for(int ii=size-1; ii>=0; ii--)		
        {
            mbo = v.elementAt(ii);
            if(!mbo.isNull("ASSIGNMENTID"))
            {		
                if (mbo.isNull("LABORHRS") || mbo.getDouble("LABORHRS") == 0)
                {
                    // This save acts on the row's related ASSIGNMENT set right away, before the
                    // new assignment set is even fetched.
                    MboRemote assignment = mbo.getMboSet("ASSIGNMENT").moveFirst();
                    assignment.setValue("LABORHRS", 1, NOACCESSCHECK);
                    assignment.getThisMboSet().save();
                    wmShowPage = true;
                }
				v.setElementAt(null, ii);
                strBuf.append(sqftmp.getFieldValue("assignmentid", mbo));
                strBuf.append(",");
            }
        }
		if(strBuf != null && strBuf.length() != 0)
		{
			str = strBuf.substring(0, strBuf.length()-1);
		}
		
        assignSet = (AssignmentSetRemote)MXServer.getMXServer().getMboSet("ASSIGNMENT", getUserInfo());
		if(getApp() != null)
		{
			assignSet.setApp(getApp());
		}
		if(str != null)
		{
			SqlFormat sqf = new SqlFormat(getUserInfo(), "assignmentid in (" + str + ")");
			assignSet.setWhere(sqf.format());
		}
		else
			assignSet.setWhere("assignmentid is null");
		assignSet.reset();
		
		assignSet.moveLast();
		Assignment assignMbo = null;
		for(int ii=0; ii<size; ii++)		
        {
            mbo = v.elementAt(ii);
            if (mbo != null)
            {
				WORemote woMbo = (WORemote) mbo.
					getMboSet("WORKORDER").getMbo(0);
				assignSet.setOwner(woMbo);
                assignMbo = (Assignment) assignSet.addAtIndex(ii);
				wmShowPage = true;
				assignMbo.setValue("WONUM", mbo.getString("WONUM"), NOACCESSCHECK);
				assignMbo.setValue("AMCREW", crewMbo.getString("AMCREW"),NOACCESSCHECK);
				assignMbo.setValue("AMCREWTYPE", crewMbo.getString("AMCREWTYPE"), NOACCESSCHECK);
				assignMbo.setValue("CREWWORKGROUP", crewMbo.getString("CREWWORKGROUP"), NOACCESSCHECK);
                // Same estimate rule as in assignLabor: a null or zero ESTDUR gives 1 hour.
                if (!mbo.isNull("ESTDUR") && (mbo.getDouble("ESTDUR") != 0))
                    assignMbo.setValue("LABORHRS", mbo.getDouble("ESTDUR"), NOACCESSCHECK);
                else
				    assignMbo.setValue("LABORHRS", 1, NOACCESSCHECK);
            }
        }
		
	    MboRemote owner = assignSet.getOwner();
		if (owner == null)
        {
			WORemote woMbo = (WORemote) ownerWMAssignMbo.
				getMboSet("WORKORDER").getMbo(0);
			assignSet.setOwner(woMbo);
		}
		
		try {
			assignSet.assignCrew(crewMbo, selectedday);
		} catch (Exception e) {
		    throw e;
		}
		// If no page was requested here, take over the request from the assignment set
		if ( !wmShowPage)
			wmShowPage = ((AssignmentSet) assignSet).showPage;
		((AssignmentSet) assignSet).showPage = false;
        return assignSet;
	}
	
	/**
	 * Throws nocrew for an empty selection. For each selected crew it throws crewinactive, naming
	 * the crew, when the status translated through CREWSTATUS is INACTIVE ignoring case, then
	 * crewwithnocalendar or crewwith_noshift for a null calnum or shiftnum. Then it requires a
	 * selection in this set, and returns the last selected crew.
	 */
	private AMCrewRemote checkAssignCrew(MboSetRemote crewSet)
	throws MXException, RemoteException
	{
		Vector<?> v = crewSet.getSelection();
		if(v.isEmpty())
		{
			throw new MXApplicationException("workman", "nocrew");
		}
		AMCrewRemote crewMbo = null;
		int size = v.size();
		for(int i=0; i<size; i++)
		{
			crewMbo = (AMCrewRemote)v.elementAt(i);			
			Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();
			if (translator.toInternalString("CREWSTATUS", crewMbo.getString("STATUS")).equalsIgnoreCase("INACTIVE"))
			{
				String[] params = {crewMbo.getString("AMCREW")};
				// With bidi enabled, the crew code shown in the message is rebuilt through
				// BidiUtils for the user's language.
				if (BidiUtils.isBidiEnabled())
				{
					params[0] = BidiUtils.buildAndPush(crewMbo.getName(), "AMCREW", 
							params[0], crewMbo.getUserInfo().getLangCode());
				}			
				throw new MXApplicationException("workman", "crewinactive", params);
			}
			if(crewMbo.isNull("calnum"))
			{
				throw new MXApplicationException("workman", "crewwithnocalendar");
			}
			if(crewMbo.isNull("shiftnum"))
			{
				throw new MXApplicationException("workman", "crewwith_noshift");
			}		
		}
		v = getSelection();
		if(v.isEmpty())
		{
			throw new MXApplicationException("workman", "NoAssignment");		
		}
		return crewMbo;		
	}
	
	/**
	 * Crew counterpart of assignLaborManyToMany, without the delete flag or the addedAsgns copy.
	 * Each selected crew gets one round of assignments for the unplanned work orders, scheduled
	 * through assignCrew and saved. The stored reply is looked up with this set's user info.
	 */
	public void assignCrewManyToMany(MboSetRemote crewSet, String selectedday)
	throws MXException, RemoteException
	{
		checkAssignCrew(crewSet);
        
        Vector wmassignVec = getSelection();
        WMAssignment wmassign = null;
        Vector woVec = new Vector();
        WO wo = null;
        AssignmentSet assignSet = (AssignmentSet)MXServer.getMXServer().getMboSet("ASSIGNMENT", getUserInfo());
        Assignment assign = null;
        boolean realAssignsDetected = false;

        for(int ii=0; ii<wmassignVec.size(); ii++)
        {
            wmassign = (WMAssignment)wmassignVec.elementAt(ii);
            if(wmassign.isNull("ASSIGNMENTID"))
            {
                wo = (WO)wmassign.getMboSet("WORKORDER").getMbo(0);
                woVec.add(wo);
            }
            else
            {
                 realAssignsDetected = true;
            }
        }
        // An answer of NULL asks the question. Only OK goes on with the unassigned work
        // orders. Any other answer returns without adding anything.
        if (realAssignsDetected)
        {
             UserInfo userInfo = getUserInfo();
             int userInput = MXApplicationYesNoCancelException.getUserInput( "schedwmassignedselected",
                                                                          MXServer.getMXServer(), userInfo);
             switch (userInput)
             {
                 case MXApplicationYesNoCancelException.NULL:
                     throw new MXApplicationYesNoCancelException( "schedwmassignedselected", "workorder",
                                                                  "AssignedWorkSelected");
                 case MXApplicationYesNoCancelException.OK:
                     // continue with the assignments
                     break;

                 default:
                     return;
             }
        }
         
        Vector crewVec = crewSet.getSelection();
        AMCrewRemote crewMbo = null;
        for(int ii=0, lcrVecSize=crewVec.size(); ii<lcrVecSize; ii++)
        {
            crewMbo = (AMCrewRemote)crewVec.elementAt(ii);

            SqlFormat sqf1 = new SqlFormat( crewMbo.getUserInfo(), "assignmentid is null");
            assignSet.setWhere( sqf1.format());
            assignSet.reset();
            
            for(int jj=0, woVecSize2 = woVec.size(); jj<woVecSize2; jj++)
            {
                wo = (WO)woVec.elementAt(jj);
                assignSet.setOwner(wo);
                assign = (Assignment)assignSet.addAtIndex(jj);
				assign.setValue("AMCREWTYPE", crewMbo.getString("AMCREWTYPE"), NOACCESSCHECK);
				assign.setValue("CREWWORKGROUP", crewMbo.getString("CREWWORKGROUP"), NOACCESSCHECK);
                assign.setValue("VENDOR", crewMbo.getString("VENDOR"), NOACCESSCHECK);
                assign.setValue("CONTRACTNUM", crewMbo.getString("CONTRACTNUM"), NOACCESSCHECK);
                // LABORHRS is set only for a positive ESTDUR; otherwise the value given by the new
                // assignment is left unchanged.
                if(wo.getDouble("ESTDUR") > 0)
                {
                    assign.setValue("LABORHRS", wo.getDouble("ESTDUR"), NOACCESSCHECK);
                }
            }
            assignSet.assignCrew(crewMbo, selectedday);            
            assignSet.save();
        }
	}	
}
