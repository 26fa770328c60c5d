package psdi.app.signature;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.TreeSet;

import com.ibm.json.java.JSONObject;

import psdi.server.MXServer;

/**
 * The settings of the applications' web client.
 */
public class AppPropCache
{
	/**
	 * One shared instance, created when the class loads.
	 */
	private static final AppPropCache instance = new AppPropCache();

	public static AppPropCache getInstance()
	{
		return instance;
	}

	/**
	 * The web client settings of the server (properties under "mxe.webclient." and "webclient."),
	 * by name.
	 */
	public JSONObject getApplicationSysCfgInfo() throws RemoteException
	{
		Properties config = MXServer.getMXServer().getConfig();
		JSONObject info = new JSONObject();
		// The TreeSet sorts the names; stringPropertyNames lists only string keys and values,
		// defaults included.
		for (String name : new TreeSet<String>(config.stringPropertyNames()))
		{
			if (name.startsWith("mxe.webclient.") || name.startsWith("webclient."))
				info.put(name, config.getProperty(name));
		}
		return info;
	}
}
