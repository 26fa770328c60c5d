package psdi.mbo;

/**
 * A numeric domain: listed numbers with descriptions (NUMERICDOMAIN). Its values are offered in
 * lists and described; they are not enforced.
 */
public class NUMERICDomainInfo extends DomainInfo
{
    public NUMERICDomainInfo(String name)
    {
        super(name);
    }

    public MboValueListener getDomainObject(MboValue mbv)
    {
        // No listener is attached, so the attribute's values are never checked against this
        // domain.
        return null;
    }

    protected String getValueTable()
    {
        return "NUMERICDOMAIN";
    }
}
