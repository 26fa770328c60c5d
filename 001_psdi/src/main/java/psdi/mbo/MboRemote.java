/*
 * Declares the operations a client uses on one business object: typed reads and writes of
 * attribute values, flag and security checks, state queries, navigation to related sets, and
 * deletion and copying. Every method declares RemoteException, so each caller must handle it, and
 * most also declare MXException. setValueNull, delete and setValue for string, boolean, int, long,
 * double, Date and byte[] values each have one form without and one with an access-modifier bit
 * mask taken from MboConstants. Reads that copy several values at once return either an
 * MboValueData array or an MboData.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * One business object: a row of its object's table, attribute name to value.
 */
public interface MboRemote
{
    public String getName() throws RemoteException;

    public UserInfo getUserInfo() throws RemoteException;

    public MboSetRemote getThisMboSet() throws RemoteException;

    public MboRemote getOwner() throws RemoteException;

    public boolean isBasedOn(String objectName) throws RemoteException;

    // ---- values

    public String getString(String attributeName) throws MXException, RemoteException;

    public String getString(String attributeName, String langCode) throws MXException, RemoteException;

    public String getStringInBaseLanguage(String attributeName) throws MXException, RemoteException;

    public boolean getBoolean(String attributeName) throws MXException, RemoteException;

    public int getInt(String attributeName) throws MXException, RemoteException;

    public long getLong(String attributeName) throws MXException, RemoteException;

    public float getFloat(String attributeName) throws MXException, RemoteException;

    public double getDouble(String attributeName) throws MXException, RemoteException;

    public Date getDate(String attributeName) throws MXException, RemoteException;

    public byte[] getBytes(String attributeName) throws MXException, RemoteException;

    public boolean isNull(String attributeName) throws MXException, RemoteException;

    public psdi.util.MaxType getMboInitialValue(String attributeName) throws MXException, RemoteException;

    public MboValueData getMboValueData(String attributeName) throws MXException, RemoteException;

    public MboValueData[] getMboValueData(String[] attributeNames) throws MXException, RemoteException;

    public MboValueData[] getMboValueDataForDownload(String[] attributeNames) throws MXException, RemoteException;

    public MboValueInfoStatic getMboValueInfoStatic(String attributeName) throws MXException, RemoteException;

    public void setValue(String attributeName, String value) throws MXException, RemoteException;

    /**
     * accessModifier is a bit mask that ORs MboConstants access modifiers: NOVALIDATION 1 with
     * NOACTION 8 gives 9, the value of NOVALIDATION_AND_NOACTION.
     */
    public void setValue(String attributeName, String value, long accessModifier) throws MXException, RemoteException;

    public void setValue(String attributeName, boolean value) throws MXException, RemoteException;

    public void setValue(String attributeName, boolean value, long accessModifier) throws MXException, RemoteException;

    public void setValue(String attributeName, int value) throws MXException, RemoteException;

    public void setValue(String attributeName, int value, long accessModifier) throws MXException, RemoteException;

    public void setValue(String attributeName, long value) throws MXException, RemoteException;

    public void setValue(String attributeName, long value, long accessModifier) throws MXException, RemoteException;

    public void setValue(String attributeName, double value) throws MXException, RemoteException;

    public void setValue(String attributeName, double value, long accessModifier) throws MXException, RemoteException;

    public void setValue(String attributeName, Date value) throws MXException, RemoteException;

    public void setValue(String attributeName, Date value, long accessModifier) throws MXException, RemoteException;

    public void setValue(String attributeName, byte[] value) throws MXException, RemoteException;

    public void setValue(String attributeName, byte[] value, long accessModifier) throws MXException, RemoteException;

    /**
     * Takes its value from another object rather than from a literal, and has no access-modifier
     * form.
     */
    public void setValue(String attributeName, MboRemote source) throws MXException, RemoteException;

    public void setValueNull(String attributeName) throws MXException, RemoteException;

    /** Drops the related sets the object holds, with what they hold. */
    public void clear() throws MXException, RemoteException;

    /**
     * Takes the same access-modifier mask as setValue, for example NOACCESSCHECK 2.
     */
    public void setValueNull(String attributeName, long accessModifier) throws MXException, RemoteException;

    /**
     * Writes the value for the given language code and has no form without an access modifier;
     * getString with a langCode and getStringInBaseLanguage are the matching reads.
     */
    public void setMLValue(String attributeName, String langCode, String value, long accessModifier)
        throws MXException, RemoteException;

    /**
     * Both copyValue forms require an access modifier; this one takes the names as two arrays, the
     * other a single source and target name.
     */
    public void copyValue(MboRemote source, String[] sourceAttributes, String[] targetAttributes, long accessModifier)
        throws MXException, RemoteException;

    public void copyValue(MboRemote source, String sourceAttribute, String targetAttribute, long accessModifier)
        throws MXException, RemoteException;

    public void setPropagateKeyFlag(boolean state) throws RemoteException;

    public boolean isModified() throws RemoteException;

    public boolean isModified(String attributeName) throws MXException, RemoteException;

    public void setModified(boolean modified) throws RemoteException;

    // ---- flags and security

    public void setFlag(long flag, boolean state) throws RemoteException;

    public boolean isFlagSet(long flag) throws RemoteException;

    /**
     * Field flags include NOSETVALUE 64, REQUIRED 128 and HIDDEN 256; the array form takes several
     * attribute names in one call.
     */
    public void setFieldFlag(String attributeName, long flag, boolean state) throws MXException, RemoteException;

    public void setFieldFlag(String[] attributeNames, long flag, boolean state) throws MXException, RemoteException;

    public void setApplicationRequired(String attributeName, boolean required) throws MXException, RemoteException;

    public void generateAutoKey() throws MXException, RemoteException;

    public boolean sigopGranted(String optionName) throws MXException, RemoteException;

    public boolean sigopGranted(String app, String optionName) throws MXException, RemoteException;

    public boolean sigOptionAccessAuthorized(String optionName) throws MXException, RemoteException;

    public boolean isLocked(boolean refresh) throws MXException, RemoteException;

    public boolean isMboLockedByMe() throws MXException, RemoteException;

    // ---- state

    public boolean toBeAdded() throws RemoteException;

    /**
     * These state queries throw only RemoteException, so callers need not handle MXException;
     * MboData copies this method's result once, when it is built.
     */
    public boolean toBeDeleted() throws RemoteException;

    public boolean toBeSaved() throws RemoteException;

    public boolean toBeUpdated() throws RemoteException;

    public boolean isNew() throws RemoteException;

    public boolean isZombie() throws RemoteException;

    public boolean isSelected() throws RemoteException;

    public void select() throws MXException, RemoteException;

    public void unselect() throws MXException, RemoteException;

    public long getUniqueIDValue() throws MXException, RemoteException;

    public String getUniqueIDName() throws MXException, RemoteException;

    public String[] getSiteOrg() throws MXException, RemoteException;

    public String getOrgSiteForMaxvar(String varName) throws MXException, RemoteException;

    public String getInsertSite() throws MXException, RemoteException;

    public String getInsertOrganization() throws MXException, RemoteException;

    public String getUserName() throws MXException, RemoteException;

    public MXTransaction getMXTransaction() throws RemoteException;

    // ---- related sets

    public MboSetRemote getMboSet(String relationshipName) throws MXException, RemoteException;

    public MboSetRemote getMboSet(String name, String objectName) throws MXException, RemoteException;

    public MboSetRemote getMboSet(String name, String objectName, String whereClause) throws MXException, RemoteException;

    /**
     * Unlike the other related-set reads, it takes a relationship path and returns a raw Vector,
     * so callers must cast its elements.
     */
    public Vector getMboDataSet(String relationshipPath) throws MXException, RemoteException;

    public List<MboRemote> getMboList(String relationshipName) throws MXException, RemoteException;

    public MboSetRemote getList(String attributeName) throws MXException, RemoteException;

    public boolean evaluateCondition(String conditionNum) throws MXException, RemoteException;

    // ---- changes

    public void delete() throws MXException, RemoteException;

    /**
     * Takes the same access-modifier mask as setValue; delete with no argument has none, and
     * undelete takes none.
     */
    public void delete(long accessModifier) throws MXException, RemoteException;

    public void undelete() throws MXException, RemoteException;

    public void validate() throws MXException, RemoteException;

    /**
     * copy has three forms: with no target, into a given target set, and into a target set with an
     * access-modifier mask; duplicate is a separate method with no arguments.
     */
    public MboRemote copy() throws MXException, RemoteException;

    public MboRemote copy(MboSetRemote target) throws MXException, RemoteException;

    public MboRemote copy(MboSetRemote target, long accessModifier) throws MXException, RemoteException;

    public String getRecordIdentifer() throws MXException, RemoteException;

    public MboSetRemote smartFind(String appName, String attributeName, String value, boolean exact)
        throws MXException, RemoteException;

    public psdi.util.MaxType getInitialValue(String attributeName) throws MXException, RemoteException;

    /**
     * The returned MboData stores values under upper-cased names, so its getMboValueData finds
     * "description" and "DESCRIPTION" alike, and it only reads the values it captured, never this
     * object again.
     */
    public MboData getMboData(String[] attributeNames) throws MXException, RemoteException;

    public MboRemote duplicate() throws MXException, RemoteException;

    public void startCheckpoint() throws MXException, RemoteException;

    public void rollbackToCheckpoint() throws MXException, RemoteException;
}
