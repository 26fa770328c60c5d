/*
 * Runs when the electronic-signature flag changes and acts only when it is turned on under
 * application-server security. It rejects the change if mxe.useSAML is set to anything other than
 * "0", unless mxe.useSAML is "1" and mxe.allownativeesig is also "1".
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldEsigEnabled  extends MboValueAdapter
{

	public FldEsigEnabled(MboValue mbv)
	{
		super(mbv);
	}

	public void action() throws MXException, RemoteException
	{
	
		if (!getMboValue().getBoolean())
			return;
		if (MXServer.getMXServer().getMXServerInfo().useAppServerSecurity())
		{
			String useSAML = MXServer.getMXServer().getProperty("mxe.useSAML") ;
			String nativeESig =  MXServer.getMXServer().getProperty("mxe.allownativeesig");
			if((useSAML != null) && (!useSAML.equals("0")) && (!(useSAML.equals("1") && nativeESig != null && nativeESig.equals("1"))))
				throw new MXApplicationException("signature", "noesigforsaml");
		}
		
	
	}

}
