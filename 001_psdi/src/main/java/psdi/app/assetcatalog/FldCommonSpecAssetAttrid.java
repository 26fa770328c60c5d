package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.app.jobplan.JobTaskSpecRemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Field class for field "Attribute". Associates this field with the
 * ASSETATTRIBUTE relationship.
 * <p>
 * Call the super so that its setup is performed.
 * <p>
 * Setup a relationship with the ASSETATTRIBUTE object.
 * <p>
 * Set up a lookup key map to pass in the asset attribute name for the
 * attribute.
 * <P>
 * Copy the units of measure from the attribute definition to the specification.
 * <p>
 * Set the asset attribute on the common specification.
 */
public class FldCommonSpecAssetAttrid extends MAXTableDomain
{
   MboRemote mySourceMbo = null;
    /**
     * FldCommonSpecAssetAttrid constructor
     * 
     * @param mbv
     *            MboValue
     * @exception psdi.util.MXException
     */
    public FldCommonSpecAssetAttrid(MboValue mbv) throws MXException
    {
        super(mbv);
        String thisAttr = getMboValue().getAttributeName();
        // The bind variable is the field's own attribute name, so the relationship finds the
        // ASSETATTRIBUTE row whose assetattrid equals this field's current value.
        setRelationship("ASSETATTRIBUTE", "assetattrid=:" + thisAttr);
        setListCriteria("1=1"); //list all asset attributes
        setLookupKeyMapInOrder(new String[]
        { "assetattrid" }, new String[]
        { "assetattrid" });
    }

    /**
     * Copy site and organization from the attribute definition (or the owner)
     * to the specification and make the value fields that do not match the
     * attribute's data type read-only.
     * 
     * @param sourceMbo
     *            MboRemote The AssetAttribute Mbo
     * @exception psdi.util.MXException
     * @exception java.rmi.RemoteException
     */
    @Override
    public void setValueFromLookup(MboRemote sourceMbo) throws MXException,
            RemoteException
    {
        // Kept for action(), which runs after the lookup and copies the measure unit and asset
        // attribute from this same source record.
        mySourceMbo = sourceMbo;
        super.setValueFromLookup(sourceMbo);
        MboRemote thisMbo = getMboValue().getMbo(); //, -- if used as a relationshipMbo
        MboRemote owner = thisMbo.getOwner(); // -- should be a SpecificationRemote             
        MboSetInfo msInfo = thisMbo.getThisMboSet().getMboSetInfo();
        // The value fields and siteid start from a known state on each lookup because a previous
        // pick may have left a different set read-only.
        thisMbo.setFieldFlag("alnvalue", READONLY, false);
        thisMbo.setFieldFlag("numvalue", READONLY, false);
        thisMbo.setFieldFlag("tablevalue", READONLY, false);
        // Siteid and datatype are made read-only because they now come from the chosen attribute
        // or the owner.
        thisMbo.setFieldFlag("siteid", READONLY, true);
        if (thisMbo instanceof JobTaskSpecRemote)
        {
            thisMbo.setFieldFlag("jptask", READONLY, false);
        }
        // Only set siteid and orgid when the specification set defines those attributes; some
        // specification tables have neither.
        if (msInfo.getAttribute("siteid") != null)
        {
            if (!sourceMbo.isNull("siteid"))
            {
                thisMbo.setValue("siteid", sourceMbo.getString("siteid"),
                        11L);
            }
            else
            {
                // Without a site on the attribute, the owner's site is used, so the owner must not
                // be null here.
                thisMbo.setValue("siteid", owner.getString("siteid"),
                        11L);
            }
        }
        if (msInfo.getAttribute("orgid") != null)
        {
            // -- take the orgid from the attribute, otherwise from the owner;
            // -- an ITEM owner leaves the orgid blank
            if (!sourceMbo.isNull("orgid"))
            {
                thisMbo.setValue("orgid", sourceMbo.getString("orgid"),
                        11L);
            }
            else if (!owner.isBasedOn("ITEM"))
            {
                thisMbo.setValue("orgid", owner.getString("orgid"),
                            11L);
            }
        }
        thisMbo.setFieldFlag("datatype", READONLY, true);
        // -- make the value fields that don't match the data type read-only and clear them
        AssetAttributeRemote assetAtt = (AssetAttributeRemote) sourceMbo;
        String internalDataType = assetAtt.getInternalDataType();

        // Exactly one value field stays editable. The other two are cleared so a stale value of
        // the wrong type is not kept.
        if (internalDataType.equalsIgnoreCase("ALN"))
        {
            thisMbo.setFieldFlag("numvalue", READONLY, true);
            thisMbo.setFieldFlag("tablevalue", READONLY, true);
            thisMbo.setValueNull("numvalue", 11L);
            thisMbo.setValueNull("tablevalue", 11L);
        }
        else if (internalDataType.equalsIgnoreCase("NUMERIC"))
        {
            thisMbo.setFieldFlag("alnvalue", READONLY, true);
            thisMbo.setFieldFlag("tablevalue", READONLY, true);
            thisMbo.setValueNull("alnvalue", 11L);
            thisMbo.setValueNull("tablevalue", 11L);
        }
        // assuming all else to be TABLE domain
        else
        {
            thisMbo.setFieldFlag("alnvalue", READONLY, true);
            thisMbo.setFieldFlag("numvalue", READONLY, true);
            thisMbo.setValueNull("alnvalue", 11L);
            thisMbo.setValueNull("numvalue", 11L);
        }
    }

    /*
     * Checks that no other common specification of the same owner uses this
     * asset attribute. Classification specifications are not checked.
     * 
     * @exception psdi.util.MXException
     * @exception java.rmi.RemoteException
     */
    @Override
    public void validate() throws MXException, RemoteException
    {
        super.validate();
        MboValue attributeMbv = getMboValue();
        MboRemote thisMbo = attributeMbv.getMbo(); //, -- if used as a relationshipMbo
        // An empty attribute has nothing to check for duplicates.
        if (attributeMbv.isNull())
        {
            return;
        }
        MboRemote owner = thisMbo.getOwner();
        // the duplicate common specification restriction does not apply to
        // classification specifications
        if (owner == null || owner instanceof ClassSpecRemote)
        {
            return;
        }
        // Assumes every non-classification owner's specification set is a
        // SpecificationMboSetRemote; another set type would fail the cast.
        SpecificationMboSetRemote thisSet = (SpecificationMboSetRemote) thisMbo
                .getThisMboSet();
        thisSet.checkCommonSpecDuplicates(thisMbo);
    }

    /**
     * Copy the units of measure.
     * 
     * @exception psdi.util.MXException
     * @exception java.rmi.RemoteException
     */
    @Override
    public void action() throws MXException, RemoteException
    {
        super.action();
        MboValue attributeMbv = getMboValue();
        MboRemote thisMbo = attributeMbv.getMbo(); //, -- if used as a relationshipMbo
        if (attributeMbv.isNull())
        {
            return;
        }
        // reset the measure unit to the one of the attribute now in the
        // field, fetching it when it was not picked in setValueFromLookup
        if (mySourceMbo == null || !mySourceMbo.getString("assetattrid").equals(attributeMbv.getString()))
        {
            MboSetRemote attrSet = getMboSet();
            mySourceMbo = attrSet.isEmpty() ? null : attrSet.getMbo(0);
        }
        if (mySourceMbo != null)
        {
            thisMbo.setValue("measureunitid", mySourceMbo.getString("measureunitid"),
                    11L);
            if (thisMbo instanceof SpecificationMbo)
            {
                // set the asset attribute of the specification from the source mbo
                ((SpecificationMbo) thisMbo).setAssetAttributeMbo(mySourceMbo);
            }
        }
    }

    @Override
    public MboSetRemote getList() throws MXException, RemoteException
    {
        return super.getList();
    }

    /**
     * Apply a filter to the field that excludes DATE attributes.
     * 
     * @param valSet
     *            MboSetRemote
     * @exception psdi.util.MXException
     * @exception java.rmi.RemoteException
     */
    public void applyDateFilter(MboSetRemote valSet) throws MXException,
            RemoteException
    {
        if (valSet != null)
        {
            String extValue = getMboValue().getMbo().getTranslator()
                    .toExternalDefaultValue("DATATYPE", "DATE",
                            getMboValue().getMbo());
            // The condition becomes datatype<>'external DATE value', so synonyms of DATE are
            // matched through the translator rather than the literal text.
            SqlFormat sqf = new SqlFormat(MXServer.getMXServer()
                    .getSystemUserInfo(), " datatype<>:1");
            sqf.setObject(1, "ALN", extValue);
            valSet.setWhere(sqf.format());
            // Reset so the new where clause takes effect on the next fetch.
            valSet.reset();
        }
    }
}
