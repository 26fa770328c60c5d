/*
 * Declares what callers can do with a set of business objects of one object: read its name, owner
 * and definition; build its selection from where clauses, ordering and query-by-example values;
 * move through and read its objects; add, delete and change them; save within a transaction; and
 * keep flags and warnings. Every method declares java.rmi.RemoteException, so each call may go
 * over RMI, and many also declare MXException. MboSetEnumeration walks a set through getMbo(int)
 * alone.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * The business objects of one object that a where clause selects, fetched on first use.
 */
public interface MboSetRemote
{
    public String getName() throws RemoteException;

    public UserInfo getUserInfo() throws RemoteException;

    public ProfileRemote getProfile() throws MXException, RemoteException;

    /**
     * Returns the definition, an MboSetInfo, which carries the object's attributes, key
     * attributes, relationships, unique id attribute and fetch stop limit.
     */
    public MboSetInfo getMboSetInfo() throws RemoteException;

    /**
     * Takes an attribute name; the definition's own lookup, MboSetInfo.getMboValueInfo,
     * upper-cases the name before matching and returns null for a null name.
     */
    public MboValueInfoStatic getMboValueInfoStatic(String attributeName) throws MXException, RemoteException;

    public MboRemote getOwner() throws MXException, RemoteException;

    public void setOwner(MboRemote owner) throws MXException, RemoteException;

    public String getRelationName() throws RemoteException;

    public String getRelationship() throws RemoteException;

    public void setRelationship(String whereClause) throws MXException, RemoteException;

    public boolean isBasedOn(String objectName) throws RemoteException;

    public MboRemote getZombie() throws MXException, RemoteException;

    public String getApp() throws RemoteException;

    public void setApp(String app) throws RemoteException;

    public String getParentApp() throws RemoteException;

    public psdi.util.BitFlag getAppAlwaysFieldFlags(String objectAttribute) throws RemoteException;

    public String getUserName() throws RemoteException;

    public String getDefaultValue(String attributeName) throws MXException, RemoteException;

    /**
     * Default values are read and written as strings, one per attribute name, whatever the
     * attribute's type.
     */
    public void setDefaultValue(String attributeName, String value) throws MXException, RemoteException;

    public boolean isDownloadSet() throws RemoteException;

    public String getESigTransactionId() throws RemoteException;

    public void setInsertSite(String siteid) throws MXException, RemoteException;

    public void setInsertOrg(String orgid) throws MXException, RemoteException;

    public String getMessage(String errorGroup, String errorKey) throws RemoteException;

    // ---- selection

    public void setWhere(String whereClause) throws MXException, RemoteException;

    public String getWhere() throws RemoteException;

    /**
     * The user where has two setters, a plain one and one for text after parsing. With setWhere
     * and setAppWhere that makes three clauses, each readable through its own getter, beside
     * getCompleteWhere and getSelectionWhere.
     */
    public void setUserWhere(String whereClause) throws MXException, RemoteException;

    public void setUserWhereAfterParse(String whereClause) throws MXException, RemoteException;

    public String getUserWhere() throws MXException, RemoteException;

    public void setAppWhere(String whereClause) throws MXException, RemoteException;

    public String getAppWhere() throws MXException, RemoteException;

    public String getCompleteWhere() throws MXException, RemoteException;

    public String getSelectionWhere() throws MXException, RemoteException;

    public void setOrderBy(String orderBy) throws MXException, RemoteException;

    public String getOrderBy() throws RemoteException;

    public void setSQLOptions(String options) throws RemoteException;

    /**
     * Three overloads set query-by-example values: one value for one attribute, several values for
     * one attribute, or an array of attribute names with an array of values.
     */
    public void setQbe(String attributeName, String value) throws MXException, RemoteException;

    public void setQbe(String attributeName, String[] values) throws MXException, RemoteException;

    public void setQbe(String[] attributeNames, String[] values) throws MXException, RemoteException;

    /**
     * Reads one attribute's query-by-example value back as a single string; hasQbe, hasMLQbe and
     * resetQbe take no attribute and act on the set's values as a whole.
     */
    public String getQbe(String attributeName) throws MXException, RemoteException;

    public boolean hasQbe() throws MXException, RemoteException;

    public boolean hasMLQbe() throws MXException, RemoteException;

    public void resetQbe() throws MXException, RemoteException;

    /**
     * Each of these switches takes a boolean except setQbeOperatorOr, which takes none, and no
     * call here switches it back.
     */
    public void setQbeExactMatch(boolean exact) throws MXException, RemoteException;

    public void ignoreQbeExactMatchSet(boolean ignore) throws MXException, RemoteException;

    public void setQbeCaseSensitive(boolean caseSensitive) throws MXException, RemoteException;

    public void setQbeOperatorOr() throws MXException, RemoteException;

    public void setTableDomainLookup(boolean lookup) throws MXException, RemoteException;

    public void setAllowQualifiedRestriction(boolean allow) throws MXException, RemoteException;

    public void setLogLargFetchResultDisabled(boolean disabled) throws RemoteException;

    public void setDownloadSet(boolean download) throws RemoteException;

    public boolean processML() throws MXException, RemoteException;

    // ---- reading

    public void reset() throws MXException, RemoteException;

    public void clear() throws MXException, RemoteException;

    public boolean isEmpty() throws MXException, RemoteException;

    public boolean notExist() throws MXException, RemoteException;

    public int count() throws MXException, RemoteException;

    public int count(int flag) throws MXException, RemoteException;

    public int getSize() throws RemoteException;

    public MboRemote getMbo() throws RemoteException;

    /**
     * Takes a zero-based index. MboSetEnumeration starts at 0 and treats a null result as the end
     * of the set, so walking a set depends on null past the last object.
     */
    public MboRemote getMbo(int index) throws MXException, RemoteException;

    public MboRemote moveFirst() throws MXException, RemoteException;

    public MboRemote moveNext() throws MXException, RemoteException;

    public MboRemote moveLast() throws MXException, RemoteException;

    public MboRemote moveTo(int index) throws MXException, RemoteException;

    public int getCurrentPosition() throws RemoteException;

    /**
     * Takes the id as a long; MboSetInfo.getUniqueIDName names the attribute that holds it, and is
     * null for an object with none.
     */
    public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException;

    public MboRemote findByIntegrationKey(String[] attributeNames, String[] values) throws MXException, RemoteException;

    public Vector<MboRemote> getSelection() throws MXException, RemoteException;

    /**
     * Takes a first row, a row count and attribute names, and returns a two-dimensional array of
     * MboValueData.
     */
    public MboValueData[][] getMboValueData(int row, int count, String[] attributeNames) throws MXException, RemoteException;

    public void select(int start, int count) throws MXException, RemoteException;

    public void selectAll() throws MXException, RemoteException;

    public double sum(String attributeName) throws MXException, RemoteException;

    public double max(String attributeName) throws MXException, RemoteException;

    public Date latestDate(String attributeName) throws MXException, RemoteException;

    /**
     * The returned MboSetData keeps its rows in an ArrayList, in the order its package-private add
     * received them. getMboData(index) throws IndexOutOfBoundsException outside 0 to
     * getMboDataCount() minus one.
     */
    public MboSetData getMboSetData(int start, int count, String[] attributeNames) throws MXException, RemoteException;

    // ---- changes

    public MboRemote add() throws MXException, RemoteException;

    /**
     * Every add variant returns an MboRemote; addAtIndex takes a position, and newMboIndex returns
     * an int.
     */
    public MboRemote add(long accessModifier) throws MXException, RemoteException;

    public MboRemote addAtEnd() throws MXException, RemoteException;

    public MboRemote addAtEnd(long accessModifier) throws MXException, RemoteException;

    public MboRemote addAtIndex(int index) throws MXException, RemoteException;

    public int newMboIndex() throws MXException, RemoteException;

    public void deleteAll() throws MXException, RemoteException;

    public void deleteAll(long accessModifier) throws MXException, RemoteException;

    public void undeleteAll() throws MXException, RemoteException;

    public void deleteAndRemove() throws MXException, RemoteException;

    /**
     * deleteAndRemove has four forms: no argument, an index with an access modifier, an object,
     * and an object with an access modifier.
     */
    public void deleteAndRemove(int index, long accessModifier) throws MXException, RemoteException;

    public void deleteAndRemove(MboRemote mbo) throws MXException, RemoteException;

    public void deleteAndRemove(MboRemote mbo, long accessModifier) throws MXException, RemoteException;

    public void checkMethodAccess(String method) throws MXException, RemoteException;

    public void deleteAndRemoveAll() throws MXException, RemoteException;

    public void remove() throws MXException, RemoteException;

    /**
     * remove mirrors deleteAndRemove's no-argument, index and object forms, but none of them takes
     * an access modifier.
     */
    public void remove(int index) throws MXException, RemoteException;

    public void remove(MboRemote mbo) throws MXException, RemoteException;

    public void copy(MboSetRemote target) throws MXException, RemoteException;

    /**
     * The string form comes with and without an access modifier, while the Date, double and
     * boolean forms come only with one.
     */
    public void setValue(String attributeName, String value) throws MXException, RemoteException;

    public void setValue(String attributeName, String value, long accessModifier) throws MXException, RemoteException;

    public void setValue(String attributeName, Date value, long accessModifier) throws MXException, RemoteException;

    public void setValue(String attributeName, double value, long accessModifier) throws MXException, RemoteException;

    public void setValue(String attributeName, boolean value, long accessModifier) throws MXException, RemoteException;

    public boolean setAutoKeyFlag(boolean autoKey) throws RemoteException;

    public void validate() throws MXException, RemoteException;

    public boolean toBeSaved() throws RemoteException;

    /**
     * save has a form with an access modifier; toBeSaved answers without declaring MXException.
     */
    public void save() throws MXException, RemoteException;

    public void save(long accessModifier) throws MXException, RemoteException;

    public void commit() throws MXException, RemoteException;

    public void rollback() throws MXException, RemoteException;

    public void rollbackToCheckpoint() throws MXException, RemoteException;

    public MXTransaction getMXTransaction() throws RemoteException;

    public void saveTransaction(MXTransaction txn) throws MXException, RemoteException;

    public void setMXTransaction(MXTransaction txn) throws RemoteException;

    public void close() throws MXException, RemoteException;

    public void cleanup() throws MXException, RemoteException;

    // ---- flags and warnings

    public void setFlag(long flag, boolean state) throws RemoteException;

    /**
     * Flags are long values, turned on or off by setFlag and tested by isFlagSet.
     */
    public boolean isFlagSet(long flag) throws RemoteException;

    public boolean hasWarnings() throws RemoteException;

    public MXException[] getWarnings() throws RemoteException;

    /**
     * Warnings are MXException objects, added one at a time or as an array, and read back as an
     * array by getWarnings.
     */
    public void addWarning(MXException warning) throws RemoteException;

    public void addWarnings(MXException[] warnings) throws RemoteException;

    public void setLastESigTransId(String id) throws RemoteException;
}
