package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.BitFlag;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * A business object: one row of its object's table, held as attribute name to MboValue, in the
 * MboSet that fetched or added it. Subclasses add the object's rules by overriding init, add,
 * canDelete, delete, appValidate and save, which the set calls.
 */
public class Mbo implements MboRemote, MboConstants
{
    private MboSet thisSet;
    private LinkedHashMap<String, MboValue> values = new LinkedHashMap<String, MboValue>();
    private BitFlag flags = new BitFlag();
    private boolean toBeAdded = false;
    private boolean toBeDeleted = false;
    private boolean modified = false;
    private boolean zombie = false;
    private boolean selected = false;
    private boolean propagateKeyFlag = true;
    private boolean esigFieldModified = false;
    private boolean eauditFieldModified = false;
    private boolean modifyCalled = false;
    boolean initializing = false;
    private String rowStamp = null;
    /**
     * Keyed by upper-case relationship or set name.
     */
    private java.util.Hashtable<String, MboSetRemote> relatedSets = new java.util.Hashtable<String, MboSetRemote>();
    private String esId = null;
    private HashMap<String, Object> mboCtx = new HashMap<String, Object>();
    /**
     * Null while no checkpoint is held.
     */
    private HashMap<String, Object> checkpoint = null;

    public Mbo(MboSet ms)
    {
        this.thisSet = ms;
    }

    // ---- construction (called by the set)

    /**
     * Makes a value for each attribute of the object, with its listeners; the long descriptions
     * last, as they read the other values.
     */
    void construct() throws MXException
    {
        MboSetInfo info = getMboSetInfo();
        for (MboValueInfo mvi : info.attributes.values())
        {
            MboValue mv;
            if (mvi.getAttributeName().endsWith("_LONGDESCRIPTION") && !mvi.isPersistent())
                mv = new MboLONGALNValue();
            else if (mvi.getTypeAsInt() <= MaxType.LOWER || mvi.getTypeAsInt() == MaxType.LONGALN)
                mv = new MboALNValue();
            else
                mv = new MboValue();
            // Every value is in the map before any is constructed, so a construct that looks up
            // another attribute finds it.
            values.put(mvi.getAttributeName(), mv);
        }
        // Two passes: all other values are constructed first, so a long description built in the
        // second pass can read them.
        for (MboValueInfo mvi : info.attributes.values())
            if (!(values.get(mvi.getAttributeName()) instanceof MboLONGALNValue))
                values.get(mvi.getAttributeName()).construct(this, mvi);
        for (MboValueInfo mvi : info.attributes.values())
            if (values.get(mvi.getAttributeName()) instanceof MboLONGALNValue)
                values.get(mvi.getAttributeName()).construct(this, mvi);
        // Listeners are added only once every value is constructed, so no listener refers to a
        // value that is not ready.
        for (MboValue mv : values.values())
            mv.addListeners();
    }

    /**
     * Loads the row the result set is on.
     */
    void loadRow(ResultSet rs, HashMap<String, Integer> columns) throws MXException, SQLException
    {
        for (MboValue mv : values.values())
        {
            // Non-persistent values and columns the select did not return keep their constructed
            // value.
            Integer col = mv.getMboValueInfo().isPersistent() ? columns.get(mv.getMboValueInfo().getEntityColumnName()) : null;
            if (col != null)
                mv.loadFromDB(rs.getObject(col));
        }
        // Without a ROWSTAMP column, rowStamp stays null and getRowStamp gives "0".
        Integer rowStampCol = columns.get("ROWSTAMP");
        if (rowStampCol != null)
            rowStamp = rs.getString(rowStampCol);
    }

    /**
     * The result set's column positions by upper-case label: the same for every row it reads.
     */
    static HashMap<String, Integer> columns(ResultSet rs) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        HashMap<String, Integer> columns = new HashMap<String, Integer>();
        for (int i = 1; i <= md.getColumnCount(); i++)
            columns.put(md.getColumnLabel(i).toUpperCase(), i);
        return columns;
    }

    /**
     * Runs the value listeners' init, then the object's. What a stored object sets for itself
     * there is no change of it (MboValue.changed).
     */
    void initialize() throws MXException, RemoteException
    {
        // Only a stored object is marked as initializing. What init sets on a new object counts as
        // a change and is saved.
        initializing = !toBeAdded;
        try
        {
            // The loop runs over a copy, so an init that changes the map does not disturb it.
            for (MboValue mv : new ArrayList<MboValue>(values.values()))
                mv.init();
            init();
        }
        finally
        {
            // Reset in finally, so after an init that throws, later changes still count as
            // changes.
            initializing = false;
        }
    }

    /**
     * Called when the object is fetched or added; subclasses set their field flags here.
     */
    public void init() throws MXException
    {
    }

    /**
     * Called when the object is added to a set, after the default values; subclasses set their
     * own defaults.
     */
    public void add() throws MXException, RemoteException
    {
    }

    void setNew(boolean isNew)
    {
        toBeAdded = isNew;
    }

    void setZombie(boolean z)
    {
        zombie = z;
    }

    // ---- definition

    public String getName()
    {
        try
        {
            return thisSet.getName();
        }
        catch (RemoteException e)
        {
            // A remote failure falls back to the definition's object name.
            return getMboSetInfo().getObjectName();
        }
    }

    public MboSetInfo getMboSetInfo()
    {
        return thisSet.getMboSetInfo();
    }

    public MboSetInfo getMboSetInfo(String objectName)
    {
        return getMboServer().getMaximoDD().getMboSetInfo(objectName);
    }

    public MboValueInfoStatic getMboValueInfoStatic(String attributeName)
    {
        return getMboSetInfo().getMboValueInfo(attributeName);
    }

    public UserInfo getUserInfo() throws RemoteException
    {
        return thisSet.getUserInfo();
    }

    public String getUserName() throws MXException, RemoteException
    {
        UserInfo ui = thisSet.getUserInfo();
        return ui == null ? null : ui.getUserName();
    }

    public ProfileRemote getProfile() throws MXException, RemoteException
    {
        return thisSet.getProfile();
    }

    public MboServerInterface getMboServer()
    {
        return thisSet.getMboServer();
    }

    public MboSet getThisMboSet()
    {
        return thisSet;
    }

    public MboRemote getOwner()
    {
        return thisSet.getOwner();
    }

    /**
     * The owner of the object's set, else (an object made or read on its own) the first object of
     * the relationship, or null.
     */
    protected MboRemote getOwnerOrRelated(String relationshipName)
    {
        MboRemote owner = thisSet.getOwner();
        try
        {
            // getMbo(0) of an empty set gives null too.
            return owner != null ? owner : getMboSet(relationshipName).getMbo(0);
        }
        catch (MXException | RemoteException e)
        {
            return null;
        }
    }

    public Translate getTranslator()
    {
        return getMboServer().getMaximoDD().getTranslator();
    }

    public MXLogger getMboLogger()
    {
        return MXLoggerFactory.getLogger("maximo.application." + getName());
    }

    public Locale getClientLocale()
    {
        UserInfo ui = thisSet.getUserInfo();
        return ui == null ? Locale.getDefault() : ui.getLocale();
    }

    public TimeZone getClientTimeZone()
    {
        UserInfo ui = thisSet.getUserInfo();
        return ui == null ? TimeZone.getDefault() : ui.getTimeZone();
    }

    /**
     * True when the object is of the given object or extends it.
     */
    public boolean isBasedOn(String objectName) throws RemoteException
    {
        // Walks the chain of base objects, comparing names without case.
        for (MboSetInfo i = getMboSetInfo(); i != null; i = i.getBaseMboInfo())
            if (i.getObjectName().equalsIgnoreCase(objectName))
                return true;
        return false;
    }

    /**
     * The object the record belongs to: the name of the object this one is based on when it
     * extends another, else its own.
     */
    public String getRecordMboName()
    {
        String ext = getMboSetInfo().getExtendsObject();
        return ext == null ? getName() : ext;
    }

    public boolean isForDM()
    {
        return false;
    }

    public void setESigFieldModified(boolean state)
    {
        esigFieldModified = state;
    }

    public void setEAuditFieldModified(boolean state)
    {
        eauditFieldModified = state;
    }

    boolean isESigFieldModified()
    {
        return esigFieldModified;
    }

    // ---- values

    /**
     * The value of an attribute, or of relationship.attribute (on the first related object, null
     * when there is none).
     */
    public MboValue getMboValue(String attributeName) throws MXException
    {
        String name = attributeName.toUpperCase();
        MboValue mv = values.get(name);
        if (mv != null)
            return mv;
        // A name starting with a dot is not read as a path and ends in noattribute.
        int dot = name.indexOf('.');
        if (dot > 0)
        {
            try
            {
                MboRemote related = getMboSet(name.substring(0, dot)).getMbo(0);
                // The rest of the name may hold more dots; the related object resolves them in
                // turn, so A.B.ATTR works. With no related object the result is null, which the
                // getters turn into "", 0, false or null.
                return related == null ? null : ((Mbo) related).getMboValue(name.substring(dot + 1));
            }
            catch (RemoteException e)
            {
                throw new MXSystemException("system", "remoteexception", e);
            }
        }
        throw new MXApplicationException("system", "noattribute", new Object[] { attributeName, getName() });
    }

    public MboValue getMboValue(String attributeName, boolean nullIfMissing) throws MXException
    {
        try
        {
            return getMboValue(attributeName);
        }
        catch (MXApplicationException e)
        {
            // Only MXApplicationException is turned into null; other failures are still thrown.
            if (nullIfMissing)
                return null;
            throw e;
        }
    }

    public MaxType getMboInitialValue(String attributeName) throws MXException
    {
        return getMboValue(attributeName).getInitialValue();
    }

    public String getString(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        return mv == null ? "" : mv.getString();
    }

    /**
     * The value in the language (translated values are not kept, so the stored one).
     */
    public String getString(String attributeName, String langCode) throws MXException, RemoteException
    {
        return getString(attributeName);
    }

    public String getStringInBaseLanguage(String attributeName) throws MXException, RemoteException
    {
        return getString(attributeName);
    }

    public boolean getBoolean(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        return mv != null && mv.getBoolean();
    }

    public int getInt(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        return mv == null ? 0 : mv.getInt();
    }

    public long getLong(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        return mv == null ? 0 : mv.getLong();
    }

    public float getFloat(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        return mv == null ? 0 : mv.getFloat();
    }

    public double getDouble(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        return mv == null ? 0 : mv.getDouble();
    }

    public Date getDate(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        return mv == null ? null : mv.getDate();
    }

    public byte[] getBytes(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        return mv == null ? null : mv.getBytes();
    }

    public boolean isNull(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        return mv == null || mv.isNull();
    }

    public MboValueData getMboValueData(String attributeName) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName, true);
        return mv == null ? null : mv.getMboValueData();
    }

    public MboValueData[] getMboValueData(String[] attributeNames) throws MXException, RemoteException
    {
        MboValueData[] d = new MboValueData[attributeNames.length];
        for (int i = 0; i < d.length; i++)
            d[i] = getMboValueData(attributeNames[i]);
        return d;
    }

    public MboValueData[] getMboValueDataForDownload(String[] attributeNames) throws MXException, RemoteException
    {
        return getMboValueData(attributeNames);
    }

    public MboData getMboData(String[] attributeNames) throws MXException, RemoteException
    {
        return new MboData(this, attributeNames);
    }

    public void setValue(String attributeName, String value) throws MXException, RemoteException
    {
        setValue(attributeName, value, 0L);
    }

    public void setValue(String attributeName, String value, long accessModifier) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        // A null string sets the value null, not empty.
        if (value == null)
            mv.setValueNull(accessModifier);
        else
            mv.setValue(value, accessModifier);
    }

    public void setValue(String attributeName, boolean value) throws MXException, RemoteException
    {
        setValue(attributeName, value, 0L);
    }

    public void setValue(String attributeName, boolean value, long accessModifier) throws MXException, RemoteException
    {
        getMboValue(attributeName).setValue(value, accessModifier);
    }

    public void setValue(String attributeName, int value) throws MXException, RemoteException
    {
        setValue(attributeName, value, 0L);
    }

    public void setValue(String attributeName, int value, long accessModifier) throws MXException, RemoteException
    {
        getMboValue(attributeName).setValue(value, accessModifier);
    }

    public void setValue(String attributeName, long value) throws MXException, RemoteException
    {
        setValue(attributeName, value, 0L);
    }

    public void setValue(String attributeName, long value, long accessModifier) throws MXException, RemoteException
    {
        getMboValue(attributeName).setValue(value, accessModifier);
    }

    public void setValue(String attributeName, double value) throws MXException, RemoteException
    {
        setValue(attributeName, value, 0L);
    }

    public void setValue(String attributeName, double value, long accessModifier) throws MXException, RemoteException
    {
        getMboValue(attributeName).setValue(value, accessModifier);
    }

    public void setValue(String attributeName, Date value) throws MXException, RemoteException
    {
        setValue(attributeName, value, 0L);
    }

    public void setValue(String attributeName, Date value, long accessModifier) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        if (value == null)
            mv.setValueNull(accessModifier);
        else
            mv.setValue(value, accessModifier);
    }

    public void setValue(String attributeName, byte[] value) throws MXException, RemoteException
    {
        setValue(attributeName, value, 0L);
    }

    public void setValue(String attributeName, byte[] value, long accessModifier) throws MXException, RemoteException
    {
        getMboValue(attributeName).setValue(value, accessModifier);
    }

    /**
     * Sets the attribute to a value held as a MaxType.
     */
    public void setValue(String attributeName, MaxType value, long accessModifier) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        Object o = value == null ? null : value.asObject();
        // A MaxType that is null or holds null clears the value. Types not listed below are set
        // from their toString text.
        if (o == null)
            mv.setValueNull(accessModifier);
        else if (o instanceof Date)
            mv.setValue((Date) o, accessModifier);
        else if (o instanceof Boolean)
            mv.setValue((Boolean) o, accessModifier);
        else if (o instanceof Long)
            mv.setValue((Long) o, accessModifier);
        else if (o instanceof Double)
            mv.setValue((Double) o, accessModifier);
        else if (o instanceof byte[])
            mv.setValue((byte[]) o, accessModifier);
        else
            mv.setValue(o.toString(), accessModifier);
    }

    public void setValueNull(String attributeName) throws MXException, RemoteException
    {
        setValueNull(attributeName, 0L);
    }

    public void setValueNull(String attributeName, long accessModifier) throws MXException, RemoteException
    {
        getMboValue(attributeName).setValueNull(accessModifier);
    }

    /**
     * Sets the value in a language; translations are not kept apart, so the value itself is set.
     */
    public void setMLValue(String attributeName, String langCode, String value, long accessModifier)
        throws MXException, RemoteException
    {
        setValue(attributeName, value, accessModifier);
    }

    /**
     * Copies the source object's attributes to this object's target attributes.
     */
    public void copyValue(MboRemote source, String[] sourceAttributes, String[] targetAttributes, long accessModifier)
        throws MXException, RemoteException
    {
        for (int i = 0; i < sourceAttributes.length; i++)
        {
            // The two arrays are paired by index, so targetAttributes needs at least as many
            // entries as sourceAttributes.
            if (source.isNull(sourceAttributes[i]))
                setValueNull(targetAttributes[i], accessModifier);
            else
            {
                MboValue from = ((Mbo) source).getMboValue(sourceAttributes[i]);
                MboValue to = getMboValue(targetAttributes[i]);
                Object o = from.getCurrentValue().asObject();
                if (o instanceof Date)
                    to.setValue((Date) o, accessModifier);
                else if (o instanceof Double && MaxType.isNumeric(to.getType()))
                    to.setValue((Double) o, accessModifier);
                else if (o instanceof Long && MaxType.isNumeric(to.getType()))
                    to.setValue((Long) o, accessModifier);
                else if (o instanceof Boolean)
                    to.setValue((Boolean) o, accessModifier);
                else if (o instanceof byte[])
                    to.setValue((byte[]) o, accessModifier);
                else
                    to.setValue(from.getString(), accessModifier);
            }
        }
    }

    public boolean isModified()
    {
        return modified;
    }

    public boolean isModified(String attributeName) throws MXException
    {
        MboValue mv = getMboValue(attributeName);
        return mv != null && mv.isModified();
    }

    public MaxType getInitialValue(String attributeName) throws MXException
    {
        return getMboInitialValue(attributeName);
    }

    /**
     * Copies one attribute of the source object to one of this object.
     */
    public void copyValue(MboRemote source, String sourceAttribute, String targetAttribute, long accessModifier)
        throws MXException, RemoteException
    {
        copyValue(source, new String[] { sourceAttribute }, new String[] { targetAttribute }, accessModifier);
    }

    /**
     * Sets the attribute from an object chosen for it, as a lookup does (the attribute's lookup
     * key map, else the object's attribute of the same name).
     */
    public void setValue(String attributeName, MboRemote source) throws MXException, RemoteException
    {
        setValue(attributeName, source, 0L);
    }

    public void setValue(String attributeName, MboRemote source, long accessModifier) throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        if (source == null)
        {
            mv.setValueNull(accessModifier);
            return;
        }
        // The first listener with a list sets the value, and no later one is asked.
        for (MboValueListener l : mv.getListeners())
            if (l instanceof MboValueAdapter && ((MboValueAdapter) l).hasList())
            {
                ((MboValueAdapter) l).setValueFromLookup(source, accessModifier);
                return;
            }
        // Without a list, the source must have an attribute of the same name.
        mv.setValue(source.getString(attributeName), accessModifier);
    }

    public void setModified(boolean state)
    {
        modified = state;
        // Setting true also marks the set. Setting false leaves the set's flag, since other
        // objects of it may still be modified.
        if (state)
            thisSet.setModified(true);
    }

    /**
     * Called before the first change of an object read from the database.
     */
    public void modify() throws MXException, RemoteException
    {
    }

    /**
     * Runs modify once, when a stored object is first changed.
     */
    void beforeChange() throws MXException
    {
        // modify runs at most once between commits (commit clears modifyCalled). It never runs for
        // new or zombie objects, or while init runs.
        if (modifyCalled || toBeAdded || zombie || initializing)
            return;
        modifyCalled = true;
        try
        {
            modify();
        }
        catch (RemoteException e)
        {
            throw new MXSystemException("system", "remoteexception", e);
        }
    }

    // ---- flags and security

    public void setFlag(long flag, boolean state)
    {
        flags.setFlag(flag, state);
    }

    public boolean isFlagSet(long flag)
    {
        // A flag holds when the object or its set has it; flag 0 is never asked of the set.
        return flags.isFlagSet(flag) || (flag != 0 && thisSet.isFlagSet(flag));
    }

    /**
     * The flags that restrict the rows of the object for this user (none are kept here).
     */
    public BitFlag getRowRestrictionFlag()
    {
        return new BitFlag(flags.getFlags());
    }

    /**
     * Sets a flag of an attribute (an unknown attribute is left alone).
     */
    public void setFieldFlag(String attributeName, long flag, boolean state)
    {
        // Unlike getMboValue, no relationship path is followed and an unknown attribute raises
        // nothing.
        MboValue mv = values.get(attributeName.toUpperCase());
        if (mv != null)
            mv.setFlag(flag, state);
    }

    public void setFieldFlag(String[] attributeNames, long flag, boolean state)
    {
        for (String a : attributeNames)
            setFieldFlag(a, flag, state);
    }

    public void setApplicationRequired(String attributeName, boolean required) throws MXException, RemoteException
    {
        getMboValue(attributeName).setApplicationRequired(required);
    }

    /**
     * True when the user may use the option of the set's application (always outside one).
     */
    public boolean sigopGranted(String optionName) throws MXException, RemoteException
    {
        return sigopGranted(thisSet.getApp(), optionName);
    }

    public boolean sigopGranted(String app, String optionName) throws MXException, RemoteException
    {
        // Without an application every option is granted.
        if (app == null || app.length() == 0)
            return true;
        return getProfile().getAppOptionAuth(app, optionName, null);
    }

    /**
     * Refuses the option when the user may not use it; true when the user may.
     */
    public boolean sigOptionAccessAuthorized(String optionName) throws MXException, RemoteException
    {
        // A null option name is always authorized.
        if (optionName != null && !sigopGranted(optionName))
            throw new MXAccessException("access", "notauthorized", new Object[] { optionName });
        return true;
    }

    public boolean isLocked(boolean refresh)
    {
        return false;
    }

    public boolean isMboLockedByMe()
    {
        return false;
    }

    public void setPropagateKeyFlag(boolean state)
    {
        propagateKeyFlag = state;
    }

    public boolean getPropagateKeyFlag()
    {
        return propagateKeyFlag;
    }

    // ---- state

    public boolean toBeAdded()
    {
        return toBeAdded;
    }

    public boolean toBeDeleted()
    {
        return toBeDeleted;
    }

    public void clear() throws MXException, RemoteException
    {
        for (MboSetRemote s : relatedSets.values())
            s.clear();
        // The sets are dropped after they are cleared, so the next getMboSet makes new ones.
        relatedSets.clear();
    }

    public boolean toBeSaved() throws RemoteException
    {
        if (zombie)
            return false;
        // An object added and deleted before saving nets nothing; saveRow also writes nothing for
        // it.
        if (toBeAdded && toBeDeleted)
            return false;
        if (toBeAdded || toBeDeleted || modified)
            return true;
        // copies: a thread given the object (as an inspection form its audio) may open sets while it is saved
        for (MboSetRemote s : new ArrayList<MboSetRemote>(relatedSets.values()))
            if (((MboSet) s).toBeSaved())
                return true;
        return false;
    }

    /**
     * True when the object is saved as an update: modified, neither new nor to be deleted.
     */
    public boolean toBeUpdated()
    {
        return !zombie && !toBeAdded && !toBeDeleted && modified;
    }

    public boolean isNew()
    {
        return toBeAdded;
    }

    public boolean isZombie()
    {
        return zombie;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void select()
    {
        selected = true;
    }

    public void unselect()
    {
        selected = false;
    }

    public long getUniqueIDValue() throws MXException, RemoteException
    {
        String id = getUniqueIDName();
        // No unique id attribute, or a null one, gives 0.
        return id == null || isNull(id) ? 0L : getLong(id);
    }

    public String getUniqueIDName()
    {
        return getMboSetInfo().getUniqueIDName();
    }

    public String getRowStamp()
    {
        return rowStamp == null ? "0" : rowStamp;
    }

    public Object getRowStampObject()
    {
        return getRowStamp();
    }

    /**
     * The site and organization of the object: {siteid, orgid}, "" where it has none.
     */
    public String[] getSiteOrg() throws MXException
    {
        String site = values.containsKey("SITEID") ? values.get("SITEID").getString() : "";
        String org = values.containsKey("ORGID") ? values.get("ORGID").getString() : "";
        // A missing organization is looked up from the site; an unknown site leaves "". {"S1", ""}
        // becomes {"S1", its org}.
        if (org.length() == 0 && site.length() > 0)
        {
            String o = getMboServer().getMaximoDD().getOrgId(site);
            org = o == null ? "" : o;
        }
        return new String[] { site, org };
    }

    /**
     * The site, else the organization, to read an organization or site MAXVARS setting for.
     */
    public String getOrgSiteForMaxvar(String varName) throws MXException, RemoteException
    {
        String[] so = getSiteOrg();
        // The site comes before the organization; null when the object has neither.
        return so[0].length() > 0 ? so[0] : so[1].length() > 0 ? so[1] : null;
    }

    public String getInsertSite() throws MXException, RemoteException
    {
        return thisSet.getInsertSite();
    }

    public String getInsertOrganization() throws MXException, RemoteException
    {
        return thisSet.getInsertOrg();
    }

    public MXTransaction getMXTransaction()
    {
        return thisSet.getMXTransaction();
    }

    public Object getMboCtx(String key)
    {
        return mboCtx.get(key);
    }

    public void setMboCtx(String key, Object value)
    {
        mboCtx.put(key, value);
    }

    public void removeCtx(String key)
    {
        mboCtx.remove(key);
    }

    // ---- related sets

    /**
     * The set of a relationship (MAXRELATIONSHIP) from this object, kept for later calls (and
     * fetched again when the values its where clause reads have changed), or the set kept under
     * that name.
     */
    public MboSetRemote getMboSet(String relationshipName) throws MXException, RemoteException
    {
        String name = relationshipName.toUpperCase();
        // A relationship of the definition wins over a set kept under the same name by
        // getMboSet(name, objectName).
        RelationInfo ri = getMboSetInfo().getRelationInfo(name);
        if (ri != null)
            return getMboSet(name, ri.getDest(), ri.getSqlExpr());
        MboSetRemote s = relatedSets.get(name);
        if (s == null)
            throw new MXSystemException("system", "norelationship", new Object[] { relationshipName, getName() });
        return s;
    }

    public MboSetRemote getMboSet(String name, String objectName) throws MXException, RemoteException
    {
        return getMboSet(name, objectName, "");
    }

    /**
     * The set of objectName that the where clause (with :attribute for this object's values)
     * selects, kept under the name; a later call with another where clause refetches it (unless
     * it holds changes not saved yet). A where clause that names a relationship of this object
     * to objectName stands for that relationship's where clause.
     */
    public MboSetRemote getMboSet(String name, String objectName, String whereClause) throws MXException, RemoteException
    {
        String key = name.toUpperCase();
        // The text is read as a relationship name only when that relationship leads to objectName;
        // otherwise it is taken as SQL.
        RelationInfo named = whereClause == null ? null : getMboSetInfo().getRelationInfo(whereClause.trim().toUpperCase());
        if (named != null && named.getDest().equalsIgnoreCase(objectName))
            whereClause = named.getSqlExpr();
        MboSet s = (MboSet) relatedSets.get(key);
        // The where clause is formatted with the current values on every call. A stored set whose
        // formatted clause differs is one whose bound values have changed.
        String where = whereClause == null || whereClause.trim().length() == 0 ? ""
            : new SqlFormat(this, whereClause).format();
        if (s == null)
        {
            // A set class built with its owner is tried first; otherwise the server makes the set.
            s = ownedSet(objectName);
            if (s == null)
                s = (MboSet) getMboServer().getMboSet(objectName, thisSet.getUserInfo(), this);
            s.setOwner(this);
            s.setRelationName(key);
            s.setRelationship(where);
            // The template is kept unformatted, with its :attribute binds, for keyBindings when
            // keys are propagated to new objects.
            s.relationshipTemplate = whereClause;
            if (thisSet.getApp() != null)
                s.setApp(thisSet.getApp());
            // The set is kept before initRelationship runs. A subclass that calls getMboSet with
            // the same name from there gets this set back instead of making another one.
            relatedSets.put(key, s);
            initRelationship(key, s);
        }
        else if (!where.equals(s.getRelationship()) && !s.toBeSaved())
        {
            s.setRelationship(where);
            s.reset();
        }
        return s;
    }

    /**
     * A set of the object whose set class is made with its owner (a set that gathers the owner's
     * other sets, such as ShowPlanLaborSet), made with this object; else null.
     */
    private MboSet ownedSet(String objectName) throws MXException
    {
        MboSetInfo info = MXServer.getMXServer().getMboSetInfo(objectName);
        if (info == null || info.getClassName() == null || info.getClassName().trim().length() == 0)
            return null;
        try
        {
            return (MboSet) Class.forName(info.getClassName().trim()).getConstructor(MboRemote.class).newInstance(this);
        }
        catch (NoSuchMethodException | ClassNotFoundException e)
        {
            return null;
        }
        catch (ReflectiveOperationException e)
        {
            throw new MXSystemException("system", "setclass", new Object[] { info.getClassName() }, e.getCause());
        }
    }

    /**
     * Called when getMboSet makes a related set, before its first fetch; subclasses set it up.
     */
    public void initRelationship(String relationName, MboSetRemote relatedSet) throws MXException, RemoteException
    {
    }

    /**
     * The related set if it was opened before, else null.
     */
    public MboSetRemote getInstanciatedMboSet(String relationshipName)
    {
        return relatedSets.get(relationshipName.toUpperCase());
    }

    /**
     * The sets opened from this object, by relationship name.
     */
    protected java.util.Hashtable<String, MboSetRemote> getRelatedSets()
    {
        return relatedSets;
    }

    /**
     * The objects reached through a path of relationships (REL1.REL2).
     */
    public Vector getMboDataSet(String relationshipPath) throws MXException, RemoteException
    {
        Vector<MboRemote> found = new Vector<MboRemote>();
        Vector<MboRemote> current = new Vector<MboRemote>();
        current.add(this);
        for (String rel : relationshipPath.split("\\."))
        {
            found = new Vector<MboRemote>();
            for (MboRemote m : current)
            {
                MboSetRemote s = m.getMboSet(rel);
                // Reads until getMbo returns null, so every row of each set is fetched.
                for (int i = 0; s.getMbo(i) != null; i++)
                    found.add(s.getMbo(i));
            }
            current = found;
        }
        return found;
    }

    public List<MboRemote> getMboList(String relationshipName) throws MXException, RemoteException
    {
        return new ArrayList<MboRemote>(getMboDataSet(relationshipName));
    }

    /**
     * The list of values of an attribute; an attribute without one is refused (system#nolist).
     */
    public MboSetRemote getList(String attributeName) throws MXException, RemoteException
    {
        MboSetRemote list = getMboValue(attributeName).getList();
        if (list == null)
            throw new MXApplicationException("system", "nolist", new Object[] { getName() + "." + attributeName.toUpperCase() });
        return list;
    }

    /**
     * The object the attribute (or relationship.attribute) belongs to.
     */
    public MboRemote getMboForAttribute(String attributeName) throws MXException, RemoteException
    {
        // Everything before the last dot is the relationship path. The first object reached is
        // returned, or null when none is.
        int dot = attributeName.lastIndexOf('.');
        if (dot < 0)
            return this;
        Vector v = getMboDataSet(attributeName.substring(0, dot));
        return v.isEmpty() ? null : (MboRemote) v.get(0);
    }

    /**
     * Evaluates a condition (CONDITION table) on this object: a class condition (TYPE CLASS) by
     * its CustomCondition, else a row of the object with this unique id must satisfy the
     * condition's where clause.
     */
    public boolean evaluateCondition(String conditionNum) throws MXException, RemoteException
    {
        // No condition means no restriction.
        if (conditionNum == null || conditionNum.length() == 0)
            return true;
        try
        {
            List<Object[]> c = psdi.server.DBManager.server().select(
                "select expression, type, classname from condition where conditionnum = ?", conditionNum);
            // A class condition is judged by its class alone; its expression is not read.
            if (!c.isEmpty() && "CLASS".equalsIgnoreCase((String) c.get(0)[1]) && c.get(0)[2] != null)
                return ((psdi.common.condition.CustomCondition) Class.forName(((String) c.get(0)[2]).trim())
                    .getConstructor().newInstance()).evaluateCondition(this, null);
            // An unknown condition number, or one without an expression, holds.
            if (c.isEmpty() || c.get(0)[0] == null)
                return true;
            String id = getUniqueIDName();
            // A new object has no stored row and an object without a unique id cannot be found, so
            // the where clause cannot hold for either.
            if (id == null || toBeAdded)
                return false;
            String where = new SqlFormat(this, (String) c.get(0)[0]).format();
            // Columns the expression names are read from the stored row, so unsaved changes to
            // them are not seen.
            return !psdi.server.DBManager.server().select("select 1 from "
                + getMboSetInfo().getEntityName() + " where " + id + " = ? and (" + where + ")", getUniqueIDValue()).isEmpty();
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        catch (ReflectiveOperationException e)
        {
            throw new MXSystemException("system", "conditionclass", new Object[] { conditionNum }, e);
        }
    }

    /**
     * The values of a synonym list token (:&synonymlist&_DOMAIN[VALUE]) in the text.
     */
    public static String getSynonymValueWhere(String text) throws MXException, RemoteException
    {
        // The token ":&synonymlist&_STATUS[APPR]" gives domain STATUS and value APPR to
        // toExternalList.
        Matcher m = Pattern.compile(":&synonymlist&_([A-Za-z0-9_]+)\\[([^\\]]*)\\]", Pattern.CASE_INSENSITIVE).matcher(text);
        StringBuffer b = new StringBuffer();
        while (m.find())
            m.appendReplacement(b, Matcher.quoteReplacement(MXServer.getMXServer().getMaximoDD().getTranslator()
                .toExternalList(m.group(1), m.group(2))));
        m.appendTail(b);
        return b.toString();
    }

    // ---- changes

    /**
     * Refuses the deletion when the object may not be deleted.
     */
    public void canDelete() throws MXException, RemoteException
    {
    }

    public void delete() throws MXException, RemoteException
    {
        delete(0L);
    }

    /**
     * Marks the object to be deleted at save, after canDelete (unless NOACCESSCHECK).
     */
    public void delete(long accessModifier) throws MXException, RemoteException
    {
        // NOACCESSCHECK skips both the NODELETE flag and canDelete.
        if ((accessModifier & NOACCESSCHECK) == 0)
        {
            if (isFlagSet(NODELETE))
                throw new MXAccessException("access", "notdeletable", new Object[] { getName() });
            canDelete();
        }
        // The row is only marked here; saveRow deletes it.
        toBeDeleted = true;
        setModified(true);
    }

    public void undelete() throws MXException, RemoteException
    {
        // modified stays set, so the object may still count as to be saved.
        toBeDeleted = false;
    }

    /**
     * Checks the object before it is saved: delayed validations and required values.
     */
    public void validate() throws MXException, RemoteException
    {
        // An object to be deleted is not checked.
        if (toBeDeleted)
            return;
        for (MboValue mv : values.values())
        {
            // Each value's delayed validation runs before its own required check.
            mv.validateDelayed();
            if (mv.isRequired() && mv.isNull())
                throw new MXApplicationException("system", "null", new Object[] { getName() + "." + mv.getAttributeName() });
        }
        // Key uniqueness is checked only for new objects with a table, and it queries the
        // database.
        if (toBeAdded && getMboSetInfo().isPersistent())
            validateKeyUniqueness();
    }

    /**
     * The object's own checks before it is saved.
     */
    public void appValidate() throws MXException, RemoteException
    {
    }

    /**
     * The object's own work as it is saved in its set's transaction; the set writes the row after
     * it (saveRow), with every value set here.
     */
    protected void save() throws MXException, RemoteException
    {
    }

    /**
     * Writes the object to the database in its set's transaction: insert, update or delete.
     */
    protected void saveRow() throws MXException, RemoteException
    {
        // Zombies and objects without a table write nothing.
        if (zombie || !getMboSetInfo().isPersistent())
            return;
        if (toBeAdded && toBeDeleted)
            return;
        MboSetInfo info = getMboSetInfo();
        String table = info.getEntityName();
        String id = info.getUniqueIDName();
        try
        {
            Connection c = getMXTransaction().getConnection();
            if (toBeDeleted)
            {
                // A deletion needs only the key. The row goes even when other values were changed
                // too.
                PreparedStatement ps = c.prepareStatement("delete from " + table + " where " + keyWhere());
                bindKeys(ps, 1);
                run(ps);
                return;
            }
            ArrayList<MboValue> cols = new ArrayList<MboValue>();
            // An insert writes every persistent value, nulls included. An update writes only the
            // values changed since the fetch.
            for (MboValue mv : values.values())
                if (mv.getMboValueInfo().isPersistent() && (toBeAdded || mv.isModified()))
                    cols.add(mv);
            if (toBeAdded)
            {
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (MboValue mv : cols)
                {
                    names.append(names.length() == 0 ? "" : ", ").append(mv.getMboValueInfo().getEntityColumnName());
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                }
                PreparedStatement ps = c.prepareStatement("insert into " + table + " (" + names + ") values (" + marks + ")");
                for (int i = 0; i < cols.size(); i++)
                    ps.setObject(i + 1, cols.get(i).getSqlValue());
                run(ps);
            }
            else if (!cols.isEmpty())
            {
                StringBuilder set = new StringBuilder();
                for (MboValue mv : cols)
                    set.append(set.length() == 0 ? "" : ", ").append(mv.getMboValueInfo().getEntityColumnName()).append(" = ?");
                PreparedStatement ps = c.prepareStatement("update " + table + " set " + set + " where " + keyWhere());
                for (int i = 0; i < cols.size(); i++)
                    ps.setObject(i + 1, cols.get(i).getSqlValue());
                // Key binds follow the SET values: with two changed columns the first key goes to
                // position 3.
                bindKeys(ps, cols.size() + 1);
                run(ps);
            }
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
        }
    }

    private static void run(PreparedStatement ps) throws SQLException
    {
        try
        {
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * The row's key: the unique id, else the key attributes as read.
     */
    private String[] keyColumns()
    {
        String id = getUniqueIDName();
        // The unique id is the key only when this object has that attribute; otherwise the
        // definition's key attributes are used.
        if (id != null && values.containsKey(id))
            return new String[] { id };
        return getMboSetInfo().getKeyAttributes();
    }

    private String keyWhere() throws MXException
    {
        String[] keys = keyColumns();
        // With neither a unique id nor key attributes, the row cannot be updated or deleted.
        if (keys.length == 0)
            throw new MXSystemException("system", "nokey", new Object[] { getName() });
        StringBuilder b = new StringBuilder();
        for (String k : keys)
            b.append(b.length() == 0 ? "" : " and ").append(getMboValue(k).getMboValueInfo().getEntityColumnName()).append(" = ?");
        return b.toString();
    }

    private void bindKeys(PreparedStatement ps, int from) throws SQLException, MXException
    {
        String[] keys = keyColumns();
        for (int i = 0; i < keys.length; i++)
        {
            MboValue mv = getMboValue(keys[i]);
            // The key is bound from its initial value, so a key changed since the fetch still
            // finds the row as stored. A new object, or a key without an initial value, falls back
            // to the current value.
            Object o = mv.getInitialValue().asObject();
            if (o == null)
                o = mv.getCurrentValue().asObject();
            // Key binds turn a Date into a Timestamp so the time of day is kept, and a Boolean
            // into 1 or 0. The SET values above go through getSqlValue instead.
            ps.setObject(from + i, o instanceof Date ? new java.sql.Timestamp(((Date) o).getTime())
                : o instanceof Boolean ? ((Boolean) o ? 1 : 0) : o);
        }
    }

    /**
     * After the commit: the object is as stored.
     */
    void commit()
    {
        // toBeDeleted and the related sets are left as they are.
        for (MboValue mv : values.values())
            mv.commit();
        toBeAdded = false;
        modified = false;
        modifyCalled = false;
        esigFieldModified = false;
        eauditFieldModified = false;
    }

    /**
     * A new unique id from the object's sequence.
     */
    long generateUniqueID(String attributeName) throws MXException, RemoteException
    {
        String table = getMboSetInfo().getEntityName();
        psdi.server.DBManager db = psdi.server.DBManager.server();
        // The sequence is read on a connection of its own from DBManager, not on the set's
        // transaction connection. That connection is freed even when generateKey throws.
        psdi.security.ConnectionKey key = new psdi.security.ConnectionKey(null);
        try
        {
            return MaxSequence.generateKey(db.getConnection(key), table, attributeName);
        }
        finally
        {
            db.freeConnection(key);
        }
    }

    /**
     * Adds a copy of this object to the target set.
     */
    public MboRemote copy(MboSetRemote target) throws MXException, RemoteException
    {
        return copy(target, 0L);
    }

    public MboRemote copy(MboSetRemote target, long accessModifier) throws MXException, RemoteException
    {
        // add runs the target set's defaults and the object's add before the values are copied
        // over them.
        Mbo m = (Mbo) target.add(accessModifier);
        copyInto(m);
        return m;
    }

    /**
     * A new object of the same set with this one's persistent values (but its keys and those
     * skipCopyField refuses), added at the end of the set (a loop over the set's rows as they were
     * meets none of its copies, as ASNPersavilBean.execute's).
     */
    public MboRemote copy() throws MXException, RemoteException
    {
        Mbo m = (Mbo) thisSet.addAtEnd();
        copyInto(m);
        return m;
    }

    /**
     * The copy, moved to the top of the set, where a page shows the record it works on (an app's
     * Duplicate, the Split Work Order dialog).
     */
    public MboRemote duplicate() throws MXException, RemoteException
    {
        MboRemote m = copy();
        // The copy is moved within the set's rows, and moveTo makes it the current object.
        thisSet.mboVec.remove(m);
        thisSet.mboVec.add(0, m);
        thisSet.moveTo(0);
        return m;
    }

    private void copyInto(Mbo m) throws MXException, RemoteException
    {
        String id = getUniqueIDName();
        for (MboValue mv : values.values())
        {
            MboValueInfo mvi = mv.getMboValueInfo();
            // Left out: non-persistent values, the unique id, auto-keyed attributes (the copy
            // makes its own), nulls (the copy keeps its default), attributes the target object
            // lacks, and keys the target's set already propagated.
            if (!mvi.isPersistent() || mvi.getAttributeName().equals(id) || mvi.getAutoKeyName() != null
                || skipCopyField(mvi) || mv.isNull() || m.getMboSetInfo().getMboValueInfo(mvi.getAttributeName()) == null
                || m.isOwnerKey(mvi.getAttributeName()))
                continue;
            // Copied without access check, validation or actions, so read-only values are copied
            // too, and no listener reacts.
            m.copyValue(this, new String[] { mvi.getAttributeName() }, new String[] { mvi.getAttributeName() },
                NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
    }

    /**
     * True for an attribute copy leaves out.
     */
    protected boolean skipCopyField(MboValueInfo mvi) throws MXException, RemoteException
    {
        return false;
    }

    /**
     * Remembers the values, for rollbackToCheckpoint.
     */
    public void startCheckpoint() throws MXException
    {
        // Each current value is kept as a clone, not as the live MaxType, so later changes do not
        // alter the checkpoint.
        checkpoint = new HashMap<String, Object>();
        for (MboValue mv : values.values())
            checkpoint.put(mv.getAttributeName(), mv.getCurrentValue().clone());
    }

    public void rollbackToCheckpoint() throws MXException
    {
        if (checkpoint == null)
            return;
        for (MboValue mv : values.values())
            if (checkpoint.containsKey(mv.getAttributeName()))
                mv.currentValue = (MaxType) checkpoint.get(mv.getAttributeName());
        // The checkpoint is used once; a second rollback does nothing.
        checkpoint = null;
    }

    /**
     * Sets the keys of the set's relationship on a new related object: each "column = :attribute"
     * of the where clause takes the owner's value.
     */
    void propagateKeys(String relationshipTemplate) throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        // Nothing is propagated with the flag off, with no owner, or without a relationship
        // template.
        if (!propagateKeyFlag || owner == null || relationshipTemplate == null)
            return;
        for (Map.Entry<String, String> k : keyBindings(relationshipTemplate).entrySet())
        {
            String col = k.getKey();
            // Only empty attributes are filled, so a value set already (as by add) stays.
            if (!values.containsKey(col) || !isNull(col))
                continue;
            MboValue from = ((Mbo) owner).getMboValue(k.getValue(), true);
            if (from != null && !from.isNull())
                copyValue(owner, new String[] { k.getValue() }, new String[] { col }, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
    }

    /**
     * The columns that "column = :attribute" terms of a relationship's where clause bind, each with
     * the owner's attribute.
     */
    static Map<String, String> keyBindings(String relationshipTemplate)
    {
        Map<String, String> keys = new LinkedHashMap<String, String>();
        // Only "column = :attribute" terms count. The column must stand at the start, or after
        // "(", a space or "and ", and the bind must be followed by a space, ")" or the end.
        // "siteid = :siteid and wonum=:wonum" gives {SITEID: siteid, WONUM: wonum}. A qualified
        // column such as "a.siteid" is not bound. Columns are upper-cased; the attribute keeps its
        // case. A repeated column keeps the last term.
        Matcher m = Pattern.compile("(?i)(?:^|\\(|\\s|and\\s)([a-z_][a-z0-9_]*)\\s*=\\s*:([a-z_][a-z0-9_]*)(?=\\s|\\)|$)")
            .matcher(relationshipTemplate);
        while (m.find())
            if (!m.group(1).equalsIgnoreCase("and"))
                keys.put(m.group(1).toUpperCase(), m.group(2));
        return keys;
    }

    /**
     * True for an attribute that the relationship of this object's set binds to a value its owner
     * holds: a copy into the set leaves it as propagated.
     */
    boolean isOwnerKey(String attributeName) throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        if (owner == null || thisSet.relationshipTemplate == null)
            return false;
        // An attribute counts as an owner key only while the owner's bound value is not null.
        String attr = keyBindings(thisSet.relationshipTemplate).get(attributeName.toUpperCase());
        MboValue from = attr == null ? null : ((Mbo) owner).getMboValue(attr, true);
        return from != null && !from.isNull();
    }

    public String toString()
    {
        return getName() + "[" + getUniqueIDName() + "]";
    }

    // ---- identification

    /**
     * The id of the object in the external system it came from, or null.
     */
    public String getESId()
    {
        return esId;
    }

    /**
     * The key values of the object, as "attribute=value" pairs.
     */
    public String getRecordIdentifer() throws MXException, RemoteException
    {
        StringBuilder b = new StringBuilder();
        for (String k : getMboSetInfo().getKeyAttributes())
            b.append(b.length() == 0 ? "" : ", ").append(k).append("=").append(getString(k));
        return b.toString();
    }

    /**
     * The unique ids of the object's rows in its language table; none are kept.
     */
    public long[] getUniqueLanguageIDRecord()
    {
        return null;
    }

    /**
     * The tenant of the object's row (the current one: multi-tenancy is off).
     */
    public int getTenantId(String tableName)
    {
        return MXServer.getTenantContext(true);
    }

    /**
     * True when the object is linked into a hierarchy of another object (it is not).
     */
    public boolean hasHierarchyLink() throws MXException, RemoteException
    {
        return false;
    }

    /**
     * Gives a new object the default values of its set's application (APPFIELDDEFAULTS rows of
     * the application and object).
     */
    public void setAppDefaultValue() throws MXException, RemoteException
    {
        String app = thisSet.getApp();
        if (app == null || app.length() == 0)
            return;
        try
        {
            // Application and object names are matched upper-case.
            for (Object[] r : psdi.server.DBManager.query("select attributename, defaultvalue from appfielddefaults"
                + " where upper(app) = ? and upper(objectname) = ?", app.toUpperCase(), getName().toUpperCase()))
                if (getMboValue((String) r[0], true) != null)
                    setValue((String) r[0], (String) r[1], NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
        catch (java.sql.SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }

    public void setAutokeyFields() throws MXException, RemoteException
    {
        // Only empty auto-key attributes are filled, so a key already copied or propagated stays.
        for (MboValueInfo mvi : getMboSetInfo().attributes.values())
            if (mvi.getAutoKeyName() != null && isNull(mvi.getAttributeName()))
                getMboValue(mvi.getAttributeName()).autoKey();
    }

    public void generateAutoKey() throws MXException, RemoteException
    {
        setAutokeyFields();
    }

    /**
     * Refuses a new object whose key attributes equal those of a saved row or of another
     * object of the set.
     */
    public void validateKeyUniqueness() throws MXException, RemoteException
    {
        String[] keys = getMboSetInfo().getKeyAttributes();
        if (!toBeAdded || keys.length == 0)
            return;
        StringBuilder where = new StringBuilder();
        // Keys ORGID and ITEMNUM give "ORGID = :ORGID and ITEMNUM = :ITEMNUM".
        for (int i = 0; i < keys.length; i++)
            where.append(i == 0 ? "" : " and ").append(keys[i]).append(" = :").append(keys[i]);
        for (int i = 0; i < thisSet.mboVec.size(); i++)
        {
            Mbo m = (Mbo) thisSet.mboVec.get(i);
            // The object itself and objects marked for deletion are skipped. Keys compare as
            // strings, case counted.
            boolean same = m != this && !m.toBeDeleted();
            for (int k = 0; same && k < keys.length; k++)
                same = getString(keys[k]).equals(m.getString(keys[k]));
            if (same)
                throw new MXApplicationException("system", "duplicatekey", new Object[] { getRecordIdentifer() });
        }
        // A new set without owner: only rows already saved are searched.
        MboSetRemote saved = getMboServer().getMboSet(getName(), thisSet.getUserInfo());
        saved.setWhere(new SqlFormat(this, where.toString()).format());
        if (!saved.isEmpty())
            throw new MXApplicationException("system", "duplicatekey", new Object[] { getRecordIdentifer() });
    }

    /**
     * The object's own field flags for the attribute (none by default).
     */
    public void initFieldFlagsOnMbo(String attributeName) throws MXException
    {
    }

    /**
     * True when an attribute copied by a lookup on lookupAttrName counts as the user's change;
     * the others are set as the system sets them, without the access check.
     */
    public boolean isChangeByUserWhenSetFromLookup(String lookupAttrName, String attributeName)
    {
        return true;
    }

    /**
     * Takes a changed key value of the owner: a new object takes it where its set's relationship
     * binds it.
     */
    public void propagateKeyValue(String keyName, String keyValue) throws MXException, RemoteException
    {
        // Only a new object takes the changed key; stored objects keep theirs.
        if (!toBeAdded || thisSet.relationshipTemplate == null)
            return;
        for (Map.Entry<String, String> k : keyBindings(thisSet.relationshipTemplate).entrySet())
            if (k.getValue().equalsIgnoreCase(keyName) && values.containsKey(k.getKey()))
                setValue(k.getKey(), keyValue, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * Passes a changed key value on to the objects of the related sets fetched so far.
     */
    void keyChanged(String keyName, String keyValue) throws MXException, RemoteException
    {
        if (!propagateKeyFlag)
            return;
        for (MboSetRemote s : relatedSets.values())
            for (Object m : new java.util.ArrayList<Object>(((MboSet) s).mboVec))
                ((Mbo) m).propagateKeyValue(keyName, keyValue);
    }

    /**
     * The objects of sourceObject whose attribute matches the value (equal when exact, else
     * containing it), for a lookup from this object.
     */
    public MboSetRemote smartFindByObjectName(String sourceObject, String targetAttributeName, String value,
        boolean exact) throws MXException, RemoteException
    {
        MboSetRemote set = getMboServer().getMboSet(sourceObject, thisSet.getUserInfo());
        // An exact search is given as "=" followed by the value.
        set.setQbe(targetAttributeName, exact ? "=" + value : value);
        return set;
    }

    /**
     * The list of an attribute's values narrowed to the value: its key equal to it when exact,
     * else containing it.
     */
    public MboSetRemote smartFind(String appName, String attributeName, String value, boolean exact)
        throws MXException, RemoteException
    {
        MboValue mv = getMboValue(attributeName);
        MboSetRemote list = mv.getList();
        // An attribute without a list gives null here, where getList refuses it.
        if (list == null)
            return null;
        list.setQbe(mv.getMatchingAttr(list.getName()), exact ? "=" + value : value);
        // reset makes the list fetch again with the new QBE.
        list.reset();
        return list;
    }
}
