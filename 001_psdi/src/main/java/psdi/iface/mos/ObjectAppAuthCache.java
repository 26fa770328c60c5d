package psdi.iface.mos;

/**
 * The application whose signature options authorize REST and integration access to an object
 * structure (MAXINTOBJECT.AUTHAPP), by the name the request gives it.
 */
public class ObjectAppAuthCache
{
	private static final ObjectAppAuthCache instance = new ObjectAppAuthCache();

	public static ObjectAppAuthCache getInstance()
	{
		return instance;
	}

	/**
	 * The authorizing application of the structure of this name, or null when there is none.
	 */
	public String getAuthApp(String handlerName, String name)
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(name.toUpperCase());
		if (mosInfo == null || mosInfo.getAuthApp() == null || mosInfo.getAuthApp().length() == 0)
			return null;
		return mosInfo.getAuthApp();
	}
}
