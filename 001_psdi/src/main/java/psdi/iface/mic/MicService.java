package psdi.iface.mic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.oslc.provider.OslcJSONStructureData;
import com.ibm.tivoli.maximo.oslc.provider.OslcMboJsonSerializer;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.MosProcessImpl;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.router.Router;
import psdi.mbo.Mbo;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The integration service (MIC, a MAXSERVICE row): the object structures, which of them the REST
 * API serves (those used with INTEGRATION, OSLC or REPORTING), and the profiles of the users of
 * integration requests; invocation channels and web service interactions that send a record to an
 * endpoint.
 */
public class MicService extends AppService implements MicServiceRemote
{
	public MicService() throws RemoteException
	{
		super();
	}

	public MicService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * The object structure of this name, or null.
	 */
	public MosInfo getObjectStructureInfo(String osName)
	{
		// osName must not be null. Names are looked up in uppercase.
		return ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
	}

	/**
	 * Whether structures used with this (internal) value are served by the REST API.
	 */
	public boolean isValidUseWith(String useWith)
	{
		return "INTEGRATION".equalsIgnoreCase(useWith) || "OSLC".equalsIgnoreCase(useWith) || "REPORTING".equalsIgnoreCase(useWith);
	}

	/**
	 * Sends the record through an invocation channel (MAXIFACEINVOKE: its endpoint): the record's
	 * attributes as JSON to the endpoint's handler, the channel's name as INTERFACE. The answer of
	 * the endpoint is returned.
	 */
	public byte[] invokeChannel(String channelName, Mbo mbo) throws MXException, RemoteException
	{
		// The channel name is matched case-insensitively. Only the first row's endpoint is used.
		List<Object[]> rows = rows("select endpointname from maxifaceinvoke where upper(ifacename) = ?", channelName.toUpperCase());
		if (rows.isEmpty())
			throw new MXApplicationException("iface", "invalidchannel", new String[] { channelName });
		JSONObject record = new OslcMboJsonSerializer("*", null).serializeMbo(mbo);
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("INTERFACE", channelName.toUpperCase());
		try
		{
			// An IOException from serializing or from the handler becomes an MXSystemException.
			return Router.getHandler((String) rows.get(0)[0]).invoke(meta, record.serialize().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "mbojsonerror", e);
		}
	}

	/**
	 * Runs a web service interaction (MAXINTERACTION) on the record: its invocation channel.
	 */
	public byte[] wsinteraction(String interactionName, Mbo mbo) throws MXException, RemoteException
	{
		List<Object[]> rows = rows("select channelname from maxinteraction where upper(interaction) = ?", interactionName.toUpperCase());
		if (rows.isEmpty())
			throw new MXApplicationException("iface", "invalidinteraction", new String[] { interactionName });
		return invokeChannel((String) rows.get(0)[0], mbo);
	}

	private static List<Object[]> rows(String sql, String value) throws MXException
	{
		try
		{
			return DBManager.query(sql, value);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
	/**
	 * Writes the records of a JSON message (of the REST API) through the object structure: each
	 * record is added, changed or deleted as the message type and its action say; a record the
	 * request's URI already names is the target. The unique id of the (last) primary record
	 * written, or null.
	 */
	public Long processOSLCAsJSON(JSONObject data, String osName, String messageType, UserInfo userInfo,
			MXTransaction mxTrans, MboRemote mbo, String format, OslcRequest request) throws MXException, RemoteException
	{
		// A context is created only when none is current. A caller's context is reused and left in
		// place afterwards.
		boolean ownContext = IntegrationContext.getCurrentContext() == null;
		IntegrationContext context = ownContext ? IntegrationContext.createCurrentContext() : IntegrationContext.getCurrentContext();
		try
		{
			context.setProperty("target_object", mbo);
			// Reset so that a uniqueid left in a shared context by an earlier request is not
			// returned.
			context.setProperty("uniqueid", null);
			MosProcessImpl process = createProcess(osName);
			process.setJsonRequest(request);
			process.processObjectStructureService(new OslcJSONStructureData(data, osName, messageType, userInfo,
					"leanjson".equals(format)), osName, messageType, userInfo, mxTrans);
			return (Long) context.getProperty("uniqueid");
		}
		finally
		{
			// Cleared even on failure, so a reused context does not keep the record.
			context.setProperty("target_object", null);
			if (ownContext)
				IntegrationContext.destroyCurrentContext();
		}
	}

	/**
	 * The inbound processing of a structure's records: the structure's processing class
	 * (MAXINTOBJECT.PROCESSCLASS), else MosProcessImpl.
	 */
	private MosProcessImpl createProcess(String osName) throws MXException, RemoteException
	{
		MosInfo mosInfo = getObjectStructureInfo(osName);
		String processClass = mosInfo == null ? null : mosInfo.getProcessClass();
		if (processClass == null || processClass.trim().isEmpty())
			return new MosProcessImpl();
		try
		{
			// The class needs a public no-argument constructor and must extend MosProcessImpl.
			// Anything else is reported as invalidprocessclass.
			return (MosProcessImpl) Class.forName(processClass.trim()).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new MXSystemException("iface", "invalidprocessclass", new Object[] { processClass, osName }, e);
		}
	}

	/**
	 * The queue notifications go to (mxe.int.notificationqueue, else NOTIFICATION).
	 */
	public String getQueueToWrite()
	{
		String queue = MicUtil.getProperty("mxe.int.notificationqueue");
		// An empty property counts as unset.
		return queue == null || queue.isEmpty() ? "NOTIFICATION" : queue;
	}

	/**
	 * Puts a notification on the queue that the properties name (destjndiname): a NOTIFQUEUE row
	 * written in the transaction, so that it is there once the transaction commits (at once for a
	 * notification a user asked for).
	 */
	public void writeDataToNotificationQueue(MXTransaction mxtran, String eventForUser, Map<String, String> properties, UserInfo userInfo,
			byte[] queueData, String textData, boolean commitNow) throws MXException, RemoteException
	{
		try (java.sql.PreparedStatement ps = mxtran.getConnection().prepareStatement(
				"insert into notifqueue (queuename, eventforuser, properties, data, textdata, queuedate) values (?, ?, ?, ?, ?, current_timestamp)"))
		{
			JSONObject props = new JSONObject();
			// All properties go into the PROPERTIES column as JSON. The queue name is their
			// destjndiname; without one, QUEUENAME is null.
			props.putAll(properties);
			ps.setString(1, properties.get("destjndiname"));
			ps.setString(2, eventForUser);
			ps.setString(3, props.serialize());
			ps.setBytes(4, queueData);
			ps.setString(5, textData);
			ps.executeUpdate();
			if (commitNow)
				mxtran.getConnection().commit();
		}
		catch (SQLException | IOException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
	/**
	 * Writes the records of an XML message through the object structure, in the given transaction
	 * or, without one, in its own that is committed. The reply (the keys of the records written)
	 * when the message type asks for one, else null.
	 */
	public byte[] processObjectStructureService(org.jdom.Document doc, String osName, String messageType, UserInfo userInfo,
			MXTransaction mxTrans) throws MXException, RemoteException
	{
		boolean ownContext = IntegrationContext.getCurrentContext() == null;
		if (ownContext)
			IntegrationContext.createCurrentContext();
		// Without a given transaction, one is created here and committed only when processing
		// returns normally.
		MXTransaction trans = mxTrans == null ? getMXServer().createMXTransaction() : mxTrans;
		try
		{
			byte[] reply = createProcess(osName).processObjectStructureService(new StructureData(doc, osName), osName, messageType, userInfo, trans);
			if (mxTrans == null)
				trans.commit();
			return reply;
		}
		finally
		{
			if (ownContext)
				IntegrationContext.destroyCurrentContext();
		}
	}
}
