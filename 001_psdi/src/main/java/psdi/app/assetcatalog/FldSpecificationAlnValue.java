package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import java.util.Locale;

import psdi.mbo.ALNDomain;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * ALN domain class for alnvalue. If the attribute datatype are ALN or DATE, the
 * alnvalue must be defined on the ALNDOMAIN of the associated domain.
 * <p>
 * You can define asset attributes with datatype ALN or DATE. If the ALN or DATE
 * is defined with a domain, the alnvalue is validated. If the alnvalue is for a
 * non-ALN or non-DATE object, an error is thrown.
 * <p>
 * Calling super so that the ALN domain setup is performed.
 * <p>
 * Return a list based on the domain of the specification.
 */
public class FldSpecificationAlnValue extends ALNDomain
{
    /**
     * FldSpecificationAlnValue constructor
     * 
     * @param mbv
     *            MboValue
     * @exception psdi.util.MXException
     */
    public FldSpecificationAlnValue(MboValue mbv) throws MXException
    {
        super(mbv); //call the super so that the ALN domain setup is performed
        // The empty relationship criteria let getList supply the where clause each time it is
        // called.
        setRelationship("ALNDOMAIN", "");
        String target[] = new String[]
        { "alnvalue" };
        String source[] = new String[]
        { "value" };
        setLookupKeyMapInOrder(target, source);
    }

    /**
     * validate spec value
     * 
     * @exception psdi.util.MXException
     * @exception java.rmi.RemoteException
     */
    @Override
    public void validate() throws MXException, RemoteException
    {
        if (getMboValue().isNull())
        {
            return;
        }
        SpecificationMbo theMbo = (SpecificationMbo) getMboValue().getMbo(); //, -- if used as a relationshipMbo
        String datatype = theMbo.getDataType();
        // The comparison is case sensitive, unlike the checks in getListSql and getLookupName.
        if (!datatype.equals("ALN")
                && !datatype.equals("DATE"))
        {
            Object params[] = new Object[]
            { theMbo.getString("assetattrid") };
            throw new MXApplicationException("assetcatalog",
                    "incorrectlySetAlnValue", params);
        }
        // a DATE value must parse as a date in the user's locale
        if (datatype.equals("DATE") && !getMboValue().isNull())
        {
            Locale locale = theMbo.getUserInfo().getLocale();
            try
            {
                // Only the parse result matters; a failure of any kind is reported as an invalid
                // date.
                MXFormat.stringToDate(getMboValue().getString(), locale);
            }
            catch (Exception e)
            {
                throw new MXApplicationException("system",
                        "invaliddate");
            }
        }
        String domainid = theMbo.getDomainId();
        // if a domain is not associated with this spec, then no validation 
        // is required
        if (domainid == null)
        {
            return;
        }
        // Domainid and value together identify an allowed value; the list's where clause is added
        // next so org and site limits apply too.
        SqlFormat sqf = new SqlFormat(theMbo, "domainid = :1 and value =:2");
        sqf.setObject(1, "ALNDOMAIN", "domainid", domainid);
        sqf.setObject(2, "ALNDOMAIN", "value", theMbo.getString("alnvalue"));

        /* get the where clause of the list from this field so that the value
         * is checked only against the ALNDOMAIN values this list allows */
        String where = getList().getCompleteWhere();
        // The set name includes the domain and the value, so each combination gets its own cached
        // relationship set.
        MboSetRemote alnSet = theMbo.getMboSet(
                "$getDomain**" + domainid + theMbo.getString("alnvalue"),
                "ALNDOMAIN",
                sqf.format() + " and " + where);
        if (alnSet.isEmpty())
        {
            Object params[] = new Object[]
            { getMboValue().getString(), domainid };
            throw new MXApplicationException("assetcatalog",
                    "invalidValueForDomain", params);
        } 
    }

    /**
     * set unit of measures
     * 
     * @exception psdi.util.MXException
     * @exception java.rmi.RemoteException
     */
    @Override
    public void action() throws MXException, RemoteException
    {
        SpecificationMbo theMbo = (SpecificationMbo) getMboValue().getMbo(); //, -- if used as a relationshipMbo
        theMbo.setCopyValueChanged(true);
        theMbo.notifyDescChange();

        // A null result from canGenerateDesc ends here, leaving the measure unit untouched.
        if (theMbo.canGenerateDesc()==null)
        {
            return;
        }

        // Clearing the value clears the unit. Setting a value when no unit exists fills in the
        // specification's default unit, if it has one.
        if (getMboValue().isNull() && !getMboValue("measureunitid").isNull())
        {
            getMboValue("measureunitid").setValueNull(2L);
        }
        else if (!getMboValue().isNull() && getMboValue("measureunitid").isNull())
        {    
            String muID = theMbo.getMeasureUnitId();
            if(muID != null && !muID.isEmpty())
            {
                getMboValue("measureunitid").setValue(muID,2L);
            }
        }
    }

    /**
     * Sets the list criteria for this object.
     * 
     * @see psdi.mbo.FilteredDomain#getList()
     */
    @Override
    public MboSetRemote getList() throws MXException, RemoteException
    {
        String where = getListSql();
        // The criteria are rebuilt on every call because domain, org and site can change between
        // calls.
        setListCriteria(where);
        return super.getList();
    }

    /**
     * Builds the list criteria: values of the specification's domain,
     * restricted to the specification's orgid and siteid (or no orgid or
     * siteid) when those are set.
     * 
     * @return the List SQL WHERE clause predicate.
     * @exception psdi.util.MXException
     * @exception java.rmi.RemoteException
     */
    private String getListSql() throws MXException, RemoteException
    {
        SpecificationMbo theMbo = (SpecificationMbo) getMboValue().getMbo(); //, -- if used as a relationshipMbo
        
        String domainid = theMbo.getDomainId();
        String where = "";
        SqlFormat sqf = null;
        // if a domain is not associated with this spec, then the list is
        // restricted to values without a domain...
        if (domainid == null)
        {
            // unless this is a zombie, which gets no restriction
            if (!theMbo.isZombie())
            {
                where = " domainid is null";
            }
        }
        else
        {
            // alndomain can be ALN or DATE; set the domain id only for ALN
            String datatype = theMbo.getDataType();
            // The domain id is set only for ALN. DATE specifications still filter by domainid in
            // the SQL below.
            if (datatype != null && datatype.equalsIgnoreCase("ALN"))
            {
                setDomainId(domainid);
            }
            sqf = new SqlFormat(theMbo, "domainid = :1");
            sqf.setObject(1, "ALNDOMAIN", "domainid", domainid);
            where = sqf.format();
            MboValueInfo orgMV = theMbo.getThisMboSet().getMboSetInfo().
                    getMboValueInfo("orgid");
            MboValueInfo siteMV = theMbo.getThisMboSet().getMboSetInfo().
                    getMboValueInfo("siteid");
            // only restrict the list if the attributes exist and have values
            if (orgMV != null && !theMbo.isNull("orgid"))
            {
                SqlFormat sqf1 = new SqlFormat(theMbo, 
                        " and (orgid = :1 or orgid is null)");
                sqf1.setObject(1, "ORGANIZATION", "ORGID", theMbo
                        .getString("orgid"));
                where += sqf1.format();
            }
            if (siteMV != null && !theMbo.isNull("siteid"))
            {
                SqlFormat sqf2 = new SqlFormat(theMbo, 
                        " and (siteid = :1 or siteid is null)");
                sqf2.setObject(1, "SITE", "SITEID", 
                        theMbo.getString("siteid"));
                where += sqf2.format();
            }
        }
        return where;
    }

    /**
     * Returns the alndomain lookup for ALN specifications with a domain.
     * 
     * @return the lookup name, or null
     * @exception psdi.util.MXException
     * @exception java.rmi.RemoteException
     */
    @Override
    public String getLookupName() throws MXException, RemoteException
    {
        SpecificationMbo theMbo = (SpecificationMbo) getMboValue().getMbo(); //, -- if used as a relationshipMbo
        String internalType = theMbo.getDataType();
        // A null data type is handled like ALN, so a domain still gives the alndomain lookup.
        if (internalType != null && !internalType.equalsIgnoreCase("ALN"))
        {
            return null;
        }
        String domainid = theMbo.getDomainId();
        if (domainid != null)
        {
            return "alndomain";
        }
        return null;
    }
}
