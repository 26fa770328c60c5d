/*
 * Field logic for a route stop's job plan number, with behaviour that depends on the owning
 * route's ROUTESTOPSBECOME value. The constructor limits the field to active job plans for the
 * stop's org and site, and fills pluscjprevnum_np with a matching revision. initValue, init and
 * validate make the field read only when that value is not CHILD; for CHILD they lock inspformnum
 * whenever a job plan is set. action copies the plan description and recomputes TOTALWORKUNITS.
 * getList narrows the lookup by asset/location links and work classes, and setValueFromLookup
 * rejects plans from another org or site unless the route is MULTI.
 */
package psdi.app.route;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.jobplan.FldJpnum;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldRouteStopJPNum extends FldJpnum
{
	public FldRouteStopJPNum(MboValue mbv) throws MXException, RemoteException
	{
		super(mbv);
		MboValue thisMboValue = this.getMboValue();
		// toExternalList returns the external values that map to ACTIVE in the JOBPLANSTATUS
		// domain, in a form that is dropped straight into a "status in (...)" clause.
		String status = getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE", thisMboValue.getMbo());
		JpnumCfg(thisMboValue, status);	
		
		String[] source = {"jpnum","pluscrevnum"};
		String[] target = {"jpnum","pluscjprevnum_np"};

		// The two arrays are paired by index, so the lookup's jpnum fills jpnum and its
		// pluscrevnum fills pluscjprevnum_np; both arrays must keep the same length and order.
		setLookupKeyMapInOrder(target,source); // call the modified version of the method
	}
	   
	public void initValue() throws MXException, RemoteException
	{
		MboRemote route = getMboValue().getMbo().getOwner();
		if (route instanceof Route) 
		{
			String routestopsbecome = getTranslator().
			toInternalString("ROUTESTOPSBECOME", route.getString("routestopsbecome"));
			// Any value other than CHILD leaves the job plan uneditable on the stop.
			if (!routestopsbecome.equals("CHILD")) 
			{
				getMboValue().setReadOnly(true);
			} 
			else if (routestopsbecome.equals("CHILD")) 
			{
				MboRemote routeStop = getMboValue().getMbo();
				
				// A job plan and an inspection form exclude each other: a non-null jpnum locks
				// inspformnum (READONLY), a null one unlocks it.
				if (!getMboValue().isNull())
				{
					routeStop.setFieldFlag("inspformnum", READONLY, true); 
				}
				else
				{
					routeStop.setFieldFlag("inspformnum", READONLY, false);
				}
			}
		}
	}
	
	public void validate() throws MXException, RemoteException
	{
		// The inherited job plan checks run first, so inspformnum is only locked or unlocked after
		// the parent has accepted the value.
		super.validate();
		MboRemote route = getMboValue().getMbo().getOwner();
		if (route instanceof Route) 
		{
			String routestopsbecome = getTranslator().
			toInternalString("ROUTESTOPSBECOME", route.getString("routestopsbecome"));
			if ((routestopsbecome!=null) &&
					routestopsbecome.equals("CHILD")) 
			{
				MboRemote routeStop = getMboValue().getMbo();
				
				if (!getMboValue().isNull())
				{
					routeStop.setFieldFlag("inspformnum", READONLY, true); 
				}
				else
				{
					routeStop.setFieldFlag("inspformnum", READONLY, false);
				}
			}
		}
	}
	public void init() throws MXException, RemoteException
	{
		// Applies the same rules as initValue, so the read-only state and the inspformnum lock
		// also hold when the field is initialised.
		MboRemote route = getMboValue().getMbo().getOwner();
		if (route instanceof Route) 
		{
			String routestopsbecome = getTranslator().
			toInternalString("ROUTESTOPSBECOME", route.getString("routestopsbecome"));
			if (!routestopsbecome.equals("CHILD")) 
			{
				getMboValue().setReadOnly(true);
			}
			
			if (routestopsbecome.equals("CHILD")) 
			{
				MboRemote routeStop = getMboValue().getMbo();
				
				if (!getMboValue().isNull())
				{
					routeStop.setFieldFlag("inspformnum", READONLY, true); 
				}
				else
				{
					routeStop.setFieldFlag("inspformnum", READONLY, false);
				}
			}
		}
	}

	public void action() throws MXException, RemoteException
	{
		/* When jpnum is changed, set the description with the appropriate
		 * jobplan description */
		RouteStop rtStop = (RouteStop)this.getMboValue().getMbo();
		
		String jpnum = rtStop.getString("jpnum");
		String orgid = rtStop.getString("orgid");
        String siteid = rtStop.getString("siteid");
		
        if(!(rtStop.isNull("jpnum")))
		{
            // A plan matches at site level (org and site equal), org level (site null) or globally
            // (both null), and only in an active status; :2 appears twice and is bound once.
            SqlFormat sqf = new SqlFormat(rtStop.getUserInfo(),
            		"jpnum = :1  and ((orgid=:2 and siteid=:3) or (orgid=:2 and siteid is null) or (orgid is null and siteid is null)) and status in (" +
            		getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE") + ") ");
        	
			sqf.setObject(1, "jobplan", "jpnum",jpnum);
			sqf.setObject(2, "jobplan", "orgid",orgid);
			sqf.setObject(3, "jobplan", "siteid",siteid);
        	
            // Only the first matching row is used; if none matches, the description is left
            // unchanged.
            MboSetRemote jpSet = rtStop.getMboSet("$jobplan", "JOBPLAN", sqf.format());
            MboRemote jpMbo = jpSet.getMbo(0);
            if(jpMbo != null)
			{
                rtStop.setValue("description", jpMbo.getString("description"), 11L);
            }					
			jpSet.close();
		}
        // Reads the plan through the stop's JOBPLAN relationship rather than the ad hoc set built
        // above.
        MboRemote jp = mboValue.getMbo().getMboSet("JOBPLAN").getMbo(0);
        // Linear calculation applies only to a dynamic plan that is not flagged
        // APPLYNONDYNAMICCALC, on a stop whose asset is linear; TOTALWORKUNITS is locked exactly
        // when it is computed.
        boolean mustApplyLinearCalculation = (jp != null && jp.getBoolean("DYNAMIC")
        		&& !jp.getBoolean("APPLYNONDYNAMICCALC"));
		boolean islinear = (!rtStop.isNull("assetnum")) && rtStop.getBoolean("asset.islinear");
		mustApplyLinearCalculation = mustApplyLinearCalculation && islinear;
        getMboValue("TOTALWORKUNITS").setFlag(READONLY,mustApplyLinearCalculation);
        
        if(mustApplyLinearCalculation)
        {
			double start = getMboValue("STARTMEASURE").getDouble();
			double end = getMboValue("ENDMEASURE").getDouble();
        	// Math.abs makes the direction of the measures irrelevant, e.g. start 12.5 and end 4
        	// give 8.5 work units.
        	getMboValue("TOTALWORKUNITS").setValue(Math.abs(end-start),2L);
        }
        else if(jp == null || !jp.getBoolean("DYNAMIC"))
        {
    		getMboValue("TOTALWORKUNITS").setFlag(READONLY,true);
    		getMboValue("TOTALWORKUNITS").setValue(0,2L);
        }
	}
	
	
	public MboSetRemote getList() throws MXException, RemoteException 
	{
		Mbo mbo = getMboValue().getMbo();
		boolean jpassetsChecked = (mbo.getBoolean("jpassets"));
		boolean jpIncludeClasslessJPs = (mbo.getBoolean("jpincludeclassless"));
		String jpClasses = mbo.getString("jpclass");
		
		//outermost restriction: active job plans
		String sActiveJPs = "";
		// A zombie mbo gets only the status filter. Otherwise the :orgid and :siteid named binds
		// limit plans to site, org or global scope.
		if (!getMboValue().getMbo().isZombie()) 
		{
			sActiveJPs = "((orgid=:orgid and siteid=:siteid) or (orgid=:orgid and siteid is null) or (orgid is null and siteid is null)) and status in ("+
			getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE")+")";
		}
		else sActiveJPs = "status in ("+ getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE")+")";
		// Set first so the list is at least limited to active plans even when no other filter gets
		// added.
		setListCriteria(sActiveJPs);
		
		String jpassetsplinkWhere = "";
		String combinedWheres = "";
		// var counts the numbered placeholders, and v holds the matching value and table.column
		// pairs in the same order, so placeholder i is bound from v[i-1].
		int var = 0;
		
		String location = mbo.getString("location");
		String assetnum = mbo.getString("assetnum");
		String location_itemnum = "";
		String assetnum_itemnum = ""; 
		Vector<String []> v = new Vector<String []>();
		
		if (!getMboValue().getMbo().isZombie()) 
		{
			if(jpassetsChecked)
			{
				// Each non-empty value adds an OR term; e.g. location L1 whose item is I1 and no
				// asset gives "jpassetsplink.location=:1 or jpassetsplink.itemnum=:2".
				if(!location.equals(""))
				{
					location_itemnum = mbo.getString("location.itemnum");
					jpassetsplinkWhere = jpassetsplinkWhere + "jpassetsplink.location=:" + (++var);
					v.add(new String[] {location,"locations.location"});
				}
				if(!assetnum.equals(""))
				{
					assetnum_itemnum = mbo.getString("asset.itemnum");
					if(!jpassetsplinkWhere.equals(""))
					{
						jpassetsplinkWhere = jpassetsplinkWhere + " or ";
					}
					jpassetsplinkWhere = jpassetsplinkWhere + "jpassetsplink.assetnum=:" + (++var);
					v.add(new String[] {assetnum,"asset.assetnum"});
				}
				if(!location_itemnum.equals(""))
				{
					if(!jpassetsplinkWhere.equals(""))
					{
						jpassetsplinkWhere = jpassetsplinkWhere + " or ";
					}
					jpassetsplinkWhere = jpassetsplinkWhere + "jpassetsplink.itemnum=:" + (++var);
					v.add(new String[] {location_itemnum,"item.itemnum"});
				}
				if(!assetnum_itemnum.equals(""))
				{
					if(!jpassetsplinkWhere.equals(""))
					{
						jpassetsplinkWhere = jpassetsplinkWhere + " or ";
					}
					jpassetsplinkWhere = jpassetsplinkWhere + "jpassetsplink.itemnum=:" + (++var);
					v.add(new String[] {assetnum_itemnum,"item.itemnum"});
				}
				if(!jpassetsplinkWhere.equals(""))
				{
					jpassetsplinkWhere = "jpnum in (select jpnum from jpassetsplink where " + jpassetsplinkWhere + ")";
					// This clause still has unbound placeholders. It is replaced at the end,
					// because combinedWheres starts from the same clause.
					setListCriteria("(" + sActiveJPs + ") and (" + jpassetsplinkWhere + ")");
				}
			}
			
			combinedWheres = jpassetsplinkWhere;
			
			//build the wo.woclass subquery
			String jpClassWhere = "";
			// With a class given, plans with a jobplanclass row for that woclass match, plus
			// classless plans if they are included. With none given and classless plans excluded,
			// any classified plan matches. With none given and classless plans included, there is
			// no class filter.
			if(jpClasses != null && !jpClasses.equals(""))
			{
				jpClassWhere = " exists (select 1 from jobplanclass jpc where jpc.jobplanid=jobplan.jobplanid and woclass=:" + (++var) + ")";
				v.add(new String[] {jpClasses,"workorder.woclass"});
				
				if(jpIncludeClasslessJPs) //worry about classless jps
				{
					jpClassWhere = jpClassWhere + " or jobplanid not in (select distinct jobplanid from jobplanclass)";
				}
			}
			else if(!jpIncludeClasslessJPs) //filter out classless
			{
				jpClassWhere = " exists (select 1 from jobplanclass where jobplanclass.JOBPLANID=jobplan.jobplanid)";
			}
			
			//attach the jpclass subquery to the where clause
			if(!combinedWheres.equals("") && !jpClassWhere.equals(""))
			{
				combinedWheres = "(" + combinedWheres + ") and (" + jpClassWhere + ")";
			}
			else if(combinedWheres.equals("") && !jpClassWhere.equals(""))
			{
				combinedWheres = jpClassWhere;
			}
		}
		if(!combinedWheres.equals(""))
		{
			combinedWheres = "(" + sActiveJPs + ") and (" + combinedWheres + ")";
			// The classless-only filter has no placeholder, so with var at zero the clause is used
			// as is.
			if(var > 0) 
			{
				SqlFormat sqf = new SqlFormat(mbo, combinedWheres);
				int sz = v.size();
				for(int bind=1;bind<=sz;bind++)
				{
					String[] valAndAttrInfo = v.get(bind-1);
					String attrInfo = valAndAttrInfo[1];
					// Splits at the first dot, e.g. "item.itemnum" gives table item and column
					// itemnum, which setObject uses to type the bound value.
					int dotLoc = attrInfo.indexOf(".");
					
					String tbName = attrInfo.substring(0, dotLoc);
					String colName = attrInfo.substring(dotLoc+1, attrInfo.length());
					sqf.setObject(bind, tbName, colName, valAndAttrInfo[0]);
				}
				combinedWheres = sqf.format();
			}
			setListCriteria(combinedWheres);
		}

		// set criteria & return		
		return super.getList();
	}

	/* In the Multi-Target situation, any Job Plan can be selected. */
	/* In the Single-Target situation, only Job Plans for a particular 
	 * Org/Site can be selected.  The Org and Site value determined from
	 * the route itself not from the route stop record. */
	public void setValueFromLookup(MboRemote sourceMbo) throws MXException,RemoteException 
	{
		MboRemote route = getMboValue().getMbo().getOwner();
		String routestopsbecome = getTranslator().toInternalString("ROUTESTOPSBECOME", route.getString("routestopsbecome"));
		if (routestopsbecome.equals("MULTI")) 
		{
			super.setValueFromLookup(sourceMbo);
		}
		else {
			// Plans whose siteid or orgid is null pass. A plan whose non-null site or org differs
			// from the route's is rejected, whatever the stop's own values are.
			if (((!sourceMbo.isNull("siteid")) && (!sourceMbo.getString("siteid").equals(route.getString("siteid"))))||
			   ((!sourceMbo.isNull("orgid")) && (!sourceMbo.getString("orgid").equals(route.getString("orgid")))))
			{
				String assetTitle = getMboValue().getColumnTitle();
				String assetnum = sourceMbo.getString("JPNUM");		
				// The message gets the field's column title and the chosen jpnum.
				Object [] params = {assetTitle, assetnum};
				throw new MXApplicationException("jobplan", "notvalidjp",params);
			}
			super.setValueFromLookup(sourceMbo);
		}
	}
	
	/**
	 * Builds a status plus org/site filter for JOBPLAN, then copies the pluscrevnum of a matching
	 * revision of the current jpnum into pluscjprevnum_np.
	 */
	public void JpnumCfg(MboValue thisMboValue, String status) throws MXException, RemoteException
	{
		String whereClause = "status in ("+ status+")";
		
		String orgID="";
		String siteID="";
		if(thisMboValue.getMbo() != null)
		{
			orgID = thisMboValue.getMbo().getString("ORGID");
			siteID = thisMboValue.getMbo().getString("SITEID");
		}
		// Org and site both set: site, org or global plans. Org only: org or global plans.
		// Neither: status alone.
		if (!(orgID.equalsIgnoreCase("")) && !(siteID.equalsIgnoreCase("")))
		{
			SqlFormat sqf = new SqlFormat(thisMboValue.getMbo(), 
				" and ((orgid=:1 and siteid=:2) or (orgid is null and siteid is null) or (orgid=:1 and siteid is null))");
			
			sqf.setObject(1, "JOBPLAN", "orgid",orgID);
			sqf.setObject(2, "JOBPLAN", "siteid",siteID);
			
			// The formatted fragment starts with " and ", so it is appended directly after the
			// status clause.
			whereClause += sqf.format();
		} 
		else if (!(orgID.equalsIgnoreCase("")))
		{
			SqlFormat sqf = new SqlFormat(thisMboValue.getMbo(), 
				" and ((orgid is null and siteid is null) or (orgid=:1 and siteid is null))");
			sqf.setObject(1, "JOBPLAN", "orgid",orgID);
			
			whereClause += sqf.format();
		}
		
		String jpNum=  thisMboValue.getString();
		if(jpNum != null && !jpNum.equalsIgnoreCase(""))
		{
			// :1 is used twice and both uses are filled by the single setObject below.
			String relationship = "jpnum=:1 and pluscrevnum in (select pluscrevnum from jobplan where jpnum=:1 and "		
				+ whereClause + ")";	
			SqlFormat sqfRev = new SqlFormat(thisMboValue.getMbo(), relationship);
			sqfRev.setObject(1, "JOBPLAN", "jpnum",jpNum);
            relationship = sqfRev.format();
			
			MboSetRemote jpSet = thisMboValue.getMbo().getMboSet("$REVNUM", "JOBPLAN",relationship);
			// No ordering is applied, so the first row the set returns supplies the revision; with
			// no row, pluscjprevnum_np is left as it is.
			MboRemote jobPlan = jpSet.getMbo(0);		
			if (jobPlan != null) 
			{
				String latestRevision = jobPlan.getString("pluscrevnum");
				thisMboValue.getMbo().setValue("pluscjprevnum_np", latestRevision, 11L);
			}
			
			jpSet.close();
		}
	}
	
}
