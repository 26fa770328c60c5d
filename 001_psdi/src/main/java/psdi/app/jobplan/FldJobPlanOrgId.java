/*
 * Organization field for job plan records and their child lines. getList narrows the inherited
 * organization list to the orgs in the user's profile. action clears values tied to the old
 * organization, such as site, classification, labor details and inspection form, and checks a
 * labor line's task against the job plan's tasks.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;
import java.util.TreeSet;

import psdi.app.site.FldOrganizationID;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.security.ProfileRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldJobPlanOrgId  extends FldOrganizationID
{
	public FldJobPlanOrgId(MboValue mbv) throws MXException
	{
		super(mbv);
	}

	// Show only Organizations which the profile can access
	public MboSetRemote getList() throws MXException, RemoteException
	{
		// Only the complete where clause of the inherited set is kept; a new set is fetched below.
		MboSetRemote msr = super.getList();
		String sqlWhere = msr.getCompleteWhere();
		
		MboRemote remoteMbo = getMboValue().getMbo();
		String criteria = null;
		
		ProfileRemote profile = getMboValue().getMbo().getProfile();
		TreeSet orgs = profile.getOrgs();
		// A profile holding &ALL& sees every organization; an empty org set yields 1=2, which
		// matches no rows.
		if (! orgs.contains("&ALL&"))
		{
			if (!orgs.isEmpty())
			{
				
				criteria = profile.getOrgsString();
				
				criteria = "orgid in " + criteria;
			}
			else {
				criteria = "1=2";
			}
		}
	
		// The profile restriction is appended only when the inherited clause is longer than one
		// character; otherwise the inherited clause is used as it is.
		if(sqlWhere != null && sqlWhere.length() >1 && (criteria != null))
		{
			sqlWhere = sqlWhere + " and " + criteria;
		}
		// A separately named set, so the profile-filtered organizations are kept apart from other
		// organization sets on the record.
		msr = remoteMbo.getMboSet("$jobplanorgsForProfile", "organization",  sqlWhere);	

		return msr;
	}
  
  public void action() throws MXException, RemoteException
  {
	    Mbo currentMbo = getMboValue().getMbo();
	    // Empty when the record had no earlier org.
	    String originalOrgValue = getMboValue("orgid").getPreviousValue().toString();
	    MboValue orgId = getMboValue("orgid");
		// Site is cleared when the org is removed, or when a non-empty org changes to a different
		// one ignoring case, e.g. ORG1 to ORG2. Setting an org on a record that had none leaves
		// siteid alone.
		if (getMboValue().isNull() || ( !originalOrgValue.equals("") && (! originalOrgValue.equalsIgnoreCase(orgId.getString()))))
		{
			currentMbo.setValueNull("siteid", MboConstants.NOACCESSCHECK);
		}
		if(currentMbo instanceof JobPlan)
		{
			MboSetRemote classStr = currentMbo.getMboSet("CLASSSTRUCTURE");
			MboRemote classStrMbo = classStr.getMbo(0);
			if(classStrMbo != null)
			{
				// The classification is dropped only when both orgs are non-empty and differ,
				// ignoring case.
				if(!(classStrMbo.getString("ORGID").equals("")) && !(currentMbo.getString("ORGID").equals("")) && !(currentMbo.getString("ORGID").equalsIgnoreCase(classStrMbo.getString("ORGID"))))
					currentMbo.setValueNull("classstructureid", MboConstants.NOACCESSCHECK);
			}
		}
		
		if(currentMbo instanceof JobLabor)
		{
			// A labor line loses its labor, craft, vendor, contract and crew details each time
			// this action runs.
			currentMbo.setValueNull("LABORCODE", MboConstants.NOACCESSCHECK);
			currentMbo.setValueNull("CRAFT", MboConstants.NOACCESSCHECK);
			currentMbo.setValueNull("SKILLLEVEL", MboConstants.NOACCESSCHECK);
			currentMbo.setValueNull("VENDOR", MboConstants.NOACCESSCHECK);
			currentMbo.setValueNull("CONTRACTNUM", MboConstants.NOACCESSCHECK);
			currentMbo.setValueNull("AMCREWTYPE", MboConstants.NOACCESSCHECK);
			currentMbo.setValueNull("AMCREW", MboConstants.NOACCESSCHECK);
			// Returning here, or below when no task set is found, skips the inspformnum clearing
			// at the end.
			if(getMboValue().isNull())
				return;
			MboRemote jobplan = getMboValue().getMbo().getOwner();
			if(!currentMbo.isNull("jptask"))
			{
				JobTaskSetRemote jpTaskSet = (JobTaskSetRemote)jobplan.getMboSet("JOBTASK");
				if (jpTaskSet==null)
					return;
				// The task is validated against the owning job plan's JOBTASK set; a failure
				// reports task, org and site.
				if(!jpTaskSet.isValidTaskComponentKey(currentMbo))
				{
					Object params[] = new Object[3];
					params[0] = currentMbo.getString("jptask");
					params[1] = currentMbo.getString("orgid");
					params[2] = currentMbo.getString("siteid");
					throw new MXApplicationException("jobplan" , "labornotvalidjptask" ,params); 
				}
			}
		}

		// Same condition as the siteid clearing above.
		if (getMboValue().isNull() || ( !originalOrgValue.equals("") && (! originalOrgValue.equalsIgnoreCase(orgId.getString()))))
		{
			currentMbo.setValueNull("inspformnum", MboConstants.NOACCESSCHECK);
		}
        
  }
}
