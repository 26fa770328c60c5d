package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file the browser uploaded: its name, content type and bytes. It is written to a folder in
 * two steps: writeToDisk writes it beside its final name, save puts it in place.
 */
public class UploadFile
{
	private String fileName;
	private String fullFileName;
	private String contentType;
	private ByteArrayOutputStream content;
	private String directoryName;
	private File written;
	private File saved;

	public UploadFile(String fileName, String fullFileName, String contentType, ByteArrayOutputStream content)
	{
		this.fileName = fileName;
		this.fullFileName = fullFileName;
		this.contentType = contentType;
		this.content = content;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFullFileName()
	{
		return fullFileName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public ByteArrayOutputStream getFileOutputStream()
	{
		return content;
	}

	public void setDirectoryName(String directoryName)
	{
		this.directoryName = directoryName;
	}

	/**
	 * The path of the file in its folder (a name not yet taken there).
	 */
	public String getAbsoluteFileName()
	{
		if (saved != null)
		{
			return saved.getAbsolutePath();
		}
		// Without a folder this is the bare name. Once saved, it is the saved path, not a new free
		// one.
		return directoryName == null ? fileName : target().getAbsolutePath();
	}

	private File target()
	{
		File f = new File(directoryName, fileName);
		int n = 1;
		// Counts up until a name is free: if "a.txt" is taken, "a1.txt", then "a2.txt". The saved
		// file counts as free, so it keeps its own name.
		while (f.exists() && !f.equals(saved))
		{
			int dot = fileName.lastIndexOf('.');
			// A name with no dot gets the number at its end, so "report" gives "report1".
			f = new File(directoryName, dot < 0 ? fileName + n : fileName.substring(0, dot) + n + fileName.substring(dot));
			n++;
		}
		return f;
	}

	public void writeToDisk() throws IOException
	{
		File dir = new File(directoryName);
		dir.mkdirs();
		// A temporary name in the same folder keeps the move in save on one file system, where it
		// can be atomic.
		written = File.createTempFile("upload", ".part", dir);
		try (OutputStream out = new FileOutputStream(written))
		{
			content.writeTo(out);
		}
	}

	public void save() throws IOException
	{
		File f = target();
		// Must follow writeToDisk; otherwise written is null and this throws a
		// NullPointerException.
		Files.move(written.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
		saved = f;
		// After the move, only the saved file is left for deleteFileOnDisk.
		written = null;
	}

	public void deleteFileOnDisk()
	{
		if (written != null)
		{
			written.delete();
		}
		if (saved != null)
		{
			saved.delete();
		}
	}
}
