package psdi.webclient.system.runtime;


import psdi.util.BidiUtils;
import psdi.util.MXSession;

/**
 * Bidirectional text on the client: the text direction attributes of items when bidi is on.
 */
public class BidiClientUtils
{
	public static boolean isBidiEnabled()
	{
		return BidiUtils.isBidiEnabled();
	}

	/**
	 * The text with the direction marks of the object attribute, for the session's language.
	 */
	public static String applyBidiAttributes(String objectName, String attribute, String value, MXSession session)
	{
		// A session without user info passes a null language code instead of failing.
		return BidiUtils.applyBidiAttributes(objectName, attribute, value, session.getUserInfo() == null ? null : session.getUserInfo().getLangCode());
	}
}
