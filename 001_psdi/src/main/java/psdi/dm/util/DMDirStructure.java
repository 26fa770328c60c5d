package psdi.dm.util;

import java.io.File;

import psdi.server.MXServer;

/**
 * The folders of the migration manager, under mxe.dm.root (default: dm in the working folder).
 */
public class DMDirStructure
{
	public static String getRootDirPath()
	{
		return MXServer.getMXServer().getProperty("mxe.dm.root", System.getProperty("user.dir") + File.separator + "dm");
	}

	/**
	 * Where the previews of migration packages are written.
	 */
	public static String getPreviewDirPath()
	{
		// A root of R gives R/preview, joined with the platform's file separator.
		return getRootDirPath() + File.separator + "preview";
	}
}
