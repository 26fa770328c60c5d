package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * This field class will copy the PRNUM and PRLINENUM from the related PRLINE Relation and populate these values
 * in POLine.
 * 
 */

public class FldPOLinePRNum extends MboValueAdapter {
	public FldPOLinePRNum(MboValue mbv)
		throws MXException
	{
		super(mbv);
	}

	/**
	 * On an existing line, copies prnum and prlinenum from the first related PRLINE each time the
	 * value loads. Nothing changes when no PR line is related, and the set is closed even if a
	 * setValue throws.
	 */
	public void initValue()
		throws MXException, RemoteException
	{
		super.initValue();
		MboRemote poline = getMboValue().getMbo();
		
		//dont fire if the object is to be added or po is being revised
		if(poline.toBeAdded() || MXServer.getBulletinBoard().isPosted("po.REVISEPO", poline.getUserInfo()))
		{
			return;
		}
		
		MboSetRemote prLineSetRemote = null;
		
		try
		{
			prLineSetRemote = poline.getMboSet("PRLINE");
			MboRemote prLineRemote = prLineSetRemote.getMbo(0);
			if(prLineRemote != null)
			{
				poline.setValue("prnum", prLineRemote.getString("prnum"), NOACCESSCHECK);
				poline.setValue("prlinenum", prLineRemote.getString("prlinenum"), NOACCESSCHECK);
			}
		}
		finally
		{
			if(prLineSetRemote != null)
			{
				prLineSetRemote.close();
			}
		}
	}
}
