package psdi.dbmanage.taglog;

import org.apache.log4j.Logger;

/**
 * A logger whose messages carry a tag (the script or tool they come from) in front.
 */
public class TaggedLogger
{
	private String tag;

	public TaggedLogger(String tag)
	{
		this.tag = tag;
	}

	public void info(String loggerName, Object msg)
	{
		// Each message goes to the named logger, with the tag in brackets first.
		Logger.getLogger(loggerName).info("[" + tag + "] " + msg);
	}
}
