package com.seldelor.platform.util;

import java.io.File;

/**
 * Encapsulate a command to run a JVM.
 * It adds -d64 to the command where appropriate.
 */
public class JavaCommand extends OsCommand {

/**
 * Create a JavaCommand object with a single string command
 * @param command Java command (e.g. "-cp dist:. com.acme.myprog")
 */
	public JavaCommand(String command) {
		super();
		// add the 64bit arg if needed to the string
		if (Props.get64BitMode()) {
			// The command string is appended unsplit, so any quoting or spacing inside it reaches
			// the OS command as written.
			setCommand(getJavaPath() + " -d64 " + command);
		}
		else {
			setCommand(getJavaPath() + " " + command);
		}
	}

/**
 * Create a JavaCommand object with an array of string command
 * @param cmdArray Java command array (e.g. {"-cp", "dist:.", "com.acme.myprog"})
 */
	public JavaCommand(String[] cmdArray) {
		super();
		// make room for path, and d64 if needed
		int extlen;
		if (Props.get64BitMode()) {
			extlen = 2;
		}
		else {
			extlen = 1;
		}
		// The caller's arguments start at index extlen, after the java path and the optional -d64
		// flag, e.g. 3 arguments in 64-bit mode give a 5-element array.
		String[] cmdar = new String[cmdArray.length + extlen];
		// copy the original command into the extended array
		System.arraycopy(cmdArray, 0, cmdar, extlen, cmdArray.length);
		
		// add path
		cmdar[0] = getJavaPath();
		// add the 64bit arg
		if (Props.get64BitMode()) {
			cmdar[1] = "-d64";
		}
		
		// pass in the new array
		super.setCommandArray(cmdar);
	}
	
/**
 * return the path to java for this OS.
 */
	public static String getJavaPath() {
		String javaHome = null;
		// On Windows the bundled JRE under the product home is used, not the JVM running this
		// code.
		if (Props.isWindows()) {
			// use the external java
			javaHome = Props.getHome() + File.separator + "external" + File.separator + "jdk-1.5.0-Windows-i386" + File.separator + "jre" + File.separator + "bin" + File.separator + "java";
			return javaHome;
		}
		// unix, find it in the default place
		javaHome = System.getProperty("java.home");
		return javaHome + File.separator + "bin" + File.separator + "java";

	}

}
