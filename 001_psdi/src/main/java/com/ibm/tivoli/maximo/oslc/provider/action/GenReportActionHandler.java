/*
 * Runs a named report over the records selected by the current request and returns the output as a
 * download. action takes the app from the object structure's authorizing app, falling back to the
 * structure name, and checks the format. It then confirms the report exists for that app and that
 * the record count is within its limit. Next it copies the report's declared parameters from
 * matching query parameters, adds a where clause derived from the inherited mboSet's query, and
 * runs the report either in immediate mode, returning bytes, or with attachments, returning a file
 * stream.
 */
package com.ibm.tivoli.maximo.oslc.provider.action;

import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceResponse;
import com.ibm.tivoli.maximo.oslc.provider.RESTActionHandler;
import com.ibm.tivoli.maximo.oslc.provider.RESTParamInfo;
import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;
import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import psdi.app.report.ReportUtil;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class GenReportActionHandler extends RESTActionHandler {
	/**
	 * Advertised through getRequestQueryParams, with defaults "pdf" for the format and false for
	 * attachments.
	 */
	private static Map<String, RESTParamInfo> qpMap = new HashMap<String, RESTParamInfo>();

	static {
		qpMap.put("reportname",new RESTParamInfo("reportname","string", null, true));
		qpMap.put("reportformat",new RESTParamInfo("reportformat","string", "pdf", true));
		qpMap.put("attachments",new RESTParamInfo("attachments","boolean", false, true));
		
	}	
	
	@Override
	public OslcResourceResponse action(OslcRequest request, byte[] actionData)
			throws MXException, RemoteException {
		

		// Both lookups go through the inherited osName, upper-cased to match the cache key.
		String appName = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase()).getAuthApp();
		// The primary object's name is used later to qualify the where clause.
		String mainTbName= ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase()).getPrimaryMosDetailInfo().getObjectName();
		if (appName == null) {
			appName = osName.toUpperCase();
		}
		String reportName = request.getQueryParam("reportname");
		String reportFormat = request.getQueryParam("reportformat");
		boolean addAttachments = request.getBooleanQueryParam("attachments", false);
		
		if (reportFormat == null) {
			reportFormat = "pdf";
		}
		// Checked before the format is put into the file name and content type: "pdf" or "xlsx"
		// pass, while "../x" or an empty string fail with invalidreport.
		if (!isFormatName(reportFormat)) {
			String[] params = {reportName,appName};
			throw new MXApplicationException("oslc", "invalidreport", params);
		}
		// For report "wolist" and format pdf this gives "wolist_" plus the current milliseconds
		// plus ".pdf".
		String fileName =		 reportName + '_'+ System.currentTimeMillis() + "." + reportFormat;


		//first ensure report can be run and exists
		if (reportName == null) {
			throw new MXApplicationException("oslc", "missingreportname");
		}
		// This set is only used for the existence and limit checks, and the finally block closes
		// it even when they throw.
		MboSetRemote msr = MXServer.getMXServer().getMboSet("report", request.getUserInfo());
		try {
		// The "=" prefix makes the QBE an exact match rather than a partial one.
		msr.setQbe("appname", "=" + appName);
		msr.setQbe("reportname", "=" + reportName);
		MboRemote report = msr.moveFirst();
		if (report == null) {
			String[] params = {reportName,appName};
			throw new MXApplicationException("oslc", "invalidreport", params);
		}
		//check report limits 
		if (!report.isNull("recordlimit")) {
			int limit = report.getInt("recordlimit");
			// With recordlimit 500 and 620 selected records this throws reportlimitexceed with
			// parameters "500" and "620".
			if (mboSet.count() > limit) {
				String[] params = {""+limit, "" + mboSet.count()}; 
				throw new MXApplicationException("oslc", "reportlimitexceed", params);
			}
		}
		} finally {
			msr.close();
		}

		if (reportName != null) {
			//validate the parameters supplied against report and lookup properties in reportlookup table
			ReportAdminServiceRemote rad = (ReportAdminServiceRemote) MXServer.getMXServer().lookup("BIRTREPORT");
			MboSetRemote rParams = MXServer.getMXServer().getMboSet("reportlookup", request.getUserInfo());
			rParams.setQbeExactMatch(true);
			rParams.setQbe("appname", appName);
			rParams.setQbe("reportname", reportName);
			MboRemote rParam =  rParams.moveFirst();
			Map<String,String> pMap = new HashMap<String,String>();
			while (rParam != null) {
				// where and appname are skipped here because where is added separately below.
				if (rParam.getString("parametername").equals("where") || rParam.getString("parametername").equals("appname")) {
					//ignore since already taken care of
				}
				else {
					String lookupName = rParam.getString("lookupname");
					// Parameter type follows the lookup: yornlookuplist gives YORN, datelookup
					// gives DATE, and everything else, including no lookup, gives ALN.
					String type = "ALN";
					if (!rParam.isNull("lookupname")) {
						if (lookupName.equals("yornlookuplist")) {
							type = "YORN";
						}
						else if (lookupName.equals("datelookup")) {
							type="DATE";
						}
					}
					pMap.put(rParam.getString("parametername"), type);
				}
				rParam = rParams.moveNext();
			}
			rParams.close();
			//add parameters 
			ReportParameterData rpd = new ReportParameterData();

			//input parameters
			Set<Map.Entry<String, String>> setP = pMap.entrySet();


			if (setP != null) {
				request.isContentLocalized();
				for (Map.Entry<String, String> entry:setP) {
					String param = entry.getKey();

					String paramType = entry.getValue();

					String paramVal = request.getQueryParam(param);

					// Declared parameters with a missing or empty query value are left out of the
					// report call.
					if (paramVal == null || paramVal.isEmpty()) {
						continue;
					}
					else {
						rpd.addParameter(param, paramVal);
					}
				}
			}


			String whereClause = mboSet.getCompleteWhere();
			// The complete where is formatted with the user's info and then qualified with the
			// main table name.
			whereClause = new SqlFormat(request.getUserInfo(),whereClause).format();
			String where = ReportUtil.qualifyWhere(whereClause, mainTbName);
			// An empty result becomes "(1=1)", so the report covers all rows.
			if (where == null || where.isEmpty()){
				where = "(1=1)";
			}


			rpd.addParameter("where", where);
			OslcResourceResponse resp = null;
			// With attachments the report service writes a file and returns its path, which is
			// sent back as a stream; otherwise the output comes back in memory as bytes.
			if (addAttachments) {
				String outputfileName = rad.runReportWithAttachments(request.getUserInfo(),reportName, appName, rpd, fileName, reportFormat);

				File outFile = new File(outputfileName);
				FileInputStream fin = null;
				try {
					fin = new FileInputStream(outFile);
				}
				catch (Exception e) {
					// A file that cannot be opened is logged and reported as reportfilereaderror.
					MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
					throw new MXApplicationException("oslc", "reportfilereaderror");
				}
				// The content type is "application/" plus the format, e.g. "application/pdf".
				resp = new OslcResourceResponse(fin,"application/" + reportFormat, null, outFile);
			}
			else {
				byte[] data = rad.runReportInImmediateMode(request.getUserInfo(), reportName, appName, rpd, fileName, reportFormat);
				resp = new OslcResourceResponse(data,"application/" + reportFormat, null);
			}
			// The header tells the client to save the output under the generated file name.
			resp.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			return resp;

		}

		else {
			throw new MXApplicationException("oslc", "missingreportname");
		}

	}
	/**
	 * Accepts only non-empty strings made entirely of letters or digits.
	 */
	private static boolean isFormatName(String format) {
		if (format.isEmpty()) {
			return false;
		}
		for (int i = 0; i < format.length(); i++) {
			if (!Character.isLetterOrDigit(format.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	/**
	 * This operation is performed with a GET
	 * @return
	 */
	@Override
	public boolean isGET() {
		// The report action is invoked through GET rather than POST.
		return true;
	}
	/**
	 * Request query parameters
	 * @return
	 */
	@Override
	public Map<String, RESTParamInfo> getRequestQueryParams() {
		return qpMap;
	}
}
