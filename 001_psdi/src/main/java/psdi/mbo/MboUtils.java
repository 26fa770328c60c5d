package psdi.mbo;

import psdi.util.MXException;

/**
 * Helpers on business objects.
 */
public class MboUtils
{
    /**
     * The domain of a value: the one of its attribute's definition, else the one its synonym or
     * ALN domain rules were given.
     */
    public static String getDomainIdFromMbo(MboValue mv)
    {
        String id = mv.getMboValueInfo().getDomainId();
        if (id != null)
            return id;
        // The attribute's own domain wins. After it comes the first SynonymDomain or ALNDomain
        // listener that has an id, in the order the listeners were added. Null when none has one.
        for (MboValueListener l : mv.getListeners())
        {
            if (l instanceof SynonymDomain && ((SynonymDomain) l).getDomainId() != null)
                return ((SynonymDomain) l).getDomainId();
            if (l instanceof ALNDomain && ((ALNDomain) l).getDomainId() != null)
                return ((ALNDomain) l).getDomainId();
        }
        return null;
    }

    /**
     * The synonym domain of an attribute, or null.
     */
    public static String getSynonymDomainIdFromMbo(Mbo mbo, String attributeName) throws MXException
    {
        MboValue mv = mbo.getMboValue(attributeName);
        // Unlike getDomainIdFromMbo, the first SynonymDomain listener decides even when its id is
        // null. The definition is read only when no such listener exists.
        for (MboValueListener l : mv.getListeners())
            if (l instanceof SynonymDomain)
                return ((SynonymDomain) l).getDomainId();
        DomainInfo di = mv.getMboValueInfo().getDomainInfo();
        return di instanceof SYNONYMDomainInfo ? di.getName() : null;
    }
}
