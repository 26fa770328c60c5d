/*
 * Runs the interactive import and export dialog that is backed by an integration-object load
 * record. initialize sets up the backing set for the current page and application, using the list
 * results, the record of the control that opened the dialog, or the main app set. export has the
 * record write the chosen data to a file and then opens a download URL for it. importdata and
 * loadData pass an uploaded file to loadImport and then to showPreview; loadImport scans the
 * bytes, imports them and turns the outcome into a warningmsg value when previewing or into
 * session warnings otherwise. The ispreview field is set inside loadImport and read by importdata
 * and showPreview, so loadImport must run before either of them uses it.
 */
package psdi.webclient.beans.intobject;

import com.ibm.tivoli.maximo.log.LogInfo;
import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.log.ThreadLoggerCache;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

import psdi.iface.app.common.MaxIfaceLoadRemote;
import psdi.iface.app.common.MaxIfaceLoadSetRemote;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.MPFormData;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class ImportBean extends DataBean
{
    /**
     * Refreshed from the record's ispreview attribute on each loadImport; it is false until the
     * first import and keeps its last value between calls on the same bean.
     */
    boolean ispreview=false;
    static final private MXLogger integrationLogger  = MicUtil.INTEGRATIONLOGGER;

    public ImportBean()
    {
 
    }
 
    @Override
    protected void initialize() throws MXException, RemoteException
    {
        // Picks the export or import target before the base initialize runs: on the list tab the
        // whole results set (flagged as a set, with its count), otherwise the single record of the
        // creating control (count 1), and as a last case the main app set. When the set reports no
        // application name, the upper-cased app id is used.
        String appname=null;
        if (app.onListTab() && ((app.getResultsBean())!=null)) {
    			DataBean dbean=app.getResultsBean();
    			// On the export page an empty result list stops the dialog with nothing_to_export
    			// before anything is configured.
    			if(dbean.isEmpty() && clientSession.getCurrentPageId().equalsIgnoreCase("IFEXPORT"))
    			throw new psdi.util.MXApplicationException("iface","nothing_to_export");
    			appname= dbean.getMboSet().getApp();
    			if (appname==null||appname.equals(""))
    				appname=app.getId().toUpperCase();
    	    	((MaxIfaceLoadSetRemote)getMboSet()).setImportExport(clientSession.getCurrentPageId(), appname,dbean.getMboSet().getName(),true,dbean.getMboSet().count());	
    		}
        else if (!app.onListTab() && (app.getAppBean().getMboSet().getApp()==null|| !app.getAppBean().getMboSet().getApp().equals("DOMAINADM") || (app.getResultsBean())!=null)) {
    			// The record is read from the data bean of the control that raised the creating
    			// event, and it is null when that bean has no current record.
    			MboRemote mbo= creatingEvent.getSourceControlInstance().getDataBean().getMbo();
    			if(mbo==null && clientSession.getCurrentPageId().equalsIgnoreCase("IFEXPORT"))
    			throw new psdi.util.MXApplicationException("iface","nothing_to_export");
    					appname= app.getAppBean().getMboSet().getApp();
    					if (appname==null||appname.equals(""))
            				appname=app.getId().toUpperCase();
    					// The import page fails with no_import_target only after the app name has
    					// been worked out and only when there is no record to import into.
    					if(mbo==null && clientSession.getCurrentPageId().equalsIgnoreCase("IFIMPORT"))
                			throw new psdi.util.MXApplicationException("iface","no_import_target");
    			((MaxIfaceLoadSetRemote)getMboSet()).setImportExport(clientSession.getCurrentPageId(), appname,mbo.getName(),false,1);
    		} else {
    			DataBean dbean=app.getAppBean();
    			if (dbean!=null) {
    				MboSetRemote importset=dbean.getMboSet();
    				appname= importset.getApp();
    				if (appname==null||appname.equals("")) appname=app.getId().toUpperCase();
    				if (appname!=null && !(appname.equals("")))
    					((MaxIfaceLoadSetRemote)getMboSet()).setImportExport(clientSession.getCurrentPageId(), appname,importset.getName(),true,importset.count());
    			}
    		}
        // The base initialize runs after setImportExport, so the set it loads has already been set
        // up for this page and target.
        super.initialize();
    }

    public int export() throws MXException, RemoteException
    {
    	// Chooses the data by list tab, creating-control record or main app set, and takes the
    	// generated file name from exportData to build the download link.
    	String filename = null;
    	String appname = null;
    	if (app.onListTab()  && ((app.getResultsBean())!=null))  {
    		DataBean dbean=app.getResultsBean();
    		appname= dbean.getMboSet().getApp();
    		filename= ((MaxIfaceLoadRemote)(getMbo())).exportData(dbean.getMboSet(),appname);
    	}
    	else if (!app.onListTab() && (app.getAppBean().getMboSet().getApp()==null|| !app.getAppBean().getMboSet().getApp().equals("DOMAINADM")) || (app.getResultsBean())!=null) {
			MboRemote mbo= creatingEvent.getSourceControlInstance().getDataBean().getMbo();
			appname= app.getAppBean().getMboSet().getApp();
			filename= ((MaxIfaceLoadRemote)(getMbo())).exportData(mbo,appname);
		} else {
			DataBean dbean=app.getAppBean();
			if (dbean!=null) {
				MboSetRemote importset=dbean.getMboSet();
				appname= importset.getApp();
				if (appname!=null && !(appname.equals("")))
					filename=  ((MaxIfaceLoadRemote)(getMbo())).exportData(importset,appname);
			}
		}
        String type = getMbo().getString("filetype").toLowerCase();
        StringBuilder sb = new StringBuilder();  
        sb.append(WebClientRuntime.getMaximoRequestContextURL(app.getWebClientSession().getRequest()));
        sb.append("/intdownload");
        sb.append("/");
        sb.append("appexport");
        sb.append("/");
        sb.append(type).append("files").append("/");
        sb.append(filename);
        sb.append("?");
        sb.append(app.getWebClientSession().getUISessionUrlParameter());
        String url = sb.toString();
        // The URL is opened through the current app, and dialogclose is then sent so the dialog
        // goes away; the event is reported as handled.
        clientSession.getCurrentApp().openURL(url, true);
        WebClientEvent event = new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession);
        WebClientRuntime.sendEvent(event);
        return EVENT_HANDLED;
    }

    public int importdata() throws MXException, RemoteException
    {

    	if (integrationLogger.isInfoEnabled())
    		integrationLogger.info("==>> ImportBean:importdata() Entered..");
        // The file stored in the app under importfile drives the import; without it nothing runs
        // and the event is simply handled.
        UploadFile fileName = (UploadFile)app.get("importfile");
        if(fileName != null)
        {
      
        	if ( !clientSession.hasLongOpStarted() )
        		if (integrationLogger.isInfoEnabled())
            		integrationLogger.info("==>> ImportBean:importdata() NO LongOp..");
        	 // loadImport runs only when runLongOp returns true for this bean and the importdata
        	 // method; the outcome is handled only once hasLongOpCompleted reports true.
        	 if(clientSession.runLongOp(this, "importdata"))
             {
            		 if (integrationLogger.isInfoEnabled())
            			 integrationLogger.info("==>> ImportBean:importdata() running LongOp..");
            		loadImport(fileName);
             }
            boolean isDone = clientSession.hasLongOpCompleted();
            if(isDone)
            {
            	// A real import closes the dialog here, while a preview leaves it open for
            	// showPreview, which opens the results and then closes it.
            	if(!ispreview)
            	  {
            	    WebClientEvent event = new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession);
                    WebClientRuntime.sendEvent(event);
            	   }
                  return showPreview();

            }

        }
        if (integrationLogger.isInfoEnabled())
    		integrationLogger.info("==>> ImportBean:importdata() Exit..");
        return EVENT_HANDLED;
    }
    
    
    public int loadData() throws MXException
    {
    	if (integrationLogger.isInfoEnabled())
    		integrationLogger.info("==>> ImportBean:loadData() Entered..");
        // Direct upload path: for a multipart request the file is read with the size limit from
        // the source control's maxfilesize property and imported at once. showPreview is reached
        // even when the request is not multipart.
        HttpServletRequest req = clientSession.getRequest();
        if(MPFormData.isRequestMultipart(req))
        {
            WebClientEvent wce = clientSession.getCurrentEvent();
            ControlInstance uploadfileControl = wce.getSourceControlInstance();
            String maxfilesize = uploadfileControl.getProperty("maxfilesize");
            // maxfilesize must be an integer string, or Integer.parseInt throws
            // NumberFormatException before any reading is done.
            MPFormData mpData = new MPFormData(req, Integer.parseInt(maxfilesize));
            UploadFile file = new UploadFile(mpData.getFileName(), mpData.getFullFileName(), mpData.getFileContentType(), mpData.getFileOutputStream());
            loadImport(file);
        }
        if (integrationLogger.isInfoEnabled())
    		integrationLogger.info("==>> ImportBean:loadImport() Exit..");
        return showPreview();
    }

    // Creates a logger context for the user when thread logging is configured for them
    private void setThreadLogging(UserInfo userInfo)
    {
    	// The cache key is OSMIF. followed by the user name; a context is created only when that
    	// key has log settings, and it gets a fresh unique id.
    	LogInfo logInfo = ThreadLoggerCache.getInstance().getLogInfo("OSMIF." + userInfo.getUserName());
    	if (logInfo != null)
    		MaxLoggerContext.createCurrentContext(logInfo, "" + OslcUtils.generateUniqueID(), userInfo);
    }

    public void loadImport(UploadFile file) throws MXException
    {
		// Imports one uploaded file through the record's importData and reports the outcome. The
		// bytes are virus-scanned first, thread logging is set up before the first log line, and
		// the finally block restores the interactive flag and removes the logger context whatever
		// happens.
		String message = "";
		String fName = file.getFileName();
		ByteArrayInputStream btIn = null;
		UserInfo user = null;
		String interactiveImportPropValue = null;
		boolean importChanged = false;

		int csvLinesRead = 0;
		try{

			// The whole upload is copied into memory, and the one stream is passed first to the
			// virus scanner and then to importData.
			byte[] fileBytes = file.getFileOutputStream().toByteArray();
			btIn = new ByteArrayInputStream(fileBytes);
							
			OslcUtils.fileVirusScanner (fName, btIn);
			
			setThreadLogging(getMbo().getUserInfo());
			
			if (integrationLogger.isInfoEnabled())
				integrationLogger.info("==>> ImportBean:loadImport() Entered..");

			interactiveImportPropValue = MXServer.getMXServer().getProperty("mxe.int.interactiveimport");
			if (integrationLogger.isDebugEnabled())
				integrationLogger.debug("DEBUG: ImportBean.java: loadData(): mxe.int.interactiveimport = " + interactiveImportPropValue);

				// Interactive mode is turned off for the user only when mxe.int.interactiveimport
				// is false (in any case) or 0; a missing property leaves it on. importChanged
				// records the change so the finally block can turn it back on.
				if (interactiveImportPropValue != null && (interactiveImportPropValue.equalsIgnoreCase("false") || interactiveImportPropValue.equals("0"))) {
					 user = getMbo().getUserInfo();
					
						if (integrationLogger.isDebugEnabled())
							integrationLogger.debug("DEBUG: ImportBean.java: loadData(): user.setInteractive is being set to 'false'");
						
						user.setInteractive(false);
						importChanged = true;
				}
				if (integrationLogger.isDebugEnabled())
					integrationLogger.debug("DEBUG: ImportBean.java: loadData(): fName = " + fName);

				MXException inException = null;

				// A file name of unknown (in any case) counts as a failed upload; the exception is
				// caught below and reported as a file import error for that name.
				if(fName.equalsIgnoreCase("unknown")){

					inException = new  MXApplicationException("iface", "import_process_error");
					message = message + "\n" + clientSession.getMessage(inException);
					throw inException;
				}
				else{
					// The file name is stored on the record first, and ispreview is then read
					// fresh from the record for this run.
					getMbo().setValue("filename", fName);
					String fileType = getMbo().getString("filetype");
					ispreview = getMbo().getBoolean("ispreview");
					if (integrationLogger.isInfoEnabled())
						integrationLogger.info("==>> ImportBean:loadImport() ispreview.." + ispreview);
			
					// Flat files need both a delimiter and a text qualifier, and other file types
					// skip this check.
					if (fileType.equalsIgnoreCase("FLAT")){
						if (getMbo().isNull("delimiter"))
							throw new MXApplicationException("iface", "enterdelimiter");
						if (getMbo().isNull("textqualifier"))
							throw new MXApplicationException("iface", "entertextqualifier");
					}
					String delimiter = getMbo().getString("delimiter");
					String textQualifier = getMbo().getString("textqualifier");
					String maxCount = null;
					// maxcount is optional, and a null value here means no import limit is
					// reported.
					if (!getMbo().isNull("maxcount"))
						maxCount =  getMbo().getString("maxcount");
					if (integrationLogger.isInfoEnabled()){
						integrationLogger.info("==>> ImportBean:loadImport() fileName.."+fName);
						integrationLogger.info("==>> ImportBean:loadImport() fileType.."+fileType);
						integrationLogger.info("==>> ImportBean:loadImport() delimiter.."+delimiter);
						integrationLogger.info("==>> ImportBean:loadImport() qualifier.."+textQualifier);
						if(maxCount != null){
							integrationLogger.info("==>> ImportBean:loadImport() import Limit.."+maxCount);
						}
					}
					

					MaxIfaceLoadRemote ifaceIn = (MaxIfaceLoadRemote)getMbo();
					// importData returns the number of records imported, which is compared with
					// maxcount below.
					int count = ifaceIn.importData(btIn);
					
					if (integrationLogger.isInfoEnabled())
						integrationLogger.info("==>> ImportBean:loadImport() count.."+ count);

					if (integrationLogger.isInfoEnabled())
						integrationLogger.info("==>> ImportBean:loadImport() calling readCountFile()..");
					// The count file gives the total line count used in the flat-file limit
					// message, and -1 means it could not be read.
					csvLinesRead = readCountFile();
					if (csvLinesRead == -1){
						if (integrationLogger.isInfoEnabled())
							integrationLogger.info("==>> ImportBean:loadImport() csvLinesRead set to: "+ csvLinesRead);
					}
					else{
						if (integrationLogger.isInfoEnabled())
							integrationLogger.info("==>> ImportBean:loadImport() lines read from count file is: " + csvLinesRead);
					}

					int size = 0;
					// maxcount is parsed with the user's locale; size stays 0 when none is set,
					// and 0 turns off the limit checks. For example, a maxcount of 100 with 100
					// records imported is reported as reaching the limit.
					Integer mc = new Integer(0);
					if(maxCount != null){
						mc = MXFormat.stringToInt(maxCount,
								getMbo().getUserInfo().getLocale());
						size = mc.intValue();
						integrationLogger.info("==>> ImportBean:loadImport() maxCount.."+size);
					}
					if(size != 0 && count == size){
						integrationLogger.info("==>> ImportBean:loadImport() Records up to the limit have been imported.");
						integrationLogger.info("==>> ImportBean:loadImport() There may be more records in the import file.");
					}

					// Closing a ByteArrayInputStream has no effect, so the second close in the
					// finally block does no harm.
					btIn.close();
					// Warnings on the record's set decide the branch: without warnings a success
					// or limit message is built, and with warnings those warnings are reported as
					// they are.
					if(!getMbo().getThisMboSet().hasWarnings()){
						integrationLogger.info("AA");
						if(size != 0  && size == count){
							integrationLogger.info("BB");
							if(ispreview){
								integrationLogger.info("CC");
								String[] params = new String[1];
								params[0] = fName;
								if(BidiUtils.isBidiEnabled())
								{
									params[0] = BidiUtils.buildAndPush(getMbo().getName(),"filename",fName,getMbo().getUserInfo().getLangCode());
								}
								MXException caughtException = new  MXApplicationException("iface", "preview_successful",params);
								message = message + clientSession.getMessage(caughtException);
								if (integrationLogger.isInfoEnabled())
									integrationLogger.info(message);
								getMbo().setValue("warningmsg",message);
							}
							else{
								integrationLogger.info("DD");
								// For a limit message params[0] is the imported count and
								// params[1] the total. For a flat file the total is the count-file
								// value, or count+1 when that is 0 or -1 (100 imported with an
								// unreadable file gives 101); for XML it is maxcount itself.
								String[] params = new String[2];
								params[0] = (new Integer(count)).toString();
								params[1] = (new Integer(count+1)).toString();
								if(BidiUtils.isBidiEnabled())
								{
									params[0] = BidiUtils.buildAndPush(getMbo().getName(),"filename",fName,getMbo().getUserInfo().getLangCode());
								}
								else{
									integrationLogger.info("EE.. fileType is: " + fileType);
							        params[0] = String.valueOf(count);
									
									if (fileType.equalsIgnoreCase("FLAT")){
										integrationLogger.info("Inside PARAMS[1]...for FLAT <<==");
							        	if(csvLinesRead == 0 || csvLinesRead == -1){
						        			integrationLogger.debug("Using value of count var + 1");
						        			params[1] = String.valueOf(count+1);
						        		}
						        		else{
						        			integrationLogger.debug("Using value of csvLinesRead var");
						        			params[1] = String.valueOf(csvLinesRead);
						        		}
									}
									else{
										integrationLogger.info("Inside PARAMS[1]..for XML <<==");
										params[1] = String.valueOf(size);
									}
									integrationLogger.info("params[0] is: " + params[0]);
									integrationLogger.info("params[1] is: " + params[1]);
									
								}
								MXException caughtException = null;
						
								// Flat files and other file types use separate limit message keys,
								// which are added as session warnings.
								if (fileType.equalsIgnoreCase("FLAT")){
								        caughtException = new  MXApplicationException("iface", "successful_app_import_limit",params);
								}
								else{ //for xml files
							        caughtException = new  MXApplicationException("iface", "successful_app_import_limit_xml",params);
								}
								
								if (integrationLogger.isInfoEnabled())
									integrationLogger.info(caughtException.getMessage());
								
								clientSession.addWarning(caughtException);
							}
						}
						else{
							integrationLogger.info("FF");
							
							// In preview the success text goes into the record's warningmsg field
							// for the preview page instead of becoming a session warning.
							if(ispreview){
								integrationLogger.info("GG");
								String[] params = new String[1];
								params[0] = fName;
								if(BidiUtils.isBidiEnabled())
								{
									params[0] = BidiUtils.buildAndPush(getMbo().getName(),"filename",fName,getMbo().getUserInfo().getLangCode());
								}
								MXException caughtException = new  MXApplicationException("iface", "preview_successful",params);
								message = message + clientSession.getMessage(caughtException);
								if (integrationLogger.isInfoEnabled())
									integrationLogger.info(message);
								getMbo().setValue("warningmsg",message);
							}
							else{
								integrationLogger.info("HH");
								String[] params = new String[1];
								// A plain success message takes only the imported count, for
								// example 42 for forty-two records.
								params[0] = (new Integer(count)).toString();
								if(BidiUtils.isBidiEnabled())
								{
									params[0] = BidiUtils.buildAndPush(getMbo().getName(),"filename",fName,getMbo().getUserInfo().getLangCode());
								}
								
								MXException caughtException = new  MXApplicationException("iface", "successful_app_import",params);
								if (integrationLogger.isInfoEnabled())
									integrationLogger.info(caughtException.getMessage());
								clientSession.addWarning(caughtException);
							}
						}
					}
					else{
						
						integrationLogger.info("II");
						
						if(ispreview){
							integrationLogger.info("JJ");
							// With warnings, a preview turns them into status text for warningmsg,
							// while a real import passes them to the session.
							message =  WebClientRuntime.createStatusText(getMbo().getThisMboSet().getWarnings(), clientSession);
							if (integrationLogger.isInfoEnabled())
								integrationLogger.info(message);
							getMbo().setValue("warningmsg",message);
						}
						else{
						clientSession.addMXWarnings(((MboSet)getMbo().getThisMboSet()).getWarnings());
						}
					}
				}
			}catch(Exception e){
				// Any failure, including the validation exceptions thrown above, is reported as a
				// file-level error: a null name gives import_process_error and a non-blank name
				// gives fileimport_process_error with that name. A preview stores the text in
				// warningmsg, and a real import throws the error.
				try {
					// In preview, warnings already on the set are kept at the start of the
					// message.
					if(ispreview && getMbo().getThisMboSet().hasWarnings()){
						message =  WebClientRuntime.createStatusText(getMbo().getThisMboSet().getWarnings(), clientSession);
					}
					String[] params;
					MXException inException = null;

					if (fName == null){
						inException = new  MXApplicationException("iface", "import_process_error", e);
						message = message + "\n" + clientSession.getMessage(inException);

					}else if(fName !=null && !fName.trim().equalsIgnoreCase("")){
						params = new String[1];
						params[0] = fName;
						if(BidiUtils.isBidiEnabled())
						{
							params[0] = BidiUtils.buildAndPush(getMbo().getName(),"filename",fName,getMbo().getUserInfo().getLangCode());
						}
						inException = new  MXApplicationException("iface", "fileimport_process_error",params,e);
						message = message + "\n" + clientSession.getMessage(inException);
					}
					if(ispreview){
						getMbo().setValue("warningmsg",message);
					}else{
						throw inException;
					}
				} catch (Exception ee){
					// Only MXExceptions leave the method; other exceptions from this reporting
					// step are printed and dropped.
					if (ee instanceof MXException){
						throw (MXException)ee;
					}else {
						e.printStackTrace();
					}
				}
			} finally{
				try
				{
					if (integrationLogger.isDebugEnabled())
						integrationLogger.debug("DEBUG: ImportBean.java: loadData(): importChanged = " + importChanged);
					// user is set only in the branch that sets importChanged, so it is used only
					// when the flag was actually turned off.
					if(importChanged){
						if (integrationLogger.isDebugEnabled())
							integrationLogger.debug("DEBUG: ImportBean.java: loadData(): user.setInteractive being set back to 'true'");
						user.setInteractive(true);
					}
					if(btIn != null)
					{
						btIn.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The logger context is removed outside the inner try, so a failure while
				// restoring or closing cannot skip it.
				MaxLoggerContext.destroyCurrentContext();
			}
		}
    public int showPreview() throws MXException{
    	
    	
    // Preview opens the results page and closes the dialog, returning EVENT_HANDLED; a real
    // import refreshes the app's beans and returns EVENT_CONTINUE.
    if(ispreview){

    	String pageid=app.getCurrentPageId();
    	// Both events use the page id that was read before either event was sent.
    	WebClientEvent event = new WebClientEvent("ifimportpreviewresults", pageid, null, clientSession);
		WebClientRuntime.sendEvent(event);

		event = new WebClientEvent("dialogclose", pageid, null, clientSession);
		WebClientRuntime.sendEvent(event);
		// Warnings added to the session by loadImport are handled here in both the preview and the
		// real-import branch.
		clientSession.handleMXWarnings(false);
		if (integrationLogger.isInfoEnabled())
    		integrationLogger.info("==>> ImportBean:showPreview() Exit..preview");
	    return EVENT_HANDLED;
    	}
	    else{
	    	clientSession.handleMXWarnings(false);
    	    // The import may have added or changed records, so this bean reports a structure
    	    // change and marks the results list as changed when there is one.
    	    structureChangedEvent(this);
    	    if(app.getResultsBean() != null)
	    	  app.getResultsBean().recHasChanged();
    	  if (integrationLogger.isInfoEnabled())
      		integrationLogger.info("==>> ImportBean:showPreview() Exit..");
    	return EVENT_CONTINUE;
	    	}
    }
    
    
    /* Reads the line count from importCountFile.txt in the working directory;
     * returns -1 when the file cannot be read */
    
    public int readCountFile() throws MXException{
    	if (integrationLogger.isDebugEnabled())
    		integrationLogger.debug("==>> ImportBean:readCountFile() Entered.");
    	
    	String sep = File.separator;
    	String currentDirectory = System.getProperty("user.dir");
    	// The file is looked for in the server process's working directory (user.dir); for a
    	// server started from /opt/app that is /opt/app/importCountFile.txt.
    	String fileToRead = currentDirectory + sep + "importCountFile.txt";
    	if (integrationLogger.isDebugEnabled())
    		integrationLogger.debug("==>> ImportBean:readCountFile() Reading from file: " + fileToRead);
    	
    	String line = null;
    	try (BufferedReader br = new BufferedReader(new FileReader(fileToRead))) {
    	    // Only the first line is read, and try-with-resources closes the reader even when the
    	    // read fails.
    	    line = br.readLine();
    	}
    	catch(IOException ioe){
    		ioe.printStackTrace();
        	return -1;
    	}
		if (integrationLogger.isDebugEnabled())
			integrationLogger.debug("==>> ImportBean:readCountFile() line count read is: " + line);
		
		
    	// The line must hold a whole number, since Integer.valueOf throws NumberFormatException on
    	// other text and on the null returned for an empty file.
    	return java.lang.Integer.valueOf(line);
    	
    }
}
