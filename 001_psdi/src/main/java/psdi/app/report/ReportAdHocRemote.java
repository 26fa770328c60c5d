/*
 * Declares the remote operations that callers use on an ad hoc report record; it extends MboRemote
 * and contains only method signatures. Every method may throw MXException or RemoteException, so
 * each remote call must handle both. The contract fixes only parameter and return types.
 * Implementations decide what state is shared and what order the calls need. Several operations
 * come in families keyed by an int object ID, with plain, Calc and Sum variants of the
 * selected-object accessors.
 */
package psdi.app.report;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface ReportAdHocRemote extends MboRemote {
    /**
     * Overloaded with the next method: this form takes an attribute record, the other takes an
     * attribute name as a String, and both take the same boolean flag.
     */
    public void toggleAttribute(MboRemote attrMbo, boolean flag) throws MXException, RemoteException;
    
    public void toggleAttribute(String attribute, boolean flag) throws MXException, RemoteException;
    
    public void addAttrToExpr(MboRemote attrMbo, boolean flag) throws MXException, RemoteException;
    
    public void addAllAttributes() throws MXException, RemoteException;
    
    public void removeAllAttributes() throws MXException, RemoteException;
    
    public void updateAvailableAttributes() throws MXException, RemoteException;
    
    public void reorderColumns() throws MXException, RemoteException;
    
    public void reorderCalculations() throws MXException, RemoteException;
    
    public void reorderSummaries() throws MXException, RemoteException;
    
    public void disableScheduleFields(boolean flag) throws MXException, RemoteException;
    
    public void createReport() throws MXException, RemoteException;
    
    public String getReportXML() throws MXException, RemoteException;
    
    /**
     * Pairs with getSelectedObjectID below; the setter takes and the getter returns a plain int
     * with no other argument.
     */
    public void setSelectedObjectID(int objectID) throws MXException, RemoteException;
    
    public int getSelectedObjectID() throws MXException, RemoteException;
    
    public void clearFields(String inputString) throws MXException, RemoteException;
    
    public void clearCalcTempFields() throws MXException, RemoteException;
    
    /**
     * Takes an attribute name as a String and returns an int.
     */
    public int getLevelCount(String attrName) throws MXException, RemoteException;
    
    /**
     * Takes an attribute record and a String and returns a boolean.
     */
    public boolean isGroupOrSortField(MboRemote attrMbo, String ascOrDesc) throws MXException, RemoteException;
    
    public void setDefaultObjectID() throws MXException, RemoteException;
    
    public boolean hasDuplicateReportTitle() throws MXException, RemoteException;
    
    public String getDuplicateReportName() throws MXException, RemoteException;
    
    public int getReportNum() throws MXException, RemoteException;
    
    public void initializeObjectStructureInfo() throws MXException, RemoteException;
    
    public String createReportName() throws MXException, RemoteException;
    
    public void setSelectedAttributes() throws MXException, RemoteException;
    
    /**
     * The two getters here and on the next method return MboSetRemote sets rather than single
     * records.
     */
    public MboSetRemote getAvailableAttributesSet() throws MXException, RemoteException;
    
    public MboSetRemote getAvailableAttributesSetCalc() throws MXException, RemoteException;
    
    public void setLabelSyncFlag() throws MXException, RemoteException;
    
    /**
     * The Hashtable parameter is a raw type, so the contract fixes neither its key type nor its
     * value type.
     */
    public void setTransientBROSInfo(String objName, Hashtable ht, String relString) throws MXException,
            RemoteException;
    
    public void updateAvailableAttributesCalc() throws MXException, RemoteException;
    
    public void updateAvailableAttributesSum() throws MXException, RemoteException;
    
    public void addToExpressionList() throws MXException, RemoteException;
    
    public String getObjectName(int objectID) throws MXException, RemoteException;
    
    public void addAttrToSum(MboRemote attrMbo) throws MXException, RemoteException;
    
    public void addToSummaryList() throws MXException, RemoteException;
    
    public String getCategory(int objectID) throws MXException, RemoteException;
    
    public void copyChildrenForInit() throws MXException, RemoteException;
    
    public void copyChildrenForSave() throws MXException, RemoteException;
    
    /**
     * Returns a generic Set of String for an int object ID, unlike the raw Hashtable taken above.
     */
    public Set<String> getValidAttributes(int objectID) throws MXException, RemoteException;
    
    public boolean isParentSelectedCalc(int objectID) throws MXException, RemoteException;
    
    public boolean isParentSelected(int objectID) throws MXException, RemoteException;
    
    /**
     * The Calc and Sum setter and getter pairs repeat the int signature of setSelectedObjectID and
     * getSelectedObjectID.
     */
    public void setSelectedObjectIDCalc(int objectID) throws MXException, RemoteException;
    
    public int getSelectedObjectIDCalc() throws MXException, RemoteException;
    
    public void setSelectedObjectIDSum(int objectID) throws MXException, RemoteException;
    
    public int getSelectedObjectIDSum() throws MXException, RemoteException;
    
    /**
     * Declared void, so any outcome reaches the caller through state or through the declared
     * exceptions.
     */
    public void objectDependencyCheck(int objectID) throws MXException, RemoteException;

    public void setObjectOnlyDefaults() throws MXException, RemoteException;
    
    public String getPresentationForThisDialog() throws MXException, RemoteException;
}
