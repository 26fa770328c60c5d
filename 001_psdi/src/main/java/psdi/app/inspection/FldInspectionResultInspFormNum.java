/*
 * Acts as a lookup domain for an inspection form number. The constructor limits the list to ACTIVE
 * forms and maps the chosen number back into this attribute. action() then copies the revision of
 * the matching active form at the current site onto the owning record.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class FldInspectionResultInspFormNum extends MAXTableDomain
{
	public FldInspectionResultInspFormNum(MboValue mbv) throws MXException
	{
		super(mbv);
		
		String thisAttr = getMboValue().getAttributeName();
		setRelationship("INSPECTIONFORM", "inspformnum = :" + thisAttr);
		String[] statusList = {"ACTIVE"};
		// The internal ACTIVE value is converted to its external synonym values, so the list
		// criteria matches the status text as stored.
		String validStatus = getTranslator().toExternalList("INSPECTFORMSTATUS", statusList);
		setListCriteria(" status in (" + validStatus + ")");
		String[] map = {"inspformnum"};
		setLookupKeyMapInOrder(map, map);
	}
	
	@Override
	public void action() throws MXException, RemoteException
	{   
		super.action();
		SqlFormat sqf = new SqlFormat("inspformnum=:1 and siteid=:siteid and status in (select value from synonymdomain where domainid = 'INSPECTFORMSTATUS' and maxvalue='ACTIVE')");
		sqf.setObject(1, "INSPECTIONFORM", "INSPFORMNUM", this.getMboValue().getString());
		
		MboSetRemote inspFormSet  =  getMboValue().getMbo().getMboSet("$INSPECTIONFORM", "INSPECTIONFORM",sqf.format());
		// If no active form matches, revision is left unchanged; if several match, only the first
		// row's revision is used.
		if(!inspFormSet.isEmpty())
		{
			MboRemote inspForm = inspFormSet.getMbo(0);
			getMboValue().getMbo().setValue("revision",inspForm.getInt("revision"));
		}
	}
}
