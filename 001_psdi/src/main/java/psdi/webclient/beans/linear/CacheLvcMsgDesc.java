package psdi.webclient.beans.linear;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Caches, for an organization, the texts of the linear layers (LINEARLAYER: IDLABEL and
 * INFOATTRIBUTESTEMPLATE) filled with each related record's values, so the records of a data set
 * and its children are resolved once.
 */
public class CacheLvcMsgDesc
{
	private static final String[] TEMPLATES = { "IDLABEL", "INFOATTRIBUTESTEMPLATE" };

	private final String orgId;

	private final LinearVCUtils utils = new LinearVCUtils();

	private final Map<String, Map<String, String>> infoByRecord = new HashMap<String, Map<String, String>>();

	public CacheLvcMsgDesc(String orgId)
	{
		this.orgId = orgId;
	}

	/**
	 * Fills the templates of the linear layer of the record's object with the record's values and keeps
	 * them; records whose object has no linear layer get none.
	 */
	public void getLvcInfoTmptRelmbo(MboRemote mbo) throws RemoteException, MXException
	{
		String objectName = mbo.getName();
		// The key is the object name plus the unique id, e.g. WORKORDER_1234, so records of
		// different objects with the same id stay apart.
		String key = objectName + "_" + mbo.getUniqueIDValue();
		// Checked by key rather than value, so a record cached with null (no linear layer) is not
		// looked up again.
		if (infoByRecord.containsKey(key))
			return;
		MboSetRemote layers = MXServer.getMXServer().getMboSet("LINEARLAYER", mbo.getUserInfo());
		SqlFormat sqf = new SqlFormat(mbo.getUserInfo(), "objectname = :1");
		sqf.setObject(1, "LINEARLAYER", "OBJECTNAME", objectName);
		layers.setWhere(sqf.format());
		layers.reset();
		// Only the first layer found for the object is used.
		MboRemote layer = layers.getMbo(0);
		Map<String, String> info = null;
		if (layer != null)
		{
			// Both template names go in, in a fixed order, for the utility to fill.
			Map<String, String> templates = new LinkedHashMap<String, String>();
			for (String template : TEMPLATES)
				templates.put(template, null);
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("UNIQUEDATAID", String.valueOf(mbo.getUniqueIDValue()));
			info = utils.getLinearLayerGraphicInfo(mbo.getThisMboSet(), objectName, layer.getString("relationship"),
					templates, orgId, mbo.getUserInfo(), attributes, layer);
		}
		layers.close();
		infoByRecord.put(key, info);
	}

	/** The linear layer texts found for the record, null if none. */
	Map<String, String> getLvcInfo(MboRemote mbo) throws RemoteException, MXException
	{
		// Must build the key exactly as getLvcInfoTmptRelmbo does, or cached texts are never
		// found.
		return infoByRecord.get(mbo.getName() + "_" + mbo.getUniqueIDValue());
	}
}
