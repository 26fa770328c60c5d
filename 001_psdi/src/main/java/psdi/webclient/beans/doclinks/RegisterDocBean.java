/*
 * Registers a new attachment record for the current owner record through a dialog. On initialize
 * it checks add access, remembers the owner's object name and inserts a row prefilled with the app
 * id and the first document type. execute branches on the internal URL type. For FILE it either
 * takes the name from a typed path or uploaded file, validates its characters and extension and
 * may write the upload to a doctype directory, or it passes the bytes to an AttachmentStorage
 * class named in configuration. For WWW it sanitizes the URL. A static block hands the configured
 * extension list to AttachmentStorage once at class load, and cancelDialog discards or resets the
 * new row.
 */
package psdi.webclient.beans.doclinks;

import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.AttachmentStorage;
import com.ibm.tivoli.maximo.oslc.provider.OslcAttachmentHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import psdi.app.doclink.DoclinkServiceRemote;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.util.HTML;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.runtime.WebClientRuntime;

public class RegisterDocBean extends DataBean {
  /**
   * Object name of the owning record, set in initialize and left empty without an owner; execute
   * and cancelDialog treat a COMMLOG owner specially.
   */
  String ownername = "";

  public RegisterDocBean() {
  }

  public void initialize() throws MXException, RemoteException {
    // Without add access an error box is shown and the page popped, yet initialization below still
    // runs.
    try {
      getMboSet().checkMethodAccess("add");
    } catch (MXException me) {
      clientSession.showMessageBox(clientSession.getCurrentEvent(), me);
      app.popPage(app.getCurrentPage(), true);
    }
    super.initialize();
    MboRemote owner = getMboSetRemote().getOwner();
    if (owner != null) {
      ownername = owner.getName();
      owner.getMboSet("DOCLINKS");
    }
    // Inserting here means the dialog always opens on a fresh row.
    insert();
  }

  public synchronized void insert() throws MXException, RemoteException {
    MboSetRemote list = null;
    MboRemote mbo = null;
    super.insert();
    // Example: app id "createsr" is stored as "CREATESR".
    setValue("APP",app.getId().toUpperCase());
    // Defaults doctype to the first entry of the doctype value list; a null list or null first
    // entry leaves the field unset.
    if ((list = getList("doctype")) != null)
      if ((mbo = list.getMbo(0)) != null)
        setValue("doctype",mbo.getString("doctype"));
  }

  public int execute() throws MXException, RemoteException {
    try {
      // Reads originalapp from the MAXAPPS row of the current app, so CREATESR and VIEWSR
      // behaviour below also applies to apps based on them.
      SqlFormat sqlFormat = new SqlFormat(getMbo().getUserInfo(), "app = :1");
      sqlFormat.setObject(1, "MAXAPPS", "APP", app.getId());
      MboSetRemote mboSet = getMbo().getMboSet("$MAXAPP", "MAXAPPS", sqlFormat.format());
      String originalAppName = mboSet.getMbo(0).getString("originalapp");
      Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();
      // Converts the displayed value to its internal one so the comparisons with FILE, WWW and DMS
      // hold whatever synonym text is shown.
      String urltype = translator.toInternalString("URLTYPE", getString("urltype"));
      if (urltype.equals("FILE")) {
        String absFileName = "";
        String fullFileName = "";
        String fileName = "";
        UploadFile uploadFile = (UploadFile) app.get("doclinkfile");
        // With a storage class configured, all local path and upload handling is skipped and the
        // branch further down stores the bytes instead.
        AttachmentStorage docStore = getCustomStorage();
        if (docStore == null) {
          String filePromptText = WebClientRuntime.getWebClientSystemProperty("mxe.doclink.usefileprompt", "0");
          boolean useFilePrompt = filePromptText.equals("1");
          // Three cases follow: a typed path with neither upload nor file prompt, a typed path
          // when no file was uploaded, and an uploaded file.
          if (!getBoolean("upload") && !useFilePrompt) {
            if (getString("urlname").length() == 0)
              return EVENT_HANDLED;
            fullFileName = getString("urlname");
            // Example on a "/" separator server: typed "/home/u/Report.PDF" gives fileName
            // "Report.PDF" and absFileName "./Report.PDF"; the lowercasing below then turns
            // fileName into "report.pdf".
            fullFileName = fullFileName.substring(0, 1).toUpperCase() + fullFileName.substring(1);
            fileName = fullFileName.substring(fullFileName.lastIndexOf(File.separator) + 1);
            absFileName = "." + fullFileName.substring(fullFileName.lastIndexOf(File.separator));
            // strip any remaining path part, whichever separator style was typed
            int lastSeparator = fileName.lastIndexOf("\\");
            int lastSlash = fileName.lastIndexOf("/");
            if (lastSlash > lastSeparator)
              lastSeparator = lastSlash;
            fileName = fileName.substring(lastSeparator + 1).toLowerCase();
            validateFileName(fileName);
          } else if (uploadFile == null) {
            if (getString("urlname").length() == 0)
              return EVENT_HANDLED;
            fullFileName = getString("urlname");
            fullFileName = fullFileName.substring(0, 1).toUpperCase() + fullFileName.substring(1);
            fileName = fullFileName.substring(fullFileName.lastIndexOf(File.separator) + 1);
            absFileName = "." + fullFileName.substring(fullFileName.lastIndexOf(File.separator));
            validateFileName(fileName);
          } else {
            absFileName = uploadFile.getAbsoluteFileName();
            fullFileName = uploadFile.getFullFileName();
            fileName = uploadFile.getFileName();
            validateFileName(fileName);
            // Only with the upload flag set is the file written to disk; otherwise just the
            // uploaded file's names are used.
            if (getBoolean("upload")) {
              MXSession mxs = clientSession.getMXSession();
              DoclinkServiceRemote doclinkService = (DoclinkServiceRemote) mxs.getMXServerRemote().lookup("DOCLINK");
              // Directory fallback: the doctype's default path, then the
              // mxe.doclink.doctypes.defpath property, then a DOCLINKS/default directory at the
              // filesystem root.
              String dirName = doclinkService.getDefaultFilePath(getString("doctype"), mxs.getUserInfo());
              if (WebClientRuntime.isNull(dirName))
                dirName = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.defpath");
              if (WebClientRuntime.isNull(dirName))
                dirName = File.separator + "DOCLINKS" + File.separator + "default";
              try {
                uploadFile.setDirectoryName(dirName);
                uploadFile.writeToDisk();
                absFileName = uploadFile.getAbsoluteFileName();
                // save runs only when writeToDisk left a non-empty absolute name.
                if (!WebClientRuntime.isNull(absFileName))
                  uploadFile.save();
              } catch (IOException ioe) {
                ioe.printStackTrace();
                // Wrapping keeps IO failures within the method's declared exceptions.
                throw new RemoteException(ioe.getMessage(), ioe);
              }
            }
          }
          String fileExtension = "";
          // Extensions allowed for print-through; checked separately from the configured
          // allowed-extensions property.
          Vector<String> printableList = new Vector();
          printableList.add("pdf");
          printableList.add("csv");
          printableList.add("txt");
          printableList.add("doc");
          printableList.add("gif");
          printableList.add("jpg");
          printableList.add("jpeg");
          printableList.add("xls");
          printableList.add("ppt");
          printableList.add("pptx");
          printableList.add("docx");
          printableList.add("xlsx");
          printableList.add("png");
          String allowedExtentions = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.allowedFileExtensions");
          String[] allowedExts = allowedExtentions.split(",");
          boolean isAllowedtype = false;
          // The extension is the lowercased text after the last dot; a name without a dot yields
          // "", which only matches an empty list entry such as the middle one in "pdf,,txt".
          if (fileName.lastIndexOf(".") != -1)
            fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
          for (int i = 0; i < allowedExts.length; i++) {
            if (allowedExts[i].equalsIgnoreCase(fileExtension)) {
              isAllowedtype = true;
              break;
            }
          }
          // A name of "unknown" skips this check; on rejection the just-written upload is deleted
          // before the error is thrown.
          if (!isAllowedtype && !fileName.equals("unknown")) {
            if (uploadFile != null)
              uploadFile.deleteFileOnDisk();
            Object[] param = {fileExtension, allowedExtentions};
            throw new MXApplicationException("doclink", "errordoclinkinvalidextension", param);
          }
          boolean isPrintthrulink = true;
          MXSession mxs = clientSession.getMXSession();
          String localeYes = MXFormat.getDisplayYesValue(mxs.getLocale());
          // Print-through applies when either printthrulink or printthrulinkdflt shows the
          // locale's yes value.
          isPrintthrulink = getString("printthrulink").equals(localeYes) || getString("printthrulinkdflt").equals(localeYes);
          boolean doclinksTableOnMainPage = false;
          String appname = app.getId();
          // The SR create and view apps, by current or original id, and COMMLOG owners are exempt
          // from the print-through restriction.
          if (appname.equalsIgnoreCase("createsr") || originalAppName.equalsIgnoreCase("createsr") || appname.equalsIgnoreCase("viewsr") || originalAppName.equalsIgnoreCase("viewsr") || ownername.equalsIgnoreCase("commlog"))
            doclinksTableOnMainPage = true;
          // isAllowedtype is reset so only printability decides here. Example: print-through on
          // and "notes.rtf" with rtf allowed by configuration gives false, since rtf is not
          // printable, so errorprintthrulink is thrown unless exempt.
          if (isPrintthrulink && !fileName.equals("unknown")) {
            isAllowedtype = true;
            if (!printableList.contains(fileExtension) && !doclinksTableOnMainPage)
              isAllowedtype = false;
          }
          if (!isAllowedtype && !doclinksTableOnMainPage)
            throw new MXApplicationException("doclink", "errorprintthrulink");
        } else {
          fullFileName = uploadFile.getFileName();
          // Whitespace is removed before the storage qualifies the name, e.g. "my file.pdf"
          // becomes "myfile.pdf"; the qualified name is then saved as both urlname and newurlname.
          absFileName = docStore.getAttachmentQualifiedName(getMbo(0), fullFileName.replaceAll("\\s", ""));
          fullFileName = absFileName;
          ByteArrayOutputStream byteStream = uploadFile.getFileOutputStream();
          docStore.createAttachment(absFileName, byteStream.toByteArray(), OslcAttachmentHandler.getContentTypeFrom(getMbo(0)));
        }
        setValue("urlname", fullFileName);
        setValue("newurlname", absFileName);
        // Dropping the stored upload keeps a later registration from reusing the same file.
        app.remove("doclinkfile");
      } else if (urltype.equals("WWW")) {
        // Web links are sanitized as HTML before saving; DMS links are saved unchanged.
        setValue("urlname", HTML.sanitize(getString("urlname")));
      } else if (urltype.equals("DMS")) {}
      // In CREATESR the attachments table is refreshed so the new row appears there.
      if (originalAppName.equalsIgnoreCase("CREATESR") || app.getId().equalsIgnoreCase("CREATESR")) {
        DataBean tableBean = app.getDataBean("attachments");
        tableBean.refreshTable();
      }
      return EVENT_HANDLED;
    } catch (MXException me) {
      throw me;
    }
  }
  
  /**
   * Creates an instance of the class named by mxe.attachmentstorage through its no-argument
   * constructor on each call; returns null when the property is empty, or when the class cannot be
   * found or created, in which case the error is logged.
   */
  protected AttachmentStorage getCustomStorage(){
    String attachmentStore = MicUtil.getProperty("mxe.attachmentstorage");
    if(attachmentStore != null && !attachmentStore.isEmpty()){
      try {
        return (AttachmentStorage) Class.forName(attachmentStore).newInstance();
      } catch (InstantiationException | IllegalAccessException
              | ClassNotFoundException e) {
        OslcUtils.getLogger().error(e.getMessage(), e);
        return null;
      }
    }
    return null;
  }

  // Hands the configured allowed file extensions (lower-cased) to the attachment storage.
  static {
    // Stays null when the property is absent, and null is then handed to AttachmentStorage.
    Set<String> allowedExtsSet = null;
    try {
      String allowedExtentions = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.allowedFileExtensions");
      String[] allowedExts = null;
      if (allowedExtentions != null) {
        // Example: "pdf,txt" splits into pdf and txt, while "PDF" becomes a single entry,
        // lowercased to "pdf". Entries are not trimmed, so "pdf, txt" keeps " txt" with its space.
        if (allowedExtentions.trim().length() > 0 && allowedExtentions.indexOf(',') > 0) {
          allowedExts = allowedExtentions.split(",");
        } else {
          allowedExts = new String[] { allowedExtentions };
        }
        allowedExtsSet = new HashSet();
        for (String s : allowedExts)
          allowedExtsSet.add(s.toLowerCase());
      } 
      AttachmentStorage.setAllowedExtsSet(allowedExtsSet);
    } catch (Exception ex) {
      // A failure here is only printed; the class still loads.
      ex.printStackTrace();
    } 
  }
  
  /**
   * Rejects a name holding a NUL character, any configured invalid character anywhere, or a
   * configured invalid leading character. Both lists are read from a classpath resource on each
   * call; if it cannot be read, only the NUL check applies.
   */
  private void validateFileName(String fileName) throws MXApplicationException {
    String invalidCharacters = null;
    String[] invalidChars = null;
    String invalidLeadingCharacters = null;
    String[] invalidLeadingChars = null;
    InputStream invalidfilename = null;
    if (fileName.indexOf('\000') != -1) {
      Object[] params = {"\000"};
      throw new MXApplicationException("doclink", "errorattachdocinvalidchars", params);
    } 
    try {
      invalidfilename = getClass().getResourceAsStream("/invalidAttachmentFilename.properties");
      Properties invalidcharProp = new Properties();
      invalidcharProp.load(invalidfilename);
      invalidCharacters = invalidcharProp.getProperty("mxe.doclink.filename.invalidCharacters");
      invalidLeadingCharacters = invalidcharProp.getProperty("mxe.doclink.filename.invalidLeadingCharacters");
    } catch (Exception exp) {
      System.out.println("++++ File invalidAttachmentFilename.properties doesn't exist ");
      exp.printStackTrace();
    } finally {
      if (invalidfilename != null)
        try {
          invalidfilename.close();
        } catch (Exception e) {
          e.printStackTrace();
        }  
    } 
    if (invalidCharacters != null) {
      // Entries are trimmed for matching, but the untrimmed entry goes into the message.
      invalidChars = invalidCharacters.split(",");
      for (int i = 0; i < invalidChars.length; i++) {
        if (fileName.indexOf(invalidChars[i].trim()) != -1) {
          Object[] params = {invalidChars[i]};
          System.out.println(">>>>>>" + fileName);
          throw new MXApplicationException("doclink", "errorattachdocinvalidchars", params);
        } 
      } 
    } 
    if (invalidLeadingCharacters != null) {
      invalidLeadingChars = invalidLeadingCharacters.split(",");
      for (int i = 0; i < invalidLeadingChars.length; i++) {
        if (fileName.startsWith(invalidLeadingChars[i].trim())) {
          Object[] params = {invalidLeadingChars[i]};
          throw new MXApplicationException("doclink", "errordoclinkinvalidleadingchars", params);
        } 
      } 
    } 
  }
  
  /**
   * For CREATESR, SRMSSCTR or a COMMLOG owner, the new row is deleted outright without an access
   * check. Otherwise the set is reset and validated, and the row is deleted only if validation
   * fails.
   */
  public int cancelDialog() throws MXException, RemoteException {
    if (app.getId().equalsIgnoreCase("CREATESR") || app.getId().equalsIgnoreCase("SRMSSCTR") || ownername.equalsIgnoreCase("COMMLOG")) {
      mboSetRemote.deleteAndRemove(getMbo(), MboConstants.NOACCESSCHECK);
    } else {
      getMboSet().reset();
      try {
        validate();
      } catch (MXException me) {
        mboSetRemote.deleteAndRemove(getMbo(), MboConstants.NOACCESSCHECK);
      } 
    } 
    return EVENT_HANDLED;
  }
}
