package com.ibm.tivoli.maximo.report.birt.admin;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The report service ("BIRTREPORT"): runs an app's report with parameters into a document of a
 * format, and tells the state of its engine and where its viewer is.
 */
public interface ReportAdminServiceRemote
{
	/**
	 * The report written to a file (with its attachments); the file's path.
	 */
	public String runReportWithAttachments(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters, String fileName,
			String format) throws MXException, RemoteException;

	/**
	 * The report's document.
	 */
	public byte[] runReportInImmediateMode(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters, String fileName,
			String format) throws MXException, RemoteException;

	/**
	 * 0: reports are taken. 1: no concurrent run is allowed. 2: overloaded. 3: disabled.
	 */
	public int getReportEngineState() throws MXException, RemoteException;

	/**
	 * The address of the report viewer.
	 */
	public String getReportViewerURL() throws MXException, RemoteException;
}
