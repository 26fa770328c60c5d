package psdi.mbo;

import java.io.Serializable;

import psdi.util.MXException;

/**
 * A message of MAXMESSAGES: its text and its id (such as BMXAA1234E), shown before the text
 * when the message is tagged and prefixed.
 */
public class MaxMessage implements Serializable
{
    private String group;
    private String key;
    private String id;
    private String value;
    /**
     * A message is shown with its id before it unless setPrefix(false) is called.
     */
    private boolean prefix = true;

    public MaxMessage(String group, String key, String id, String value)
    {
        this.group = group;
        this.key = key;
        this.id = id;
        this.value = value;
    }

    public String getMsgGroup()
    {
        return group;
    }

    public String getMsgKey()
    {
        return key;
    }

    public String getId()
    {
        return id;
    }

    /**
     * The text as stored, with {0}.. placeholders.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * The raw text, with its placeholders unfilled. getMessage(params) fills them.
     */
    public String getMessage()
    {
        return value;
    }

    public String getMessage(Object[] params)
    {
        return MXException.fill(value, params);
    }

    /**
     * Stays 0 until setOptions is called.
     */
    private int options = 0;

    /**
     * The buttons the message is asked with (MAXMESSAGES.OPTIONS: 2 ok, 4 cancel, 8 yes, 16 no), 0
     * when it names none.
     */
    public int getOptions()
    {
        return options;
    }

    public void setOptions(int options)
    {
        this.options = options;
    }

    public void setPrefix(boolean prefix)
    {
        this.prefix = prefix;
    }

    /**
     * The text with the id before it when prefixed.
     */
    public String getTaggedText()
    {
        // Example: id "BMXAA1234E" and value "Saved" give "BMXAA1234E - Saved". A null or empty id
        // gives the text alone.
        return prefix && id != null && id.length() > 0 ? id + " - " + value : value;
    }
}
