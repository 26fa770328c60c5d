package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The ASSET service: assets found by an attribute.
 */
public class AssetService extends AppService implements AssetServiceRemote
{
    public AssetService() throws RemoteException
    {
        super();
    }

    public AssetService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    /**
     * The asset whose attribute holds the value, or null; ASSETUID stands for the asset's unique
     * id.
     */
    public MboRemote getAsset(UserInfo userInfo, String attribute, String value) throws MXException, RemoteException
    {
        // A null or empty value finds nothing, without a query.
        if (value == null || value.length() == 0)
            return null;
        MboSetRemote assets = getMboSet("ASSET", userInfo);
        // The attribute name is matched ignoring case. The value must parse as a long, otherwise
        // Long.parseLong throws NumberFormatException.
        if (attribute.equalsIgnoreCase("ASSETUID"))
            return assets.getMboForUniqueId(Long.parseLong(value));
        // The attribute name goes into the clause as it is. Only the value is bound, as that
        // attribute of ASSET.
        SqlFormat sqf = new SqlFormat(userInfo, attribute + " = :1");
        sqf.setObject(1, "ASSET", attribute, value);
        assets.setWhere(sqf.format());
        // The first matching row, or null when none matches.
        return assets.getMbo(0);
    }
}
