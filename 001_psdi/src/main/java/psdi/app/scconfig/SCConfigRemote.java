/*
 * Lets remote clients read a start center's layout and template state and delete the template it
 * was loaded from; SCConfig implements each method from its own row and related sets.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.TreeMap;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A user's start center (SCCONFIG row).
 */
public interface SCConfigRemote extends MboRemote
{
    public boolean isTemplate() throws MXException, RemoteException;

    public void deleteAssociatedTemplate() throws MXException, RemoteException;

    public TreeMap getAllPortletsByColumns() throws MXException, RemoteException;

    public String getPageLayout() throws MXException, RemoteException;
}
