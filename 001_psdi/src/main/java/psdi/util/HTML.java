package psdi.util;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * HTML helpers: entity encoding and decoding, detection and sanitizing of markup.
 */
public class HTML
{
    /**
     * "&" comes first, so the ampersand of an entity made by a later pair is not encoded again.
     * Example: "<" gives "&lt;", not "&amp;lt;".
     */
    private static final String[][] ENTITIES = { { "&", "&amp;" }, { "<", "&lt;" }, { ">", "&gt;" },
        { "\"", "&quot;" }, { "'", "&#39;" } };

    public static String encode(String s)
    {
        if (s == null)
            return null;
        for (String[] e : ENTITIES)
            s = s.replace(e[0], e[1]);
        return s;
    }

    /**
     * Like encode, but an entity already in the text is kept as it is.
     */
    public static String encodeTolerant(String s)
    {
        if (s == null)
            return null;
        // Decoding first keeps existing entities single: "a &lt; b" stays "a &lt; b" instead of
        // becoming "a &amp;lt; b".
        return encode(decode(s));
    }

    public static String decode(String s)
    {
        // Without "&" there is no entity, and the same string is returned.
        if (s == null || s.indexOf('&') < 0)
            return s;
        return org.jsoup.parser.Parser.unescapeEntities(s, false);
    }

    /**
     * True when the text holds an HTML element.
     */
    public static boolean isHtml(String s)
    {
        // Whole-text match across lines: "<b>", "</div >" and "<br/>" count, "a < b" does not.
        return s != null && s.matches("(?s).*<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*([\\s/][^>]*)?/?\\s*>.*");
    }

    /**
     * The text with scripts, event handlers and other unsafe markup removed.
     */
    public static String sanitize(String s)
    {
        if (s == null)
            return null;
        // Text with no element comes back unchanged, entities included. Markup is cut to Jsoup's
        // relaxed list.
        return isHtml(s) ? Jsoup.clean(s, Safelist.relaxed()) : s;
    }
}
