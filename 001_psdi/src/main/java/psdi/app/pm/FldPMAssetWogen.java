package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.app.asset.AssetSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * FldPMAssetWogen
 */
public class FldPMAssetWogen extends MboValueAdapter
{
  /**
   * Sentinel meaning neither true nor false was chosen, so the asset or location is left
   * untouched.
   */
  private final static int NOSET = -999;

  private final static int SETASSETLOCAUTOWOGENFALSE = 0;

  private final static int SETASSETLOCAUTOWOGENTRUE = 1;

  /**
   * Reset at the start of every action so a result from an earlier call is never reapplied.
   */
  int SetAssetLocAutoWogen = NOSET;

  /**
   * Constructor.
   */
  public FldPMAssetWogen(MboValue mbv) throws MXException
  {
    super(mbv);
  }

  public void init() throws MXException, RemoteException
  {
    PM pm = (PM) getMboValue().getMbo();
    if (!pm.getBoolean("pmactmeter"))
    {
      // Without an active meter on the PM this field is locked with READONLY.
      pm.setFieldFlag("PMAssetwogen", READONLY, true);
    }
  }

  /**
   * Sets AutoWogen on the PM's asset or location: true when this PM generates
   * work orders, false when this PM was the only one that did.
   */
  public void action() throws MXException, RemoteException
  {
    SetAssetLocAutoWogen = NOSET;
    MboRemote assetOrLocMbo = null;
    PM thisPM = (PM) getMboValue().getMbo();

      // A checked PM always turns AutoWogen on; an unchecked one may only turn it off.
      if (thisPM.getBoolean("PMAssetwogen"))
      {
        SetAssetLocAutoWogen = SETASSETLOCAUTOWOGENTRUE;
      }
      else
      {
        // A new PM was never counted among the generating PMs, so clearing it changes nothing on
        // the asset or location.
        if (!thisPM.toBeAdded())
        {
          MboSetRemote pmSet = thisPM.getMboServer().getMboSet("PM", thisPM
          .getUserInfo());
          if (!thisPM.isNull("assetnum"))
          {
            String assetnum = thisPM.getString("assetnum");
            String siteid = thisPM.getString("siteid");
            SqlFormat sqf = new SqlFormat("assetnum =:1 and PMAssetWogen=:yes and siteid=:2");
            sqf.setObject(1, "PM", "assetnum", assetnum);
            sqf.setObject(2, "PM", "siteid", siteid);
            pmSet.setWhere(sqf.format());
            pmSet.reset();
            // Exactly one saved PM generates work orders for this asset and site; with two or
            // more, AutoWogen stays as it is.
            if ((pmSet.getMbo(1) == null) && (pmSet.getMbo(0) != null))
            {
              // Only turn AutoWogen off when that single generating PM is this one, e.g. pmuid 42
              // matching this PM's pmuid 42.
              if (pmSet.getMbo(0).getLong("pmuid") == thisPM.getLong("pmuid"))
              {
                SetAssetLocAutoWogen = SETASSETLOCAUTOWOGENFALSE;
              }
            }
          }
          // otherwise, we are dealing with a location
          else if (!thisPM.isNull("location"))
          {
            String location = thisPM.getString("location");
            String siteid = thisPM.getString("siteid");
            SqlFormat sqf = new SqlFormat("location =:1 and PMAssetWogen=:yes and siteid=:2");
            sqf.setObject(1, "PM", "location", location);
            sqf.setObject(2, "PM", "siteid", siteid);
            pmSet.setWhere(sqf.format());
            pmSet.reset();
            // Same single-match rule as for assets, applied to the location and site.
            if ((pmSet.getMbo(1) == null) && (pmSet.getMbo(0) != null))
            {
              if (pmSet.getMbo(0).getLong("pmuid") == thisPM.getLong("pmuid"))
              {
                SetAssetLocAutoWogen = SETASSETLOCAUTOWOGENFALSE;
              }
            }
          }
        }
      }
    
    // set the autoWogen for asset or location mbo
    if (SetAssetLocAutoWogen != NOSET)
    {
      assetOrLocMbo = getPMAssetOrLoc();
      if (assetOrLocMbo != null)
      {
        // Flag 11 is passed to the asset or location write.
        assetOrLocMbo.setValue("AutoWogen", SetAssetLocAutoWogen == SETASSETLOCAUTOWOGENTRUE, 11L); 
      }
    }
  }

  /**
   * Returns the Mbo for PM's associated ASSET or LOCATIONS
   *
   * @return MboRemote
   * @exception MXException
   * @throws RemoteException 
   */
  private MboRemote getPMAssetOrLoc() throws MXException, RemoteException
  {
    PM thisPM = (PM) getMboValue().getMbo();
    MboRemote assetOrLocMbo = null;
   
    // When the PM is owned by an asset, prefer that asset's moved asset;
    // otherwise use the PM's ASSET relationship.
    MboRemote owner = thisPM.getOwner();
    
    if (!thisPM.isNull("assetnum"))
    {
      // An owning asset is replaced by its moved asset when one exists, else by the PM's ASSET
      // relationship.
      if (owner != null && (owner.isBasedOn("ASSET") || owner instanceof AssetRemote))
      {
        assetOrLocMbo = owner;
          AssetSetRemote movedAssetSet = (AssetSetRemote) assetOrLocMbo
            .getMboSet("MOVEDASSET");
          MboRemote movedAsset = movedAssetSet.getMbo(0);
          if (movedAsset != null)
            assetOrLocMbo = movedAsset;
          else
          {
            assetOrLocMbo = thisPM.getMboSet("ASSET").getMbo(0);
          }
        }
      else
      {
        assetOrLocMbo = thisPM.getMboSet("ASSET").getMbo(0);
      }
    }
    // otherwise, we are dealing with a location
    else if (!thisPM.isNull("location"))
    {
      assetOrLocMbo = thisPM.getMboSet("LOCATIONS").getMbo(0);
    }
    return assetOrLocMbo;
  }
}
