/*
 * Domain for the inspection form number on a record owned by a job plan, job task or work order
 * activity, validated against INSPECTIONFORM on this field. The lookup shows only forms with an
 * ACTIVE status, within the record's organization when one is set. Whether the field is editable
 * follows the owner's status or, under a work order activity, whether that activity already has a
 * form.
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

public class FldJobTaskInspFormNum extends MAXTableDomain
{
         public FldJobTaskInspFormNum(MboValue mbv) throws MXException, RemoteException
        {
                super(mbv);

                String thisAttr = getMboValue().getAttributeName();

                // Validation and lookup join on inspformnum alone; the key map below decides which
                // columns are copied back.
                setRelationship("INSPECTIONFORM","inspformnum = :" + thisAttr);
                
                String[] statusList=new String[1];
                statusList[0]="ACTIVE";
                String validStatus = getTranslator().toExternalList("INSPECTFORMSTATUS", statusList);
                setListCriteria(" status in (" + validStatus + ")");
                String[] map;
                int setInspFormOnly=0;
                // A value of 1 returns only inspformnum from the lookup; a missing, empty or other
                // value also copies orgid.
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
        MboRemote mbo = getMboValue().getMbo();
        MboRemote parent = mbo.getOwner();
        String validStatus=null;
        // validStatus is computed only for JOBPLAN or JOBTASK owners, and the condition below
        // reads it only for those owners.
        if (parent.getName().equals("JOBPLAN") || parent.getName().equals("JOBTASK"))
            validStatus = getTranslator().toInternalString("JOBPLANSTATUS", parent.getString("status"));
        // The field is editable when the owner is a JOBPLAN or JOBTASK in DRAFT or PNDREV, or a
        // WOACTIVITY whose own inspformnum is null. Every other case, including other owner types,
        // makes it read-only.
        if (((parent.getName().equals("JOBPLAN") || parent.getName().equals("JOBTASK"))
             && (validStatus.equals("DRAFT") || validStatus.equals("PNDREV")))||((parent.getName().equals("WOACTIVITY")) && (parent.isNull("inspformnum"))))
             {            
                 MboRemote mboRemote = getMboValue().getMbo();
                 mboRemote.setFieldFlag("inspformnum", MboConstants.READONLY,false);
             }
         else
          {
                 MboRemote mboRemote = getMboValue().getMbo();
                 mboRemote.setFieldFlag("inspformnum", MboConstants.READONLY, true);
          }        
     
       }
	
	public MboSetRemote getList() throws MXException, RemoteException
	{
		// Each call replaces the constructor's criteria; with no org set, forms of every
		// organization are listed.
		MboValue orgid = getMboValue("ORGID");
		if (orgid.isNull())
		{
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
