package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.ToolDatabase;

import java.io.File;
import java.nio.file.Files;

/**
 * The folders the database tools run in, with a database file of their own:
 * home/applications/maximo/properties/maximo.properties, and home/tools/maximo (the working folder,
 * its classes folder first on the class path, so the tools' root) with en/&lt;dir&gt; script
 * folders.
 */
public class ToolLayout
{
	public final File home;
	public final File tools;
	public final File properties;
	public final ToolDatabase db;

	public ToolLayout(String name) throws Exception
	{
		home = ToolDatabase.tempFolder(name);
		tools = new File(home, "tools/maximo");
		// The tools' class path starts with this classes folder, so it has to exist before a tool
		// runs.
		new File(tools, "classes").mkdirs();
		db = ToolDatabase.file(home);
		// The tools find the database through this properties file; tests pass it with -k.
		properties = db.writeProperties(new File(home, "applications/maximo/properties"));
	}

	/**
	 * Writes a file under the tools' root.
	 */
	public File write(String path, String text) throws Exception
	{
		File f = new File(tools, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	public String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(tools, path).toPath()), "UTF-8");
	}

	/**
	 * Runs the program's main in a JVM of its own, in the tools folder, with nothing on its input;
	 * its exit value, and its output in output.
	 */
	public int run(Class<?> program, String... args) throws Exception
	{
		// The relative classes entry resolves against the tools folder the child runs in;
		// surefire's own class path is used when it is set.
		String cp = "classes" + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = cp;
		cmd[3] = program.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(tools).redirectErrorStream(true).start();
		// Closing the input gives a tool that asks a question end of input instead of a wait.
		p.getOutputStream().close();
		// The output is read to its end before waitFor, so a full pipe cannot stall the child.
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	public String output;
}
