package psdi.webclient.system.filter;

/**
 * Whether the filter that guards the UI against cross-site scripting is on
 * (mxe.webclient.cssFilter, off by default): then values the browser sends arrive encoded.
 */
public class FilterActivationSwitch
{
	/**
	 * The property is read once when the class loads. Only the exact value "1" turns the filter
	 * on.
	 */
	public static boolean cssSupportActivated = "1".equals(System.getProperty("mxe.webclient.cssFilter"));
}
