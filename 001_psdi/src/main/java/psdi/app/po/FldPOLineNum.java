package psdi.app.po;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A PO line number on a record that refers to a line of its PO (PONUM, POSITEID): the line must
 * exist.
 */
public class FldPOLineNum extends MAXTableDomain
{
	public FldPOLineNum(MboValue mbv) throws MXException
	{
		super(mbv);
		// The field's own name is bound, so any attribute can carry this domain. The record needs
		// PONUM and POSITEID.
		setRelationship("POLINE", "ponum = :ponum and polinenum = :" + getMboValue().getName() + " and siteid = :positeid");
		setErrorMessage("po", "InvalidPOLineNum");
	}
}
