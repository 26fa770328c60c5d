package psdi.iface.app.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.FlatFileLoadHandler;
import com.ibm.tivoli.maximo.oslc.provider.XMLFileLoadHandler;

import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMbo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The import/export record of an application's data: a flat (delimited, its first line naming the
 * attributes) or XML file of records is written through the record's object structure, one
 * transaction a record (in a preview the user is in preview mode, so nothing is kept); the records
 * of the application are written out to such a file under the integration folder.
 */
public class MaxIfaceLoad extends NonPersistentMbo implements MaxIfaceLoadRemote
{
	public MaxIfaceLoad(MboSet ms)
	{
		super(ms);
	}

	/**
	 * Imports the records of the file, up to MAXCOUNT of them; a record that fails is a warning of
	 * the set. The number of records processed; the number read is left in importCountFile.txt of the
	 * working folder.
	 */
	public int importData(InputStream in) throws MXException, RemoteException
	{
		String osName = getString("intobjectname");
		FlatFileLoadHandler loader = isXML() ? new XMLFileLoadHandler(osName) : new FlatFileLoadHandler(osName);
		List<JSONObject> records;
		try
		{
			// The whole stream is read into memory before any record is parsed.
			byte[] data = in.readAllBytes();
			// Only the first character of delimiter and textqualifier is used; an empty value
			// throws StringIndexOutOfBoundsException.
			if (isXML())
				records = ((XMLFileLoadHandler) loader).readXMLRecords(data);
			else
				records = loader.readFlatRecords(data, getString("delimiter").charAt(0), getString("textqualifier").charAt(0));
			// The count written is of all records read, before maxcount cuts them.
			Files.writeString(new File(System.getProperty("user.dir"), "importCountFile.txt").toPath(), String.valueOf(records.size()));
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "import_process_error", e);
		}
		// With maxcount 10 and 25 records read, 10 are loaded; a null maxcount loads all 25.
		int count = isNull("maxcount") ? records.size() : Math.min(getInt("maxcount"), records.size());
		// The previous mode is kept so that the finally block puts it back even when loading
		// fails.
		boolean wasPreview = getUserInfo().setPreview(getBoolean("ispreview"));
		try
		{
			for (int i = 0; i < count; i++)
			{
				// Each record is loaded on its own, so one failure does not stop the rest.
				try
				{
					loader.loadRecord(records.get(i), getUserInfo(), null, !getBoolean("ispreview"));
				}
				catch (MXException e)
				{
					// A failed record becomes a warning on the set and the loop goes on.
					getThisMboSet().addWarning(e);
				}
			}
		}
		finally
		{
			getUserInfo().setPreview(wasPreview);
		}
		// The number attempted, failed records included, not the number loaded.
		return count;
	}

	public String exportData(MboSetRemote mboSet, String appName) throws MXException, RemoteException
	{
		List<MboRemote> mbos = new ArrayList<MboRemote>();
		// Walks the set until getMbo returns null past its end.
		for (int i = 0; mboSet.getMbo(i) != null; i++)
			mbos.add(mboSet.getMbo(i));
		return export(mbos);
	}

	public String exportData(MboRemote mbo, String appName) throws MXException, RemoteException
	{
		List<MboRemote> mbos = new ArrayList<MboRemote>();
		mbos.add(mbo);
		return export(mbos);
	}

	private boolean isXML() throws MXException, RemoteException
	{
		// Any file type other than XML (case ignored) is treated as flat.
		return "XML".equalsIgnoreCase(getString("filetype"));
	}

	/**
	 * Writes the records (the attributes of the structure's primary object) to a file of the file
	 * type under mxe.int.globaldir (else the temporary folder), appexport/TYPEfiles; its name.
	 */
	private String export(List<MboRemote> mbos) throws MXException, RemoteException
	{
		String osName = getString("intobjectname");
		MosDetailInfo primary = ObjectStructureCache.getInstance().getMosInfo(osName).getPrimaryMosDetailInfo();
		List<String> cols = new ArrayList<String>();
		// Only persistent attributes are written, so non-persistent ones never reach the file.
		for (String col : primary.getColumns().keySet())
			if (primary.getColumns().get(col).getMboValueInfo().isPersistent())
				cols.add(col);
		String text;
		if (isXML())
		{
			Element root = new Element(osName);
			for (MboRemote mbo : mbos)
			{
				Element record = new Element(primary.getObjectName());
				for (String col : cols)
					record.addContent(new Element(col).setText(mbo.getString(col)));
				root.addContent(record);
			}
			text = new XMLOutputter().outputString(new Document(root));
		}
		else
		{
			String delimiter = getString("delimiter");
			String qualifier = getString("textqualifier");
			// The first line names the columns in keySet order; each record line writes its values
			// in that same order.
			StringBuilder sb = new StringBuilder(String.join(delimiter, cols)).append("\n");
			for (MboRemote mbo : mbos)
			{
				for (int i = 0; i < cols.size(); i++)
				{
					String value = mbo.getString(cols.get(i));
					// A value holding the delimiter, the qualifier or a line break is wrapped in
					// qualifiers with inner qualifiers doubled: with comma and ", a,"b becomes
					// "a,""b".
					if (value.contains(delimiter) || value.contains(qualifier) || value.contains("\n"))
						value = qualifier + value.replace(qualifier, qualifier + qualifier) + qualifier;
					// No delimiter before the first value, so a line has one fewer delimiter than
					// columns.
					sb.append(i == 0 ? "" : delimiter).append(value);
				}
				sb.append("\n");
			}
			text = sb.toString();
		}
		String dir = MXServer.getMXServer().getProperty("mxe.int.globaldir");
		// A null or empty mxe.int.globaldir falls back to java.io.tmpdir; the folder ends in
		// appexport/xmlfiles or appexport/flatfiles.
		File folder = new File(dir == null || dir.isEmpty() ? System.getProperty("java.io.tmpdir") : dir,
				"appexport" + File.separator + getString("filetype").toLowerCase() + "files");
		// The unique id keeps repeated exports of one structure from overwriting each other; only
		// the name, not the path, is returned.
		String fileName = osName + OslcUtils.generateUniqueID() + (isXML() ? ".xml" : ".txt");
		try
		{
			// The result of mkdirs is not checked, so a folder that cannot be made shows up as the
			// write's IOException.
			folder.mkdirs();
			Files.writeString(new File(folder, fileName).toPath(), text, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "export_process_error", e);
		}
		return fileName;
	}
}
