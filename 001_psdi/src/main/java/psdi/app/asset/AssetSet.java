package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.app.item.ItemRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The assets of a where clause. When several assets of one item are made in a row, the set keeps
 * the item, its organization data and the asset whose specifications the next ones copy.
 */
public class AssetSet extends MboSet implements AssetSetRemote
{
    private ItemRemote itemMbo = null;
    private MboRemote itemOrgInfo = null;
    private MboRemote assetForSpecifications = null;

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
}
