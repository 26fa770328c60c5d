/*
 * Serves attachment files to the web client. A GET or POST carries an encrypted "file" parameter,
 * which is decrypted with the session salt into a user line and a URL line, and the request is
 * refused with 403 unless that user equals the logged-in login ID. The URL is mapped through the
 * mxe.doclink.pathNN properties to a filesystem path, or handed to a configured AttachmentStorage
 * class, and the bytes are streamed back with headers chosen from the user agent. Problems found
 * while resolving or reading the file are raised as a private TransmissionException, which
 * fetchImage turns into an HTTP error response.
 */
package psdi.webclient.servlet;

import com.ibm.tivoli.maximo.oslc.provider.AttachmentStorage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.iface.mic.MicUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.controller.JCEncryptUtil;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class RedirectServlet extends HttpServlet
{
    /**
     * Size of the chunk used by each read in funnelStreams.
     */
    static final int BUFFER_SIZE = 4096;
    
    /**
     * Reset to false at the start of handleRequest and then set from
     * mxe.doclink.securedAttachmentDebug. It is held on the servlet instance rather than in a
     * local variable.
     */
    boolean debug = false;
    
    /**
     * Configuration keys that isEncoded consults when deciding whether URL segments are
     * percent-decoded as they become file path parts.
     */
    private static final String[] websphereFlavors = new String[] { "mxe.doclink.multilang.aix.websphere",
            "mxe.doclink.multilang.solaris.websphere", "mxe.doclink.multilang.linux.websphere",
            "mxe.doclink.multilang.hpux.websphere" };
                 
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }
    
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }
    
    /**
     * Does nothing unless a non-empty "file" parameter is present. Otherwise it checks the salt,
     * decrypts the parameter, compares users and hands the decrypted URL to fetchImage.
     */
    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        debug = false;
        // Requests whose URI ends in ".class" get a 404 before any configuration or session work
        // is done.
        if (request.getRequestURI().endsWith(".class"))
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        String debugprop = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.securedAttachmentDebug");
        if (debugprop.equalsIgnoreCase("true"))
        {
            debug = true;
        }
            
        //grab reportExtension from url load
        String reportAttExtension = request.getParameter("reportExtension");
        String filename = request.getParameter("file");
        if ((filename != null) && (filename.length() > 0))
        {
            // The salt kept in the HTTP session is the key material for decrypting the file
            // parameter. A session without it cannot decrypt anything, so it gets a 403.
            byte[] salt = (byte[]) request.getSession().getAttribute("randomSalt");
            WebClientRuntime wcr = WebClientRuntime.getWebClientRuntime();
            WebClientSession wcs = wcr.getWebClientSession(request);
            String notauthorized = wcs.getMessage("doclink", "notAuthorized");
            if (salt == null)
            {
                //can't even pass user and URL so let everyone know that this user is not authorized.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, notauthorized);
                return;
            }
            // The char_encoding init parameter chooses the decryption charset. When it is absent,
            // UTF-8 is used.
            String encoding = getInitParameter("char_encoding");
            
            if (encoding == null)
            {
                encoding = "UTF-8";
            }
            
            JCEncryptUtil jcencrpt = new JCEncryptUtil(salt, encoding);
            String val = jcencrpt.URLSafeDecrypt(filename);
            if (debug)
                System.out.println("++++ debugSecuredAttachdoc -> val : " + val);
            String[] vals = val.split("\n");
            String remuser = "";
            String remurl = "";
            int userEq = vals[0].indexOf("=");
            int urlEq = vals[1].indexOf("=");
            if (userEq != -1)
                remuser = vals[0].substring(userEq + 1, vals[0].length());
            if (urlEq != -1)
                remurl = vals[1].substring(urlEq + 1, vals[1].length());
            
            // Stays empty when the session has no UserInfo, so only an empty decrypted user can
            // match in that case.
            String currentuser = "";
            UserInfo userinfo = wcs.getUserInfo();
            
            if (userinfo != null)
                currentuser = userinfo.getLoginID();

            //if the remote user isn't equal to the current user then return error.
            if ( (remuser != null) && !remuser.equals(currentuser))
            {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, notauthorized);
                return;
            }
            
            // The report extension is passed through because it decides both the response headers
            // and whether the PDF is re-stamped.
            fetchImage(request, response, remurl, reportAttExtension);
        }
    }
    
    /**
     * Wraps processFile so that a TransmissionException is written as an HTTP error with its
     * status and message. Other IOExceptions propagate to the caller. A null url leaves the
     * response untouched.
     */
    public static void fetchImage(HttpServletRequest request, HttpServletResponse response, String url, String reportAttExtension) 
        throws ServletException, IOException
    {
        TransmissionException tex = null;
        if (url != null)
        {
            try
            {
                processFile(request, response, url, reportAttExtension);
            }
            catch (TransmissionException ex)
            {
                tex = ex;
            }
        }
        
        if (tex != null) tex.output(response);     
    }
    
    /**
     * Resolve the given path to a file or stored attachment and write its contents to the response.
     * If the request is bad, a TransmissionException carrying the error message is thrown.
     */
    public static void processFile(HttpServletRequest request, HttpServletResponse response, String imagePath, String reportAttExtension) throws IOException
    {
        boolean debugLocal = false;
        String debugprop = MXServer.getMXServer().getConfig().getProperty("mxe.doclink.securedAttachmentDebug");
        if (debugprop.equalsIgnoreCase("true"))
        {
            debugLocal = true;
        }
        
        // Returns "" when no doclink mapping matches, or when no candidate file exists under its
        // root. That empty path later leads to the fileNotExist error.
        String newfilepath = getFileForGivenUrl(imagePath, debugLocal);
        
        AttachmentStorage docStore = null;
        // The class named by mxe.attachmentstorage is instantiated by reflection through its
        // no-arg constructor on every call. A failure becomes a plain IOException, which
        // fetchImage does not convert into an error page.
        String attachmentStore = MicUtil.getProperty("mxe.attachmentstorage");
        if (attachmentStore != null && !attachmentStore.isEmpty())
        {
            try
            {
                docStore = (AttachmentStorage) Class.forName(attachmentStore).newInstance();
            }
            catch (IllegalAccessException | InstantiationException | ClassNotFoundException e)
            {
                throw new IOException ("Invalid document store class "+attachmentStore);
            }
        }
        
        
        // Create a file input stream from the filename.
        InputStream fis = null;

        int fileLength = 0;
        if (docStore != null)
        {
            byte[] data = null;
            try
            {
                // With a storage class the whole attachment is loaded into memory, and the length
                // is taken from the array.
                data = docStore.getAttachment(newfilepath);
                fileLength = data.length;
                fis = new ByteArrayInputStream(data);
            }
            catch (MXException e)
            {
                throw new IOException(e.getMessage());
            }
        }
        else
        {
            File file = null;
            // A blank path leaves fis null, so the request ends with the fileNotExist message and
            // the default 404 status.
            if (newfilepath != null && !newfilepath.trim().equals(""))
            {
                file = new File(newfilepath);
            }
            
            if (file != null)
            {
                // A path that does not exist throws FileNotFoundException here. This happens
                // outside the later try block, so it propagates as an ordinary IOException.
                fis = new FileInputStream(file);
                fileLength = (int) file.length();
            }
        }
        
        // Did we successfully create an input stream?
        if (fis == null)
        {
            // User passed some string we can't find again or didn't pass any string at all.           
            if (debugLocal)
                System.out.println("++++ debugSecuredAttachdoc -> The file:  "+newfilepath+"  doesn't exist in the file system");
            
            WebClientSession wcs = WebClientRuntime.getWebClientRuntime().getWebClientSession(request);
            String filenotexist = wcs.getMessage("doclink", "fileNotExist", new String[]{newfilepath});
            throw new TransmissionException(filenotexist);
        }
        
        // Make sure we actually got a length
        if (fileLength < 1)
        {
            WebClientSession wcs = WebClientRuntime.getWebClientRuntime().getWebClientSession(request);
            throw new TransmissionException(wcs.getMessage("doclink", "zeroLength"), HttpServletResponse.SC_BAD_REQUEST);
        }
        
        // The download name is everything after the last platform separator. If the path contains
        // none, lastIndexOf returns -1 and the whole path is used.
        String filename = newfilepath.substring(newfilepath.lastIndexOf(System.getProperty("file.separator")) + 1);
        
        if (debugLocal)
            System.out.println("++++ debugSecuredAttachdoc -> Got a filename:  "+filename);

        // get the client browser type.
        String uagent = request.getHeader("user-agent");
        
        // The order of these checks matters. A Chrome user agent also contains "Safari", so it
        // falls into the URL-encoding branch. Other Mozilla agents get a MIME encoded-word, and a
        // request without a user agent keeps the raw name.
        if (uagent != null )
        {
            //IE Browser - url encode
            if ( uagent.contains("MSIE") || uagent.contains("Trident") || uagent.contains("Edge") || uagent.contains("Safari"))
            {
                filename = URLEncoder.encode(filename, "UTF-8");
            }
            //Firefox Browser - use mimeutility
            else if ( uagent.contains("Mozilla") )
            {
                //encode on other containers
                filename = MimeUtility.encodeText(filename, "UTF-8", null);
            }
        }

        //set the length for the content-length header.
        response.setContentLength(fileLength);
        
        // Set the content type - this should really be smarter
        if (reportAttExtension == null)
        { 
            // With no report extension the file is sent as a download. Safari without Chrome
            // receives the encoded filename* form, other Mozilla agents a quoted name, and
            // everything else a bare filename.
            response.setContentType("application/x-download");
            response.setHeader("Pragma", "public");
            response.setHeader("Cache-control", "must-revalidate");
            
            if ( uagent != null && uagent.contains("Safari") && (!uagent.contains("Chrome")) )
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"+filename);
            else if ( uagent != null && uagent.contains("Mozilla") )
                response.setHeader("Content-Disposition", "attachment;filename=\"" + filename + "\"");
            else
                response.setHeader("Content-Disposition", "filename=" + filename);
        } 
        else
        {
            //preserving case where the view original does not have add print javascript
            if (filename.endsWith(".pdf"))
            {
                response.setContentType("application/pdf");
            }
            response.setHeader("Content-Disposition", "inline;filename=\"" + filename + "\"");
        }

        
        // Open the output stream
        try
        {
            BufferedInputStream fileIn = new BufferedInputStream(fis);        
            // Only the extension ".pdf", matched case-insensitively, triggers print-script
            // stamping. Any other extension streams the bytes unchanged.
            if ( (reportAttExtension != null) && reportAttExtension.equalsIgnoreCase(".pdf") )
            {
                funnelpdfStreams(fileIn, response.getOutputStream(), response);
            }
            else
            {
                funnelStreams(fileIn, response.getOutputStream(), fileLength);
            }
            
            fileIn.close();
        }
        catch (FileNotFoundException fnfex)
        {
            WebClientSession wcs = WebClientRuntime.getWebClientRuntime().getWebClientSession(request);
            throw new TransmissionException(wcs.getMessage("doclink", "fileNotFoundExc"));
        }
    }
    
    /**
     * A holding class for the message we want to display to the screen.
     */
    private static class TransmissionException extends IOException
    {
        String message;
        int status = HttpServletResponse.SC_NOT_FOUND;
        
        TransmissionException(String message)
        {
            this.message = message;
        }
        
        TransmissionException(String msg, int status)
        {
            this.message = msg;
            this.status = status;
        }
        
        void output(HttpServletResponse response) throws IOException
        {
            System.out.println(message);
            response.sendError(status, message);           
        }
    }
    
    /**
     * Do the actual funnelling of the data from the streams.  Using relative byte reads so that we
     * don't have to do the available read shuffle--it really does not matter too much here how much
     * data we get.
     */
    private static void funnelStreams(InputStream input, OutputStream output, int length) throws IOException
    {
        // Copies until the running total reaches length. For example, a length of 10000 with full
        // reads takes three reads: 4096, then 8192, then 10000 bytes in total.
        byte[] bytes = new byte[BUFFER_SIZE];
        int totalBytes = 0;
        for(;;)
        {
            if(totalBytes >= length) break;
            int bytesread = input.read(bytes);
            totalBytes += bytesread;
            output.write(bytes, 0, bytesread);
        }
    }
    
    /**
     * The whole PDF is parsed and stamped into memory before anything is written. The content
     * length is then reset to the stamped size, because it differs from the original file length.
     */
    private static void funnelpdfStreams(InputStream input, OutputStream output, HttpServletResponse response) throws IOException
    {
        PdfReader reader = new PdfReader(input);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        bos = addPDFPrintScript(reader, bos);
        
        response.setContentLength(bos.size());
        bos.flush();
        output.write(bos.toByteArray());
        output.flush();
    }
    
    /**
     * Reads the websphere flag properties listed in websphereFlavors. Every path through the
     * method except a RemoteException from reading the configuration ends in true.
     */
    private static boolean isEncoded()
    {
        try
        {
            Properties config = MXServer.getMXServer().getConfig();
            for ( int i = 0; i < websphereFlavors.length; i++ )
            {
                String value = config.getProperty(websphereFlavors[0]);
                if ( value != null && value.trim().equalsIgnoreCase("true") )
                {
                    return true;
                }
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Reads the mxe.doclink.pathNN properties into a map of root path to URL prefix.
     */
    private static Map<String, String> getDoclinkProperties() throws RemoteException
    {
        Map<String, String> docProps = new HashMap<String, String>();
        Properties allProps = MXServer.getMXServer().getConfig();

        for(int i = 1; i < 10; i++)
        {
            String propName = "mxe.doclink.path";
            if(i < 10)
                propName += "0" + i;
            else
                propName += i;

            String temp = allProps.getProperty(propName);
            if(temp == null)
                break;
            else if(temp.equals(""))
                continue;

            int idx = temp.indexOf("=");
            docProps.put(temp.substring(0, idx).trim(), temp.substring(idx + 1).trim());
        }

        return docProps;
    }
    
    /**
     * Copies the doclink map while replacing a "<PATH>" marker in each root with ":". For example,
     * "C<PATH>\DOCLINKS" becomes "C:\DOCLINKS", and the 6 skipped characters are the length of
     * "<PATH>". Returns null if the configuration cannot be read.
     */
    private static Map<String, String> loadProperties()
    {
        try
        {
            Map<String, String> properties = getDoclinkProperties();
            Map<String, String> newProperties = new HashMap<String, String>();
            
            Iterator<Map.Entry<String, String>> iterator = properties.entrySet().iterator();

            String key = "";
            String value = "";
            String newKey = "";

            while( iterator.hasNext() )
            {
                Map.Entry<String, String> entry = iterator.next();
                key = entry.getKey();
                
                int bIndex = key.indexOf("<PATH>");
                if (bIndex != -1)
                {
                    newKey = key.substring(0, bIndex) + ":" + key.substring(bIndex + 6);
                }
                else
                {
                    newKey = key;
                }
                value = entry.getValue();
                newProperties.put(newKey, value);
            }
            return newProperties;
        }
        catch( RemoteException ex )
        {
            ex.printStackTrace();
        }
        return null;

    }
    
    /**
     * Stamps document-level JavaScript into the PDF that prints without a dialog, shrinking the
     * pages to fit, and then closes the document. The stamper writes into bos, and close must run
     * before bos is returned, because it completes the output.
     */
    private static ByteArrayOutputStream addPDFPrintScript(PdfReader reader, ByteArrayOutputStream bos)
    {
        try
        {           
            PdfStamper stamper = new PdfStamper(reader,bos);
           
            PdfWriter writer = stamper.getWriter();
            writer.setViewerPreferences(1792);

            writer.addJavaScript("this.print({bUI: false, bSilent: true, bShrinkToFit: true});", false);
            writer.addJavaScript("this.closeDoc();");

            stamper.close();

            return bos;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. For
     * example, with root /docs, the file /docs/../etc/x resolves to /etc/x and is rejected. The
     * separator is appended to the root so that /docs2/x does not pass as lying under /docs. An
     * empty root or a null file returns false.
     */
    private static boolean checkIfSafeFilePath(String root, File fileToCheck, boolean printDebug)
    {
        if ((root.length() > 0) && (fileToCheck != null))
        {
            try
            {
                File configRoot = new File(root);
                String fullRootPath = configRoot.getCanonicalPath();
                String imageFilePath = fileToCheck.getCanonicalPath();
                
                if (printDebug)
                {
                    System.out.println("++++ debugSecuredAttachdoc -> fullRoot : " + fullRootPath);
                    System.out.println("++++ debugSecuredAttachdoc -> pathToCheck : " + imageFilePath);
                }
                // the resolved file must lie under the configured root
                if (imageFilePath.equals(fullRootPath))
                    return true;
                // A root that already ends with a separator, such as a filesystem root, is used as
                // is, so that no doubled separator is compared.
                String rootPrefix = fullRootPath.endsWith(File.separator) ? fullRootPath : fullRootPath + File.separator;
                if (!imageFilePath.startsWith(rootPrefix))
                    return false;
                return true;
            }
            catch (IOException io)
            {
                io.printStackTrace();
                return false;
            }
        }        
        return false;
    }
    
    /**
     * Maps a doclink URL to a storage key or file path. When BOTC is installed, a storage class is
     * configured and the path contains no backslash, the path is returned unchanged. Otherwise
     * each root-to-prefix mapping is tried in HashMap order, so the order is unspecified when
     * several prefixes match.
     */
    public static String getFileForGivenUrl(String imagePath, boolean debugLocal) throws IOException
    {
        String newfilepath = "";
        
        String attachmentStore = MicUtil.getProperty("mxe.attachmentstorage");
        
        Map<String, String> docprops = loadProperties();
        
        if (debugLocal)
            System.out.println("++++ debugSecuredAttachdoc -> imagePath : " + imagePath);

        if(MXServer.isBotcInstalled() && 
            (attachmentStore != null && !attachmentStore.isEmpty()) &&
            (imagePath.indexOf('\\') < 0))
        {
            return imagePath;
        }

        Iterator<Map.Entry<String, String>> iterator = docprops.entrySet().iterator();

        String key = "";
        String value = "";

        while( iterator.hasNext() )
        {
            Map.Entry<String, String> entry = iterator.next();
            key = entry.getKey();
            value = entry.getValue();

            // Everything after the URL prefix is taken as the relative part; a path that does not
            // start with this prefix belongs to another mapping.
            if (!imagePath.startsWith(value))
                continue;
            String fileurl = imagePath.substring(value.length(), imagePath.length());
            String[] filepaths = fileurl.split("/");
            
            int i = 0;
            
            // A relative part that begins with "/" produces an empty first segment. Skipping it
            // avoids a doubled separator.
            if (filepaths[0].isEmpty())
                i = 1;
            
            StringBuilder path = new StringBuilder();            
            for (; i < filepaths.length; i++)
            {
                path.append(System.getProperty ("file.separator"));
                // Each "+" is protected as "%2B" before decoding so that it does not turn into a
                // space. For example, "a+b%20c" decodes to "a+b c".
                if (isEncoded())
                    path.append( URLDecoder.decode(filepaths[i].replace("+", "%2B"), System.getProperty("file.encoding")).replace("%2B", "+")); 
                else
                    path.append(filepaths[i]);
            }
            newfilepath = key + path.toString();
            
            if (debugLocal)
            {    
                System.out.println("++++ debugSecuredAttachdoc -> key : " + key);
                System.out.println("++++ debugSecuredAttachdoc -> path : " + path);
                System.out.println("++++ debugSecuredAttachdoc -> newfilepath : " + newfilepath);
            }
            
            AttachmentStorage docStore = null;
            
            
            // With a storage class configured, the path built from the first matching entry is returned
            // without any root or existence check.
            if (attachmentStore != null && !attachmentStore.isEmpty())
            {
                return newfilepath;
            }
            File file = new File(newfilepath);
            if (checkIfSafeFilePath(key, file, debugLocal)) 
            {
                // The loop stops with the built path only when that path lies under its root and
                // exists. Every other outcome clears the path and moves on to the next mapping, so
                // "" is returned if none succeeds.
                if(file.exists())
                    break;
            }
            else 
                if (debugLocal)
                    System.out.println("++++ debugSecuredAttachdoc -> file rejected since it's full path is not under the configured root, path=" + file.getCanonicalPath());
            
            newfilepath = "";
        }    
        return newfilepath;
    }
    
}
