package psdi.util;

import java.rmi.RemoteException;

import psdi.server.MXServer;

/**
 * Where attached files are served from: each mxe.doclink.pathNN setting of the server's settings
 * (those the attachment servlet serves by: "root=urlprefix", read from 01 up to the first missing one; "<PATH>" in the root stands for ':') maps a file-system
 * root (a relative one under the folder the server runs in) to the URL prefix that serves it.
 */
public class LinkedDocumentInfo
{
    /**
     * The web URL of a file under a mapped root (backslashes turned into slashes), the address
     * itself when it already is such a URL, or null when no root serves it.
     */
    public static String getDocumentURL(String fileName) throws RemoteException
    {
        if (fileName == null)
            return null;
        MXServer server = MXServer.getMXServer();
        // Read as path01 to path99, stopping at the first missing number, so a gap hides every
        // later setting.
        for (int i = 1; i < 100; i++)
        {
            String p = server.getConfig().getProperty("mxe.doclink.path" + (i < 10 ? "0" : "") + i);
            if (p == null)
                break;
            int eq = p.indexOf('=');
            // A setting without = maps nothing and is skipped, without ending the scan.
            if (eq < 0)
                continue;
            String prefix = p.substring(eq + 1).trim();
            // A name that already starts with a URL prefix is returned as it is.
            if (prefix.length() > 0 && fileName.startsWith(prefix))
                return fileName;
            String root = p.substring(0, eq).trim().replace("<PATH>", ":");
            String absolute = new java.io.File(root).getAbsolutePath();
            // The absolute form is tried only when the name does not start with the root as
            // written.
            if (root.length() > 0 && !fileName.toLowerCase().startsWith(root.toLowerCase())
                && fileName.toLowerCase().startsWith(absolute.toLowerCase()))
                root = absolute; // a root named relative to the folder the server runs in
            // The comparison ignores case, so a root C:\Docs matches c:\docs\a.pdf.
            if (root.length() > 0 && fileName.toLowerCase().startsWith(root.toLowerCase()))
            {
                String rest = fileName.substring(root.length()).replace('\\', '/');
                // Exactly one slash joins prefix and rest: root C:\docs and prefix /doclinks map
                // C:\docs\a\b.pdf to /doclinks/a/b.pdf.
                if (prefix.endsWith("/") && rest.startsWith("/"))
                    rest = rest.substring(1);
                else if (!prefix.endsWith("/") && !rest.startsWith("/"))
                    rest = "/" + rest;
                return prefix + rest;
            }
        }
        return null;
    }
}
