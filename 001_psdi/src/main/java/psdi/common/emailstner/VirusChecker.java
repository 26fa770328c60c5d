package psdi.common.emailstner;

import javax.mail.internet.MimeBodyPart;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/**
 * Scans the attachments of a mail before the listener stores them, with the attachments' virus
 * scanner (mxe.doclink.isVirusScanEnabled and the scanner it names).
 */
public class VirusChecker
{
    public static boolean isVirusCheckEnabled()
    {
        // Only the text "true", in any case, turns scanning on; unset means off.
        return "true".equalsIgnoreCase(MXServer.getMXServer().getProperty("mxe.doclink.isVirusScanEnabled", "false"));
    }

    /**
     * True when the scanner refuses the part.
     */
    public static boolean isVirusFound(MimeBodyPart part) throws Exception
    {
        // Only MXApplicationException counts as a refusal; any other failure of the scan or of
        // reading the part reaches the caller.
        try
        {
            OslcUtils.fileVirusScanner(part.getFileName(), part.getInputStream());
            return false;
        }
        catch (MXApplicationException e)
        {
            EmailListnerTask.getLogger().error("Attachment " + part.getFileName() + " refused by the virus scanner", e);
            return true;
        }
    }
}
