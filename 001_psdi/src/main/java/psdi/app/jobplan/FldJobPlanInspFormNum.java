/*
 * Domain for a job plan's inspection form number, validated against INSPECTIONFORM rows whose form
 * number equals this field. The lookup lists only forms whose status maps to ACTIVE, scoped to the
 * record's organization when one is set. The field is editable only while the job plan status is
 * DRAFT or PNDREV.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class FldJobPlanInspFormNum extends MAXTableDomain
{
         public FldJobPlanInspFormNum(MboValue mbv) throws MXException, RemoteException
        {
                super(mbv);                

                String thisAttr = getMboValue().getAttributeName();

                // Validation and lookup join on inspformnum alone; the key map set below decides
                // which columns are copied back.
                setRelationship("INSPECTIONFORM","inspformnum = :" + thisAttr);                

                String[] statusList=new String[1];
                statusList[0]="ACTIVE";
                // Turns the internal ACTIVE value into its external synonyms for the SQL in-list.
                String validStatus = getTranslator().toExternalList("INSPECTFORMSTATUS", statusList);
                setListCriteria(" status in (" + validStatus + ")");
                String[] map;
                int setInspFormOnly=0;
                // When mxe.jobplan.setInspFormOnly is 1, only inspformnum is returned from the
                // lookup; a missing, empty or other value also copies orgid from the chosen form.
                String setInspFormOnlyStr = MXServer.getMXServer().getProperty("mxe.jobplan.setInspFormOnly");
                if ((setInspFormOnlyStr!= null) && ((!setInspFormOnlyStr.isEmpty())))
                    setInspFormOnly=MXFormat.stringToInt(setInspFormOnlyStr);
                if (setInspFormOnly==1)
                    {
                        String map1[] ={"inspformnum"} ;
                        map = map1;
                        setLookupKeyMapInOrder(map, map);    
                    }
                else 
                    {
                        String map1[] = {"orgid","inspformnum"};
                        map = map1;
                        setLookupKeyMapInOrder(map, map);    
                    }
        }
		
		public void initValue() throws MXException, RemoteException
        {
			// The record's own status is read through JOBPLANSTATUS, and any internal value other
			// than PNDREV or DRAFT locks the field.
			if (!(getTranslator().toInternalString("JOBPLANSTATUS",getMboValue("status").getString()).equals("PNDREV"))
                   && !(getTranslator().toInternalString("JOBPLANSTATUS",getMboValue("status").getString()).equals("DRAFT")))
            {
				MboRemote mbo = getMboValue().getMbo();
                mbo.setFieldFlag("inspformnum", MboConstants.READONLY, true);
            }
			else
			{ 
				MboRemote mbo = getMboValue().getMbo();
                mbo.setFieldFlag("inspformnum", MboConstants.READONLY,false);
			}
       }
	
	
	public MboSetRemote getList() throws MXException, RemoteException
	{
		// Each call replaces the constructor's list criteria; the synonymdomain subquery matches
		// every external value of ACTIVE.
		MboValue orgid = getMboValue("ORGID");
		if (orgid.isNull())
		{
			// With no org set, the list spans the forms of every organization.
			setListCriteria("status in (select value from synonymdomain where domainid = 'INSPECTFORMSTATUS' and maxvalue='ACTIVE')");
		}
		else
		{
			// bind the org id through SqlFormat so its value is escaped
			SqlFormat sqf = new SqlFormat(getMboValue().getMbo(), "orgid=:orgid and status in (select value from synonymdomain where domainid = 'INSPECTFORMSTATUS' and maxvalue='ACTIVE')");
			setListCriteria(sqf.format());
		}
		
		return super.getList();
	}
	
}
