package psdi.app.system;

import java.io.Serializable;

/**
 * A parameter a cron task declares (getParameters): its name, default value and the message
 * (group, key) that describes it. The cron task manager gives an instance the parameters it lacks
 * with their defaults.
 */
public class CrontaskParamInfo implements Serializable
{
    /**
     * Every field stays null until its setter runs; getDefault returns null for a parameter given
     * no default.
     */
    private String name;
    private String defaultValue;
    private String descGroup;
    private String descKey;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setDefault(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String getDefault()
    {
        return defaultValue;
    }

    public void setDescription(String group, String key)
    {
        // The group and key are set together and stored as given.
        descGroup = group;
        descKey = key;
    }
}
