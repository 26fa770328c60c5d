package psdi.server;

import java.util.regex.Pattern;

/**
 * The text index search of the database (CONTAINS), which the stand-in database (H2) lacks: the
 * shipped schema defines the SQL function CONTAINS(text, query) onto this method. The query is
 * the text searched (Oracle's "$words" with {escaped} operators, or a "quoted phrase"); * and %
 * stand for any characters. It answers 1 when the text holds it, ignoring case, else 0.
 */
public class DBTextIndex
{
    public static int contains(String text, String query)
    {
        if (text == null || query == null)
            return 0;
        // Quotes and braces become blanks, so a phrase is read as plain words.
        String words = query.replaceAll("[\"{}]", " ").trim();
        if (words.startsWith("$"))
            words = words.substring(1).trim();
        if (words.length() == 0)
            return 0;
        StringBuilder regex = new StringBuilder();
        for (String word : words.split("\\s+"))
        {
            if (regex.length() > 0)
                regex.append("\\s+");
            // Each * or % leaves the quote for .* and reopens it: "wat*r pump" matches "water
            // pump".
            regex.append(Pattern.quote(word).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q"));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).find() ? 1 : 0;
    }
}
