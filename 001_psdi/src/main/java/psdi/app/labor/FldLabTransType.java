/*
 * Controls which fields of a labor transaction can be edited, based on the internal value of its
 * transaction type, and limits which types may be chosen. init applies the READONLY flags when a
 * record loads. action applies them again on each change and recomputes the line cost. For
 * NON-WORK it also empties the work order, asset and location and zeroes premium hours. validate
 * and getList allow only WORK once the transaction is tied to a work order.
 */
package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.mbo.SynonymDomain;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Labor transaction type from the LTTYPE synonym domain. Its internal value decides READONLY on the
 * work order, asset, location and premium hours fields.
 */
public class FldLabTransType extends SynonymDomain
{
	public FldLabTransType(MboValue mbv)
	{
		super(mbv);
		// Values are translated through the LTTYPE synonym domain, so whatever names users see,
		// the logic compares only the internal values WORK, NON-WORK and OT-REF.
		setDomainId("LTTYPE");
	}

	/**
	 * WORK clears READONLY on these fields, NON-WORK and OT-REF set it, and any other internal value
	 * leaves the flags as they are.
	 */
	public void init()  throws MXException, RemoteException
	{
		LabTrans labTran = (LabTrans)getMboValue().getMbo();
		String labTransType = getMboValue().getString();
		String internalValue = getTranslator().toInternalString ("lttype",labTransType, labTran);
		if (internalValue.equals("WORK"))
		{
			labTran.setFieldFlag("wonum", READONLY, false);
			labTran.setFieldFlag("assetnum", READONLY, false);
			labTran.setFieldFlag("location", READONLY, false);
			labTran.setFieldFlag("premiumpayhours", READONLY, false);
		}
		else if (internalValue.equals("NON-WORK") || internalValue.equals("OT-REF"))
		{
			labTran.setFieldFlag("wonum", READONLY, true);
			labTran.setFieldFlag("assetnum", READONLY, true);
			labTran.setFieldFlag("location", READONLY, true);
			labTran.setFieldFlag("premiumpayhours", READONLY, true);
		}
	}

	public void action()  throws MXException, RemoteException
	{
		// A null type returns before any flag change, line cost update or the superclass action.
		if (getMboValue().isNull())
		{
			return;
		}
		String currType = getMboValue().getString();
		LabTrans labTran = (LabTrans)getMboValue().getMbo();
		LabTransSet labTransSet = (LabTransSet)labTran.getThisMboSet();
		MboRemote laborOwner = labTransSet.laborOwner;
		if (getTranslator().toInternalString("lttype",currType, labTran).equals("WORK"))
		{
			labTran.setFieldFlag("wonum", READONLY, false);
			labTran.setFieldFlag("assetnum", READONLY, false);
			labTran.setFieldFlag("location", READONLY, false);
			labTran.setFieldFlag("premiumpayhours", READONLY, false);
		}
		else if (getTranslator().toInternalString("lttype",currType, labTran).equals("OT-REF"))
		{
			labTran.setFieldFlag("wonum", READONLY, true);
			labTran.setFieldFlag("assetnum", READONLY, true);
			labTran.setFieldFlag("location", READONLY, true);
			labTran.setFieldFlag("premiumpayhours", READONLY, true);
		}
		else if (getTranslator().toInternalString("lttype",currType, labTran).equals("NON-WORK"))
		{
			// Unlike OT-REF, which only locks the fields, NON-WORK also zeroes premium hours and
			// nulls the work order, asset and location first. Values entered under an earlier type
			// therefore do not carry over.
			labTran.setValue("premiumpayhours", 0.0D, 3L);
			labTran.setValueNull("wonum", NOACCESSCHECK);
			labTran.setValueNull("assetnum", NOACCESSCHECK);
			labTran.setValueNull("location", NOACCESSCHECK);
			labTran.setFieldFlag("wonum", READONLY, true);
			labTran.setFieldFlag("assetnum", READONLY, true);
			labTran.setFieldFlag("location", READONLY, true);
			labTran.setFieldFlag("premiumpayhours", READONLY, true);
		}
		// Line cost is recomputed after the flag and value changes, so it reflects premium hours
		// zeroed by NON-WORK. The superclass action runs last.
		labTran.setLineCost();
		super.action();
	}

	public void validate()  throws MXException, RemoteException
	{
		if (getMboValue().isNull())
		{
			return;
		}
		MboRemote woOwner = ((LabTransSet)getMboValue().getMbo().getThisMboSet()).woOwner;
		String tranType = getMboValue().getString();
		// Only WORK is allowed when the transaction is tied to a work order
		if (woOwner == null && getMboValue("wonum").isNull() || getTranslator().toInternalString ("lttype", tranType, getMboValue().getMbo()).equals("WORK"))
		{
			super.validate();
			return;
		}
		Object params[] = {
			getMboValue().getName(), getMboValue().getString()
		};
		throw new MXApplicationException("system", "notvalid", params);
	}

	public boolean hasList()
	{
		return true;
	}

	public MboSetRemote getList()  throws MXException, RemoteException
	{
		MboRemote mbo = getMboValue().getMbo();
		MboRemote owner = getMboValue().getMbo().getOwner();
		MboSetRemote typeSet = super.getList();
		if (hasList())
			if (owner != null)
				if (owner.isBasedOn("WORKORDER"))
				{
					SqlFormat sqf = new SqlFormat(mbo.getUserInfo(), "maxvalue = :1 and domainid = :2");
					sqf.setObject(1, "SYNONYMDOMAIN", "MAXVALUE", "WORK");
					sqf.setObject(2, "SYNONYMDOMAIN", "DOMAINID", "LTTYPE");
					typeSet.setWhere(sqf.format());
					typeSet.reset();
				}
		return typeSet;
	}
}
