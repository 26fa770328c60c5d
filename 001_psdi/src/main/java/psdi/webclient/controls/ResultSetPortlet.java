package psdi.webclient.controls;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A start center portlet that lists the records of an app's saved query: its "app", "mboname"
 * and "clausename" properties (kept in the session's start center cache under its id).
 */
public class ResultSetPortlet extends ControlInstance
{
	public String getPortletCacheId()
	{
		return getId();
	}

	/**
	 * The setting of the portlet: the one cached for the portlet, else its property (then
	 * cached).
	 */
	public String checkOrStoreCachedProperty(String cacheId, String name)
	{
		// The cache key joins the portlet id and the property name, such as "p1_app". Once cached,
		// the value is used instead of the property for the rest of the session.
		Object value = webClientSession.getStartCenterCache(cacheId + "_" + name);
		if (value == null)
		{
			value = getProperty(name);
			webClientSession.setStartCenterCache(cacheId + "_" + name, value);
		}
		return (String) value;
	}

	/**
	 * The records of the portlet's query, in the order given.
	 */
	public MboSetRemote getQueryMboSet(String orderBy) throws MXException, RemoteException
	{
		MboSetRemote set = webClientSession.getMXSession().getMboSet(checkOrStoreCachedProperty(getPortletCacheId(), "mboname"));
		MboSetRemote queries = webClientSession.getMXSession().getMboSet("QUERY");
		SqlFormat sqf = new SqlFormat(queries.getUserInfo(), "app = :1 and clausename = :2");
		// The app name is compared in upper case.
		sqf.setObject(1, "QUERY", "APP", checkOrStoreCachedProperty(getPortletCacheId(), "app").toUpperCase());
		sqf.setObject(2, "QUERY", "CLAUSENAME", checkOrStoreCachedProperty(getPortletCacheId(), "clausename"));
		queries.setWhere(sqf.format());
		// Only the first matching saved query is used; without one, the set keeps its own where.
		MboRemote query = queries.getMbo(0);
		if (query != null)
		{
			set.setWhere(query.getString("clause"));
		}
		// The QUERY set is closed once its clause has been read.
		queries.close();
		if (!WebClientRuntime.isNull(orderBy))
		{
			set.setOrderBy(orderBy);
		}
		// The set is reset after the where and order are set, so both apply to the records
		// returned.
		set.reset();
		return set;
	}
}
