package psdi.mbo;

import java.io.Serializable;

/**
 * Where a domain has values for a site and organization: the site, or the organization.
 */
public class Detail implements Serializable
{
    protected DomainInfo domainInfo;
    /**
     * getDetail sets at most one of siteId and orgId.
     */
    String siteId = null;
    String orgId = null;

    public Detail(DomainInfo domainInfo)
    {
        this.domainInfo = domainInfo;
    }
}
