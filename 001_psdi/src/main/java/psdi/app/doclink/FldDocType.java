package psdi.app.doclink;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * The type of an attachment (DOCLINKS.DOCTYPE): one of the document types (DOCTYPES), which make
 * its list (the upload dialogs default a new attachment's type to the first one).
 */
public class FldDocType extends MboValueAdapter
{
	public FldDocType(MboValue mbv) throws MXException
	{
		super(mbv);
		// Ties the field to the DOCTYPES row whose DOCTYPE equals this value.
		setRelationship("DOCTYPES", "doctype = :doctype");
	}
}
