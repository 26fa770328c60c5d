/*
 * A saved query record with an owner, an application, a clause name and a public flag. init and
 * add decide which fields can be edited, and only the owner may change the clause, the description
 * or the public flag; canDelete lets only the owner delete. delete also removes dependent
 * default-query and user-query rows and, after confirmation, the layout portlets that use the
 * query; undelete restores the dependent rows. isUnique and getDefaultQuerySet build sets filtered
 * by application and clause name.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.app.scconfig.LayoutSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class Query extends Mbo implements QueryRemote
{
	static final long serialVersionUID = -4713044801343242795L;

	public Query(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public void init() throws MXException
	{
		super.init();
		// The flag on clause is set before the early return, so new records get it too.
		setFieldFlag("clause",512L, true);
		
		// New records return here, so the owner-based read-only rules apply only to rows that
		// already exist.
		if(toBeAdded())
        {
            return;
        }
        try
        {
            String user = getUserInfo().getUserName();
            // Non-owners also get ispublic, clause and description locked, while owners can still
            // edit those three fields.
            if(!user.equals(getString("owner")))
            { 
            	String[] readonlyFields = {"owner","app","clausename","ispublic", "clause", "description"};
                setFieldFlag(readonlyFields, READONLY, true);
            }else{            	
            	String[] readonlyFields = {"owner","app","clausename"};
            	setFieldFlag(readonlyFields, READONLY, true);
            }
        }
        catch(RemoteException e)
        {
            // If the user name cannot be read, the whole record becomes read-only.
            setFlag(READONLY, true);
            if(getMboLogger().isErrorEnabled())
            {
                getMboLogger().error(e);
            }
        }
	}

	public void add() throws MXException, RemoteException
	{
		super.add();
		// The owner is the current user and is locked at once; a new query starts private and not
		// default, in the set's application.
		setValue("owner", getUserInfo().getUserName(), 11L);
		setFieldFlag("owner",READONLY,true);
		setValue("ispublic", false, 11L);
		setValue("default", false, 11L);
		setValue("app", getThisMboSet().getApp(), 11L);
	}

	public void canDelete() throws MXException, RemoteException
	{
		String user = getUserInfo().getUserName();
		// Ownership is an exact, case-sensitive match of the user name against owner.
		if(!user.equals(getString("owner")))
		{
			throw new MXApplicationException("signature", "notQueryOwner");
		}
	}

	public void delete(long accessModifier) throws MXException, RemoteException
	{
		//default query and user portlet delete and save
		UserInfo userinfo = getUserInfo();
		LayoutSetRemote layoutSet = (LayoutSetRemote)MXServer.getMXServer().getMboSet("LAYOUT", userinfo);
		String sql = "queryclausename=:1 and queryapp=:2";
		SqlFormat sqf = new SqlFormat(getUserInfo(), sql);
		sqf.setObject(1, "layout", "queryclausename", getString("clausename"));
		sqf.setObject(2, "layout", "queryapp", getString("app"));
		layoutSet.setWhere(sqf.format());
		// When no layout row refers to this clause name and application, the query is deleted
		// without any prompt.
		if(layoutSet == null || layoutSet.notExist()) {
			// query being deleted did not have any related portlets
			super.delete(accessModifier);
			MboRemote owner = getOwner();
			if(owner != null && owner instanceof MaxUser)
			{
				// When the owning user is itself being deleted, the dependent rows are not removed
				// here.
				if(owner.toBeDeleted() || ((MaxUser)owner).deleteThisUser)
				       return;
			}
			getMboSet("DEFAULTQUERY").deleteAll(NOACCESSCHECK);
			getMboSet("USERQUERY").deleteAll(NOACCESSCHECK);
		}else {
			//query is used by portlets, so the user has to confirm deleting it
			int userInput = MXApplicationYesNoCancelException.getUserInput("deletePortlets", MXServer.getMXServer(), layoutSet.getMbo(0).getUserInfo());
			switch(userInput)
			{
				case MXApplicationYesNoCancelException.OK:
					// query is deleted and respective portlets were deleted too
					super.delete(accessModifier);
					MboRemote owner = getOwner();
					if(owner != null && owner instanceof MaxUser)
					{
						if(owner.toBeDeleted() || ((MaxUser)owner).deleteThisUser)
							return;
					}
					getMboSet("DEFAULTQUERY").deleteAll(NOACCESSCHECK);
					MboRemote mbo = null;
					while((mbo = layoutSet.moveNext()) != null)
						mbo.delete(NOACCESSCHECK);
					layoutSet.deleteAll(NOACCESSCHECK);
					// The layout deletions are saved right away through their own set instead of
					// with this record.
					layoutSet.save(NOACCESSCHECK);
					layoutSet.reset();
					getMboSet("USERQUERY").deleteAll(NOACCESSCHECK);
					break;
				case MXApplicationYesNoCancelException.NULL:
					throw new MXApplicationYesNoCancelException("deletePortlets", "message", "deletePortletsWarning");
				default:
					break;
			}
		}			
	}

	public void undelete() throws MXException, RemoteException
	{
		super.undelete();
		MboRemote owner = getOwner();
		// When the owner is a user record, only the query itself is restored and its dependent
		// rows are left as they are.
		if(owner != null && owner instanceof MaxUser)
		{
			return;
		}
		// Only sets that were already instantiated are undeleted, which is why each one is checked
		// for null.
		MboSetRemote msrDefault = getInstanciatedMboSet("DEFAULTQUERY");
		if(msrDefault != null)
			msrDefault.undeleteAll();
		MboSetRemote msrUser = getInstanciatedMboSet("USERQUERY");
		if(msrUser != null)
			msrUser.undeleteAll();
	}
	
	public boolean isUnique() throws MXException, RemoteException
	{
		String sql = "app =:1 and clausename =:2 and ispublic =:yes";
		SqlFormat sqf = new SqlFormat(getUserInfo(), sql);
		sqf.setObject(1, "query", "app", getString("app"));
		sqf.setObject(2, "query", "clausename", getString("clausename"));
		MboSetRemote queries = getMboSet("$PUBLICQUERY", "QUERY", sqf.format());
		// Returns true when no stored public query has this application and name; FldQueryPublic
		// calls it only while this record's stored flag is false.
		return queries.notExist();
	}
	
	public MboSetRemote getDefaultQuerySet()
	throws MXException, RemoteException
	{
	String sql = "app = :1 and userid = :2 and clausename = :3";
	SqlFormat s = new SqlFormat(getUserInfo(), sql);
	s.setObject(1, "defaultquery", "app", getString("app"));
	s.setObject(2, "defaultquery", "userid", getUserInfo().getUserName());
	s.setObject(3, "defaultquery", "clausename", getString("clausename"));
    // Returns the current user's default-query rows for this query's application and clause name.
    return getMboSet("$defaultquerylookup", "defaultquery", s.format());
    }
}
