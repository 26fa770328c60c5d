package psdi.mbo;

/**
 * A table domain (MAXTABLEDOMAIN): the value must find a row of an object through a validation
 * where clause; the list is that object's rows that the list where clause selects.
 */
public class MAXTABLEDomainInfo extends DomainInfo
{
    private String objectName;
    private String validationWhere;
    private String listWhere;
    private String errorGroup;
    private String errorKey;

    public MAXTABLEDomainInfo(String name, String objectName, String validationWhere, String listWhere,
        String errorGroup, String errorKey)
    {
        super(name);
        this.objectName = objectName;
        this.validationWhere = validationWhere;
        this.listWhere = listWhere;
        this.errorGroup = errorGroup;
        this.errorKey = errorKey;
    }

    /**
     * The domain's object for the {site, organization} (the same for all).
     */
    public String getObjectName(String[] signature)
    {
        return objectName;
    }

    /**
     * The list where clause, or "" when the domain has none, so a caller can append to it without
     * a null check.
     */
    public String getListWhere(String[] signature)
    {
        return listWhere == null ? "" : listWhere;
    }

    public MboValueListener getDomainObject(MboValue mbv)
    {
        // A new listener for each value, since each one holds the MboValue it checks.
        MAXTableDomain d = new MAXTableDomain(mbv);
        d.setRelationship(objectName, validationWhere);
        d.setListCriteria(listWhere);
        // Only a complete group and key pair names a message. A pair with one half missing is
        // ignored.
        if (errorGroup != null && errorKey != null)
            d.setErrorMessage(errorGroup, errorKey);
        return d;
    }
}
