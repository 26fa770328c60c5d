/*
 * Guards the public flag of a saved query. validate refuses to make a query public while a public
 * query with the same name already exists in its application. When the flag is cleared, action
 * finds default-query rows that other users hold for this clause name and asks an interactive user
 * whether to delete them. A NO answer puts the flag back.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class FldQueryPublic extends MboValueAdapter
{

	public FldQueryPublic()
	{
	}

	public FldQueryPublic(MboValue mbv)
	{
		super(mbv);
	}

	/**
	 * A query that is being made public must be the only public query
	 * with its name in its application.
	 */
	public void validate() throws MXException, RemoteException
	{
		super.validate();
		Query query = (Query)getMboValue().getMbo();
		// Only a change from false to true is checked, so a query that was already public is not
		// tested again.
		if (getMboValue().getBoolean() && !getMboValue().getInitialValue().asBoolean() && !query.isUnique())
		{
			throw new MXApplicationException("signature", "notunique");
		}
	}

	/**
	 * If it is no longer public then default queries based on this query need to
	 * be removed.
	 */
	public void action() throws MXException, RemoteException
	{
		if(getMboValue().isNull())
		{
			return;
		}
		super.action();
		// Turning the flag on needs no cleanup.
		if (mboValue.getBoolean())
			return;
		Query query = (Query)getMboValue().getMbo();
		String clauseName = query.getMboValueData("CLAUSENAME").getData();
		SqlFormat sqf = new SqlFormat("clausename = :1 and userid != :2");
		sqf.setObject(1,"DEFAULTQUERY","CLAUSENAME",clauseName);
		// The owner's own default-query rows are excluded, so only other users' rows are
		// considered.
		sqf.setObject(2, "DEFAULTQUERY", "USERID", query.getString("owner"));
		DefaultQuerySet defaultQuerySet = (DefaultQuerySet)query.getMboSet("$tempDefaultQuery" + query.getString("clausename"), "DEFAULTQUERY", sqf.format());
		UserInfo userInfo = null;
		if(!defaultQuerySet.isEmpty())
		{
			for(int i=0; i < defaultQuerySet.count(); i++)
			{
				userInfo = query.getUserInfo();
				if(userInfo.isInteractive())
				{
					// The first pass throws the question; on YES the row at index i is deleted
					// without an access check.
					int userInput = MXApplicationYesNoCancelException.getUserInput("deleteDefaults", MXServer.getMXServer(), userInfo);
					switch (userInput)
					{
						case MXApplicationYesNoCancelException.YES:
							defaultQuerySet.getMbo(i).delete(NOACCESSCHECK);
							break;
						case MXApplicationYesNoCancelException.NO:
							// On NO the stored answer is cleared and the flag is set back to true,
							// which undoes the change.
							MXServer.getMXServer().removeUserInput("deleteDefaults", userInfo);
							mboValue.setValue(true);
							return;
						case MXApplicationYesNoCancelException.NULL:
						{
							throw new MXApplicationYesNoCancelException("deleteDefaults", "signature", "deleteDefaultFlags");
						}
						default:
							break;
					}
				}
			}
		}
	}

}
