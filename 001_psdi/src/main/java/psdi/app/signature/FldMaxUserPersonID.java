/*
 * Checks and acts on a user record's person id. The constructor ties the field to PERSON through a
 * relationship that excludes persons already held by another user. validate rejects an id that is
 * taken by another user or that belongs to an inactive person, and for an unknown id it asks an
 * interactive user whether to create the person. action then creates the person when no row
 * exists, and getList narrows the lookup to unassigned, active persons.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class FldMaxUserPersonID extends MAXTableDomain
{

	public FldMaxUserPersonID(MboValue mbv) throws MXException
	{
		super(mbv);
		setRelationship("PERSON", "personid = :personid and personid not in (select personid from maxuser where userid != :userid)");
		setErrorMessage("person", "InvalidPerson");
	}

    public void validate() throws MXException, RemoteException
    {
		// A null value is accepted without any checks.
		if(getMboValue().isNull())
		{
		    return;
		}

		MboRemote mbo = getMboValue().getMbo();

		MboRemote person = null;
		UserInfo userInfo = mbo.getUserInfo();
		SqlFormat sqf = new SqlFormat(mbo.getUserInfo(), "personid = :1 and userid != :2");
		sqf.setObject(1, "MAXUSER", "PERSONID", mbo.getString("personid"));
		sqf.setObject(2, "MAXUSER", "USERID", mbo.getString("userid"));
		MboSetRemote userTestSet = mbo.getMboSet("$tempUserTest" + mbo.getString("personid"), "MAXUSER", sqf.format());
		if (!userTestSet.isEmpty())
		{
			// Only the first matching user decides which message is raised, deleted or assigned.
			if (((MaxUserRemote)userTestSet.getMbo(0)).isDeleted())
				throw new MXApplicationException("signature", "PersonAssignedToDeletedUser");
			else
				throw new MXApplicationException("signature", "PersonAssignedToOtherUser");
		}
		MboSetRemote personSet = mbo.getMboSet("PERSON");
		if (!personSet.isEmpty())
		{
		    person = personSet.getMbo(0);
		    // The status is translated to its internal value before the comparison, so any synonym
		    // of INACTIVE is rejected.
		    if (getTranslator().toInternalString("PERSONSTATUS", person.getString("status"), person).equals("INACTIVE"))
		    {	      
				String param[]={getMboValue().getColumnTitle()};
				throw new MXApplicationException("signature","InactivePerson",param);
		    }
		}
		else
		{
		    if(userInfo.isInteractive())
		    {
				// ask whether a new person should be created for the entered id
				int userInput = MXApplicationYesNoCancelException.getUserInput("FldMaxUserPersonID", MXServer.getMXServer(), userInfo);
				// The first pass has no answer and gets NULL, which throws the question to the
				// client; on the repeat pass YES falls to default, so the value is accepted and
				// action later creates the person.
				switch (userInput)
				{
					case MXApplicationYesNoCancelException.NO:
					{
						throw new MXApplicationException("person", "InvalidPerson");
					}
	
					case MXApplicationYesNoCancelException.NULL:
					{
						String params[] = {getMboValue().getString()};
						throw new MXApplicationYesNoCancelException("FldMaxUserPersonID", "signature", "CreateNewPersonQuestion", params);
					}

					default:
						// do nothing
					break;
				}
		    }
			else
				throw new MXApplicationException("person","InvalidPerson");
	    }
		
    }

	public void action() throws MXException, RemoteException 
	{
    	
		if(getMboValue().isNull())
		{
			return;
		}

		MboRemote mbo = getMboValue().getMbo();
		SqlFormat sqf = new SqlFormat(mbo.getUserInfo(), "personid = :1");
		sqf.setObject(1, "PERSON", "PERSONID", getMboValue().getString());
		MboSetRemote personTestSet = mbo.getMboSet("$tempUserTest2" + mbo.getString("personid"), "PERSON", sqf.format());
		// A person is created only when no PERSON row has the entered id, which is the case
		// validate let through after a YES.
		if (personTestSet.isEmpty())
			((MaxUserRemote)mbo).createPersonMbo(getMboValue().getString(), mbo.getMboSet("PERSON"), false);		
	}
	
	public MboSetRemote getList() throws MXException, RemoteException
	{
		boolean isRecordHover = getMboValue().isRecordHover();
		// On record hover the extra list criteria are not applied.
		if(!isRecordHover)
		{
			// toExternalList returns the synonyms of ACTIVE, and these are placed directly inside
			// the in-list of the criteria.
			String statuses = getMboValue().getMbo().getTranslator().toExternalList("PERSONSTATUS","ACTIVE");
			setListCriteria("personid not in (select personid from maxuser) and status in ( "  + statuses + " )");
		}
		return super.getList();		
	}


}
