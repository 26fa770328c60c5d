/*
 * Keeps a job task's organization field consistent with the fields that depend on it. Validation
 * runs the inherited organization check, then has the owning job task recheck its task key. The
 * action step reads the previous organization value and compares it with the current one. From
 * that comparison it either rechecks the nested job plan or clears the site, and then it may clear
 * the inspection form.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.app.site.FldOrganizationID;
import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class FldJobTaskOrgId extends FldOrganizationID
{
        public FldJobTaskOrgId(MboValue mbv) throws MXException
    {
        super(mbv);
    }

/**
 * Validates the input to this field.
 * @exception MXException
 * @exception RemoteException
 */

    public void validate() throws MXException, RemoteException
    {
        super.validate();
        MboValue mboValue = getMboValue();
        JobTask jptask = (JobTask)mboValue.getMbo();
        // This cast assumes the field always belongs to a JobTask; any other owner would fail here
        // with a ClassCastException.
        jptask.validateJPTaskKey();

    } // validate()    method

/**
 * Clears the site, nested job plan and inspection form that no longer fit the organization.
 * @exception MXException
 * @exception RemoteException
 */

    public void action() throws MXException, RemoteException
    {
		MboValue myStoreLocsite = getMboValue("siteid");
		MboValue myOrgID = getMboValue("orgid");
		
		String oldOrgID = getMboValue("orgid").getPreviousValue().toString();
    	
		MboValue nestedjpnum = getMboValue("nestedjpnum");	
    	Mbo tjpbo = getMboValue().getMbo();

		// The nested job plan is rechecked only when the organization is non-null and unchanged,
		// compared ignoring case; in every other case the site is cleared.
		if( !getMboValue().isNull() && oldOrgID.equalsIgnoreCase(myOrgID.getString()) )
		{
			if(!nestedjpnum.isNull()){
				String whereStr="";
				if (myStoreLocsite.isNull()){
					whereStr = "jpnum=:1 and orgid=:2";
				}
				else if (!myStoreLocsite.isNull()){
					// With a site set, the nested plan may belong to this organization and site,
					// to the organization with no site, or to neither.
					whereStr = "jpnum=:1 and ((orgid=:2 and siteid=:3) or (orgid=:2 and siteid is null) or (orgid is null and siteid is null))";
				}
				SqlFormat sqf = new SqlFormat(tjpbo,whereStr);
					
				sqf.setObject(1,"JOBPLAN","JPNUM",nestedjpnum.getString());
				sqf.setObject(2,"JOBPLAN","ORGID",getMboValue("ORGID").getString());
				sqf.setObject(3,"JOBPLAN","SITEID",getMboValue("SITEID").getString());
					
				MboSetRemote jpNumSet = tjpbo.getMboSet("$JOBPLAN","JOBPLAN", sqf.format());
					
				// An empty result means the nested plan no longer fits this organization and site,
				// so it is cleared.
				if(jpNumSet.isEmpty()){
					nestedjpnum.setValueNull();
				}
			}
		}else{
			myStoreLocsite.setValueNull();
		}

		MboValue inspformnum = getMboValue("inspformnum");
 	    if( getMboValue().isNull() ){
			inspformnum.setValueNull();
		}else
			if ( !oldOrgID.equals("") && !oldOrgID.equalsIgnoreCase(myOrgID.getString()) ){
			inspformnum.setValueNull();
		}
		
    } // action()

} // FldJobTaskOrgId.java
