package psdi.mbo;

/**
 * A domain definition of its own (made with a name), or pointing to a shared DomainInfoBase
 * (made with the shared definition's id).
 */
public abstract class NewDomainInfo extends DomainInfo
{
    protected DomainInfoBase cachedObjectPointer = null;

    public NewDomainInfo(String name)
    {
        super(name);
    }

    NewDomainInfo(long id)
    {
        // With no name of its own, getName, needToConsiderSiteOrg and getDetail answer from the
        // shared definition.
        super(null);
        cachedObjectPointer = DomainInfoBase.getShared(id);
    }

    DomainInfoBase getReference()
    {
        return cachedObjectPointer;
    }

    public String getName()
    {
        // A shared definition's name wins over this object's name.
        return cachedObjectPointer != null ? cachedObjectPointer.getName() : name;
    }

    public boolean needToConsiderSiteOrg()
    {
        return cachedObjectPointer != null ? cachedObjectPointer.needToConsiderSiteOrg() : super.needToConsiderSiteOrg();
    }

    public Object getDetail(String[] signature)
    {
        return cachedObjectPointer != null ? cachedObjectPointer.getDetail(signature) : super.getDetail(signature);
    }

    protected String getValueTable()
    {
        // Values are read from ALNDOMAIN unless a subclass overrides this.
        return "ALNDOMAIN";
    }
}
