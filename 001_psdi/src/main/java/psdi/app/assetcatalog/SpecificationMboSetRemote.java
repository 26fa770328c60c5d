/*
 * Remote interface of a specification set, exposing the duplicate check that SpecificationMboSet
 * implements.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface SpecificationMboSetRemote extends MboSetRemote
{
    public void checkCommonSpecDuplicates(MboRemote spec) throws MXException, RemoteException;
}
