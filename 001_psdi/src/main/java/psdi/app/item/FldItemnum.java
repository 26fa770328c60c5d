package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * An item number field: the value must be an item of the record's item set. The item kind, when
 * given (such as ROTATING), narrows the list to items of that kind.
 */
public class FldItemnum extends MAXTableDomain
{
	public FldItemnum(MboValue mbv) throws MXException
	{
		super(mbv);
		String thisAttr = getMboValue().getName();
		setRelationship("ITEM", "itemnum = :" + thisAttr + " and itemsetid = :itemsetid");
		setErrorMessage("item", "InvalidItem");
	}

	public FldItemnum(MboValue mbv, String itemKind) throws MXException, RemoteException
	{
		this(mbv);
		if ("ROTATING".equalsIgnoreCase(itemKind))
			setListCriteria("rotating = :yes");
	}
}
