package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * An item number field: the value must be an item of the record's item set. The item kind (such
 * as ROTATING) is the field class's own check and list (FldAssetItemnum), not list criteria here,
 * which validate would apply before that check gives its message.
 */
public class FldItemnum extends MAXTableDomain
{
	public FldItemnum(MboValue mbv) throws MXException
	{
		super(mbv);
		String thisAttr = getMboValue().getName();
		// The relationship names the field itself, so this class can check any item number
		// attribute against the record's ITEMSETID.
		setRelationship("ITEM", "itemnum = :" + thisAttr + " and itemsetid = :itemsetid");
		setErrorMessage("item", "InvalidItem");
	}

	public FldItemnum(MboValue mbv, String itemKind) throws MXException, RemoteException
	{
		this(mbv);
	}
}
