package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A field whose value is one of an ALN domain's values (ALNDOMAIN), limited to the site or
 * organization of the object where the domain has such values.
 */
public class ALNDomain extends MAXTableDomain
{
    private String domainId = null;
    private boolean valueCondition = false;
    /**
     * The site and organization the domain's values were last looked up for.
     */
    String[] lastSignature = null;

    public ALNDomain(MboValue mbv)
    {
        super(mbv);
    }

    public void setDomainId(String domainId)
    {
        setDomainId(domainId, false);
    }

    public void setDomainId(String domainId, boolean valueCondition)
    {
        this.domainId = domainId;
        this.valueCondition = valueCondition;
        // The value side binds to this attribute, so the relationship follows the field's current
        // value.
        setRelationship("ALNDOMAIN", "domainid = '" + SqlFormat.getSQLString(domainId) + "' and value = :"
            + getMboValue().getAttributeName());
        setListCriteria("domainid = '" + SqlFormat.getSQLString(domainId) + "'");
    }

    public String getDomainId()
    {
        return domainId;
    }

    /**
     * Points the relationship and the list at the domain's values; called before they are used.
     */
    public void chooseActualDomainValues() throws MXException, RemoteException
    {
        if (domainId != null)
            setDomainId(domainId, valueCondition);
    }

    /**
     * The where clause of the domain's values for the object's site and organization.
     */
    private String siteOrgWhere() throws MXException, RemoteException
    {
        // Set on every lookup, so it records the site and organization of the latest set or list.
        lastSignature = getMboValue().getMbo().getSiteOrg();
        DomainInfo info = getMboValue().getMboServer().getMaximoDD().getDomainInfo(domainId);
        // A domain of another kind gets no site or organization filter; the empty string adds no
        // clause.
        if (!(info instanceof ALNDomainInfo))
            return "";
        return ((ALNDomainInfo) info).getSiteOrgWhere(this);
    }

    public MboSetRemote getMboSet() throws MXException, RemoteException
    {
        chooseActualDomainValues();
        String so = siteOrgWhere();
        Mbo mbo = getMboValue().getMbo();
        // The set name comes from the attribute, so each field of the object keeps its own set.
        return mbo.getMboSet("$" + getMboValue().getAttributeName() + "_ALNDOMAIN", "ALNDOMAIN",
            getRelationship() + (so.length() == 0 ? "" : " and " + so));
    }

    public MboSetRemote getList() throws MXException, RemoteException
    {
        chooseActualDomainValues();
        String so = siteOrgWhere();
        return getMboSet(withConditionalListWhere(getListCriteria() + (so.length() == 0 ? "" : " and " + so)));
    }
}
