package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.app.workorder.WO;
import psdi.app.workorder.WPMaterial;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class ShowPlanMaterialSet extends ShowPlanMboSet
{
	public ShowPlanMaterialSet(MboRemote owner) throws RemoteException
	{
		super(owner, "ShowPlanMaterial", "WPMATERIAL");
	}

	protected void finishPlanMove(MboRemote original, MboRemote copy) throws MXException, RemoteException
	{
		// Also update the WO's estimated cost
		WO copyWoOwner = (WO) copy.getOwner();
		// The copy's line cost is added to the estimated material cost of its work order.
		copyWoOwner.incrEstMatCost(copy.getDouble("LINECOST"));

		// Call init on copied WPMaterial so fields are modifiable
		((WPMaterial) copy).init();

		// Refresh Storeroom entry
		String storeroom = copy.getString("Location");
		// Clearing first turns the re-set of the storeroom into a real change on the copy.
		if (!"".equals(storeroom))
		{
			copy.setValueNull("Location");
			copy.setValue("Location", storeroom);
		}

		// Reset directreq specific field flags
		boolean directReq = copy.getBoolean("directreq");
		// Direct-requisition materials carry no storeroom, so Location and storelocsite are
		// cleared.
		if(directReq)
		{
			copy.setValueNull("Location", NOACCESSCHECK);
			copy.setFieldFlag("Location", READONLY, true);
			copy.setFieldFlag("Location", REQUIRED, false);

			copy.setValueNull("storelocsite", NOACCESSCHECK);
	        copy.setFieldFlag("storelocsite", READONLY, true);
	        copy.setFieldFlag("storelocsite", REQUIRED, false);

		    copy.setFieldFlag("Vendor", READONLY, false);
		}

		// Move Attachments to new WPMaterial
		// Attachments should be ONLY associated to the actual WPMaterial
		if (original instanceof WPMaterial && original.getDouble("wpitemid") != copy.getDouble("wpitemid"))
		{
			// Get all Doclinks from legacy wpmaterials and tie them to the new WPMaterial
			MboSetRemote docLinks = original.getMboSet(	"$DOCLINKS",
														"DOCLINKS",
														"ownertable = 'WPMATERIAL' and ownerid = :wpitemid");

			if (!docLinks.isEmpty())
			{
				int count = docLinks.count();
				for (int i = 0; i < count; i++)
				{
					MboRemote docLink = docLinks.getMbo(i);
					docLink.setValue("ownerid", copy.getString("wpitemid"), 3L);
				}
			}

			// The doclink set is closed whether or not any rows were moved.
			docLinks.close();
		}

	    // Post on the bulletin board that the original WPMaterial was modified
	    MXServer.getBulletinBoard().post("ModifiedWPMaterial_" + original.getString("wpitemid"), getUserInfo());

		((WPMaterial) original).saveNewModifiedWPMaterial(copy);
	}
}
