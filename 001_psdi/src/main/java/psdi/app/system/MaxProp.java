package psdi.app.system;

import java.rmi.RemoteException;
import java.util.Set;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.Translate;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.server.MaxPropCache;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MaxType;

public class MaxProp extends Mbo implements MaxPropRemote
{
    static final long serialVersionUID = 1012793062882293609L;
    
    private boolean isMasked = false;
    private String cachedValue = "";

    public MaxProp(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    public boolean isSystemProperty() throws MXException
    {
        try
        {
            int accessType = getInt("accesstype");
            return accessType == 0;
        }
        catch (RemoteException re)
        {
            // we don't expect to get in here, but if we do, set defaults
            re.printStackTrace();
            return false;
        }
    }

    public boolean isSystemLandlordProperty() throws MXException
    {
        try
        {
            int accessType = getInt("accesstype");
            return accessType == 1;
        }
        catch (RemoteException re)
        {
            // we don't expect to get in here, but if we do, set defaults
            re.printStackTrace();
            return false;
        }
    }

    @Override
    public void init() throws MXException
    {
        super.init();

        // If multi-tenant is enabled, and this is a SYSTEM/SYSTEMLANDLORD property, and we are NOT in the master context,
        // lock this object.
        if (MXServer.isMTEnabled() && (isSystemProperty() || isSystemLandlordProperty()) && !MXServer.isMasterContext())
            setFlag(READONLY, true);
        
        // If the service is multi-tenant and we are not in the master context or if the service is
        // not multi-tenant, lock down the access type and value rules fields.
        if (MXServer.isMTEnabled() && !MXServer.isMasterContext() || !MXServer.isMTEnabled())
            setFieldFlag(new String[]{"accesstype", "valuerules"}, READONLY, true);
        
        // Lock down the identifying and system-maintained fields if this is not a new object.
        if (!toBeAdded()) // check if new object
        {           
            // Existing properties keep their name, audit fields and access type fixed regardless
            // of multi-tenant mode.
            setFieldFlag(new String[]{"propname", "maximodefault", "userdefined", "changeby", "changedate", "cachedvalue", "fileoverride", "accesstype"}, READONLY, true);
            
            try
            {
                if (getBoolean("masked"))
                {
                    setMasked(true);
                }

                // if the object is not user defined, then lock-down all fields that cannot be modified programatically
                if (!getBoolean("userdefined"))
                    setFieldFlag(new String[]{"maxtype", "globalonly", "instanceonly", "liverefresh", "domainid", "nullsallowed", "securelevel", "onlinechanges"}, READONLY, true);

                setInitialValues();
            }
            catch (Exception e)
            {
                if (getMboLogger().isErrorEnabled())
                {
                    getMboLogger().error(e);
                }
                // Any failure while loading an existing property, including cache lookup, surfaces
                // as one generic fetch error after logging.
                throw new MXApplicationException("system", "invalidfetch");
            }
        }
    }

    @Override
    public void add() throws MXException, RemoteException
    {
        super.add();

        // defaults to ALN
        setValue("maxtype", "ALN", 11L);
        setValue("userdefined", true, 11L);
        setValue("securelevel", getTranslator().toExternalDefaultValue("PROPSECURELEVEL", "SECURE", this), 11L);
        // Outside the master context new properties get access type 3; in the master context the
        // field is left to its default.
        if(!MXServer.isMasterContext()){
            setValue("accesstype", 3, 11L);
        }
        setValue("changeby", getUserInfo().getUserName(), 11L);
        setValue("changedate", ((AppService)getMboServer()).getMXServer().getDate(), 11L);

        // Lock down the system-maintained fields of the new property so that they cannot be
        // modified directly.
        setFieldFlag(new String[]{"userdefined", "changeby", "changedate", "cachedvalue", "fileoverride"}, READONLY, true);
    }

    @Override
    public void delete(long accessModifier) throws MXException, RemoteException
    {
        // Value and instance rows go first so no MAXPROPVALUE or MAXPROPINSTANCE row outlives the
        // property.
        MboSetRemote propvalues = getMboSet("MAXPROPVALUE");
        propvalues.resetQbe();
        propvalues.reset();
        if (!propvalues.isEmpty())
        {
            propvalues.deleteAll(accessModifier);
        }
        MboSetRemote propinstance = getMboSet("MAXPROPINSTANCE");
        if (!propinstance.isEmpty())
        {
            propinstance.deleteAll(accessModifier);
        }

        super.delete(accessModifier);
    }

    @Override
    public void modify() throws MXException, RemoteException
    {
        // set the change date & change by as well
        setValue("changeby", getUserInfo().getUserName(), 11L);
        setValue("changedate", ((AppService)getMboServer()).getMXServer().getDate(), 11L);
    }

    private void addGlobalValue() throws MXException, RemoteException
    {
        // Instance-only properties get no global COMMON row.
        if (!getBoolean("INSTANCEONLY"))
        {
            // Set the value before reset/add to MAXPROPVALUE.
            String clearValue = getString("disppropvalue");
            MboSetRemote msr = getMboSet("MAXPROPVALUE");
            // Resets the set so the new row is added to a freshly fetched list rather than to
            // stale rows.
            msr.reset();
            MboRemote mr = msr.add();
            mr.setValue("propname", getString("propname"), NOACCESSCHECK);
            mr.setValue("accesstype", getString("accesstype"), NOACCESSCHECK);
            mr.setValue("servername", "COMMON");
            mr.setValue("disppropvalue", clearValue);
            ((MaxPropValue) mr).handleEncryption();
            // Same as above: the new COMMON row must be saved in this property's transaction.
            getMXTransaction().add(mr.getMXTransaction());
        }
    }

    private void handleInstanceOnly(MboSetRemote msr) throws MXException, RemoteException
    {
        MboRemote mr = null;
        // Walks every instance row until getMbo returns null; each row's stored propvalue is
        // pushed back through disppropvalue so it is re-encrypted with the current encrypted flag.
        for (int ctr = 0; ((mr = msr.getMbo(ctr)) != null); ctr++)
        {
            mr.setValue("disppropvalue", mr.getString("propvalue"));
            ((MaxPropValue) mr).setEncrypted(getBoolean("encrypted"));
            ((MaxPropValue) mr).handleEncryption();
            // Joins the child row's transaction to this one so the value rows commit or roll back
            // together with the property.
            getMXTransaction().add(mr.getMXTransaction());
        }
    }

    private void handleEncryption() throws MXException, RemoteException
    {
        // Set the value before reset().
        String clearValue = getString("disppropvalue");
        MboSetRemote msr = getMboSet("MAXPROPVALUE");
        boolean instanceonly = getBoolean("instanceonly");
        if (instanceonly)
        {
            msr.resetQbe();
            msr.reset();
            handleInstanceOnly(msr);
            return;
        }

        // only having one global value, check and make sure there is not one there.
        MboRemote mr = msr.getMbo(0);
        if (mr == null)
        {
            addGlobalValue();
        }
        // Fetched again because addGlobalValue may have just added the COMMON row; if INSTANCEONLY
        // is set, none is added and this stays null.
        mr = msr.getMbo(0);
        mr.setValue("disppropvalue", clearValue);
        ((MaxPropValue) mr).setEncrypted(getBoolean("encrypted"));
        ((MaxPropValue) mr).handleEncryption();
        getMXTransaction().add(mr.getMXTransaction());
    }

    private void setInitialValues() throws MXException, RemoteException
    {
        // Set the cached value using the property manager.
        MaxPropCache cache = (MaxPropCache) MXServer.getMXServer().getFromMaximoCache("MAXPROP");
        String cachedVal = cache.getProperty(getString("propname"), getUserInfo(), MXServer.getMXServer().getGuid());
        cachedValue = cachedVal;
        
        // For masked attributes, show asterisks in cachedvalue
        if (isMasked())
        {
            // The mask replaces only the displayed cachedvalue; cachedValue keeps the real cache
            // entry so that unmasking in setValue can restore it.
            setValue("cachedvalue", "*********", 11L);
        }
        else
        {
            setValue("cachedvalue", cachedVal, 11L);
        }
        MboSetRemote msr = getMboSet("MAXPROPVALUE");
        // Only the server-wide COMMON row supplies the display value; instance rows are ignored
        // here.
        msr.setQbe("servername", "COMMON");
        msr.reset();
        MboRemote mr = msr.getMbo(0);
        if (mr != null)
        {
            // Encrypted properties show the encrypted form, never the clear propvalue.
            setValue("disppropvalue", isEncrypted() ? mr.getString("ENCRYPTEDVALUE") : mr.getString("PROPVALUE"), 11L);
        }
    }

    @Override
    public void appValidate() throws MXException, RemoteException
    {
        // Check to see if the value rules for this property are correct for the datatype
        if (MXServer.isMTEnabled() && !isNull("valuerules"))
        {
            Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
            String maxValue = translate.toInternalString("VALUERULES", getString("valuerules"), this);
            // Boolean-only rules require YORN, and increment/decrement rules require INTEGER;
            // other rule values pass unchecked.
            if ((maxValue.equals("ONONLY") || maxValue.equals("OFFONLY")) && (!getString("maxtype").equals("YORN")))
                throw new MXApplicationException("mt", "invalidboolrule");
            if ((maxValue.equals("INCONLY") || maxValue.equals("DECONLY")) && (!getString("maxtype").equals("INTEGER")))
                throw new MXApplicationException("mt", "invalidintrule");
        }
        
        // add the global property value relating to this new object
        if (toBeAdded())
        {
            // A new property gets its global value here; existing ones are stamped with user and
            // date and re-encrypted below.
            addGlobalValue();
        }
        else if (isModified())
        {
            // if this a mt server, the access type cannot be modified
            if (MXServer.isMTEnabled() && isModified("accesstype"))
                throw new MXApplicationException("mt", "accesstype_nomodify");
            
            modify();
            handleEncryption();
        }
    }

    public boolean isNullAllowed() throws RemoteException, MXException
    {
        return getBoolean("nullsallowed");
    }

    public boolean isInstanceOnly() throws RemoteException, MXException
    {
        return getBoolean("instanceonly");
    }

    public boolean isEncrypted() throws RemoteException, MXException
    {
        return getBoolean("encrypted");
    }

    public boolean isOnlineAllowed() throws RemoteException, MXException
    {
        return getBoolean("onlinechanges");
    }

    public boolean isGlobalOnly() throws RemoteException, MXException
    {
        return getBoolean("globalonly");
    }

    public boolean isFileProperty() throws RemoteException, MXException
    {
        // A new property is not yet known to the cache, so it is never reported as file-based.
        if (toBeAdded())
        {
            return false;
        }
        // let the MaxProp cache tell us if this property is a file one
        MaxPropCache cache = (MaxPropCache) MXServer.getMXServer().getFromMaximoCache("MAXPROP");
        Set fileProps = cache.getFilePropNames();
        return fileProps.contains(getString("propname"));
    }

    public boolean isUserDefined() throws RemoteException, MXException
    {
        return getBoolean("userdefined");
    }
    
    /**
     * This method gets the maxtype of the property name and checks whether the given value is valid for the datatype
     */
    public void checkDataTypeValid(String val) throws RemoteException, MXException{

    	String datatype = this.getString("maxtype");
    	int mxtype = MXFormat.getMaxTypeAsInt(datatype);
    	// Validation is done by the MaxType setter, which throws on a value that does not parse
    	// for the type; nothing is stored.
    	MaxType mt  =MaxType.createMaxType(null,null, mxtype);
    	mt.setValue(val);
    }
    
    /**
     * This method gets the domainid of the property name and checks whether the given value is valid for the domain.
     * 
     */
    public void checkDomainValid(String val) throws RemoteException, MXException{
    	String domainid = this.getString("domainid");
    	String maxtype = this.getString("maxtype");
    	 if(getMboLogger().isDebugEnabled()) {
    		 getMboLogger().debug("MaxProp.checkDomainValid(): val is: "+val);
    		 getMboLogger().debug("MaxProp.checkDomainValid(): domainid is: "+domainid);
    	 }
    	
    	if(domainid == null || domainid.equals("")) {
    		//There's no domainid.
    		return;
    	}
    	/* If the maxtype field is null/empty then we can't do the check */
    	if(maxtype == null || maxtype.equals(""))  {
    		return;
    	}
    	/* if the domain type is numeric the value is not checked */
    	if(maxtype.equals("INTEGER") || maxtype.equals("SMALLINT") || maxtype.equals("BIGINT")) {
    		if(getMboLogger().isInfoEnabled()) {
    			getMboLogger().info("MaxProp.checkDomainValid()...domain is numeric type. No call to getTranslator().");
    		}
    		return;
    	}
    	else {
    		//All other cases is ok.
    		getTranslator().toInternalString(domainid, val);
    	}
    }

    public void setMasked(boolean flag)
    {
        try
        {
            // Masking applies only to interactive users; for others the flag stays unchanged, and
            // a RemoteException clears it.
            if (getUserInfo().isInteractive())
            {
                // It means it is not system mbo
                isMasked = flag;
            }
        }
        catch (RemoteException e)
        {
            isMasked = false;
        }
    }

    public boolean isMasked()
    {
    	return isMasked;
    }
    
    @Override
    public void setValue(String attributeName, String val, long accessModifier) throws MXException, RemoteException
    {
        super.setValue(attributeName, val, accessModifier);
        // Masking reacts only for interactive users and only to the String overload; setMasked
        // ignores non-interactive callers the same way.
        if (attributeName.equalsIgnoreCase("MASKED") && getUserInfo().isInteractive())
        {
            if (val.equalsIgnoreCase("true"))
            {
                setMasked(true);
                // Show as asterisks.
                setValue("cachedvalue", "*********", 11L);
            }
            else
            {
                setMasked(false);
                // Restores the value captured in setInitialValues; on a new record that never ran,
                // so this is the empty string.
                setValue("cachedvalue", cachedValue, 11L);
            }
        }
    }
}
