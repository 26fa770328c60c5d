/*
 * Holds the per-record state that an inbound integration script reads and changes while a
 * structure message is processed: the incoming StructureData, the user and transaction, the target
 * mbo set and table name, and flags that steer processing. Scripts call public setters such as
 * processAsAdd, bypassMbo or skipMboValidate, and package-private getters plus getProcessRule
 * expose those choices to the surrounding package. setMbo and setMboSet keep the current set, the
 * primary set and processTable in step, and setClassStructureId turns an incoming HIERARCHYPATH
 * into a class structure id on the current mbo.
 */
package psdi.iface.mos;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class OSProcessScriptContext extends OSScriptContext
{
	private StructureData sData = null;
	private String msgType = null; //create,update,sync
	private boolean skipMboValidate = false;//skip mbo.validate() after processing data?
	private MboSetRemote mboSet = null,primaryMboSet = null;
	private Mbo primaryMbo = null;
	/**
	 * Stays -1 until setAccessModifier is called; getAccessModifier returns it unchanged.
	 */
	private long accessModifier = -1;
	private boolean processAsAdd = false;
	private boolean processAsUpdate = false;
	private boolean processAsAddAtEnd = false;
	private boolean bypassMbo = false;
	private UserInfo userInfo;
	private MXTransaction mxtran;
	/**
	 * True by default; setMboSet copies a set into primaryMboSet only while this is true.
	 */
	private boolean primary = true;
	private String processTable = null;
	private boolean processBaseAddlRules = true;
	private Mbo parentMbo = null;
	
	public OSProcessScriptContext(String scriptName, String launchPointName, Mbo mbo, UserInfo userInfo, MXTransaction mxtran, StructureData sData, String processTable)
	{
		super(scriptName,launchPointName,mbo);
		this.mxtran = mxtran;
		this.userInfo = userInfo;
		this.sData = sData;
		this.processTable = processTable;
	}

	/**
	 * Returns the explicitly set parent mbo, otherwise the owner of the current mboset.
	 */
	public Mbo getParentMbo() {
		// An explicitly set parent wins; otherwise the owner of the stored mboSet field is used,
		// so a context whose set was never stored returns null, as does a failed owner lookup
		// after printing the error.
		if(this.parentMbo!=null) return parentMbo;
		
		if(this.mboSet!=null)
		try {
			return (Mbo)this.mboSet.getOwner();
		} catch (RemoteException | MXException e) {
			e.printStackTrace();
		}
		return null;
	}

	void setParentMbo(Mbo parentMbo) {
		this.parentMbo = parentMbo;
	}

	public boolean isPrimary()
	{
		return primary; 
	}
	void setPrimary(boolean primary)
	{
		this.primary = primary; 
	}
	public UserInfo getUserInfo()
	{
		return this.userInfo;
	}
	public MXTransaction getMxtran()
	{
		return this.mxtran;
	}
	boolean isProcessAsUpdate() {
		return processAsUpdate;
	}
	public void processAsUpdate() {
		this.processAsUpdate = true;
	}
	boolean isProcessAsAddAtEnd() {
		return processAsAddAtEnd;
	}
	public void processAsAddAtEnd() {
		this.processAsAddAtEnd = true;
	}
	boolean isBypassMbo() {
		return bypassMbo;
	}
	public void bypassMbo() {
		this.bypassMbo = true;
	}
	long getAccessModifier() {
		return accessModifier;
	}
	/**
	 * Set an access modifier to use when applying data to the mbo.
	 */
	public void setAccessModifier(long accessModifier) {
		this.accessModifier = accessModifier;
	}
	boolean isProcessAsAdd() {
		return processAsAdd;
	}
	
	/**
	 * Marks the data to be processed as an add.
	 */
	public void processAsAdd() {
		this.processAsAdd = true;
	}
	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public void setMsgTypeSync() {
		this.msgType = "Sync";
	}
	public void setMsgTypeCreate() {
		this.msgType = "Create";
	}
	public void setMsgTypeUpdate() {
		this.msgType = "Update";
	}
	public StructureData getData() {
		return sData;
	}
	
	/**
	 * After processing data, skip validation on the mbo.
	 */
	public void skipMboValidate() {
		this.skipMboValidate = true;
	}
	boolean isSkipMboValidate() {
		return skipMboValidate;
	}
	public void setMboSet(MboSetRemote mboSet)
	{
		this.mboSet = mboSet;
		// After setPrimary(false), later sets no longer replace primaryMboSet, so it keeps the
		// first set stored while primary.
		if(this.isPrimary() && mboSet!=null) this.primaryMboSet = mboSet;
		if(mboSet!=null) {
			try {
				// processTable follows the name of each non-null set stored here, overriding the
				// constructor value; if the name lookup fails the previous table name stays.
				this.processTable = mboSet.getName();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the mboset where records are added/updated. Defaults to the set of the current mbo.
	 */
	public MboSetRemote getMboSet() {
		if(mboSet!=null)return mboSet;
		// Falls back to the current mbo's own set without storing it, so primaryMboSet and
		// processTable are not updated by this path.
		if(mbo!=null) return mbo.getThisMboSet();
		return null;
	}
	
	public void setMbo(Mbo mbo) {
		this.mbo = mbo;
		if(mbo!=null) {
			this.mboSet = mbo.getThisMboSet();
			// Routing through setMboSet also updates primaryMboSet and processTable for the new
			// mbo's set.
			setMboSet(this.mboSet);
		}
	}

	void setPrimaryMboSet(MboSetRemote primaryMboSet)
	{
		this.primaryMboSet = primaryMboSet;
	}
	public MboSetRemote getPrimaryMboSet() {
		return primaryMboSet;
	}
	/**
	 * Flags are checked in a fixed order and the first one set decides the code; for example, with
	 * both processAsAdd and bypassMbo set the result is 5, and with none set it is -1.
	 */
	int getProcessRule() {
		if(isProcess())return 1;
		if(isProcessAsAdd()) return 5;
		if(isProcessAsAddAtEnd()) return 8;
		if(isProcessAsUpdate()) return 6;
		if(isComplete()) return 4;
		if(isSkipMbo()) return 3;
		if(isSkipTxn()) return 2;
		if(isBypassMbo())return 7;
		return -1;
	}
	void setPrimaryMbo(Mbo primaryMbo) {
		this.primaryMbo = primaryMbo;
	}
	public Mbo getPrimaryMbo() {
		return primaryMbo;
	}
	public String getProcessTable() {
		return processTable;
	}
	public void setProcessTable(String processTable) {
		this.processTable = processTable;
	}
	public void setSkipBaseAdditionalRules() {
		this.processBaseAddlRules = false;
	}
	public boolean isProcessBaseAddlRules() {
		return processBaseAddlRules;
	}
	public void setClassStructureId() throws MXException, RemoteException
	{
		// Does nothing when the current data has no HIERARCHYPATH value.
		if (!getData().isCurrentDataNull("HIERARCHYPATH"))
        {
            String hierarchyPath = getData().getCurrentData("HIERARCHYPATH");
            if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled())MicUtil.INTEGRATIONLOGGER.debug("hierarchypath="+hierarchyPath);
                
			String classStructureId = getClassStructureId(hierarchyPath);
			// A path the asset catalog cannot resolve is rejected with invalid_hierarchypath,
			// carrying the path as the message parameter.
			if(classStructureId == null)
				throw new MXApplicationException("iface", "invalid_hierarchypath",
						new String[] { hierarchyPath });
			
			if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
				MicUtil.INTEGRATIONLOGGER.debug("Got classStructureId:"+classStructureId);
			// The value is written only when it differs from the mbo's current classstructureid.
			if (!classStructureId.equals(getMbo().getString("classstructureid")))
			{
				getMbo().setValue("classstructureid", classStructureId, 38L);
			}
		}
	}
	
	public String getClassStructureId(String hierarchyPath) throws MXException,
	RemoteException {
		AssetCatalogServiceRemote acss = (AssetCatalogServiceRemote) MXServer.getMXServer().lookup(
						"ASSETCATALOG");

		// The asset catalog service is looked up on every call; a path with no matching class
		// structure yields null.
		MboRemote r = acss.getClassStructureFromPath(getUserInfo(), hierarchyPath);
		if(r == null)return null;
		return r.getString("classstructureid");
	}

}
