/*
 * Acts as a lookup domain for an inspection form number. It lists only ACTIVE forms, and when the
 * record's owner has a non-empty ORGID, only forms belonging to that organization.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldNPInspFormInspFormNum extends MAXTableDomain
{
	public FldNPInspFormInspFormNum(MboValue mbv) throws MXException, RemoteException
	{
		super(mbv);

		String thisAttr = getMboValue().getAttributeName();
		String parentOrgid = getMboValue().getMbo().getOwner() != null ? getMboValue().getMbo().getOwner().getString("ORGID") : "";
		setRelationship("INSPECTIONFORM", "inspformnum = :" + thisAttr);
		String[] statusList = { "ACTIVE" };
		String validStatus = getTranslator().toExternalList("INSPECTFORMSTATUS", statusList);
		String criteria = "status in (" + validStatus + ")";

		if (!parentOrgid.isEmpty())
		{
			// Single quotes in the organization are doubled so the value remains one SQL string
			// literal.
			criteria = "orgid = '" + parentOrgid.replace("'", "''") + "' and " + criteria;
		}

		setListCriteria(criteria);
		String[] map = { "inspformnum" };
		setLookupKeyMapInOrder(map, map);
	}
}
