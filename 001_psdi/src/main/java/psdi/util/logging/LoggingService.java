package psdi.util.logging;

/**
 * Where the logging settings come from: logging.properties when read from a file, else the
 * MAXLOGGER and MAXLOGAPPENDER rows.
 */
public class LoggingService
{
    /**
     * False by default: the settings come from the MAXLOGGER and MAXLOGAPPENDER rows.
     */
    private static boolean readFromFile = false;

    public static void setReadFromFile(boolean fromFile)
    {
        readFromFile = fromFile;
    }

    public static boolean isReadFromFile()
    {
        return readFromFile;
    }
}
