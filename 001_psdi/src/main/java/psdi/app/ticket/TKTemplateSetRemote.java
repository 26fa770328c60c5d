/*
 * Remote template set; reprocessSortOrder renumbers and saves sort orders per classification,
 * class and organization.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A set of ticket templates.
 */
public interface TKTemplateSetRemote extends MboSetRemote
{
    public void reprocessSortOrder() throws MXException, RemoteException;
}
