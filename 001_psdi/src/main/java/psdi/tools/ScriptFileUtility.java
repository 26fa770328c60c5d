package psdi.tools;

import java.io.File;

/**
 * Files of the database tools.
 */
public class ScriptFileUtility
{
	/**
	 * The log file of that name in the folder, which is created when missing.
	 */
	public static File openLogFile(String dir, String fileName)
	{
		// A null folder means the working folder.
		File d = new File(dir == null ? "." : dir);
		d.mkdirs();
		return new File(d, fileName);
	}
}
