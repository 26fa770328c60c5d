package psdi.mbo;

import java.util.HashMap;

/**
 * A domain definition shared by id: the NewDomainInfo made with that id point to it.
 */
public abstract class DomainInfoBase extends DomainInfo
{
    private static HashMap<Long, DomainInfoBase> shared = new HashMap<Long, DomainInfoBase>();

    protected long id;

    public DomainInfoBase(String name, long id)
    {
        super(name);
        this.id = id;
        synchronized (shared)
        {
            // A later instance with the same id replaces the earlier one in the shared map.
            shared.put(id, this);
        }
    }

    static DomainInfoBase getShared(long id)
    {
        synchronized (shared)
        {
            return shared.get(id);
        }
    }

    public MboValueListener getDomainObject(MboValue mbv)
    {
        return null;
    }

    protected String getValueTable()
    {
        // Site and organization checks in DomainInfo run against ALNDOMAIN.
        return "ALNDOMAIN";
    }
}
