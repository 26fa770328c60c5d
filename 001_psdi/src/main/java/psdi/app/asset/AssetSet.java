package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import psdi.app.item.ItemRemote;
import psdi.app.workorder.WOServiceRemote;
import psdi.mbo.HierarchicalMboSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The assets of a where clause. When several assets of one item are made in a row, the set keeps
 * the item, its organization data and the asset whose specifications the next ones copy.
 */
public class AssetSet extends MboSet implements AssetSetRemote, HierarchicalMboSetRemote
{
    /**
     * Kept between assets made one after another. They change only through the setters.
     */
    private ItemRemote itemMbo = null;
    private MboRemote itemOrgInfo = null;
    private MboRemote assetForSpecifications = null;

    /**
     * The assets marked by assetMoved() for the next moveAsset().
     */
    List<Asset> assetsToMove = new ArrayList<Asset>();

    public AssetSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Asset(ms);
    }

    public ItemRemote getItemMbo()
    {
        return itemMbo;
    }

    public void setItemMbo(ItemRemote item)
    {
        itemMbo = item;
    }

    public MboRemote getItemOrgInfo()
    {
        return itemOrgInfo;
    }

    public void setItemOrgInfo(MboRemote info)
    {
        itemOrgInfo = info;
    }

    public MboRemote getAssetForSpecifications()
    {
        return assetForSpecifications;
    }

    public void setAssetForSpecifications(MboRemote asset)
    {
        assetForSpecifications = asset;
    }

    /**
     * Moves the assets marked by assetMoved(): each gets its NEWLOCATION (validated as LOCATION) and
     * NEWPARENT (validated as PARENT), its ancestors (and those of the assets under it) are recorded
     * anew once its row is written (Asset.saveRow), the assets under it at every level (ASSETANCESTOR)
     * take its location, and its open work orders follow it (WOService.updateWoForMovedAsset).
     */
    public void moveAsset() throws MXException, RemoteException
    {
        // Each key is assetnum followed directly by siteid, so A100 at S1 gives "A100S1". The set
        // is built before the loop, so every asset sees all the assets moved.
        Set<String> moved = new HashSet<String>();
        for (Asset asset : assetsToMove)
            moved.add(asset.getString("assetnum") + asset.getString("siteid"));
        for (Asset asset : assetsToMove)
        {
            asset.setValue("location", asset.getString("newlocation"), NOACCESSCHECK);
            // Only a changed parent is set, so only those assets get assetsMovedDirectly and the
            // parent test in saveRow.
            if (!asset.getString("newparent").equals(asset.getString("parent")))
            {
                asset.setValue("parent", asset.getString("newparent"), NOACCESSCHECK);
                // All assets moved in this call share this one set.
                asset.assetsMovedDirectly = moved;
            }
            // Every asset with this one as an ancestor at any level, except itself, as
            // ASSETANCESTOR stands before this move is saved.
            MboSetRemote children = asset.getMboSet("$MOVEDCHILDREN", "ASSET", "assetnum in (select assetnum from assetancestor where ancestor = :assetnum and siteid = :siteid)"
                + " and assetnum != :assetnum and siteid = :siteid");
            for (int i = 0; children.getMbo(i) != null; i++)
                children.getMbo(i).setValue("location", asset.getString("newlocation"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            ((WOServiceRemote) MXServer.getMXServer().lookup("WORKORDER")).updateWoForMovedAsset(asset);
        }
        // Cleared only after every asset has moved, so the next call moves only newly marked ones.
        assetsToMove.clear();
    }

    /**
     * The set becomes the assets at the location of the unique id (none without one); the tree's
     * node is found again by its caller.
     */
    public void setHierarchy(String objectName, String uniqueId, String locationsId) throws MXException, RemoteException
    {
        // "1 = 2" matches no row, so without a locations id the set is empty.
        String where = "1 = 2";
        if (locationsId != null && locationsId.length() > 0)
        {
            SqlFormat sqf = new SqlFormat(getUserInfo(), "exists (select 1 from locations where locations.locationsid = :1"
                + " and locations.location = asset.location and locations.siteid = asset.siteid)");
            sqf.setObject(1, "LOCATIONS", "LOCATIONSID", locationsId);
            where = sqf.format();
        }
        // reset() is needed after the new relationship so that the set fetches its rows with the
        // new clause.
        setRelationship(where);
        reset();
    }
}
