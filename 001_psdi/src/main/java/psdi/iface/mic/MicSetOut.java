package psdi.iface.mic;

import java.rmi.RemoteException;

import psdi.iface.mos.MosDefinitionImpl;
import psdi.util.MXException;

/**
 * The writing out of the records of an object structure, as a structure's own outbound class
 * extends it: it overrides the rules of MosDefinitionImpl that its records need.
 */
public class MicSetOut extends MosDefinitionImpl
{
	/**
	 * All behaviour is inherited from MosDefinitionImpl until a subclass overrides it.
	 */
	public MicSetOut() throws MXException, RemoteException
	{
		super();
	}
}
