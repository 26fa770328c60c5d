package com.ibm.tivoli.maximo.integrity;

import java.io.File;
import java.io.PrintStream;

/**
 * Opens the files an integrity checker run writes to, in ./log: the log (name.log, everything)
 * and the listing (name.lis, titles and findings), where name is the prefix and the time.
 */
public class ICLogger
{
	private File log;
	private File lis;

	public ICLogger(String nameBase)
	{
		// The directory is relative to the working directory; if it cannot be made, open() fails
		// when creating the files.
		File logDir = new File("log");
		if (!logDir.exists())
			logDir.mkdir();
		log = new File(logDir, nameBase + ".log");
		lis = new File(logDir, nameBase + ".lis");
	}

	public File getLogFile()
	{
		return log;
	}

	public File getListingFile()
	{
		return lis;
	}

	/**
	 * A ValidateLogger writing to the two files.
	 */
	public ValidateLogger open() throws Exception
	{
		// Both files are created or truncated and written as UTF-8.
		return new ValidateLogger(new PrintStream(log, "UTF-8"), new PrintStream(lis, "UTF-8"));
	}
}
