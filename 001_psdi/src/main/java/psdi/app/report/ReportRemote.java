/*
 * Declares remote operations on a report record, extending MboRemote, where each method may throw
 * MXException or RemoteException. generateXML and assembleRequestPage both take a record and an
 * attribute set. They differ in how they identify the report: generateXML takes a name, while
 * assembleRequestPage takes an int index plus a type String.
 */
package psdi.app.report;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface ReportRemote extends MboRemote {
    public String getBaseReportXML() throws MXException, RemoteException;
    
    public String generateAndReplaceAllXML() throws MXException, RemoteException;
    
    public String generateXML(MboRemote mbo, MboSetRemote attributes, String reportName) throws MXException, RemoteException;
    
    public void setFieldsReadOnly(boolean isReadOnly) throws MXException, RemoteException;
    
    public boolean isLimitedType(String runType) throws MXException, RemoteException;
    
    public boolean isQuickPrintable() throws MXException, RemoteException;
    
    public boolean canLimitRecords() throws MXException, RemoteException;
    
    public String assembleRequestPage(MboRemote mbo,MboSetRemote attributes,int reportIndex, String reportType) throws MXException, RemoteException;
}
