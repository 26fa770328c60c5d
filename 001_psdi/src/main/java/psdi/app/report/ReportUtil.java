package psdi.app.report;

import java.security.SecureRandom;

/**
 * Helpers of the report jobs.
 */
public class ReportUtil
{
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom random = new SecureRandom();

    /**
     * A random string of letters and digits of the given length.
     */
    public static String getRandomString(int length)
    {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        return sb.toString();
    }
}
