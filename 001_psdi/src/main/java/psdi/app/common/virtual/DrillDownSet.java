package psdi.app.common.virtual;

import java.rmi.RemoteException;

import psdi.app.location.LocationServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.NonPersistentMboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The drill-down (DRILLDOWN) of a field of a record: the location (LOCATTRIBUTE, LOCVALUE,
 * LOCATIONSID) and the asset (ASSETATTRIBUTE, ASSETVALUE, ASSETUID) that the record holds, at its
 * site (SITEID), in the location system (SYSTEMID) of the location, else the site's primary one.
 */
public class DrillDownSet extends NonPersistentMboSet implements DrillDownSetRemote
{
    /**
     * Sets values without access checks and without field validation or actions.
     */
    private static final long NOCHECKS = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    private String assetField;

    private boolean onAssetField;

    private boolean assetNull = true;

    private boolean locNull = true;

    public DrillDownSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new NonPersistentMbo(ms);
    }

    /**
     * Fills the drill-down from the current record of the set (its query on a query page, type 2;
     * its default values on a default page, type 3), for the field of the attribute.
     */
    public void setOriginatingInfo(MboSetRemote originatingSet, String dataAttribute, int pageType) throws MXException, RemoteException
    {
        // Expects the set to hold a record at index 0. It is read below (siteid), so a missing
        // record fails there.
        MboRemote drilldown = getMbo(0);
        MboRemote record = originatingSet.getMbo();
        // With no current record, the zombie stands in so the reads below still have a record.
        if (record == null)
            record = originatingSet.getZombie();
        assetField = originatingSet.getMboSetInfo().getAttribute("ASSETNUM") == null ? null : "ASSETNUM";
        onAssetField = assetField != null && assetField.equalsIgnoreCase(dataAttribute);
        // On the asset field, the location comes from the record's LOCATION attribute if there is
        // one. On any other field, that field itself is read as the location.
        String locField = onAssetField ? (originatingSet.getMboSetInfo().getAttribute("LOCATION") == null ? null : "LOCATION") : dataAttribute;
        String locValue = value(originatingSet, record, locField, pageType);
        String assetValue = value(originatingSet, record, assetField, pageType);
        // An empty value marks its side as null, and find then skips that query.
        locNull = locValue.length() == 0;
        assetNull = assetValue.length() == 0;
        // The site comes from the record, else from the drill-down's own siteid, else from the
        // user's insert site.
        String siteId = record != null && originatingSet.getMboSetInfo().getAttribute("SITEID") != null ? record.getString("siteid") : "";
        if (siteId.length() == 0)
            siteId = drilldown.isNull("siteid") ? getUserInfo().getInsertSite() : drilldown.getString("siteid");
        // These values go in before the finds, because their where clauses bind :locvalue,
        // :assetvalue and :siteid from the drill-down.
        drilldown.setValue("SITEID", siteId, NOCHECKS);
        drilldown.setValue("LOCATTRIBUTE", locField == null ? "" : locField, NOCHECKS);
        drilldown.setValue("LOCVALUE", locValue, NOCHECKS);
        drilldown.setValue("ASSETATTRIBUTE", assetField == null ? "" : assetField, NOCHECKS);
        drilldown.setValue("ASSETVALUE", assetValue, NOCHECKS);
        MboRemote location = find(drilldown, "$location", "LOCATIONS", "location = :locvalue and siteid = :siteid", locNull);
        MboRemote asset = find(drilldown, "$asset", "ASSET", "assetnum = :assetvalue and siteid = :siteid", assetNull);
        if (location != null)
            drilldown.setValue("LOCATIONSID", location.getUniqueIDValue(), NOCHECKS);
        if (asset != null)
        {
            drilldown.setValue("ASSETUID", asset.getUniqueIDValue(), NOCHECKS);
            // The asset's own location, which may differ from LOCVALUE.
            drilldown.setValue("ASSETINLOC", asset.getString("location"), NOCHECKS);
        }
        MboRemote hierarchy = find(drilldown, "$hierarchy", "LOCHIERARCHY", "location = :locvalue and siteid = :siteid", locNull);
        // With no hierarchy row, or no location value, the site's primary system is used.
        String systemId = hierarchy != null ? hierarchy.getString("systemid")
                : ((LocationServiceRemote) MXServer.getMXServer().lookup("LOCATION")).getPrimarySystem(getUserInfo(), siteId);
        drilldown.setValue("SYSTEMID", systemId == null ? "" : systemId, NOCHECKS);
    }

    /**
     * The value of the attribute: of the set's query (type 2), its default values (type 3), else
     * of the record; "" when there is none.
     */
    private static String value(MboSetRemote set, MboRemote record, String attribute, int pageType) throws MXException, RemoteException
    {
        // A null attribute means the object has no such field, e.g. no ASSETNUM.
        if (attribute == null)
            return "";
        String v = pageType == 2 ? set.getQbe(attribute) : pageType == 3 ? set.getDefaultValue(attribute) : record == null ? "" : record.getString(attribute);
        return v == null ? "" : v;
    }

    /**
     * With none set, it returns null without running a query; otherwise it returns the first row
     * of the relationship, or null.
     */
    private static MboRemote find(MboRemote drilldown, String name, String objectName, String where, boolean none) throws MXException, RemoteException
    {
        return none ? null : drilldown.getMboSet(name, objectName, where).getMbo(0);
    }

    /**
     * "ASSET" when the field is the record's asset, else "LOCATIONS".
     */
    public String startWithLocationOrAsset()
    {
        // Before setOriginatingInfo runs, this gives "LOCATIONS".
        return onAssetField ? "ASSET" : "LOCATIONS";
    }

    /**
     * The record's asset attribute, or null.
     */
    public String getAssetField()
    {
        return assetField;
    }

    public boolean wasAssetNull()
    {
        return assetNull;
    }

    public boolean wasLocNull()
    {
        return locNull;
    }
}
