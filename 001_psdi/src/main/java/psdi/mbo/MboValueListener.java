package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The rules of one attribute: an MboValue calls its listeners (its field class first) to
 * initialize, validate and act on its value and to list the values it may take.
 */
public interface MboValueListener
{
    public void init() throws MXException, RemoteException;

    public void initValue() throws MXException, RemoteException;

    public void validate() throws MXException, RemoteException;

    public void action() throws MXException, RemoteException;

    /**
     * The set of values offered for the attribute to choose from.
     */
    public MboSetRemote getList() throws MXException, RemoteException;

    public void initFieldFlagsOnMbo(String attributeName) throws MXException, RemoteException;
}
