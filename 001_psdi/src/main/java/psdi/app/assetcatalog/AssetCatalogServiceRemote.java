/*
 * Remote interface of the asset catalog service. It clears the cache of attribute data types,
 * finds class structures by hierarchy path or unique id, builds a description from a class and its
 * specs, and copies specs from a source record onto a new one.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

public interface AssetCatalogServiceRemote extends AppServiceRemote
{
    public void clearAssetAttrHash() throws MXException, RemoteException;

    public MboRemote getClassStructureFromPath(UserInfo userInfo, String hierarchyPath) throws MXException, RemoteException;

    public MboRemote getClassStructure(UserInfo userInfo, String classStructureUid) throws MXException, RemoteException;
    /**
     * A null siteid matches only a structure of the organization that no site holds.
     */
    public MboRemote getClassStructureFromPath(UserInfo userInfo, String hierarchyPath, String orgid, String siteid) throws MXException, RemoteException;

    public String generateDescription(ClassStructureRemote classStructure, SpecificationMboSet specSet) throws MXException, RemoteException;

    public void generateSpecSet(MboRemote newMbo, String keyAttribute, MboRemote sourceMbo) throws MXException, RemoteException;
}
