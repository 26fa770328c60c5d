package psdi.tools;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The base of the command-line tools: the target folder and file (by default the properties file,
 * ./maximo.properties, given by -k and -f), the output folder for logs (-o, default the log folder
 * of the tools' root), and file naming.
 */
public class CommandLineApp
{
	private String targetDirectory = ".";
	private String targetFile = "maximo.properties";
	private String outdir = null;

	public CommandLineApp() throws Exception
	{
	}

	/**
	 * Reads -k (folder), -f (file) and -o (output folder); other options are the subclass's.
	 */
	protected void processArguements(String[] argv) throws Exception
	{
		// The value follows the option without a space, as -k/opt/props; arguments shorter than
		// two characters are skipped.
		for (String arg : argv)
		{
			if (arg.length() < 2)
				continue;
			// Option letters are case-insensitive; values keep their case.
			String name = arg.substring(0, 2).toLowerCase();
			String value = arg.substring(2);
			if (name.equals("-k"))
			{
				paramMustHaveValue("-k", value, "properties directory");
				setTargetDirectory(value);
			}
			else if (name.equals("-f"))
			{
				paramMustHaveValue("-f", value, "properties filename");
				setTargetFile(value);
			}
			else if (name.equals("-o"))
			{
				paramMustHaveValue("-o", value, "output directory");
				setOutdir(value);
			}
		}
	}

	protected void paramMustHaveValue(String param, String value, String description) throws Exception
	{
		// A bare option such as -k throws.
		if (value == null || value.length() == 0)
			throw new Exception(param + " parameter was specified but no " + description + " was specified.");
	}

	public File getPropertiesFile()
	{
		return new File(targetDirectory, targetFile);
	}

	public String getTargetDirectory()
	{
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory)
	{
		this.targetDirectory = targetDirectory;
	}

	public String getTargetFile()
	{
		return targetFile;
	}

	public void setTargetFile(String targetFile)
	{
		this.targetFile = targetFile;
	}

	/**
	 * The output folder, created when missing.
	 */
	public String getOutdir()
	{
		// The default is worked out on the first call and kept.
		if (outdir == null)
			outdir = getRootDirectory() + File.separator + "log";
		new File(outdir).mkdirs();
		return outdir;
	}

	public void setOutdir(String outdir)
	{
		this.outdir = outdir;
	}

	/**
	 * The tools' root: the folder above the classes folder of the class path (where the en
	 * script folders and the log folder are), else the working folder.
	 */
	public String getRootDirectory()
	{
		URL u = getClass().getResource("/");
		// When the class path root is not a folder, such as a run from a jar, the working folder
		// is used.
		if (u == null || !"file".equals(u.getProtocol()))
			return System.getProperty("user.dir");
		// Decoded so escaped characters in the path, such as %20 for a space, give the real
		// folder.
		File classes = new File(URLDecoder.decode(u.getPath(), StandardCharsets.UTF_8));
		// For example /opt/tools/classes/ gives /opt/tools.
		return classes.getParentFile().getAbsolutePath();
	}

	/**
	 * A file name of the prefix, the time (yyyyMMddHHmmss) and the suffix.
	 */
	public String generateScriptName(String prefix, String suffix)
	{
		// One-second resolution: two names made in the same second with the same prefix and suffix
		// are equal.
		return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + suffix;
	}

	public String getScriptErrorFileName(String prefix)
	{
		return generateScriptName(prefix, ".log");
	}
}
