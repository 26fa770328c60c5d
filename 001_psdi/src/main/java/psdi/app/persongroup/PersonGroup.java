/*
 * Implements a person group record. It blocks deletion while other records still use the group,
 * validates its member rows before save, copies itself with its members and their alternates, and
 * picks people from its members. appValidate runs three checks in turn. Each check reads the
 * PERSONGROUP_PRIMARYMEMBERS set and, when that set has a query filter, also the saved rows the
 * filter hides. The person lookups filter PERSONGROUPTEAM rows by site, org or group level and
 * walk them in resppartygroupseq order. When no one qualifies, getCurrentFirstAvailablePerson
 * falls back to default members.
 */
package psdi.app.persongroup;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import psdi.app.person.PersonRemote;
import psdi.app.person.PersonSetRemote;
import psdi.app.site.SiteCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class PersonGroup extends Mbo implements PersonGroupRemote
{
	public PersonGroup( MboSet ms ) throws MXException, java.rmi.RemoteException
	{
		super( ms );
	}

	/**
	 * Vetoes deletion while any of ten kinds of record still refer to this group. Each check reads
	 * the where clause of a named relationship from maxrelationship. Only when that row exists
	 * does it run an exists query against the child table using the clause; a missing relationship
	 * row skips that check. The first hit throws MXAccessException with the key for that child, so
	 * the order of the checks decides which message the user sees.
	 */
	public void canDelete() throws MXException, RemoteException
	{
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		ResultSet rs3 = null;
		ResultSet rs4 = null;
		ResultSet rs5 = null;
		ResultSet rs6 = null;
		ResultSet rs7 = null;
		ResultSet rs8 = null;
		ResultSet rs9 = null;
		ResultSet rs10 = null; 
		try
		{
			// The connection is borrowed under the user's connection key and must be handed back
			// with freeDBConnection. The finally block does that on every exit, including the
			// access exceptions thrown below.
			Connection conn = this.getMboServer().getDBConnection(this.getUserInfo().getConnectionKey()); 
			rs1 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
										"and child='WORKORDER' and name='PERSONGROUPS_WORKORDER'");
			if (rs1.next())
			{
				// The stored clause is wrapped in an exists query and passed through SqlFormat
				// with this group as context before it runs. The outer select returns a row only
				// when some child row matches the clause.
				SqlFormat sqf1 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						"(select * from workorder where " + rs1.getString("whereclause") + ")");
				// The lookup statement is closed before rs1 is reassigned, because after the
				// reassignment only the second statement is still reachable for the finally block
				// to close.
				rs1.getStatement().close();
				rs1 = conn.createStatement().executeQuery(sqf1.format());
				if (rs1.next())
					throw new MXAccessException("persongroup", "deletepersongroupofworkorder");
			}
			rs2 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
										"and child='PM' and name='PERSONGROUPUSEDBYPM'");
			if (rs2.next())
			{
				SqlFormat sqf2 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						"(select * from pm where " + rs2.getString("whereclause") + ")");
				rs2.getStatement().close();
				rs2 = conn.createStatement().executeQuery(sqf2.format());
				if (rs2.next())
					throw new MXAccessException("persongroup", "deletepersongroupofpm");
			}
			rs3 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
										"and child='JOBPLAN' and name='PERSONGROUPUSEDBYJOBPLAN'");
			if (rs3.next())
			{
				SqlFormat sqf3 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						"(select * from jobplan where " + rs3.getString("whereclause") + ")");
				rs3.getStatement().close();
				rs3 = conn.createStatement().executeQuery(sqf3.format());
				if (rs3.next())
					throw new MXAccessException("persongroup", "deletepersongroupofjobplan");
			}
			rs4 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
										"and child='TICKET' and name='PERSONGROUPUSEDBYTICKET'");
			if (rs4.next())
			{
				SqlFormat sqf4 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						"(select * from ticket where " + rs4.getString("whereclause") + ")");
				rs4.getStatement().close();
				rs4 = conn.createStatement().executeQuery(sqf4.format());
				if (rs4.next())
					throw new MXAccessException("persongroup", "deletepersongroupofticket");
			}
			rs5 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
										"and child='TKTEMPLATE' and name='PERSONGROUPUSEDBYTKTEMPLATE'");
			if (rs5.next())
			{
				SqlFormat sqf5 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						"(select * from tktemplate where " + rs5.getString("whereclause") + ")");
				rs5.getStatement().close();
				rs5 = conn.createStatement().executeQuery(sqf5.format());
				if (rs5.next())
					throw new MXAccessException("persongroup", "deletepersongroupoftktemplate");
			}
			rs6 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
										"and child='TKTEMPLTACTIVITY' and name='PERSONGROUPUSEDBYTKTEMPLATEACTIVITY'");
			if (rs6.next())
			{
				SqlFormat sqf6 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						"(select * from tktempltactivity where " + rs6.getString("whereclause") + ")");
				rs6.getStatement().close();
				rs6 = conn.createStatement().executeQuery(sqf6.format());
				if (rs6.next())
					throw new MXAccessException("persongroup", "deletepersongroupoftktemplateactivity");
			}
			rs7 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
										"and child='COMMODITIES' and name='PERSONGROUPUSEDBYCOMMODITIES'");
			if (rs7.next())
			{
				SqlFormat sqf7 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						"(select * from commodities where " + rs7.getString("whereclause") + ")");
				rs7.getStatement().close();
				rs7 = conn.createStatement().executeQuery(sqf7.format());
				if (rs7.next())
					throw new MXAccessException("persongroup", "deletepersongroupofcommodityowner");
			}
			rs8 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
										"and child='SITE' and name='PERSONGROUPUSEDBYSITE'");
			if (rs8.next())
			{
				SqlFormat sqf8 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						"(select * from site where " + rs8.getString("whereclause") + ")");
				rs8.getStatement().close();
				rs8 = conn.createStatement().executeQuery(sqf8.format());
				if (rs8.next())
					throw new MXAccessException("persongroup", "deletepersongroupofsiteowner");
			}
			rs9 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
										"and child='COMMTMPLTSENDTO' and name='PERSONGROUPUSEDBYCOMMTEMPLATE'");
			if (rs9.next())
			{
				SqlFormat sqf9 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						"(select * from commtmpltsendto where " + rs9.getString("whereclause") + ")");
				rs9.getStatement().close();
				rs9 = conn.createStatement().executeQuery(sqf9.format());
				if (rs9.next())
					throw new MXAccessException("persongroup", "deletepersongroupofcommunicationstemplat");
			}
			// This last check reads JOBPLAN again, through a different relationship name than the
			// third check, and reports a hit with its own message key.
			rs10 = conn.createStatement().executeQuery("select whereclause from maxrelationship where parent='PERSONGROUP' " +
				                                             "and child='JOBPLAN' and name='PERSONGROUPUSEDBYJOBTASK'");			
			if (rs10.next()){
				SqlFormat sqf10 = new SqlFormat(this, "select 1 from dummy_table where exists "+
						                     "(select * from jobplan where " + rs10.getString("whereclause") + ")");
				rs10.getStatement().close();
				rs10 = conn.createStatement().executeQuery(sqf10.format());
				if (rs10.next()){
					throw new MXAccessException("persongroup", "deletepersongroupofjobplantask");
				}
			}
		}
		catch (SQLException e)
		{
			// An SQLException in any lookup is printed, the statements are closed and the
			// connection is freed, and the method then returns without throwing, so these checks
			// raise no veto in that case.
			e.printStackTrace();
			try
			{
				if (rs1!=null)
					rs1.getStatement().close();
				if (rs2!=null)
					rs2.getStatement().close();
				if (rs3!=null)
					rs3.getStatement().close();
				if (rs4!=null)
					rs4.getStatement().close();
				if (rs5!=null)
					rs5.getStatement().close();
				if (rs6!=null)
					rs6.getStatement().close();
				if (rs7!=null)
					rs7.getStatement().close();
				if (rs8!=null)
					rs8.getStatement().close();
				if (rs9!=null)
					rs9.getStatement().close();
				if (rs10!=null)
					rs10.getStatement().close();
			}
			catch (Exception e1)
			{
			}
			this.getMboServer().freeDBConnection(this.getUserInfo().getConnectionKey()); 
			return;
		}
		finally
		{
			// Each result set is closed through its statement, and errors while closing are
			// swallowed so that the connection is still freed.
			try
			{
				if (rs1!=null)
					rs1.getStatement().close();
				if (rs2!=null)
					rs2.getStatement().close();
				if (rs3!=null)
					rs3.getStatement().close();
				if (rs4!=null)
					rs4.getStatement().close();
				if (rs5!=null)
					rs5.getStatement().close();
				if (rs6!=null)
					rs6.getStatement().close();
				if (rs7!=null)
					rs7.getStatement().close();
				if (rs8!=null)
					rs8.getStatement().close();
				if (rs9!=null)
					rs9.getStatement().close();
				if (rs10!=null)
					rs10.getStatement().close();
			}
			catch (Exception e)
			{
			}
			this.getMboServer().freeDBConnection(this.getUserInfo().getConnectionKey()); 
		}
	}

	/**
	 * The group is deleted first, and then every row in its primary member set is marked for
	 * deletion as well.
	 */
	public void delete(long accessModifier)throws MXException, RemoteException
	{
		
		super.delete(accessModifier);
		
		getMboSet("PERSONGROUP_PRIMARYMEMBERS").deleteAll();
	}

	/**
	 * The three member checks run in a fixed order and the first one that throws stops the rest. A
	 * group with two defaults therefore reports that before any level or duplicate problem.
	 */
	public void appValidate()  throws MXException, RemoteException
	{
		// do we have more than one default member, or zero
		validGroupDefault();
		
		// do not allow the same member at group level and at org or site level
		validateLevels();
		
		// cannot have two identical records in the same set
		duplicateCheck();
	}  
	
	
	/**
	 * Key for comparing members across levels: two entries are equal when both respparty and
	 * resppartygroup match. Only equals is defined, and that is what Vector.contains uses in
	 * validateLevels.
	 */
	private class MatchResult
	{
		String RespParty;
		String RespPartyGroup;
		
		public MatchResult(String inRespParty, String inRespPartyGroup)
		{
			RespParty= inRespParty;
			RespPartyGroup= inRespPartyGroup;
		}
		
		public String getRespParty()
		{
			return RespParty;
		}
		public void setRespParty(String inRespParty)
		{
			RespParty= inRespParty;
		}
		
		public String getRespPartyGroup()
		{
			return RespPartyGroup;
		}
		public void setRespPartyGroup(String inRespPartyGroup)
		{
			RespPartyGroup= inRespPartyGroup;
		}	
		
		/**
		 * Anything that is not a MatchResult is unequal; resppartygroup is compared only once
		 * respparty matches.
		 */
		public boolean equals(Object obj)
		{
			if(obj instanceof MatchResult)
			{
				if(getRespParty().equals(((MatchResult)obj).getRespParty()))
				{
					if(getRespPartyGroup().equals(((MatchResult)obj).getRespPartyGroup()))
					{
						return true;
					}
				}
			}
			return false;
		}
		
		
	}
	
	/**
	 * Rejects a member that appears both at group level and at org or site level. Each live member
	 * row goes into one of three lists: site when useforsite is set, else org when usefororg is
	 * set, else group, so a row with both set counts as site. A group entry equal to an org entry
	 * throws incompatibleusefororg, and one equal to a site entry throws incompatibleuseforsite.
	 */
	public void validateLevels() throws MXException, RemoteException
	{
		MboRemote thePersonGroupTeam= null;
			
		// Without a group key there are no members to relate, so nothing is checked.
		if (isNull("PersonGroup"))
	 	 {
		  return;
	 	 }
		
		// Get object set of PersonGroupTeams
		MboSetRemote theKids = getMboSet("PERSONGROUP_PRIMARYMEMBERS");   
		
		int index = 0;      
		thePersonGroupTeam = theKids.getMbo(index);
		Vector GroupLevel= new Vector();
		Vector OrgLevel= new Vector();
		Vector SiteLevel= new Vector();
		int nIndex;
		
		while (thePersonGroupTeam != null)
		{
			// Rows marked for deletion are left out, so removing one of two conflicting rows in
			// the same save clears the error.
			if ((!thePersonGroupTeam.toBeDeleted()) )
			{
				MatchResult entry= new MatchResult(thePersonGroupTeam.getString("respparty"), thePersonGroupTeam.getString("resppartygroup"));
				
				if(!thePersonGroupTeam.isNull("useforsite"))
				{
					SiteLevel.addElement(entry);
				}
				else
				{
					if(!thePersonGroupTeam.isNull("usefororg"))
					{
						OrgLevel.addElement(entry);
					}
					else
					{
						GroupLevel.addElement(entry);
					}
				}
			}  
			index++;
			thePersonGroupTeam = theKids.getMbo(index);
		}// while

		int nSizeGroup= GroupLevel.size();
		int nSizeOrg= OrgLevel.size();
		int nSizeSite= SiteLevel.size();
		
		// Example: members (P1, G) with no level and (P1, G) with usefororg set give equal group
		// and org entries, so incompatibleusefororg is thrown. For each group entry the org test
		// runs before the site test.
		if(nSizeGroup >0)
		{
			if(nSizeOrg >0 || nSizeSite >0)
			{
				for(nIndex=0; nIndex < nSizeGroup; nIndex++)
				{
					MatchResult theEntry= (MatchResult) GroupLevel.elementAt(nIndex);
					if(OrgLevel.contains(theEntry))
					{
						throw new MXApplicationException("persongroup", "incompatibleusefororg");
					}
					if(SiteLevel.contains(theEntry))
					{
						throw new MXApplicationException("persongroup", "incompatibleuseforsite");
					}					
				}
			}
		}
		
		
		// with a filtered set, also check the members stored in the database
		MboSetRemote theKidsInDB = null;
		// A query filter on the member set can hide saved rows. Those rows are loaded through a
		// separate set built from the member relationship's where clause and added to the same
		// three lists, so a visible row can conflict with a hidden one.
		if (theKids.hasQbe())
		{
		// get the original available set
			String whereClause =theKids.getRelationship();
			theKidsInDB = getMboSet("$_DB_GroupTeam", "PERSONGROUPTEAM", whereClause);
			
			// did we get anything?
			if(theKidsInDB != null)
			{
				if(theKidsInDB.getMbo(0)!= null)
				{
					MboRemote thePersonGroupTeamDB= null;
						
					int indexDB= 0;
					thePersonGroupTeamDB = theKidsInDB.getMbo(indexDB);
					
					// Database rows are classified without a deletion test, and rows that are also
					// in the filtered set are added a second time. Duplicates within one level do
					// not change the outcome, because only matches across levels throw.
					while( thePersonGroupTeamDB != null)
					{
						MatchResult entry= new MatchResult(thePersonGroupTeamDB.getString("respparty"), thePersonGroupTeamDB.getString("resppartygroup"));
						if(!thePersonGroupTeamDB.isNull("useforsite"))
						{
							SiteLevel.addElement(entry);
						}
						else
						{
							if(!thePersonGroupTeamDB.isNull("usefororg"))
							{
								OrgLevel.addElement(entry);
							}
							else
							{
								GroupLevel.addElement(entry);
							}
						}
						indexDB++;
						thePersonGroupTeamDB = theKidsInDB.getMbo(indexDB);
					}
					// The helper set is closed only when it returned at least one row.
					theKidsInDB.close();
				}
			}
			// The lists now hold both the in-memory rows and the database rows, so the cross-level
			// test is repeated over the combined lists.
			nSizeGroup= GroupLevel.size();
			nSizeOrg= OrgLevel.size();
			nSizeSite= SiteLevel.size();
			
			if(nSizeGroup >0)
			{
				if(nSizeOrg >0 || nSizeSite >0)
				{
					for(nIndex=0; nIndex < nSizeGroup; nIndex++)
					{
						MatchResult theEntry= (MatchResult) GroupLevel.elementAt(nIndex);
						if(OrgLevel.contains(theEntry))
						{
							throw new MXApplicationException("persongroup", "incompatibleusefororg");
						}
						if(SiteLevel.contains(theEntry))
						{
							throw new MXApplicationException("persongroup", "incompatibleuseforsite");
						}					
					}
				}
			}	
		}
	
		return;
	}
	
	/**
	 * Checks that the primary members have at most one group default, and
	 * exactly one when members exist and BOTC is not installed.
	 */
	public MboRemote validGroupDefault() throws MXException, RemoteException
	{
		// Counts GROUPDEFAULT flags on live member rows and records the id of every row, including
		// rows marked for deletion. index ends as the number of rows seen, and the filtered-set
		// pass adds one for each database row not already seen. Every path that does not throw
		// returns null, because the variable is null once the loop ends.
		MboRemote thePersonGroupTeam = null;
		if (isNull("PersonGroup"))
		{
			// no person group, no also return.
			return thePersonGroupTeam;
		}
		
		// Get object set of PersonGroupTeams
		MboSetRemote theKids = getMboSet("PERSONGROUP_PRIMARYMEMBERS");
		int index = 0;
		int defaultGroupCount = 0;
		thePersonGroupTeam = theKids.getMbo(index);
		Vector<String> personID = new Vector<String>();
		Vector<Long> visibleMembers = new Vector<Long>();
		boolean foundMemberWeAreKeeping = false;
		
		while (thePersonGroupTeam != null)
		{
			// foundMemberWeAreKeeping tells whether at least one row survives the save. If every
			// row is being deleted, the default checks below are skipped.
			if ( !foundMemberWeAreKeeping && !thePersonGroupTeam.toBeDeleted())
			{
				foundMemberWeAreKeeping = true;
			}
			if (!thePersonGroupTeam.toBeDeleted() && thePersonGroupTeam.getBoolean("GROUPDEFAULT")){				
				defaultGroupCount++;								
			}
			personID.add(thePersonGroupTeam.getString("respparty"));
			// The ids of visible rows let the database pass below skip rows that were already
			// counted.
			visibleMembers.add(thePersonGroupTeam.getLong("PERSONGROUPTEAMID"));
			index++;
			thePersonGroupTeam = theKids.getMbo(index);						
		}
	
		// with a filtered set, also count the defaults of members that are only in the database
		if(theKids.hasQbe())
		{
			MboRemote theTeamMember = null;
			int i = 0;
			// The unfiltered rows come from the member set's own setDBPersonGroupTeamSet, called
			// with the first visible row.
			MboSetRemote theTeamUnfiltered = ((PersonGroupTeamSet)theKids).setDBPersonGroupTeamSet(theKids.getMbo(0));					
			
			theTeamMember = null;
			i = 0;
			if (theTeamUnfiltered != null)
			{
				theTeamMember = theTeamUnfiltered.getMbo(i);			
				// Vector.remove(Object) boxes the id and returns true when the id was still in the
				// visible list. Removing it means each visible id matches at most one database
				// row. Rows not found there are counted, and their default flag is counted without
				// a deletion test.
				while(theTeamMember != null)
				{	
					// only count the ones not already seen in the filtered set
					if (visibleMembers.remove(theTeamMember.getLong("PERSONGROUPTEAMID")) == false)
					{
						if (theTeamMember.getBoolean("GROUPDEFAULT")) {
							defaultGroupCount++;
						}
						index++;									
					}
					i++;				
					//get the next member
					theTeamMember = theTeamUnfiltered.getMbo(i);	
				}
			}
		}
		if (!foundMemberWeAreKeeping)
		{
			return thePersonGroupTeam;
		}
	
		// Example: three kept rows with two GROUPDEFAULT flags give defaultGroupCount 2, which
		// throws MoreThanOneGroupDefault.
		if (defaultGroupCount > 1)
		{
			throw new MXApplicationException("persongroup", "MoreThanOneGroupDefault");
		}
		
		// Example: two rows and no default give a count of 0 and index 2, which throws
		// AtLeastGroupDefaultRequired unless MXServer.isBotcInstalled() is true. index also counts
		// rows marked for deletion, but the earlier return makes sure a kept row exists.
		if (defaultGroupCount != 1 && index > 0 && !MXServer.isBotcInstalled()) {
			throw new MXApplicationException("persongroup", "AtLeastGroupDefaultRequired");			
		}
		
	return thePersonGroupTeam;
	}
	
	/**
	 * Go through the members and verify all members are not identical
	 */
	public void duplicateCheck() throws MXException, RemoteException
	{
		// Only rows added in this session are tested. Each one calls alreadyExists, and the first
		// that returns true throws groupmemberAlreadyExists; rows already saved are stepped over
		// without a test.
		PersonGroupTeamRemote thePersonGroupTeam = null;
		if (isNull("PersonGroup"))
		{
			return;
		}
		// Get object set of PersonGroupTeams
		MboSetRemote theKids = getMboSet("PERSONGROUP_PRIMARYMEMBERS");
		// Check these PersonGroupTeams for duplicates
		int index = 0;
		thePersonGroupTeam = (PersonGroupTeamRemote) theKids.getMbo(index);
		while(thePersonGroupTeam != null)
		{
			// only check the ones being added
			if(!thePersonGroupTeam.toBeAdded())
			{
				index++;
				thePersonGroupTeam = (PersonGroupTeamRemote) theKids.getMbo(index);	
			}
			else if(thePersonGroupTeam.alreadyExists())
			{
				throw new MXApplicationException("persongroup","groupmemberAlreadyExists");
			}
			else
			{
				index++;
				thePersonGroupTeam = (PersonGroupTeamRemote) theKids.getMbo(index);	
			}
		}
	}
	
	/**
	 * Copies the group with its primary members and their alternates.
	 */
	public MboRemote duplicate() throws MXException, RemoteException
	{
		// copy() creates the new group. skipCopyField keeps the PERSONGROUP key out of that copy,
		// so the new record does not take this group's key.
		MboRemote newPersonGroupMbo = copy();
		
		MboSetRemote respPartySetRemote = this.getMboSet("PERSONGROUP_PRIMARYMEMBERS");
		
		MboSetRemote newrespPartySetRemote = newPersonGroupMbo.getMboSet("PERSONGROUP_PRIMARYMEMBERS");
		
		// All primary members are copied under the new group. Then old member i is paired with new
		// member i to copy each member's alternates, which relies on the copied set holding the
		// members in the same order as the source set.
		respPartySetRemote.copy(newrespPartySetRemote);
		
		MboRemote assignParty= null;
		int i=0;
		// The loop ends at the first index where the source set returns null.
		for(i=0; (assignParty = respPartySetRemote.getMbo(i)) != null; i++)
        {
			MboSetRemote newAlternatesSet= null;
			MboSetRemote alternateSet= null;


			newAlternatesSet= newrespPartySetRemote.getMbo(i).getMboSet("PRIMARYMEMBER_ALTERNATES");
			alternateSet= assignParty.getMboSet("PRIMARYMEMBER_ALTERNATES");
			alternateSet.copy(newAlternatesSet);
        }
        
		return newPersonGroupMbo;
	}

	/**
	 * Returns true only for PERSONGROUP, so copy() fills every other field from this record.
	 */
	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException
	{
	    if (mvi.getName().equals("PERSONGROUP"))
	        return true;
	    else return false;
	}

	/**
	 * Returns the primary member relationship set ordered by RESPPARTYGROUPSEQ, so index 0 is the
	 * first member in sequence.
	 */
	public PersonGroupTeamSetRemote getResponsibleParty() throws MXException, RemoteException
	{
		PersonGroupTeamSetRemote party = (PersonGroupTeamSetRemote) this.getMboSet("PERSONGROUP_PRIMARYMEMBERS");
		party.setOrderBy("RESPPARTYGROUPSEQ");
		return party; 
	}
	
	/**
	 * Builds the set of people to notify, trying three filters in turn and returning at the first
	 * that matches any member row. When siteID is non-empty, the first filter takes members for
	 * that site, for orgID, or with no level. Next come members for orgID or with no level, and
	 * last come group default members or members with no level. Because members with no level pass
	 * every filter, the later filters run only when the group has none of them and none for the
	 * site or org. Returns null when nothing matches.
	 */
	public PersonSetRemote getAvailablePersonforBroadcast(String orgID, String siteID) throws MXException, RemoteException  {
		
		
		String thisGroup = this.getString("PERSONGROUP");
		
		SqlFormat pgtSqf = null;

		// members for the site, the org, or without a level
		if (siteID != null && !siteID.equals(null) && !siteID.equals("")){
			pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup=:1 and (useforsite = :2 OR usefororg=:3 OR ((useforsite is null OR useforsite = '') AND (usefororg is null OR usefororg='')))");
			pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
			pgtSqf.setObject(2, "PERSONGROUPTEAM", "USEFORSITE", siteID);
			pgtSqf.setObject(3, "PERSONGROUPTEAM", "USEFORORG", orgID);


			MboSetRemote persongroupteamSet = getMboSet("$PGTSiteDefault", "PERSONGROUPTEAM", pgtSqf.format());
			if(!persongroupteamSet.isEmpty()){
				// The person set comes from the team set's owner through
				// PRIMARYPERSONGROUPPERSONS. Its user where clause is set to the built condition,
				// and reset is called before it is returned.
				PersonSetRemote personSet = (PersonSetRemote) persongroupteamSet.getOwner() .getMboSet("PRIMARYPERSONGROUPPERSONS");
				StringBuffer stringBuffer= new StringBuffer("");
				int i=0;
				// Example: rows for A and B give two personid conditions joined by OR, with A and
				// B bound. The separator is added only while i is below count(), so no OR follows
				// the last condition.
				while(persongroupteamSet.getMbo(i)!=null){
					String respparty=persongroupteamSet.getMbo(i).getString("respparty");
					SqlFormat sqf1= new SqlFormat(this.getUserInfo(), "personid=:1");
					sqf1.setObject(1, "PERSON", "PERSONID", respparty);
					stringBuffer.append(sqf1.format());
					
					i++;
					if(i<persongroupteamSet.count()){
						SqlFormat sqf2= new SqlFormat(this.getUserInfo(), " OR ");
						stringBuffer.append(sqf2.format());
					}
				}
				
          		personSet.setUserWhere(stringBuffer.toString());
				personSet.reset();
				return personSet;
			}
		}


		// members for the org, or without a level
		if (orgID != null && !orgID.equals(null) && !orgID.equals("")){
			pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup=:1 and (usefororg = :2 OR ((useforsite is null OR useforsite = '') AND (usefororg is null OR usefororg='')))");
			pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
			pgtSqf.setObject(2, "PERSONGROUPTEAM", "USEFORORG", orgID);

			MboSetRemote persongroupteamSet = getMboSet("$PGTOrgDefault", "PERSONGROUPTEAM", pgtSqf.format());
			if(!persongroupteamSet.isEmpty()){
				PersonSetRemote personSet = (PersonSetRemote) persongroupteamSet.getOwner() .getMboSet("PRIMARYPERSONGROUPPERSONS");
				StringBuffer stringBuffer= new StringBuffer("");
				int i=0;
				while(persongroupteamSet.getMbo(i)!=null){
					String respparty=persongroupteamSet.getMbo(i).getString("respparty");
					SqlFormat sqf1= new SqlFormat(this.getUserInfo(), "personid=:1");
					sqf1.setObject(1, "PERSON", "PERSONID", respparty);
					stringBuffer.append(sqf1.format());
					i++;
					if(i<persongroupteamSet.count()){
						SqlFormat sqf2= new SqlFormat(this.getUserInfo(), " OR ");
						stringBuffer.append(sqf2.format());
					}
				}

          		personSet.setUserWhere(stringBuffer.toString());
				personSet.reset();
				return personSet;
			}
		}

		// group default members, or members without a level
		SqlFormat personGroupsetSqf = null;

		// groupdefault is bound as the string "1" through the GROUPDEFAULT attribute.
		personGroupsetSqf = new SqlFormat(this.getUserInfo(), "persongroup=:1 and (groupdefault=:2  OR ((useforsite is null OR useforsite = '') AND (usefororg is null OR usefororg='')))");
		personGroupsetSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
		personGroupsetSqf.setObject(2, "PERSONGROUPTEAM", "GROUPDEFAULT", "1");
		MboSetRemote persongroupteamSet = null;
		persongroupteamSet = getMboSet("$PGTDefault", "PERSONGROUPTEAM", personGroupsetSqf.format());
		
		if(!persongroupteamSet.isEmpty()){
			PersonSetRemote personSet = (PersonSetRemote) persongroupteamSet.getOwner() .getMboSet("PRIMARYPERSONGROUPPERSONS");
			StringBuffer stringBuffer= new StringBuffer("");
			int i=0;
			while(persongroupteamSet.getMbo(i)!=null){
				String respparty=persongroupteamSet.getMbo(i).getString("respparty");
				SqlFormat sqf1= new SqlFormat(this.getUserInfo(), "personid=:1");
				sqf1.setObject(1, "PERSON", "PERSONID", respparty);
				stringBuffer.append(sqf1.format());
				i++;
				if(i<persongroupteamSet.count()){
					SqlFormat sqf2= new SqlFormat(this.getUserInfo(), " OR ");
					stringBuffer.append(sqf2.format());
				}
			}
		  
		  personSet.setUserWhere(stringBuffer.toString());
		  personSet.reset();
		  return personSet;
		}

		//fall through if nothing found
		return null;
		}
	
	
		/**
		 * Returns the first available person, treating members without a calendar as available.
		 */
		public PersonRemote getCurrentFirstAvailablePerson(Date date, String orgID, String siteID) throws MXException, RemoteException {
			// Delegates with treatNoCalAsAvailable set to true.
			return getCurrentFirstAvailablePerson(date, orgID, siteID, true);
		}
	/**
	 * Picks the responsible person for a date, or null when the group has no primary members. It
	 * takes one of three branches by which of siteID and orgID is non-empty and walks the matching
	 * rows in resppartygroupseq order. The first primary member available by calendar is returned
	 * at once. Available alternates, which are rows with no resppartygroupseq, are held back, and
	 * the best one is returned after the walk. If still no one is found, it tries the site
	 * default, then the org default, then the group default.
	 */
	public PersonRemote getCurrentFirstAvailablePerson(Date date, String orgID, String siteID, boolean treatNoCalAsAvailable) throws MXException, RemoteException {
		PersonGroupTeamSet responsibleParty = null;
		MboSetRemote pgtSet = null;
		MboSetRemote personSet = null;
		try
		{
			responsibleParty = (PersonGroupTeamSet)this.getResponsibleParty();

			int primaryRespPartyCount = responsibleParty.count();
			if( primaryRespPartyCount == 0)
				return null;
				
			// Maps each primary member's resppartygroup to its resppartygroupseq, so an alternate
			// can be ranked by the sequence of the primary it stands in for.
			String[] attrs = { "resppartygroup", "resppartygroupseq" };
			MboValueData[][] mvd = responsibleParty.getMboValueData( 0, primaryRespPartyCount, attrs );
			Map<String, Integer> primaryRespPartyGroupSeq = new HashMap<String, Integer>();
			
			for( int m = 0; m < mvd.length; m++ )
			{
			  primaryRespPartyGroupSeq.put( mvd[ m ][ 0 ].getData(),  mvd[ m ][ 1 ].getDataAsInt() );
			}
			int i = 0;
			String thisGroup = this.getString("PERSONGROUP");
			
			SqlFormat pgtSqf = null;
			PersonGroupTeamRemote candidate = null;
			int altRespPartySeq = -1, altRespPartySeqPrimaryCandidateSeq = -1;
			String orgForSite = orgID;
			try {
				if(orgForSite == null || orgForSite.equals("")){
					if (siteID != null && !siteID.equals("")){
						orgForSite = ((SiteCache)MXServer.getMXServer().getFromMaximoCache("SITE")).getOrgForSite(siteID, getUserInfo());
					}
					else
						orgForSite = "";
				}
			}catch(Exception e){
				orgForSite = "";
			}
			PersonGroupTeamRemote alternateCandidate = null;
				
            if (siteID != null && !siteID.equals("")){
				// The site branch accepts rows with no site or with this site, and rows with no
				// org or with orgID when that org owns siteID.
				pgtSqf = new SqlFormat(this.getUserInfo(),
					"persongroup = :1 and ((useforsite is null or useforsite = '') or useforsite = :2) and ((usefororg is null or usefororg = '') or (usefororg = :3 and usefororg in (select orgid from site where siteid = :4)))");
				pgtSqf.setObject(1,
						"PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSqf.setObject(2,
						"PERSONGROUPTEAM", "USEFORSITE", siteID);
				pgtSqf.setObject(3,
						"PERSONGROUPTEAM", "USEFORORG", orgID);
				pgtSqf.setObject(4,
						"SITE", "SITEID", siteID);
				pgtSet = getMboSet("$PGTsiteTeam1", "PERSONGROUPTEAM",
						pgtSqf.format());
				
				// Ordering by resppartygroupseq makes the walk visit primaries in sequence, so the
				// first available primary is the one with the lowest sequence.
				pgtSet.setOrderBy("resppartygroupseq");
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo
						(i)) != null ){
					//Get the persongroupteam record where calendar is marked available as of (date)
					if(candidate.isAvailableByCalendar(date, orgID, siteID)){
						
						// Selection keeps the alternate whose primary has the lowest sequence and,
						// among those, the lowest resppartyseq. Example: X (primary seq 2,
						// resppartyseq 1) is stored first. Y (primary seq 1, resppartyseq 3)
						// passes because 1 <= 2, resets altRespPartySeq because 1 < 2, and
						// replaces X. Z (primary seq 1, resppartyseq 2) then replaces Y because 2
						// < 3.
						if(candidate.isNull("resppartygroupseq")){
							String primaryCandidate = candidate.getString("resppartygroup");
							int primaryCandidateSeq = primaryRespPartyGroupSeq.get(primaryCandidate);
							// validate the seq no of primary group
							if( altRespPartySeqPrimaryCandidateSeq < 0 || primaryCandidateSeq <= altRespPartySeqPrimaryCandidateSeq)
							{
								if( primaryCandidateSeq < altRespPartySeqPrimaryCandidateSeq )	
									altRespPartySeq = -1;
																
								if( altRespPartySeq < 0 || candidate.getInt("resppartyseq") < altRespPartySeq)
								{
									altRespPartySeq = candidate.getInt("resppartyseq");
									altRespPartySeqPrimaryCandidateSeq = primaryCandidateSeq;
									alternateCandidate = candidate;
								}
							}
							i++;
							continue;
						}
						
						// An available primary row returns at once, with the person read through
						// RESPPARTYGROUP_PERSONS; that set is cleaned up before the return.
						personSet = candidate.getMboSet("RESPPARTYGROUP_PERSONS");
						PersonRemote person = (PersonRemote) personSet.getMbo(0);
						personSet.cleanup();
						return person;
					}
					
					// When no calendar counts as available, an unavailable row is still returned
					// if its person has no calendar for orgID and it is a primary row. Rows whose
					// person has a calendar, and alternates, are passed over.
					if( treatNoCalAsAvailable )
					{
						// if no calendar defined then this person is available
						if(hasCalendar(candidate, orgID ))
						{
							i++;
							continue;
						}
						if( candidate.isNull("resppartygroupseq") )
						{
							i++;
							continue;
						}

					
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						PersonRemote person = (PersonRemote) personSet.getMbo(0);
						personSet.cleanup();
						return person;
					}
					i++;
				}
				// If no primary was chosen, the best alternate found during the walk wins before
				// any default is tried.
				if( alternateCandidate != null)
				{
					personSet = alternateCandidate.getMboSet("RESPPARTY_PERSONS");
					PersonRemote person = (PersonRemote) personSet.getMbo(0);
					personSet.cleanup();
					return person;
				}
				// Each fallback resets i and queries its own named set, then returns the first of
				// its rows that yields a person through RESPPARTY_PERSONS.
				i=0;

				//---------------------------
				//take a match of site only default
				pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup = :1 and useforsite = :2 and sitedefault = :3");
				pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSqf.setObject(2, "PERSONGROUPTEAM", "USEFORSITE", siteID);
				pgtSqf.setBoolean(3, true);
				pgtSet = getMboSet("$PGTsiteTeam2", "PERSONGROUPTEAM", pgtSqf.format());
				pgtSet.setOrderBy("resppartygroupseq");
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					personSet = candidate.getMboSet("RESPPARTY_PERSONS");
					PersonRemote mbo = (PersonRemote) personSet.getMbo(0);
					personSet.cleanup();
					if(mbo != null)
					{
						return mbo;
					}
					i++;
				}
				// The org default must belong to the org that owns siteID, so an org default from
				// another org is never used for this site.
				i=0;
				//----------------------------
				//take a match of org default for the org of the site
				pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup = :1 and usefororg = :2 and orgdefault = :3 and usefororg in (select orgid from site where siteid = :4)");
				pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSqf.setObject(2, "PERSONGROUPTEAM", "USEFORORG", orgID);
				pgtSqf.setBoolean(3, true);
				pgtSqf.setObject(4, "SITE", "SITEID", siteID);
				pgtSet = getMboSet("$PGTsiteTeam3", "PERSONGROUPTEAM", pgtSqf.format());
				pgtSet.setOrderBy("resppartygroupseq");
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					personSet = candidate.getMboSet("RESPPARTY_PERSONS");
					PersonRemote mbo = (PersonRemote) personSet.getMbo(0);
					personSet.cleanup();
					if(mbo != null)
					{
						return mbo;
					}

					i++;
				}
				
				// Group defaults are the last fallback in every branch.
				i=0;
				//---------------------------
				//default = groupDefault
				pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup = :1 and groupdefault = :2");
				pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSqf.setBoolean(2, true);
				pgtSet = getMboSet("$PGTsiteTeam4", "PERSONGROUPTEAM", pgtSqf.format());
				pgtSet.setOrderBy("resppartygroupseq");
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					personSet = candidate.getMboSet("RESPPARTY_PERSONS");
					PersonRemote mbo = (PersonRemote) personSet.getMbo(0);
					personSet.cleanup();
					if(mbo != null)
					{
						return mbo;
					}
					i++;
				}

			}else if (orgID != null && !orgID.equals("")){
				// The org branch walks only rows whose usefororg equals orgID. Rows with no level
				// are left out of this walk, although group defaults are still reached in the last
				// fallback.
				pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup = :1 and usefororg = :2");
				pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSqf.setObject(2, "PERSONGROUPTEAM", "USEFORORG", orgID);
				pgtSet = getMboSet("$PGTsiteTeam5", "PERSONGROUPTEAM", pgtSqf.format());
				pgtSet.setOrderBy("resppartygroupseq");
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					if(candidate.isAvailableByCalendar(date,orgID, siteID)){


						if(candidate.isNull("resppartygroupseq")){
							String primaryCandidate = candidate.getString("resppartygroup");
							int primaryCandidateSeq = primaryRespPartyGroupSeq.get(primaryCandidate);
							// validate the seq no of primary group
							if( altRespPartySeqPrimaryCandidateSeq < 0 || primaryCandidateSeq <= altRespPartySeqPrimaryCandidateSeq)
							{
								if( primaryCandidateSeq < altRespPartySeqPrimaryCandidateSeq )	
									altRespPartySeq = -1;
																
								if( altRespPartySeq < 0 || candidate.getInt("resppartyseq") < altRespPartySeq)
								{
									altRespPartySeq = candidate.getInt("resppartyseq");
									altRespPartySeqPrimaryCandidateSeq = primaryCandidateSeq;
									alternateCandidate = candidate;
								}
							}
							i++;
							continue;
						}
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						MboRemote person = personSet.getMbo(0);
						personSet.cleanup();
						return (PersonRemote) person;
					}

					if( treatNoCalAsAvailable )
					{
						// if no calendar defined then this person is available
						if(hasCalendar(candidate, orgID ))
						{
							i++;
							continue;
						}
						
						if( candidate.isNull("resppartygroupseq") )
						{
							i++;
							continue;
						}
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						PersonRemote person = (PersonRemote) personSet.getMbo(0);
						personSet.cleanup();
						return person;	
					}

					i++;
				}
				
				if( alternateCandidate != null)
				{
					personSet = alternateCandidate.getMboSet("RESPPARTY_PERSONS");
					PersonRemote person = (PersonRemote) personSet.getMbo(0);
					personSet.cleanup();
					return person;
				}
				
				
				i=0;
				//---------------------------
				//take a match of org default
				pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup = :1 and usefororg = :2 and orgdefault = :3");
				pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSqf.setObject(2, "PERSONGROUPTEAM", "USEFORORG", orgID);
				pgtSqf.setBoolean(3, true);
				pgtSet = getMboSet("$PGTsiteTeam6", "PERSONGROUPTEAM", pgtSqf.format());
				pgtSet.setOrderBy("resppartygroupseq");
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					personSet = candidate.getMboSet("RESPPARTY_PERSONS");
					PersonRemote mbo = (PersonRemote) personSet.getMbo(0);
					personSet.cleanup();
					if(mbo != null)
					{
						return mbo;
					}
					i++;
				}
				i=0;
				//---------------------------
				//default = groupDefault
				pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup = :1 and groupdefault = :2");
				pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSqf.setBoolean(2, true);
				pgtSet = getMboSet("$PGTsiteTeam7", "PERSONGROUPTEAM", pgtSqf.format());
				pgtSet.setOrderBy("resppartygroupseq");
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					personSet = candidate.getMboSet("RESPPARTY_PERSONS");
					PersonRemote mbo = (PersonRemote) personSet.getMbo(0);
					personSet.cleanup();
					if(mbo != null)
					{
						return mbo;
					}
					i++;
				}
			}else{
				// With neither site nor org given, only rows with no level are walked, and the
				// only fallback is the group default.
				pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup = :1 and (useforsite is null or useforsite = '') and" +
				"(usefororg is null or usefororg = '')");
				pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSet = getMboSet("$PGTsiteTeam8", "PERSONGROUPTEAM", pgtSqf.format());
				pgtSet.setOrderBy("resppartygroupseq");
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					if(candidate.isAvailableByCalendar(date,orgID, siteID)){

						if(candidate.isNull("resppartygroupseq")){
							String primaryCandidate = candidate.getString("resppartygroup");
							int primaryCandidateSeq = primaryRespPartyGroupSeq.get(primaryCandidate);
							// validate the seq no of primary group
							if( altRespPartySeqPrimaryCandidateSeq < 0 || primaryCandidateSeq <= altRespPartySeqPrimaryCandidateSeq)
							{
								if( primaryCandidateSeq < altRespPartySeqPrimaryCandidateSeq )	
									altRespPartySeq = -1;
																
								if( altRespPartySeq < 0 || candidate.getInt("resppartyseq") < altRespPartySeq)
								{
									altRespPartySeq = candidate.getInt("resppartyseq");
									altRespPartySeqPrimaryCandidateSeq = primaryCandidateSeq;
									alternateCandidate = candidate;
								}
							}
							i++;
							continue;
						}
						
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						MboRemote mbo = personSet.getMbo(0);
						personSet.cleanup();
						return (PersonRemote) mbo;
					}
						
					if( treatNoCalAsAvailable )
					{
						// if no calendar defined then this person is available
						if(hasCalendar(candidate, orgID ))
						{
							i++;
							continue;
						}

						if( candidate.isNull("resppartygroupseq") )
						{
							i++;
							continue;
						}
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						MboRemote mbo = personSet.getMbo(0);
						return (PersonRemote) mbo;
					}

					i++;
				}

				if( alternateCandidate != null)
                {
                	personSet = alternateCandidate.getMboSet("RESPPARTY_PERSONS");
                	PersonRemote person = (PersonRemote) personSet.getMbo(0);
                	personSet.cleanup();
                	return person;
                }
                
                
				i=0;
				pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup = :1 and groupdefault = :2");
				pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSqf.setBoolean(2, true);
				pgtSet = getMboSet("$PGTsiteTeam9", "PERSONGROUPTEAM", pgtSqf.format());
				pgtSet.setOrderBy("resppartygroupseq");
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					personSet = candidate.getMboSet("RESPPARTY_PERSONS");
					PersonRemote mbo = (PersonRemote) personSet.getMbo(0);
					personSet.cleanup();
					if(mbo != null)
					{
						return mbo;
					}
					i++;
				}
			}
			// Reached when no branch or fallback yields a person.
			return null;

		}catch (MXException mxe){
			// Exceptions pass through unchanged. The finally block cleans up the member set and
			// whichever team and person sets the variables held last.
			throw mxe;
		} finally {

			if(responsibleParty != null){
				responsibleParty.cleanup();
			}
			if(pgtSet != null){
				pgtSet.cleanup();
			}
			if(personSet != null){
				personSet.cleanup();
			}
		}
	}

	/**
	 * Empty org and site send the lookup down the branch that walks only members with no level,
	 * with no calendar counted as available.
	 */
	public PersonRemote getCurrentResponsiblePerson(Date date)
			throws MXException, RemoteException {
		String siteID = "";
		String orgID = "";
			
		return getCurrentResponsiblePerson(date,orgID,siteID);
	}
	
	/**
	 * Same lookup, with no calendar counted as available.
	 */
	public PersonRemote getCurrentResponsiblePerson(Date date, String orgID, String siteID) throws MXException, RemoteException {
		return getCurrentFirstAvailablePerson(date,orgID, siteID);
	}
	
	public PersonRemote getCurrentResponsiblePerson(Date date, String orgID, String siteID, boolean treatNoCalAsAvailable) throws MXException, RemoteException {
		return getCurrentFirstAvailablePerson(date,orgID, siteID, treatNoCalAsAvailable);
	}


	/**
	 * Returns the group's ALLPEOPLEINPERSONGROUP relationship set.
	 */
	public PersonSetRemote getResponsiblePeople() throws MXException, RemoteException 
	{
		return (PersonSetRemote)this.getMboSet("ALLPEOPLEINPERSONGROUP");
	}

	/**
	 * Returns true when the member's person has a calendar: one in orgID when orgID is non-empty,
	 * otherwise one marked primary. It returns false when the person set is missing or holds no
	 * row. The person is read through a named set on this group, filtered by the member's
	 * respparty.
	 */
	protected boolean hasCalendar(
			MboRemote pgTeamMbo,
			String orgID
			) throws MXException, RemoteException{
		// get the person
		SqlFormat personSqf = new SqlFormat(this.getUserInfo(), "personid = :1");
		personSqf.setObject(1, "PERSON", "PERSONID", pgTeamMbo.getString("respparty"));
		MboSetRemote personSet= this.getMboSet("$PERSONAVAILABLECAL", "PERSON", personSqf.format());

		if (personSet == null)
			return false;
		
		PersonRemote personRemote = (PersonRemote) personSet.getMbo(0);

		if (personRemote == null)
			return false;

		// with an org, look for a calendar in that org, otherwise for the primary calendar
	    String sql = null; 
	    // Example: when orgID is given, a person whose only calendar is in another org counts as
	    // having none, so callers may treat that person as available.
	    if (orgID != null && !orgID.equals("")) {
	    	sql =  "personid=:1 and orgid=:2";
	    	
	    	SqlFormat sqf = new SqlFormat(sql);
	    	sqf.setObject(1, "PERSONCAL", "PERSONID", personRemote.getString("personid"));
	    	sqf.setObject(2, "PERSONCAL", "ORGID", orgID);
	    	MboSetRemote pcset= this.getMboSet("$PERSONCAL", "PERSONCAL", sqf.format());

	    	MboRemote personCal = pcset.getMbo(0);

	    	if (personCal != null) 
	    		return true; 
	    } else {
	    	
	    	    sql =  "personid=:1 and isprimary=:yes";
	        	SqlFormat sqf = new SqlFormat(sql);
		    	sqf.setObject(1, "PERSONCAL", "PERSONID", personRemote.getString("personid"));
		    	MboSetRemote pcset= this.getMboSet("$PERSONCAL", "PERSONCAL", sqf.format());
		    	MboRemote personCal = pcset.getMbo(0);
		    	if (personCal != null) 
		    		return true; 
	    }
		
		return false;
	}
	
	
	/*  Returns the first available member that comes after the given person in
	    sequence order; if the given person is not in the set, nobody is skipped.
	 */
	
	public PersonRemote getNextAvailablePerson(Date date, String skipPersonId)	throws MXException, RemoteException
{
		// Passes null org and site, which takes the branch that walks every member of the group.
		return getNextAvailablePerson(date, null, null, skipPersonId);

	} 
	
	/**
	 * Finds the next available member after skipPersonId, or returns null when the group has no
	 * primary members. The rows are chosen by which of siteID and orgID is non-empty and walked in
	 * resppartygroupseq order. A row is returned when it is available by calendar for its own
	 * usefororg and useforsite, or when its person has no calendar in its org.
	 */
	public PersonRemote getNextAvailablePerson(Date date, String orgID, String siteID, String skipPersonId)	throws MXException, RemoteException 
	{
		
		PersonGroupTeamSet responsibleParty = null;
		MboSetRemote pgtSet = null;
		MboSetRemote personSet = null;
		
		try
		{
			responsibleParty = (PersonGroupTeamSet)this.getResponsibleParty();
			
			if(responsibleParty.isEmpty()){
				return null;
			}
					
			int i = 0;
			String thisGroup = this.getString("PERSONGROUP");
			
			SqlFormat pgtSqf = null;
			
			//if site id was specified
			if (siteID != null && !siteID.equals("")){
				
				// A null org becomes an empty string, so the org placeholders below still get a
				// value.
				if( orgID == null )
				{
					orgID = "";
				}
				
				// A row matches when it is for this site, has no level, is for orgID, or is for
				// any site of orgID; both org placeholders take orgID.
				pgtSqf = new SqlFormat(this.getUserInfo(),
					"persongroup = :1 and ((useforsite = :2 or (usefororg is null and useforsite is null)) or " 
					+"(usefororg = :3 or (usefororg is null and useforsite is null) or (useforsite in (select siteid from site where orgid = :4))))"
					
				);
				pgtSqf.setObject(1,
						"PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSqf.setObject(2,
						"PERSONGROUPTEAM", "USEFORSITE", siteID);
				pgtSqf.setObject(3,
						"PERSONGROUPTEAM", "USEFORORG", orgID);
				pgtSqf.setObject(4,
						"PERSONGROUPTEAM", "USEFORORG", orgID);
				
				pgtSet = getMboSet("$PGTNAsiteTeam1", "PERSONGROUPTEAM",
						pgtSqf.format());
				
				pgtSet.setOrderBy("resppartygroupseq");
				
				// skip the given person and everyone before, if the person is in the set
				boolean validSkipPersonFound = false;		
				
				// A first pass decides whether skipPersonId, trimmed and compared without case,
				// names any row. If it does not, nothing is skipped.
				if (skipPersonId != null && skipPersonId.trim().length() != 0)
				{
					skipPersonId = skipPersonId.trim();
					
					PersonGroupTeamRemote candidate = null;
					int j = 0;
					
					while((candidate = (PersonGroupTeamRemote) pgtSet.getMbo(j)) != null)
					{
						String respPartyId = candidate.getString("RESPPARTY");
						if(respPartyId.equalsIgnoreCase(skipPersonId))
						{
							validSkipPersonFound = true;
							break;
						}
						
						j++;
					}
				}
				
				boolean foundSkipPerson = false;
				
				PersonGroupTeamRemote candidate = null;
				// Example: rows A, B, C and skipPersonId " b " find B in the first pass, so A and
				// B are skipped and C is the first row tested. With "Z", no row is skipped and A
				// is tested first.
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					
					// Rows up to and including the first match are skipped; after that
					// foundSkipPerson stays true and every later row is tested.
					if(validSkipPersonFound && !foundSkipPerson)
					{
						String respPartyId = candidate.getString("RESPPARTY");
						if(respPartyId.equalsIgnoreCase(skipPersonId))
							foundSkipPerson = true;

						i++;
						continue;
					}

					// Availability is judged with the row's own level values, not with the
					// caller's org and site.
					if(candidate.isAvailableByCalendar(date, candidate.getString("USEFORORG"), candidate.getString("USEFORSITE"))){
						personSet = candidate.getMboSet("RESPPARTYGROUP_PERSONS");
						PersonRemote person = (PersonRemote) personSet.getMbo(0);
						personSet.cleanup();
						return person;
					}
					// A site-level row has no org of its own, so its org is looked up from the
					// data dictionary for that site before the calendar test.
					String candidateOrg = candidate.getString("USEFORORG"); 
					if (candidate.isNull("USEFORORG") && !candidate.isNull("USEFORSITE"))
					    candidateOrg = MXServer.getMXServer().getMaximoDD().getOrgId(candidate.getString("USEFORSITE"));
					// if no calendar defined then this person is available
					if(!this.hasCalendar(candidate, candidateOrg)){
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						PersonRemote person = (PersonRemote) personSet.getMbo(0);
						personSet.cleanup();
						return person;						
						
					}
				    i++;
				}
			}
			else if(orgID != null && !orgID.equals("")){
			    
				if( siteID == null )
				{
				    siteID = "";
				}

			    // The org branch takes rows for orgID, rows with no level, and rows for any site
			    // in orgID.
			    pgtSqf = new SqlFormat(this.getUserInfo(),
				        "persongroup = :1 and "
				        +"(usefororg = :2 or (usefororg is null and useforsite is null) or (useforsite in (select siteid from site where orgid = :3)))"
				);
			    pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
			    pgtSqf.setObject(2, "PERSONGROUPTEAM", "USEFORORG", orgID);
			    pgtSqf.setObject(3, "PERSONGROUPTEAM", "USEFORORG", orgID);
				
				pgtSet = getMboSet("$PGTNAsiteTeam5", "PERSONGROUPTEAM", pgtSqf.format());
				
				pgtSet.setOrderBy("resppartygroupseq");

				// skip the given person and everyone before, if the person is in the set
				boolean validSkipPersonFound = false;		
				
				if (skipPersonId != null && skipPersonId.trim().length() != 0)
				{
					skipPersonId = skipPersonId.trim();
					
					PersonGroupTeamRemote candidate = null;
					int j = 0;
					
					while((candidate = (PersonGroupTeamRemote) pgtSet.getMbo(j)) != null)
					{
						String respPartyId = candidate.getString("RESPPARTY");
						if(respPartyId.equalsIgnoreCase(skipPersonId))
						{
							validSkipPersonFound = true;
							break;
						}
						
						j++;
					}
				}
				
				boolean foundSkipPerson = false;

				PersonGroupTeamRemote candidate = null;
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					
					if(validSkipPersonFound && !foundSkipPerson)
					{
						String respPartyId = candidate.getString("RESPPARTY");
						if(respPartyId.equalsIgnoreCase(skipPersonId))
							foundSkipPerson = true;
						
						i++;
						continue;
					}
					if(candidate.isAvailableByCalendar(date, candidate.getString("USEFORORG"), candidate.getString("USEFORSITE"))){
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						MboRemote person = personSet.getMbo(0);
						personSet.cleanup();
						return (PersonRemote) person;
					}

					String candidateOrg = candidate.getString("USEFORORG"); 
					if (candidate.isNull("USEFORORG") && !candidate.isNull("USEFORSITE"))
					    candidateOrg = MXServer.getMXServer().getMaximoDD().getOrgId(candidate.getString("USEFORSITE"));
					// if no calendar defined then this person is available
					if(!this.hasCalendar(candidate, candidateOrg)){
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						MboRemote person = personSet.getMbo(0);
						personSet.cleanup();
						return (PersonRemote) person;
					}
				    i++;
				
				}

			
				return null;

			}
			else
			{
				// With neither site nor org given, every member row of the group is walked.
				pgtSqf = new SqlFormat(this.getUserInfo(), "persongroup = :1");
				pgtSqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", thisGroup);
				pgtSet = getMboSet("$PGTNAsiteTeam8", "PERSONGROUPTEAM", pgtSqf.format());
				pgtSet.setOrderBy("resppartygroupseq");

				// skip the given person and everyone before, if the person is in the set
				boolean validSkipPersonFound = false;
				
				if (skipPersonId != null && skipPersonId.trim().length() != 0)
				{
					skipPersonId = skipPersonId.trim();
					
					PersonGroupTeamRemote candidate = null;
					int j = 0;
					
					while((candidate = (PersonGroupTeamRemote) pgtSet.getMbo(j)) != null)
					{
						String respPartyId = candidate.getString("RESPPARTY");
						if(respPartyId.equalsIgnoreCase(skipPersonId))
						{
							validSkipPersonFound = true;
							break;
						}
						j++;
					}
				}
				
				boolean foundSkipPerson = false;

				PersonGroupTeamRemote candidate = null;
				while( (candidate = (PersonGroupTeamRemote) pgtSet.getMbo(i)) != null){
					
					if(validSkipPersonFound && !foundSkipPerson)
					{
						String respPartyId = candidate.getString("RESPPARTY");
						if(respPartyId.equalsIgnoreCase(skipPersonId))
							foundSkipPerson = true;
						
						i++;
						continue;
					}
					
					if(candidate.isAvailableByCalendar(date, candidate.getString("USEFORORG"), candidate.getString("USEFORSITE"))){
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						MboRemote person = personSet.getMbo(0);
						personSet.cleanup();
						return (PersonRemote) person;
					}
					
					String candidateOrg = candidate.getString("USEFORORG"); 
					if (candidate.isNull("USEFORORG") && !candidate.isNull("USEFORSITE"))
					    candidateOrg = MXServer.getMXServer().getMaximoDD().getOrgId(candidate.getString("USEFORSITE"));
					// if no calendar defined then this person is available
					if(!this.hasCalendar(candidate, candidateOrg)){
						personSet = candidate.getMboSet("RESPPARTY_PERSONS");
						MboRemote person = personSet.getMbo(0);
						return (PersonRemote) person;	
					}
				    i++;
				}
				
			}
			return null;

		}catch (MXException mxe){
			// Exceptions pass through unchanged. The finally block cleans up the member set and
			// whichever team and person sets the variables held last.
			throw mxe;
		} finally {
			
			if(responsibleParty != null){
				responsibleParty.cleanup();
			}
			if(pgtSet != null){
				pgtSet.cleanup();
			}
			if(personSet != null){
				personSet.cleanup();
			}
		}
		
	}	
}
