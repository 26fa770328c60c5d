package psdi.webclient.system.dojo;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;

/**
 * The browser widgets the web application ships: the scripts of a widget package under
 * webclient/javascript (package "a.b.c" is the folder webclient/javascript/a/b/c).
 */
public class Dojo
{
	/**
	 * The widgets of the package, by their name (the script's name without ".js"), each with the path of its
	 * script.
	 */
	public static Map<String, String> getAvailableWidgets(ServletContext context, String widgetPackage)
	{
		Map<String, String> widgets = new TreeMap<String, String>();
		// The servlet API gives null for a folder with no resources, and the result is then an
		// empty map.
		Set<String> paths = context.getResourcePaths("/webclient/javascript/" + widgetPackage.replace('.', '/') + "/");
		if (paths != null)
		{
			for (String path : paths)
			{
				if (path.endsWith(".js"))
				{
					// "/webclient/javascript/a/b/c/grid.js" gives "grid". The TreeMap keeps the
					// names sorted.
					String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 3);
					widgets.put(name, path);
				}
			}
		}
		return widgets;
	}
}
