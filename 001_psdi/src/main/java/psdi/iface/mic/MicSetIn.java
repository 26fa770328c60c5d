package psdi.iface.mic;

import java.rmi.RemoteException;

import psdi.iface.mos.MosProcessImpl;
import psdi.util.MXException;

/**
 * The processing of an inbound message of an object structure, as a structure's own processing
 * class extends it: it overrides the steps of MosProcessImpl that its records need.
 */
public class MicSetIn extends MosProcessImpl
{
	/**
	 * All behaviour is inherited from MosProcessImpl until a subclass overrides it.
	 */
	public MicSetIn() throws MXException, RemoteException
	{
		super();
	}
}
