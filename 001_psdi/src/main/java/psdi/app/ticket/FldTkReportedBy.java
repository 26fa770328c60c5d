/*
 * Handles a ticket's reported-by person on top of the person-ID field behaviour. Its validate has
 * an empty body, so the parent's validation is not run for this field. action copies the person's
 * primary phone and email into the reported fields. When the ticket has neither an affected person
 * nor an affected user name, it also makes the reporter the affected person.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.app.person.FldPersonID;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldTkReportedBy extends FldPersonID
{
	public FldTkReportedBy(MboValue mbv) throws RemoteException, MXException
	{
		super(mbv);
	}

	public void initValue() throws MXException, RemoteException
	{
		super.initValue();
		MboValue name = getMboValue();
		name.setFlag(512L, true);
	}

	public void validate() throws MXException, RemoteException
	{
	}

	public void action() throws MXException, RemoteException
	{
		MboRemote ticketMbo = getMboValue().getMbo();
		MboSetRemote personSet = getMboSet();
		MboRemote personMbo = null;

		// Only a value that has been explicitly cleared blanks the phone and email; an untouched
		// null goes to the other branch.
		if (getMboValue().isNull() && getMboValue().isModified())
		{
			ticketMbo.setValueNull("ReportedPhone", 11L);
			ticketMbo.setValueNull("ReportedEmail", 11L);
		}
		else
		{
			if (!personSet.isEmpty())
			{
				// Only the first person in the related set is used.
				personMbo = personSet.getMbo(0);
				MboSetRemote phones = personSet.getMbo(0).getMboSet("PHONE");
				// Only primary entries are read; with none, the field is set to an empty string,
				// which overwrites any earlier number.
				phones.setWhere("ISPRIMARY=:yes");
				String phonenum=null;
				if (phones.isEmpty())
					phonenum = "";
				else
					phonenum = phones.getMbo(0).getString("phonenum");

				MboSetRemote email = personSet.getMbo(0).getMboSet("EMAIL");
				email.setWhere("ISPRIMARY=:yes");
				String emailaddress=null;
				if (email.isEmpty())
					emailaddress = "";
				else
					emailaddress = email.getMbo(0).getString("emailaddress");
				ticketMbo.setValue("ReportedPhone", phonenum, 11L);
				ticketMbo.setValue("ReportedEmail", emailaddress, 11L);
			}

			// Defaults are copied only when both affected fields are empty, so an affected person
			// already chosen is kept, and Affecteddate is filled only if it is null.
			if ((ticketMbo.isNull("AffectedPerson") && ticketMbo.isNull("AffectedUserName")))
			{
				ticketMbo.setValue("AffectedPerson",ticketMbo.getString("reportedby"),NOACCESSCHECK);
				ticketMbo.setValue("AffectedPhone", ticketMbo.getString("ReportedPhone"), 11L);
				ticketMbo.setValue("AffectedEmail", ticketMbo.getString("ReportedEmail"), 11L);
				if(ticketMbo.isNull("Affecteddate"))
					ticketMbo.setValue("Affecteddate",ticketMbo.getString("reportdate"), 11L);

				ticketMbo.setValue("AffectedUserName", ticketMbo.getString("ReportedByName"), 11L);
			}
		}

	}
}
