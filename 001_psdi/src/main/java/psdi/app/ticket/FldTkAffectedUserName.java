/*
 * Supplies the display name of a ticket's affected person and keeps the ticket's affected-person
 * fields in step with it. The constructor builds a relationship to active persons whose display
 * name equals this value. It qualifies the column with the language table when display names are
 * multi-language and the user's language is not the base language. It also maps a lookup pick onto
 * the affected person ID and name. initValue fills an empty name from fallbacks, validate rejects
 * names that match only an inactive person, and action copies the matched person's ID into the
 * ticket.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldTkAffectedUserName extends MAXTableDomain
{
	/**
	 * Used both for setErrorMessage and for the exception that validate throws itself, so both
	 * paths report the same message.
	 */
	private String errorGroup = "person";
	private String errorKey = "InvalidPerson";

	public FldTkAffectedUserName(MboValue mbv) throws MXException, RemoteException
	{
		super(mbv);
		String thisAttr = getMboValue().getAttributeName();
		Mbo thisMbo = mbv.getMbo();
		// Stays empty unless the language check below assigns it, so the relationship then
		// compares the plain displayname column.
		String langPersonTable = "";
		try
		{
			UserInfo userInfo = thisMbo.getUserInfo();
			MboSetInfo personMboSetInfo = MXServer.getMXServer().getMboSet("PERSON", userInfo).getMboSetInfo();
			boolean isDisplayNameMultiLang = personMboSetInfo.getMboValueInfo("DISPLAYNAME").isMLInUse();
			if (isDisplayNameMultiLang)
			{
				String userLang = userInfo.getLangCode();
				String baseLang = MXServer.getMXServer().getBaseLang();
				if (userLang != null && baseLang != null && !userLang.equalsIgnoreCase(baseLang))
				{
					// Qualify displayname with the language table when the user's language differs from the base language
					langPersonTable = MXServer.getMXServer().getMaximoDD().getLangTableName(personMboSetInfo.getName()) + ".";
					if(langPersonTable!=null)
						langPersonTable=langPersonTable.toLowerCase();
				}
			}
		} 
		catch(Throwable t)
		{
			// Any failure while reading language settings is logged rather than thrown, so the
			// field is still built and falls back to the unqualified column.
			thisMbo.getMboLogger().error(t);
		}
		
		// :thisAttr binds the ticket's current value of this attribute, and only persons whose
		// status maps to the ACTIVE synonym qualify.
		setRelationship("PERSON", langPersonTable+"displayname=:" + thisAttr + " and status in (select value from synonymdomain where maxvalue='ACTIVE' and domainid='PERSONSTATUS')");
		// The same active-status filter limits the lookup list, so only active persons can be
		// picked.
		setListCriteria("status in (select value from synonymdomain where maxvalue='ACTIVE' and domainid='PERSONSTATUS')");
		setErrorMessage(errorGroup, errorKey);
		String targ[] =
		{
		    "affectedpersonid", "affectedusername"
		};
		String src[] =
		{
		    "personid", "displayname"
		};
		// Targets and sources pair by position: personid goes to affectedpersonid and displayname
		// to affectedusername, so both arrays must keep the same order.
		setLookupKeyMapInOrder(targ, src);

	}

	public void initValue() throws MXException, RemoteException
	{
		MboValue name = getMboValue();
		// Each fallback runs only while the value is still null: the related person's display name
		// first, then AffectedUserName, then AffectedPerson.
		if (name.isNull())
			name.setValue(name.getMbo().getString("affectedperson.displayname"), 11L);
		if (name.isNull())
			name.setValue(name.getMbo().getString("AffectedUserName"), 11L);
		if (name.isNull())
			name.setValue(name.getMbo().getString("AffectedPerson"), 11L);
	}

	public void validate() throws MXException, RemoteException
	{
		if (!getMboValue().isNull())
		{
			// Only a name with no active match is checked further, and an empty value is never
			// rejected.
			if (getMboSet().isEmpty())
			{
				String name = getMboValue().getString();
				getMboValue().getMbo().getString("person.personid");
				String affectedPerson = getMboValue().getMbo().getString("AffectedPerson");
				SqlFormat sqlFmt = null;
				// A filled AffectedPerson wins, so the search is by person ID; otherwise it is by
				// the typed display name.
				if (affectedPerson != null && !affectedPerson.trim().isEmpty())
				{
					sqlFmt = new SqlFormat(getMboValue().getMbo(), "personid= :1");
					sqlFmt.setObject(1, "person", "personid", affectedPerson);
				}
				else {
					sqlFmt = new SqlFormat(getMboValue().getMbo(), "displayname= :1");
					sqlFmt.setObject(1, "person", "displayname", name);
				}
				// A matching person outside the active relationship means the person is not active
				MboSetRemote inactivePersonSet = getMboSet(sqlFmt.format());
				// If no person matches at all, no error is raised here, and action then copies the
				// name into AffectedPerson.
				if (!inactivePersonSet.isEmpty())
				{
				    Object params[] =
				    {
				        getMboValue().getColumnTitle(), getMboValue().getCurrentValue().toString()
				    };
				    throw new MXApplicationException(errorGroup, errorKey, params);
				}
			}
		}
	}

	public void action() throws MXException, RemoteException
	{
		MboRemote ticketMbo = getMboValue().getMbo();
		MboSetRemote personSet = getMboSet();
		MboRemote personMbo = null;

		// Clearing the name clears the ID, phone and email, and copies AffectedUsername into
		// AffectedPerson.
		if (getMboValue().isNull())
		{
			ticketMbo.setValueNull("AffectedPersonId", 11L);
			ticketMbo.setValue("AffectedPerson", ticketMbo.getString("AffectedUsername"), 11L);
			ticketMbo.setValueNull("AffectedPhone", 11L);
			ticketMbo.setValueNull("AffectedEmail", 11L);
		}
		else
		{
			if (!personSet.isEmpty())
			{
				personMbo = personSet.moveFirst();
				// Several active persons can share a display name, so the one already chosen in
				// AffectedPersonId is preferred; if none matches, the first one is used.
				while (personMbo != null && !personMbo.getString("personid").equals(ticketMbo.getString("AffectedPersonId")))
					personMbo = personSet.moveNext();
				// With AffectedPersonId P2 and matches P1, P2, the loop stops at P2; with P9 or
				// null it runs past the end, and P1 is taken.
				if (personMbo == null)
					personMbo = personSet.moveFirst();
				if (personMbo != null)
				{
					ticketMbo.setValue("AffectedPersonId", personMbo.getString("personid"), 11L);
					// NOACCESSCHECK here differs from the 11 used elsewhere, so setting AffectedPerson
					// still runs that field's own handling.
					ticketMbo.setValue("AffectedPerson", personMbo.getString("personid"), NOACCESSCHECK);
				}
			} else
			{
				// No active person has this name, so the typed name itself becomes AffectedPerson.
				ticketMbo.setValue("AffectedPerson", ticketMbo.getString("AffectedUserName"), 11L);
			} // end of else
		} // end of else
	}
}
