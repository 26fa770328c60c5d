package psdi.app.pm;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.jobplan.FldJpnum;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.plusc.app.pm.PlusCFldPMJpnumCfg;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * FldPMJpnum extends the Jobplan FldJpnum class to override validate() method.
 */

public class FldPMJpnum extends FldJpnum
{
  /**
   * Constructor.
   */
  public FldPMJpnum(MboValue mbv) throws MXException, RemoteException
  {
    super(mbv);
    MboValue	thisMboValue = getMboValue();

    /** List only active jobplan revisions
    */
    String status = getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE", thisMboValue.getMbo());
 
    // The configuration is applied here only when the PM has an owner; smartFind covers the case
    // without one.
    if (thisMboValue.getMbo().getOwner() != null)
    {
      PlusCFldPMJpnumCfg anPMJpNumConfig = new PlusCFldPMJpnumCfg();
      anPMJpNumConfig.PMJpnumCfg(thisMboValue, status);
    }
    
    String[] source =
    { "jpnum",
    		"pluscrevnum"};

    String[] target = 
    { "jpnum", 
    		"pluscjprevnum_np"};
   
    // Lookup copies pluscrevnum into pluscjprevnum_np beside jpnum.
    setLookupKeyMapInOrder(target, source);

  }

  public void initValue() throws MXException, RemoteException
  {
    
    super.initValue();

    if (!getMboValue().isNull())
    {
      // A PM with a job plan locks reqasstdwntime, since the value then comes from the job plan.
      getMboValue("reqasstdwntime").setFlag(READONLY, true);
    }
    else
    {
      getMboValue("reqasstdwntime").setFlag(READONLY, false);
    }
  }
  
  /**
   * If jpseqinuse is true disable the jpnum field 
   */
  public void init() throws MXException, RemoteException
  {
    PM pm = (PM)getMboValue().getMbo();
    if(pm.getBoolean("jpseqinuse")){
      // While a job plan sequence is in use, jpnum is locked.
      pm.setFieldFlag("jpnum", READONLY, true);
    }
  }


  /**
   * If jpnum is set on the PM, copy reqasstdwntime from the JOBPLAN to the PM
   * and keep the PM sequence in step; if jpnum is cleared, remove the sequence.
   *
   * @throws RemoteException 
   * @throws MXException 
   */
  public void action() throws MXException, RemoteException
  {
	  
    MboRemote newPMSeq = null;
    PM pm = (PM) getMboValue().getMbo();  
    
    MboSetRemote newPMSeqSet = pm.getMboSet("PMSEQUENCE"); 


    	if (!pm.isNull("jpnum"))
      {
    		// The lookup set's first row is taken to be the job plan chosen for jpnum.
    		MboRemote jobplan = getMboSet().getMbo(0);

    		// NOACCESSCHECK is used so the job plan's downtime setting is copied over the PM's own.
    		pm.setValue("reqasstdwntime",jobplan.getBoolean("reqasstdwntime"), NOACCESSCHECK);
    		getMboValue("reqasstdwntime").setFlag(READONLY, true);
    		
    		// With no sequence row counted under flag 16, a first row is created with interval 1.
    		if(newPMSeqSet.count(16) == 0 )
    		{
    			newPMSeq = newPMSeqSet.addAtEnd(NOACCESSCHECK);
    			newPMSeq.setValue("pmnum",pm.getString("pmnum"),NOACCESSCHECK);
    			newPMSeq.setValue("jpnum",pm.getString("jpnum"),NOACCESSCHECK);
    			newPMSeq.setValue("interval", "1", NOACCESSCHECK);
    		}
    		else if(!newPMSeqSet.isEmpty() && newPMSeqSet.count() == 1)
    		{
    			if(newPMSeqSet.getMbo(0).toBeDeleted())
    			{
    			  newPMSeq = newPMSeqSet.add(NOACCESSCHECK);
   			  newPMSeq.setValue("pmnum",pm.getString("pmnum"),NOACCESSCHECK);
   			  newPMSeq.setValue("jpnum",pm.getString("jpnum"),NOACCESSCHECK);
   			  newPMSeq.setValue("interval", "1", 11L);
    			}
    			else
    			{
    			  newPMSeq = newPMSeqSet.getMbo(0);
    			  newPMSeq.setValue("jpnum",pm.getString("jpnum"),NOACCESSCHECK);
    			}	
    		}	
    		
    		
      }
      
    	else if(pm.isNull("jpnum"))
      {
    		getMboValue("reqasstdwntime").setFlag(READONLY, false);
    		
    		// The single sequence row is deleted only when count(4) is not 1.
    		if(newPMSeqSet.count() == 1 && newPMSeqSet.count(4) != 1){
    			newPMSeqSet.deleteAll(NOACCESSCHECK);	   
    		}
      }
  }
  
  /**
   * Returns the active job plans of the PM's site and organization, filtered
   * by the PM's planning assets and job plan classes when requested.
   *
   * @return MboSetRemote
   * @exception MXException
   * @exception RemoteException
   */
	public MboSetRemote getList() throws MXException,
			RemoteException {
		String sActiveJPs = "";
		Mbo mbo = getMboValue().getMbo();

		// handle Zombie Resource
		if (mbo.isZombie()) {
			// A zombie Mbo has no PM values to filter on, so only the active-status list is
			// returned.
			sActiveJPs = "status in ("
					+ getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE")
					+ " )";
			return mbo.getMboSet("$ActiveJobPlans",
					"JOBPLAN", sActiveJPs);
		}
		// end of handle Zombie Resource

		boolean jpassetsChecked = mbo.getBoolean("jpassets");

		boolean jpIncludeClasslessJPs = mbo
				.getBoolean("jpincludeclassless");
		String jpClasses = mbo.getString("jpclass");

		// Site, then org-wide, then global job plans are allowed, always limited to active status.
		sActiveJPs = "((orgid=:orgid and siteid=:siteid) or (orgid=:orgid and siteid is null) or (orgid is null and siteid is null)) and status in ("
				+ getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE")
				+ ")";
		setListCriteria(sActiveJPs);

		// filter on plans which use the PM's planning assets only
		String jpassetsplinkWhere = "";
		String combinedWheres = "";
		int bindCount = 0;

		String location = mbo.getString("location");
		String assetnum = mbo.getString("assetnum");
		String location_itemnum = "";
		String assetnum_itemnum = "";
		Vector<String[]> v = new Vector<String[]>();

		// Planning-asset links are ORed: a plan qualifies if it links to the location, the asset,
		// or either's item.
		if (jpassetsChecked) {
			// location
			if (!location.equals("")) {
				location_itemnum = mbo
						.getString("locations.itemnum");
				jpassetsplinkWhere += "jpassetsplink.location=:"
						+ (++bindCount);
				v.add(new String[] { location, "locations.location" });
			}
			// assetnum
			if (!assetnum.equals("")) {
				assetnum_itemnum = mbo.getString("asset.itemnum");

				if (!jpassetsplinkWhere.equals("")) {
					jpassetsplinkWhere += " or ";
				}

				jpassetsplinkWhere += "jpassetsplink.assetnum=:"
						+ (++bindCount);
				v.add(new String[] { assetnum, "asset.assetnum" });
			}
			// location_itemnum
			if (!location_itemnum.equals("")) {
				if (!jpassetsplinkWhere.equals("")) {
					jpassetsplinkWhere += " or ";
				}

				jpassetsplinkWhere += "jpassetsplink.itemnum=:"
						+ (++bindCount);
				v.add(new String[] { location_itemnum, "item.itemnum" });
			}
			// assetnum_itemnum
			if (!assetnum_itemnum.equals("")) {
				if (!jpassetsplinkWhere.equals("")) {
					jpassetsplinkWhere += " or ";
				}

				jpassetsplinkWhere += "jpassetsplink.itemnum=:"
						+ (++bindCount);
				v.add(new String[] { assetnum_itemnum, "item.itemnum" });
			}
			if (!jpassetsplinkWhere.equals("")) {
				jpassetsplinkWhere = "jobplanid in (select jobplanid from jpassetsplink where "
						+ jpassetsplinkWhere + ")";
				// Set at once for the asset filter alone; replaced below when class terms are
				// added too.
				setListCriteria("(" + sActiveJPs + ") and ("
						+ jpassetsplinkWhere + ")");
			}
		}

		combinedWheres = jpassetsplinkWhere;

		// Class filter: job plans of the PM's class, optionally including
		// job plans without any class; with no class given and classless
		// ones excluded, only job plans that have a class.
		String jpClassWhere = "";
		// A class given matches plans of that class, plus classless ones if allowed; with no class
		// and classless excluded, only plans having a class.
		if (jpClasses != null && !jpClasses.equals("")) {
			jpClassWhere = " exists (select 1 from jobplanclass jpc where jpc.jobplanid=jobplan.jobplanid and woclass=:"
					+ (++bindCount) + ")";
			v.add(new String[] { jpClasses, "workorder.woclass" });
			if (jpIncludeClasslessJPs)
				jpClassWhere += " or jobplanid not in (select distinct jobplanid from jobplanclass)";
		} else if (!jpIncludeClasslessJPs)
			jpClassWhere = " exists (select 1 from jobplanclass where jobplanclass.JOBPLANID=jobplan.jobplanid)";

		if (!combinedWheres.equals("") && !jpClassWhere.equals(""))
			combinedWheres = "(" + combinedWheres + ") and (" + jpClassWhere
					+ ")";
		else if (combinedWheres.equals("") && !jpClassWhere.equals(""))
			combinedWheres = jpClassWhere;

		//  if there is at least one, apply setListCriteria
		if (!combinedWheres.equals("")) {
			// do not forget, we must bracket this
			combinedWheres = "(" + sActiveJPs + ") and (" + combinedWheres + ")";
			// Bind numbers were assigned in the same order as entries added to v, so entry bind-1
			// fills placeholder bind.
			if (bindCount > 0) {
				SqlFormat sqf = new SqlFormat(mbo, combinedWheres);
				int sz = v.size();
				for (int bind = 1; bind <= sz; ++bind) {
					String[] valAndAttrInfo = v.get(bind - 1);
					String attrInfo = valAndAttrInfo[1];
					int dotLoc = attrInfo.indexOf(".");
					// Each entry's text before the dot names the table and after it the column,
					// e.g. "asset.assetnum" gives asset and assetnum.
					String tbName = attrInfo.substring(0, dotLoc);
					String colName = attrInfo.substring(dotLoc + 1,
							attrInfo.length());
					sqf.setObject(bind, tbName, colName, valAndAttrInfo[0]);
				}
				combinedWheres = sqf.format();
			}
			setListCriteria(combinedWheres);
		}
		return super.getList();
	}
  
  /**
   * Override setValueFromLookup method to check validate.
   * @throws RemoteException 
   * @throws MXException 
   */
  public void setValueFromLookup(MboRemote sourceMbo) throws MXException, RemoteException
  {
    // the job plan must belong to the PM's site and organization
    PM pm = (PM) getMboValue().getMbo();
    
    // Rejected when the job plan names a different site or org than the PM; a null site or org on
    // the job plan is accepted.
    if (!sourceMbo.isNull("siteid") && !sourceMbo.getString("siteid").equals(pm.getString("siteid")) || !sourceMbo.isNull("orgid") && !sourceMbo.getString("orgid").equals(pm.getString("orgid")))
    {
      String jpTitle = getMboValue().getColumnTitle();
      String jpnum = sourceMbo.getString("JPNUM");

      Object[] params =
      { jpTitle, jpnum };
      throw new MXApplicationException("jobplan", "notvalidjp", params);
    }     
    // A non-active job plan is rejected after translating its external status to the internal
    // value.
    if (!getTranslator().toInternalString("JOBPLANSTATUS", sourceMbo.getString("status"),sourceMbo).equals("ACTIVE"))
    {
      Object[] params =
      { getMboValue().getColumnTitle(), sourceMbo.getString("jpnum") };
      throw new MXSystemException("jobplan", "notvalidjp", params);
    }

    super.setValueFromLookup(sourceMbo);    
  }
  
  /**
   * Override validate method to delete the PM forecast when the job plan changes.
   * @throws RemoteException 
   * @throws MXException 
   */
  public void validate() throws MXException, RemoteException
  {
    super.validate();
    PM pm = (PM) getMboValue().getMbo();

    // only when the current field access has flag 16 set and no forecast is being generated
  	if ((getMboValue().getCurrentFieldAccess() & 16L) != 16L)
  	{
	
			return;
		}

	// Skipped while the PM is generating its forecast, so that run does not delete its own
	// forecast.
	if (pm.inGenerateForecast)
		{
			return;
		}

    MboValue jpnum = getMboValue();
    pm.editPMDeleteForecast(jpnum);
  }
  
  /**
  * Applies the active job plan lookup configuration when the PM has no owner,
  * then performs the smart find.
  * @param sourceObj - source object
  * @param value - value to find
  * @param exact - exact match
  * @return MboSetRemote
  * @exception MXException
  * @exception RemoteException
  */  
  public MboSetRemote smartFind(String sourceObj,String value,boolean exact) throws MXException, RemoteException
  {
	/** List only active jobplan revisions
	*/
	 MboValue thisMboValue = getMboValue();
  	String status = getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE", thisMboValue.getMbo());
    // The configuration is applied only for a PM with no owner, complementing the constructor.
    if (thisMboValue.getMbo().getOwner() == null)
    {
      PlusCFldPMJpnumCfg anPMJpNumConfig = new PlusCFldPMJpnumCfg();
      anPMJpNumConfig.PMJpnumCfg(thisMboValue, status);
    }
	

  	return super.smartFind(sourceObj, value, exact);
  }	
}
