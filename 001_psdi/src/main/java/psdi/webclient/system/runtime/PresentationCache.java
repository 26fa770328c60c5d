package psdi.webclient.system.runtime;

import java.util.HashMap;
import java.util.Map;

import psdi.mbo.MaximoCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The server's cache of presentations (PRESENTATION): the XML of each app and library, read from
 * MAXPRESENTATION, and the parsed descriptors. A reload drops them, so they are read again.
 */
public class PresentationCache implements MaximoCache
{
	/**
	 * Keys are upper-case names. A null value records that MAXPRESENTATION has no row, and it is
	 * kept until a reload.
	 */
	private Map<String, String> xml = new HashMap<String, String>();
	private Map<String, LibraryDescriptor> descriptors = new HashMap<String, LibraryDescriptor>();

	public String getName()
	{
		return "PRESENTATION";
	}

	public void init()
	{
	}

	public synchronized void reload() throws MXException
	{
		xml.clear();
		descriptors.clear();
	}

	public synchronized void reload(String key) throws MXException
	{
		xml.remove(key.toUpperCase());
		descriptors.remove(key.toUpperCase());
	}

	public synchronized String setXML(String app, String text)
	{
		// New XML drops the parsed descriptor, so the next getDescriptor parses the new text.
		descriptors.remove(app.toUpperCase());
		return xml.put(app.toUpperCase(), text);
	}

	public synchronized String removeXML(String app)
	{
		// Any parsed descriptor stays until removeDescriptor or a reload.
		return xml.remove(app.toUpperCase());
	}

	/**
	 * The presentation XML of the app or library (null when MAXPRESENTATION has none).
	 */
	public synchronized String getXML(String app) throws MXException
	{
		String key = app.toUpperCase();
		// This uses containsKey rather than a null check, so a cached null is not looked up in the
		// database again.
		if (!xml.containsKey(key))
		{
			try
			{
				MXServer server = MXServer.getMXServer();
				MboSetRemote set = server.getMboSet("MAXPRESENTATION", server.getSystemUserInfo());
				SqlFormat sqf = new SqlFormat(set.getUserInfo(), "app = :1");
				sqf.setObject(1, "MAXPRESENTATION", "APP", key);
				set.setWhere(sqf.format());
				// Only the first matching row is read; getMbo(0) gives null when none match.
				MboRemote mbo = set.getMbo(0);
				xml.put(key, mbo == null ? null : mbo.getString("presentation"));
				set.close();
			}
			catch (java.rmi.RemoteException e)
			{
				throw new psdi.util.MXSystemException("system", "remoteexception", e);
			}
		}
		return xml.get(key);
	}

	/**
	 * The parsed presentation (an AppDescriptor for an app), or null when there is none.
	 */
	synchronized LibraryDescriptor getDescriptor(String name, boolean app)
	{
		String key = name.toUpperCase();
		LibraryDescriptor d = descriptors.get(key);
		if (d == null)
		{
			try
			{
				String text = getXML(key);
				if (text == null)
				{
					return null;
				}
				// Parse failures become an IllegalStateException. A missing presentation returns
				// null and is not kept as a descriptor.
				d = app ? new AppDescriptor(WebClientRuntime.loadDOM(text)) : new LibraryDescriptor(WebClientRuntime.loadDOM(text));
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Presentation " + name + " could not be read", e);
			}
			descriptors.put(key, d);
		}
		return d;
	}

	synchronized LibraryDescriptor removeDescriptor(String name, boolean app)
	{
		LibraryDescriptor d = descriptors.get(name.toUpperCase());
		// The entry is removed only when its kind matches, so removing a name as a library leaves
		// an app descriptor in place.
		if (d != null && (d instanceof AppDescriptor) == app)
		{
			return descriptors.remove(name.toUpperCase());
		}
		return null;
	}
}
