package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The GL account format of an organization (GLCONFIGURE): one row a component, in its order,
 * with its length and the delimiter after it.
 */
public class GLConfigureSet extends MboSet implements GLConfigureSetRemote
{
	public GLConfigureSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Gives an organization without a GL account format the format of the organizations that
	 * have one (the first of them by organization), adding its rows to this set.
	 */
	public void createOrgGLConfigure(MboRemote org) throws MXException, RemoteException
	{
		// An organization that already has a format keeps it.
		if (!isEmpty())
			return;
		MboSetRemote others = getMboServer().getMboSet("GLCONFIGURE", getUserInfo());
		// The format copied is that of the lowest ORGID having one. With no organization having a
		// format, nothing is added.
		others.setWhere("orgid = (select min(orgid) from glconfigure)");
		others.setOrderBy("glorder");
		for (int i = 0; others.getMbo(i) != null; i++)
		{
			MboRemote from = others.getMbo(i);
			MboRemote row = add(11L);
			row.setValue("orgid", org.getString("orgid"), 11L);
			row.setValue("glorder", from.getInt("glorder"), 11L);
			row.setValue("glcomplength", from.getInt("glcomplength"), 11L);
			row.setValue("delimiter", from.getString("delimiter"), 11L);
			row.setValue("compname", from.getString("compname"), 11L);
		}
		// The new rows are added to this set but not saved here.
		others.close();
	}
}
