/*
 * Reads the product version from the server property mxe.product.version, and falls back to "7.6"
 * when the property is missing or the lookup throws.
 */
package psdi.util;

import psdi.server.MXServer;

/**
 * The product version, from the mxe.product.version property.
 */
public class Version
{
    public static String getProductVersion()
    {
        String v = null;
        try
        {
            v = MXServer.getMXServer().getProperty("mxe.product.version");
        }
        catch (Exception e)
        {
            v = null;
        }
        return v == null ? "7.6" : v;
    }
}
