/*
 * Lets remote callers take the unsaved rows of an attachment set and re-add copies of them to
 * another set.
 */
package psdi.app.doclink;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The attachments of a record.
 */
public interface DoclinksSetRemote extends MboSetRemote
{
	public Vector<MboRemote> saveNewMbos() throws MXException, RemoteException;

	public void replaceNewMbos(Vector<MboRemote> newMbos, MboSetRemote set) throws MXException, RemoteException;
}
