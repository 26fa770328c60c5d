package psdi.common.emailstner;

/**
 * Turns an HTML mail body into its text: line breaks for the tags that break lines, the other
 * tags, scripts and styles dropped.
 */
public class LSNRHTMLTagRemover
{
    public String removeTag(String html)
    {
        if (html == null)
            return null;
        // Scripts and styles go first, with their content; the general tag strip below would leave
        // their code as text.
        String s = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
        s = s.replaceAll("(?i)<\\s*(br|/p|/div|/tr|/li|/h[1-6])\\s*/?>", "\n");
        s = s.replaceAll("<[^>]*>", "");
        return s.replace("&nbsp;", " ");
    }
}
