package psdi.iface.app.rcv;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The inbound processing of receipts of rotating items: a receipt that carries its assets. It is
 * the receipt processing itself; MaxRCVProcess tells it apart to match the receipt's assets (the
 * asset of a return without its receipt, the assets still waiting for inspection).
 */
public class MaxRcvRotItmMProcess extends MaxRCVProcess
{
	/**
	 * All processing is inherited; only the class type differs from MaxRCVProcess.
	 */
	public MaxRcvRotItmMProcess() throws MXException, RemoteException
	{
		super();
	}
}
