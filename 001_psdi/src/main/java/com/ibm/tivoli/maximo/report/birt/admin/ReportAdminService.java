package com.ibm.tivoli.maximo.report.birt.admin;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The report service (BIRTREPORT) as a plain stand-in: the report engine that would lay out and
 * run report designs can't be had, so the engine is ready to take report definitions (the ad hoc
 * reports of the Create Report dialog are saved) but running a report into a document is refused.
 * The viewer's address is the mxe.report.birt.viewerurl property, when set.
 */
public class ReportAdminService extends AppService implements ReportAdminServiceRemote
{
	public ReportAdminService() throws RemoteException
	{
		super();
	}

	public ReportAdminService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	public String runReportWithAttachments(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters,
			String fileName, String format) throws MXException, RemoteException
	{
		throw new MXApplicationException("reports", "noreportengine", new Object[] { reportName });
	}

	public byte[] runReportInImmediateMode(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters,
			String fileName, String format) throws MXException, RemoteException
	{
		throw new MXApplicationException("reports", "noreportengine", new Object[] { reportName });
	}

	/**
	 * 0: the engine takes reports (1: no concurrent run allowed, 2: overloaded, 3: disabled).
	 */
	public int getReportEngineState() throws MXException, RemoteException
	{
		return 0;
	}

	public String getReportViewerURL() throws MXException, RemoteException
	{
		return MXServer.getMXServer().getProperty("mxe.report.birt.viewerurl");
	}
}
