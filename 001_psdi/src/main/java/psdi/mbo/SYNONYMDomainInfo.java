package psdi.mbo;

/**
 * A synonym domain: values (SYNONYMDOMAIN.VALUE) each standing for an internal value (MAXVALUE).
 */
public class SYNONYMDomainInfo extends DomainInfo
{
    public SYNONYMDomainInfo(String name)
    {
        super(name);
    }

    public MboValueListener getDomainObject(MboValue mbv)
    {
        // Each call makes a new listener for the value, tied to this domain by name.
        SynonymDomain d = new SynonymDomain(mbv);
        d.setDomainId(getName());
        return d;
    }

    protected String getValueTable()
    {
        return "SYNONYMDOMAIN";
    }
}
