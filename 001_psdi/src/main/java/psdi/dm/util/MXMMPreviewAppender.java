/*
 * Replaces colons and forward slashes in a file name with underscores and builds its path under
 * the preview directory.
 */
package psdi.dm.util;

import java.io.File;

public class MXMMPreviewAppender  
{
	public void setFile(String filename) 
	{
		try 
		{
			//replace the special characters in filename
			filename = filename.replaceAll("[\\:/]", "_");
			String sFilePath = DMDirStructure.getPreviewDirPath() + File.separator + filename;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
