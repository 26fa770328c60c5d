package psdi.util;

import psdi.server.MXServer;

/**
 * Bidirectional text support, on when mxe.bidi.enabled is 1: values are wrapped in Unicode
 * embedding marks so that they keep their direction inside a message.
 */
public class BidiUtils
{
    /**
     * The wrapping marks are one Unicode character each, so a wrapped value is two characters
     * longer than the original.
     */
    private static final char LRE = '\u202A';
    private static final char RLE = '\u202B';
    private static final char PDF = '\u202C';

    public static boolean isBidiEnabled()
    {
        try
        {
            // Only the exact text "1" turns bidi on; "Y" or "true" leave it off.
            return "1".equals(MXServer.getMXServer().getProperty("mxe.bidi.enabled"));
        }
        catch (Exception e)
        {
            // Any failure reading the setting, such as no server yet, counts as off and does not
            // fail the caller.
            return false;
        }
    }

    private static boolean isRTL(String langCode)
    {
        // Only Arabic and Hebrew are right-to-left here, in any case; a null language is
        // left-to-right.
        return langCode != null && (langCode.equalsIgnoreCase("AR") || langCode.equalsIgnoreCase("HE"));
    }

    /**
     * The value wrapped in the embedding of the language's direction.
     */
    public static String buildAndPush(String objectName, String attributeName, String value, String langCode)
    {
        // A null value stays null, and with bidi off the value comes back with no marks at all.
        if (value == null || !isBidiEnabled())
            return value;
        // The object and attribute names play no part. For example, "abc" in HE becomes RLE, abc,
        // PDF.
        return (isRTL(langCode) ? RLE : LRE) + value + PDF;
    }

    public static String buildAndPush(psdi.mbo.MboSetInfo info, String attributeName, String value, String langCode)
    {
        return buildAndPush(info == null ? null : info.getObjectName(), attributeName, value, langCode);
    }

    public static String applyBidiAttributes(String objectName, String attributeName, String value, String langCode)
    {
        return buildAndPush(objectName, attributeName, value, langCode);
    }

    public static String getMboTextDirection(String objectName, String attributeName, boolean isGUI)
    {
        return "";
    }

    public static String getMboComplexExpressionType(String objectName, String attributeName)
    {
        return "";
    }

    public static boolean isGUIMirrored(String langCode)
    {
        return isBidiEnabled() && isRTL(langCode);
    }

    /**
     * Mirrored for the language of the session's user (not without a user).
     */
    public static boolean isGUIMirrored(MXSession session)
    {
        return isGUIMirrored(langCode(session));
    }

    /**
     * The value of a complex expression (a path, a URL, ..) in the embedding of the text
     * direction (LTR or RTL, else that of the session's language); the value itself when bidi
     * is off or the expression has no type.
     */
    public static String processComplexexpression(String value, String textDirection, String complexExpressionType,
        MXSession session)
    {
        if (value == null || !isBidiEnabled() || complexExpressionType == null || complexExpressionType.length() == 0)
            return value;
        // An explicit RTL or LTR wins; any other direction, null included, falls back to the
        // session's language.
        boolean rtl = "RTL".equalsIgnoreCase(textDirection)
            || (!"LTR".equalsIgnoreCase(textDirection) && isRTL(langCode(session)));
        return (rtl ? RLE : LRE) + value + PDF;
    }

    private static String langCode(MXSession session)
    {
        return session == null || session.getUserInfo() == null ? null : session.getUserInfo().getLangCode();
    }
}
