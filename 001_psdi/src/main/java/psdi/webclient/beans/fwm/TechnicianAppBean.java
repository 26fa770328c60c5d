package psdi.webclient.beans.fwm;

import java.rmi.RemoteException;

import psdi.app.workorder.WO;
import psdi.app.workorder.WORemote;
import psdi.app.workorder.WOSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.beans.workorder.WorkorderAppBean;
import psdi.webclient.system.beans.DataBean;

/**
 * Work order application bean for the technician and supervisor applications; on mobile clients it
 * picks the list order from the EPWRKQUERY variable.
 */
public class TechnicianAppBean extends WorkorderAppBean
{

	public TechnicianAppBean()
	{
	}

	/**
	 * Called after a follow-up work order has been saved. For the technician and supervisor
	 * applications the current set is saved and the new follow-up is located by its unique id;
	 * for any other application the current set is saved and refetched.
	 * 
	 * @param newWO the newly created follow-up WO
	 * @throws MXException general exception for all UI errors
	 * @throws RemoteException any exception with the EJB container
	 */
	public void afterFollowUpSave(MboRemote newWO) throws RemoteException, MXException {
		if (newWO != null) {
			SqlFormat sqlf; 
			sqlf = new SqlFormat(getMbo().getUserInfo(),"app = :1");        
			sqlf.setObject(1, "MAXAPPS", "APP", app.getId());
			// Looks up this application's MAXAPPS row; getMbo(0) assumes exactly one row exists
			// for the current app id.
			MboSetRemote mboSet = getMbo().getMboSet("$MAXAPP", "MAXAPPS", sqlf.format()); // find the originator app
			String originalAppName = mboSet.getMbo(0).getString("originalapp");
			app.getId();
			WORemote wo = (WORemote) getMbo();
			// Only these four originating apps keep the set position by jumping to the new
			// follow-up; all others save and return to the original row.
			if ((originalAppName.equalsIgnoreCase("TECHTABLET")) || (originalAppName.equalsIgnoreCase("TECHPHONE")) || (originalAppName.equalsIgnoreCase("TECHLITE")) || (originalAppName.equalsIgnoreCase("SUPERVISOR"))) {
				MboSetRemote msr = wo.getThisMboSet();
				msr.save();
				// Moves the bean to the follow-up record after the save, so the user lands on the
				// new work order.
				getMboForUniqueId(newWO.getUniqueIDValue());
			} else {
				forceRefetch(wo);
			}
		}
	}

	// Saves and resets the set, then moves back to the row that was current
	private void forceRefetch(MboRemote wo) throws RemoteException, MXException {
		MboSetRemote msr = wo.getThisMboSet();
		// The position is taken before save and reset, because reset discards it; moveTo restores
		// the same index, which may now point at a different row if ordering changed.
		int row = msr.getCurrentPosition();
		msr.save();
		msr.reset();
		msr.moveTo(row);
	}

	@Override
	public void initializeApp() throws MXException, RemoteException
	{
		super.initializeApp();
		DataBean resultsBean = app.getResultsBean();
		// Ordering is only chosen when the client is mobile and no explicit order is already set;
		// the results bean is reset in every case.
		if(app.isMobile())
		{
			WOSetRemote woset = (WOSetRemote)resultsBean.getMboSet();
			MboRemote mbo = woset.getMbo(0);
			String orderByClause = woset.getOrderBy();
			if(mbo != null && (orderByClause == null || orderByClause.length() == 0))
			{
				((WO)mbo).setFromMobile(true);
				// EPWRKQUERY, per organization of the first row: "0" orders by schedstart, "1" by
				// latest assignment schedule date descending, anything else by wopriority.
				String everyPlaceWorkQuery = ((Mbo)mbo).getMboServer().getMaxVar().getString("EPWRKQUERY",mbo.getString("orgid"));
				if(everyPlaceWorkQuery.equalsIgnoreCase("0"))
					resultsBean.setOrderBy("schedstart");
				else
				if(everyPlaceWorkQuery.equalsIgnoreCase("1"))
				{
					String dbType = getDBType();
					// DB2 cannot take the correlated subquery as an ORDER BY expression here, so
					// the maximum is joined as a lateral table "obt" and ordered by its column.
					if(dbType.equalsIgnoreCase("DB2")){
						MboSetRemote set = resultsBean.getMboSet();
						set.setSQLOptions(", table (select max(scheduledate) max_sched  from assignment where wonum=workorder.wonum and siteid = workorder.siteid group by wonum) obt");
						set.setOrderBy("obt.max_sched desc");
						set.reset();
						}
					else{
						// On other databases the correlated subquery itself is the order
						// expression, giving the newest assignment date per work order first.
						String temp = "(select max(scheduledate) from assignment where wonum=workorder.wonum and siteid = workorder.siteid group by wonum) desc";
						resultsBean.setOrderBy(temp);
						}
				}
				else
					resultsBean.setOrderBy("wopriority");
			}
		}
		resultsBean.reset();
	}

	private String getDBType()
		throws RemoteException, MXException
	{
		// Maps the JDBC product name onto ORACLE, SQLSERVER, DB2 or UNKNOWN by substring, so e.g.
		// "Microsoft SQL Server" yields SQLSERVER.
		String mroDBType = MXServer.getMXServer().getDatabaseProductName();
		mroDBType = mroDBType.toUpperCase();
		if(mroDBType != null)
		{
			if(mroDBType.indexOf("ORACLE") >= 0)
				mroDBType = "ORACLE";
			else
			if(mroDBType.indexOf("MICROSOFT") >= 0)
				mroDBType = "SQLSERVER";
			else
			if(mroDBType.indexOf("DB2") >= 0)
				mroDBType = "DB2";
			else
				mroDBType = "UNKNOWN";
		} else
		{
			mroDBType = "UNKNOWN";
		}
		return mroDBType;
	}
}
