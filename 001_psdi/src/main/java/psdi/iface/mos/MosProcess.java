package psdi.iface.mos;

import java.rmi.RemoteException;
import java.util.Map;

import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.script.ScriptCache;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * What the processing of an object structure's records shares, inbound (MosProcessImpl) and
 * outbound (MosDefinitionImpl): the structure, the user and transaction, the record at hand and the
 * primary record, the REST request it serves, and the structure's automation script ("OS." and the
 * structure's name) whose functions take part in the processing.
 */
public abstract class MosProcess implements MicConstants
{
	protected String mosName = null;
	protected MosInfo mosInfo = null;
	protected String scriptName = null;
	protected UserInfo userInfo = null;
	protected MXTransaction mxTrans = null;
	protected MboRemote mbo = null;
	protected MboRemote primaryMbo = null;
	protected MboSetRemote primaryMboSet = null;
	/** Processing for a request of the REST API. */
	protected boolean apiContext = false;
	private OslcRequest jsonRequest = null;

	public MosProcess() throws MXException, RemoteException
	{
	}

	/**
	 * The object structures.
	 */
	public ObjectStructureCache getInterDD()
	{
		return ObjectStructureCache.getInstance();
	}

	/** The integration service (MIC) the records are processed under. */
	public psdi.mbo.MboServerInterface getMboServer() throws MXException, RemoteException
	{
		return (psdi.mbo.MboServerInterface) MXServer.getMXServer().lookup("MIC");
	}

	public String getMosName()
	{
		return mosName;
	}

	public void setMosName(String mosName)
	{
		this.mosName = mosName;
		this.mosInfo = getInterDD().getMosInfo(mosName);
		this.scriptName = "OS." + mosName.toUpperCase();
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}

	public MboRemote getMbo()
	{
		return mbo;
	}

	/**
	 * The record of the structure's primary object being processed.
	 */
	public void setOSPrimaryMbo(MboRemote primaryMbo)
	{
		this.primaryMbo = primaryMbo;
	}

	public OslcRequest getJsonRequest()
	{
		return jsonRequest;
	}

	public void setJsonRequest(OslcRequest jsonRequest)
	{
		this.jsonRequest = jsonRequest;
		this.apiContext = jsonRequest != null;
	}

	public boolean isRESTEditMode() throws MXException
	{
		return jsonRequest != null && jsonRequest.isEditMode();
	}

	public boolean isSetValueMode() throws MXException
	{
		return jsonRequest != null && jsonRequest.isSetValueMode();
	}

	/**
	 * The key attributes of an object.
	 */
	/** True when the external value is a synonym of the internal value in the domain. */
	public boolean isValueEQ(String domainId, String internalValue, String externalValue) throws MXException, RemoteException
	{
		return externalValue != null && internalValue.equals(psdi.iface.mic.MicUtil.getInternalValueList(domainId, externalValue));
	}

	/** The keys of the object that the set info names. */
	public String[] getKeyArray(psdi.iface.mic.MicSetInfo micInfo) throws MXException
	{
		return getKeyArray(micInfo.getMosDetailInfo().getObjectName());
	}

	public String[] getKeyArray(String objectName) throws MXException
	{
		return MicUtil.getKeyArray(objectName);
	}

	/**
	 * Whether the structure has an automation script.
	 */
	public boolean hasScript() throws MXException
	{
		return scriptName != null && ScriptCache.getInstance().getScriptInfo(scriptName) != null;
	}

	/**
	 * Whether the script had the function the context asked for.
	 */
	public boolean hasInvokedScript(Map<String, Object> context)
	{
		return Boolean.TRUE.equals(context.get("invokeStatus"));
	}
}
