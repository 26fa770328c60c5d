package psdi.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads property files.
 */
public class MXProperties
{
    /**
     * Loads and closes the stream. With trim, the values lose their surrounding blanks.
     */
    public static Properties loadProperties(InputStream in, boolean trim) throws IOException
    {
        Properties p = new Properties();
        try
        {
            p.load(in);
        }
        finally
        {
            // The stream is closed even when load fails, so callers must not reuse it afterwards.
            in.close();
        }
        // Properties.load already drops a value's leading blanks; this also strips the trailing
        // ones. Keys stay as loaded.
        if (trim)
            for (String k : p.stringPropertyNames())
                p.setProperty(k, p.getProperty(k).trim());
        return p;
    }
}
