package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A field whose value is one of a synonym domain's values (SYNONYMDOMAIN), each standing for
 * an internal value (MAXVALUE).
 */
public class SynonymDomain extends MAXTableDomain
{
    /**
     * Null until setDomainId is called.
     */
    private String domainId = null;

    public SynonymDomain(MboValue mbv)
    {
        super(mbv);
    }

    public void setDomainId(String domainId)
    {
        this.domainId = domainId;
        // The relationship finds this domain's row whose value equals the field's value. The
        // domain id is quoted with getSQLString.
        setRelationship("SYNONYMDOMAIN", "domainid = '" + SqlFormat.getSQLString(domainId) + "' and value = :"
            + getMboValue().getAttributeName());
        setListCriteria("domainid = '" + SqlFormat.getSQLString(domainId) + "'");
    }

    public String getDomainId()
    {
        return domainId;
    }

    /**
     * The internal value (MAXVALUE) of the current value.
     */
    public String getMaxValue() throws MXException, RemoteException
    {
        // Null when the current value is not a value of the domain.
        return getTranslator().toInternalString(domainId, getMboValue().getString(), getMboValue().getMbo());
    }
}
